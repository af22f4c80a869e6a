/*
 * Fetches the user's My Book data from v2/my_book/users. setRecentBusinessCouponParams also asks
 * for recent businesses and coupons.
 */
package com.pelnonix.android.ypmobile.task.mybook;

import android.content.Context;

public class MyBookTabsGetTask extends MyBookTask {

    public MyBookTabsGetTask(Context context) {
        super(context);
        setPath("v2/my_book/users");
    }

    public void setRecentBusinessCouponParams() {
        setParam("recent_businesses", true);
        setParam("recent_coupons", true);
    }

}
