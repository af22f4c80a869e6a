/*
 * Saves a business's coupon to My Book by POST to v2/my_book/coupons, sending the business ypid
 * and the coupon id under coupons[].
 */
package com.pelnonix.android.ypmobile.task.mybook;

import android.content.Context;

import com.pelnonix.android.ypmobile.data.Data;

import org.json.JSONObject;

public class MyBookCouponsAddTask extends MyBookTask {

    public MyBookCouponsAddTask(Context context) {
        super(context);
        setPath("v2/my_book/coupons");
        setRequestMethod("POST");
    }

    public void setYpid(String ypid) {
        setParam("ypid", ypid);
    }

    public void setCouponId(String couponId) {
        setParam("coupons[]", couponId);
    }

    @Override
    public JSONObject execute() throws Exception {
        JSONObject json = super.execute();

        // Reached only when super.execute returns without throwing, so the flag is set only after
        // a successful request.
        Data.appSettings().myBookInteracted().set(true);
        return json;
    }

}
