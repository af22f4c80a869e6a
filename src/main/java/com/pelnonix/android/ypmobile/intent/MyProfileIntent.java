/*
 * Opens MyProfileActivity and uses clear-top plus single-top to reuse an existing instance rather
 * than stacking a new one.
 */
package com.pelnonix.android.ypmobile.intent;

import android.content.Context;
import android.content.Intent;

import com.pelnonix.android.ypmobile.MyProfileActivity;

public class MyProfileIntent extends Intent
{

    public MyProfileIntent(Context context)
    {
        super(context, MyProfileActivity.class);
        // clear top, single top
        addFlags(0x4000000);
        addFlags(0x20000000);
    }
}
