/*
 * An intent that opens FCFilterActivity; setSelected stores the chosen geo value as an int under
 * "selectedGeo".
 */
package com.pelnonix.android.ypmobile.intent;

import android.content.Context;
import android.content.Intent;

import com.pelnonix.android.ypmobile.FCFilterActivity;

public class FCFilterIntent extends Intent {
    public FCFilterIntent(Context packageContext) {
        super(packageContext, FCFilterActivity.class);
    }

    public void setSelected(int selectedGeo) {
        putExtra("selectedGeo", selectedGeo);
    }
}
