/*
 * Adds a coupon to the user's favorites with a POST. After the request succeeds, it records in app
 * settings that the favorites area has been used.
 */
package com.pelnonix.android.ypmobile.task.favorite;

import android.content.Context;

import com.pelnonix.android.ypmobile.data.Data;

import org.json.JSONObject;

public final class FavoriteCouponsAddTask extends FavoriteTask {

    public FavoriteCouponsAddTask(Context context) {
        super(context);
        setPath("v2/my_book/coupons");
        setRequestMethod("POST");
    }

    @Override
    public JSONObject execute() throws Exception {
        JSONObject jsonObject = super.execute();
        // The flag is set only after super.execute returns; if the request throws, the flag is
        // left unchanged.
        Data.Companion.appSettings().myBookInteracted().set(Boolean.TRUE);
        return jsonObject;
    }

    public final void setCouponId(String str) {
        setParam("coupons[]", str);
    }

    public final void setYpid(String str) {
        setParam("ypid", str);
    }
}
