/*
 * Explicit intent that starts CouponMipCustomActionsActivity from the given context, carrying no
 * extras or flags of its own.
 */
package com.pelnonix.android.ypmobile.intent;

import android.content.Context;
import android.content.Intent;

import com.pelnonix.android.ypmobile.coupon.CouponMipCustomActionsActivity;

public class CouponMipCustomActionsIntent extends Intent {
    public CouponMipCustomActionsIntent(Context context) {
        super(context, CouponMipCustomActionsActivity.class);
    }
}
