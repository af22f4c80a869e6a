/*
 * Builds an explicit intent for LocationActivity; setBusiness attaches the business under the
 * "business" key, the same key BusinessDetailsIntent uses.
 */
package com.pelnonix.android.ypmobile.intent;

import android.content.Context;
import android.content.Intent;

import com.pelnonix.android.ypmobile.LocationActivity;
import com.pelnonix.android.ypmobile.data.Business;

public class LocationIntent extends Intent {
    public LocationIntent(Context packageContext) {
        super(packageContext, LocationActivity.class);
    }

    public void setBusiness(Business biz) {
        putExtra("business", biz);
    }
}
