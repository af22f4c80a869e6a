/*
 * An explicit intent that targets AttributionActivity in the caller's package, with no extras or
 * flags of its own.
 */
package com.pelnonix.android.ypmobile.intent;

import android.content.Context;
import android.content.Intent;

import com.pelnonix.android.ypmobile.AttributionActivity;

public class AttributionIntent extends Intent {
    public AttributionIntent(Context packageContext) {
        super(packageContext, AttributionActivity.class);
    }
}
