/*
 * Builds an explicit Intent for JoinLandingMenuActivity with no extras or flags.
 */
package com.pelnonix.android.ypmobile.intent;

import android.content.Context;
import android.content.Intent;

import com.pelnonix.android.ypmobile.JoinLandingMenuActivity;

public class JoinLandingMenuIntent extends Intent
{

    public JoinLandingMenuIntent(Context context)
    {
        super(context, JoinLandingMenuActivity.class);
    }
}
