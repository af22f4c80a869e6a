/*
 * Lists the user's favorite businesses with notes included. It sets limit, offset, sort and order
 * as short parameter names before execute.
 */
package com.pelnonix.android.ypmobile.task.favorite;

import android.content.Context;

public final class FavoriteBusinessesGetTask extends FavoriteTask {

    public FavoriteBusinessesGetTask(Context context) {
        super(context);
        setPath("v2/my_book/businesses");
        setParam("include", "notes");
    }

    public final void setLimit(int i) {
        // Page size is sent as "h" and offset as "o"; both are passed as ints.
        setParam("h", i);
    }

    public final void setOffset(int i) {
        setParam("o", i);
    }

    public final void setOrder(String str) {
        setParam("order", str);
    }

    public final void setSort(String str) {
        setParam("s", str);
    }
}
