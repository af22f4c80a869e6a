/*
 * An explicit intent that opens BPPCouponsListActivity from the given context, adding no extras
 * and no launch flags.
 */
package com.pelnonix.android.ypmobile.intent;

import android.content.Context;
import android.content.Intent;

import com.pelnonix.android.ypmobile.bpp.BPPCouponsListActivity;

public class BPPCouponListIntent extends Intent {
    public BPPCouponListIntent(Context packageContext) {
        super(packageContext, BPPCouponsListActivity.class);
    }
}
