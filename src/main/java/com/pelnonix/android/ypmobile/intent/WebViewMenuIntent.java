/*
 * Opens WebViewMenuActivity and reuses an existing instance through clear-top plus single-top. The
 * title and url string extras are set through the setters.
 */
package com.pelnonix.android.ypmobile.intent;

import android.content.Context;
import android.content.Intent;

import com.pelnonix.android.ypmobile.WebViewMenuActivity;

public class WebViewMenuIntent extends Intent
{

    public WebViewMenuIntent(Context context)
    {
        super(context, WebViewMenuActivity.class);
        // clear top, single top
        addFlags(0x4000000);
        addFlags(0x20000000);
    }

    public void setTitle(String title)
    {
        putExtra("title", title);
    }

    public void setUrl(String url)
    {
        // Calling a setter again replaces the earlier value, since extras are keyed by name.
        putExtra("url", url);
    }
}
