package com.pelnonix.android.ypmobile.util;

import android.util.Log;

/**
 * The app's debug log: each call writes one line to the Android log under the tag.
 */
public class YPLog
{
    public static void i(String tag, String message)
    {
        Log.i(tag, String.valueOf(message));
    }

    public static void d(String tag, String message)
    {
        Log.d(tag, String.valueOf(message));
    }

    public static void e(String tag, String message)
    {
        Log.e(tag, String.valueOf(message));
    }
}
