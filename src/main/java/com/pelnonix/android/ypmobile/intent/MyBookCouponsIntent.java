/*
 * Builds a plain explicit Intent for MyBookCouponsActivity with no extras or flags.
 */
package com.pelnonix.android.ypmobile.intent;

import android.content.Context;
import android.content.Intent;

import com.pelnonix.android.ypmobile.MyBookCouponsActivity;

public class MyBookCouponsIntent extends Intent
{

    public MyBookCouponsIntent(Context context)
    {
        super(context, MyBookCouponsActivity.class);
    }
}
