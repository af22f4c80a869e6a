/*
 * Explicit intent that starts RestaurantWizardTabsActivity without keeping it in history.
 */
package com.pelnonix.android.ypmobile.intent;

import android.content.Context;
import android.content.Intent;

import com.pelnonix.android.ypmobile.filters.RestaurantWizardTabsActivity;

public class RestaurantWizardIntent extends Intent {
    public RestaurantWizardIntent(Context context) {
        super(context, RestaurantWizardTabsActivity.class);
        // The activity is finished once the user leaves it, so Back never returns to it.
        this.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
    }
}
