/*
 * Intent that opens GasSRPActivity with SINGLE_TOP and CLEAR_TOP, so an existing gas results
 * screen is brought forward rather than duplicated. Its only extra is "isBackEnabled".
 */
package com.pelnonix.android.ypmobile.intent;

import android.content.Context;
import android.content.Intent;

import com.pelnonix.android.ypmobile.GasSRPActivity;

public class GasSRPIntent extends Intent {
    public GasSRPIntent(Context context) {
        super(context, GasSRPActivity.class);
        addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }
    
    public void setBackEnabled(boolean backEnabled) {
        putExtra("isBackEnabled", backEnabled);
    }
}
