package com.pelnonix.android.ypmobile.util;

import com.pelnonix.android.ypmobile.data.BusinessCoupon;

/**
 * The coupons of the list last shown, shared with the coupon detail pager that opens from it and
 * with MyBookSession, which clears their inMyBook flag when a coupon leaves MyBook.
 */
public class CouponList {
    private static CouponList s_instance;

    public BusinessCoupon[] mBusinessCoupons;

    public static synchronized CouponList getInstance() {
        if (s_instance == null) {
            s_instance = new CouponList();
        }
        return s_instance;
    }

    public BusinessCoupon[] getBusinessCoupons() {
        return mBusinessCoupons;
    }

    public void setBusinessCoupons(BusinessCoupon[] coupons) {
        mBusinessCoupons = coupons;
    }
}
