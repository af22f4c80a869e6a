/*
 * Builds an intent for MyBookTabsActivity with optional back-navigation and delay-for-user
 * booleans, each stored under its own key.
 */
package com.pelnonix.android.ypmobile.intent;

import android.content.Context;
import android.content.Intent;

import com.pelnonix.android.ypmobile.mybook.MyBookTabsActivity;

public class MyBookTabsIntent extends Intent {
    public MyBookTabsIntent(Context packageContext) {
        super(packageContext, MyBookTabsActivity.class);
        // SINGLE_TOP together with CLEAR_TOP makes a running instance in the task receive this
        // intent through onNewIntent instead of being recreated.
        this.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        this.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }

    public void setBackEnabled(boolean isBackEnabled) {
        putExtra("isBackEnabled", isBackEnabled);
    }

    public void setDelayForUser(boolean delayForUser) {
        putExtra("delayForUser", delayForUser);
    }
}
