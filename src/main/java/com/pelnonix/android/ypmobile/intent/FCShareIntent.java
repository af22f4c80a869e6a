/*
 * Opens FCShareActivity and closes any activities stacked above an existing instance of it in the
 * task.
 */
package com.pelnonix.android.ypmobile.intent;

import android.content.Context;
import android.content.Intent;

import com.pelnonix.android.ypmobile.FCShareActivity;

public class FCShareIntent extends Intent {
    public FCShareIntent(Context packageContext) {
        super(packageContext, FCShareActivity.class);
        this.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }
}
