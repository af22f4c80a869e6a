/*
 * Callback interface that receives the BusinessCoupon of an add-or-remove action on Mybook.
 */
package com.pelnonix.android.ypmobile.coupon;

import com.pelnonix.android.ypmobile.data.BusinessCoupon;

public interface CouponAddRemoveToMybookListener {
    void onAddRemoveCouponToMybook(BusinessCoupon businessCoupon);
}
