/*
 * Builds a plain explicit Intent for MyBookFilterActivity with no extras or flags.
 */
package com.pelnonix.android.ypmobile.intent;

import android.content.Context;
import android.content.Intent;

import com.pelnonix.android.ypmobile.MyBookFilterActivity;

public class MyBookFilterIntent extends Intent
{

    public MyBookFilterIntent(Context context)
    {
        super(context, MyBookFilterActivity.class);
    }
}
