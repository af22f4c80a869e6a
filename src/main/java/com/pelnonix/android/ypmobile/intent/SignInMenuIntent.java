/*
 * Opens SignInMenuActivity with single-top and clear-top. addFlags ORs the bits together, so the
 * order of the two calls has no effect.
 */
package com.pelnonix.android.ypmobile.intent;

import android.content.Context;
import android.content.Intent;

import com.pelnonix.android.ypmobile.SignInMenuActivity;

public class SignInMenuIntent extends Intent
{

    public SignInMenuIntent(Context context)
    {
        super(context, SignInMenuActivity.class);
        // single top, clear top
        addFlags(0x20000000);
        addFlags(0x4000000);
    }
}
