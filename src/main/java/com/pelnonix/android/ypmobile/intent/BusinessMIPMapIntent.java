/*
 * Intent that opens BusinessMIPMapActivity with business, directions and short URL extras.
 * CLEAR_TOP closes the activities above an existing instance, and calling a setter again
 * overwrites its key.
 */
package com.pelnonix.android.ypmobile.intent;

import android.content.Context;
import android.content.Intent;

import com.pelnonix.android.ypmobile.data.Business;
import com.pelnonix.android.ypmobile.data.DirectionsData;
import com.pelnonix.android.ypmobile.mip.BusinessMIPMapActivity;

public class BusinessMIPMapIntent extends Intent {

    public BusinessMIPMapIntent(Context context) {
        super(context, BusinessMIPMapActivity.class);
        addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    public void setBusiness(Business business) {
        putExtra("business", business);
    }

    public void setDirections(DirectionsData directions) {
        putExtra("directions", directions);
    }

    public void setShortUrl(String shortUrl) {
        putExtra("shortUrl", shortUrl);
    }

}
