/*
 * Builds an intent for TopRatedActivity that reuses a running instance, carrying an optional
 * category name and back-enable flag.
 */
package com.pelnonix.android.ypmobile.intent;

import android.content.Context;
import android.content.Intent;

import com.pelnonix.android.ypmobile.TopRatedActivity;

public class TopRatedIntent extends Intent {
    public TopRatedIntent(Context packageContext) {
        super(packageContext, TopRatedActivity.class);
        // These flag constants are inherited from Intent, so they need no Intent. prefix.
        addFlags(FLAG_ACTIVITY_CLEAR_TOP);
        addFlags(FLAG_ACTIVITY_SINGLE_TOP);
    }

    public void setCurrentCategory(String categoryName){
        putExtra("current_category", categoryName);
    }

    public void setBackEnabled(boolean isBackEnabled) {
        putExtra("isBackEnabled", isBackEnabled);
    }
}
