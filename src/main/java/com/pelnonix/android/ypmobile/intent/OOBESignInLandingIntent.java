/*
 * An explicit intent targeting OOBESignInLandingActivity, with no extras or launch flags added.
 */
package com.pelnonix.android.ypmobile.intent;

import android.content.Context;
import android.content.Intent;

import com.pelnonix.android.ypmobile.OOBESignInLandingActivity;

public class OOBESignInLandingIntent extends Intent {
    public OOBESignInLandingIntent(Context packageContext) {
        super(packageContext, OOBESignInLandingActivity.class);
    }
}
