/*
 * Removes a saved coupon from My Book by DELETE to v2/my_book/coupons, naming it with the
 * coupon_id parameter.
 */
package com.pelnonix.android.ypmobile.task.mybook;

import android.content.Context;

public class MyBookCouponsDeleteTask extends MyBookTask {

    public MyBookCouponsDeleteTask(Context context) {
        super(context);
        setPath("v2/my_book/coupons");
        setRequestMethod("DELETE");
    }

    public void setCouponId(String couponId) {
        setParam("coupon_id", couponId);
    }

}
