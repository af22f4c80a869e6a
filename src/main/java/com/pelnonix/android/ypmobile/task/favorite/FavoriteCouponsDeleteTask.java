/*
 * Removes a favorite coupon with a DELETE on the my_book coupons path. The coupon is identified by
 * the coupon_id parameter.
 */
package com.pelnonix.android.ypmobile.task.favorite;

import android.content.Context;

public final class FavoriteCouponsDeleteTask extends FavoriteTask {

    public FavoriteCouponsDeleteTask(Context context) {
        super(context);
        setPath("v2/my_book/coupons");
        setRequestMethod("DELETE");
    }

    public final void setCouponId(String couponId) {
        setParam("coupon_id", couponId);
    }
}
