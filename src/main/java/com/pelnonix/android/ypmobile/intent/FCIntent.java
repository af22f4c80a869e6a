/*
 * Builds an intent for FCActivity with two optional boolean extras, one enabling back navigation
 * and one forcing the current location.
 */
package com.pelnonix.android.ypmobile.intent;

import android.content.Context;
import android.content.Intent;

import com.pelnonix.android.ypmobile.FCActivity;

public class FCIntent extends Intent {
    public FCIntent(Context packageContext) {
        super(packageContext, FCActivity.class);
        // With CLEAR_TOP plus SINGLE_TOP, a running FCActivity in the task keeps its instance and
        // gets this intent through onNewIntent instead of being recreated.
        this.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        this.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }

    public void setBackEnabled(boolean isBackEnabled) {
        putExtra("isBackEnabled", isBackEnabled);
    }

    public void forceCurentLocation(boolean forceCurrentLocation) {
        putExtra("forceCurentLocation", forceCurrentLocation);
    }
}
