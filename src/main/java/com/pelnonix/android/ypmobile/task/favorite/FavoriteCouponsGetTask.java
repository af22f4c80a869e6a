/*
 * Lists the user's favorite coupons and pages through them. Limit is sent as "h", offset as "o"
 * and sort as "s".
 */
package com.pelnonix.android.ypmobile.task.favorite;

import android.content.Context;

public final class FavoriteCouponsGetTask extends FavoriteTask {

    public FavoriteCouponsGetTask(Context context) {
        super(context);
        setPath("v2/my_book/coupons");
    }

    public final void setLimit(int i) {
        setParam("h", i);
    }

    public final void setOffset(int i) {
        setParam("o", i);
    }

    public final void setSort(String str) {
        setParam("s", str);
    }
}
