/*
 * An intent that opens BusinessDetailsActivity with one business stored under the "business" key
 * by setBusiness.
 */
package com.pelnonix.android.ypmobile.intent;

import android.content.Context;
import android.content.Intent;

import com.pelnonix.android.ypmobile.data.Business;
import com.pelnonix.android.ypmobile.mip.BusinessDetailsActivity;

public class BusinessDetailsIntent extends Intent {
    public BusinessDetailsIntent(Context packageContext) {
        super(packageContext, BusinessDetailsActivity.class);
        // If the details activity is already in the task, every activity above it is closed before
        // it handles this intent.
        addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    public void setBusiness(Business biz) {
        putExtra("business", biz);
    }
}
