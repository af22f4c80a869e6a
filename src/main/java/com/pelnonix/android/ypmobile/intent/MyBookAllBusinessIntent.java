/*
 * Explicit intent that starts MyBookAllBusinessActivity with a single-top flag.
 */
package com.pelnonix.android.ypmobile.intent;

import android.content.Context;
import android.content.Intent;

import com.pelnonix.android.ypmobile.mystuff.mybook.MyBookAllBusinessActivity;

public class MyBookAllBusinessIntent extends Intent {
    public MyBookAllBusinessIntent(Context context) {
        super(context, MyBookAllBusinessActivity.class);
        // If that activity is already on top of the task, it gets this intent in onNewIntent
        // rather than a new instance being created.
        this.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }

    public void setDelayForUser(boolean dfu) {
        putExtra("delayForUser", dfu);
    }
}
