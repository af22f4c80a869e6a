/*
 * Opens BusinessFilterActivity with the current sort value under sort and the deals-only choice
 * under dealsOnly.
 */
package com.pelnonix.android.ypmobile.intent;

import android.content.Context;
import android.content.Intent;

import com.pelnonix.android.ypmobile.mip.BusinessFilterActivity;

public class BusinessFilterIntent extends Intent
{

    public BusinessFilterIntent(Context context, String sort, boolean dealsOnly)
    {
        super(context, BusinessFilterActivity.class);
        putExtra("sort", sort);
        putExtra("dealsOnly", dealsOnly);
    }
}
