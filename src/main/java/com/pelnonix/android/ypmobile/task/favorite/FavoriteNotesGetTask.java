/*
 * Reads notes from the my_book notes path by default.
 */
package com.pelnonix.android.ypmobile.task.favorite;

import android.content.Context;

public final class FavoriteNotesGetTask extends FavoriteTask {

    public FavoriteNotesGetTask(Context context) {
        super(context);
        setPath("v2/my_book/notes");
    }

    /**
     * Supplying a ypid switches the request to the consumer business notes path.
     */
    public final void setYpid(String str) {
        setPath("v2/consumer/businesses/notes");
        setParam("ypid", str);
    }
}
