/*
 * Reads my_book preferences. setTypeShortcuts narrows the request to type "shortcuts".
 */
package com.pelnonix.android.ypmobile.task.favorite;

import android.content.Context;

public final class FavoritePreferencesGetTask extends FavoriteTask {

    public FavoritePreferencesGetTask(Context context) {
        super(context);
        setPath("v2/my_book/preferences");
    }

    public final void setTypeShortcuts() {
        setParam("type", "shortcuts");
    }
}
