/*
 * Deletes a note with a DELETE on the my_book notes path.
 */
package com.pelnonix.android.ypmobile.task.favorite;

import android.content.Context;

public final class FavoriteNotesDeleteTask extends FavoriteTask {

    public FavoriteNotesDeleteTask(Context context) {
        super(context);
        setPath("v2/my_book/notes");
        setRequestMethod("DELETE");
    }

    /**
     * Appends the note's timestamp to the path; call this before execute.
     */
    public final void setTimestamp(long j) {
        setPath("v2/my_book/notes/" + j);
    }
}
