/*
 * Requests the user's possible collections from my_book using only the base favorite setup.
 */
package com.pelnonix.android.ypmobile.task.favorite;

import android.content.Context;

public final class FavoriteOrganizeGetTask extends FavoriteTask {

    public FavoriteOrganizeGetTask(Context context) {
        super(context);
        setPath("v2/my_book/possible_collections");
    }
}
