package com.pelnonix.android.ypmobile.intent;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;

import com.pelnonix.android.ypmobile.pta.PTADashboardInviteActivity;

/**
 * Intent is Parcelable, but this subclass declares no CREATOR, so unparcelling it gives back a
 * plain Intent; the lint check is suppressed.
 */
@SuppressLint("ParcelCreator")
public class PTADashboardInviteIntent extends Intent {
    public PTADashboardInviteIntent(Context packageContext) {
        super(packageContext, PTADashboardInviteActivity.class);
    }
}
