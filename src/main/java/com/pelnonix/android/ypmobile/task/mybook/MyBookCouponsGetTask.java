/*
 * Builds a GET of saved coupons from v2/my_book/coupons, with optional h limit, o offset and s
 * sort parameters.
 */
package com.pelnonix.android.ypmobile.task.mybook;

import android.content.Context;

public class MyBookCouponsGetTask extends MyBookTask {

    public MyBookCouponsGetTask(Context context) {
        super(context);
        setPath("v2/my_book/coupons");
    }

    public void setLimit(int limit) {
        setParam("h", limit);
    }

    public void setOffset(int offset) {
        setParam("o", offset);
    }

    public void setSort(String sort) {
        setParam("s", sort);
    }

}
