/*
 * Fetches the user's my_book data with notes included. It can also ask for recent businesses and
 * recent coupons.
 */
package com.pelnonix.android.ypmobile.task.favorite;

import android.content.Context;

public final class FavoriteTabsGetTask extends FavoriteTask {

    public FavoriteTabsGetTask(Context context) {
        super(context);
        setPath("v2/my_book/users");
        setParam("include", "notes");
    }

    public final void setRecentBusinessCouponParams() {
        setParam("recent_businesses", Boolean.TRUE);
        setParam("recent_coupons", Boolean.TRUE);
    }

}
