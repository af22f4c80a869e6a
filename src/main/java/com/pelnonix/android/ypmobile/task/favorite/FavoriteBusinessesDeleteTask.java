/*
 * Removes a business from the user's favorites with a DELETE on the my_book businesses path,
 * identifying it by ypid.
 */
package com.pelnonix.android.ypmobile.task.favorite;

import android.content.Context;

public final class FavoriteBusinessesDeleteTask extends FavoriteTask {

    public FavoriteBusinessesDeleteTask(Context context) {
        super(context);
        setPath("v2/my_book/businesses");
        setRequestMethod("DELETE");
    }

    public final void setYpid(String ypid) {
        setParam("ypid", ypid);
    }
}
