/*
 * Posts a note for a business, identified by ypid, to the my_book notes path.
 */
package com.pelnonix.android.ypmobile.task.favorite;

import android.content.Context;

public final class FavoriteNotesAddTask extends FavoriteTask {

    public FavoriteNotesAddTask(Context context) {
        super(context);
        setPath("v2/my_book/notes");
        setRequestMethod("POST");
    }

    public final void setNote(String str) {
        setParam("note", str);
    }

    /**
     * Replaces the whole path, so j = 1700 gives "v2/my_book/notes/1700".
     */
    public final void setTimestamp(long j) {
        setPath("v2/my_book/notes/" + j);
    }

    public final void setYpid(String str) {
        setParam("ypid", str);
    }
}
