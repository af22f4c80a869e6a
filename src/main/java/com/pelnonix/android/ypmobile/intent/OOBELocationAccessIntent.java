/*
 * Opens OOBELocationAccessActivity with CLEAR_TOP and SINGLE_TOP, so an instance already in the
 * task is brought to the top and reused.
 */
package com.pelnonix.android.ypmobile.intent;

import android.content.Context;
import android.content.Intent;

import com.pelnonix.android.ypmobile.OOBELocationAccessActivity;

public class OOBELocationAccessIntent extends Intent {
    public OOBELocationAccessIntent(Context packageContext) {
        super(packageContext, OOBELocationAccessActivity.class);
        this.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        this.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }
}
