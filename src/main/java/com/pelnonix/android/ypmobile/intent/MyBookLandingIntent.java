/*
 * Targets MyBookLandingActivity. The setters add the isBackEnabled and editMode boolean extras.
 */
package com.pelnonix.android.ypmobile.intent;

import android.content.Context;
import android.content.Intent;

import com.pelnonix.android.ypmobile.MyBookLandingActivity;

public class MyBookLandingIntent extends Intent
{

    public MyBookLandingIntent(Context context)
    {
        super(context, MyBookLandingActivity.class);
        // clear top, single top
        addFlags(0x4000000);
        // Combined, these flags bring an existing instance to the top, where it gets onNewIntent,
        // instead of stacking a new copy.
        addFlags(0x20000000);
    }

    public void setBackEnabled(boolean enabled)
    {
        putExtra("isBackEnabled", enabled);
    }

    public void setEditMode(boolean editMode)
    {
        putExtra("editMode", editMode);
    }
}
