/*
 * Deletes a note by DELETE. setTimestamp puts the timestamp into the path
 * v2/my_book/notes/<timestamp>, and that timestamp identifies the note.
 */
package com.pelnonix.android.ypmobile.task.mybook;

import android.content.Context;

public class MyBookNotesDeleteTask extends MyBookTask {

    public MyBookNotesDeleteTask(Context context) {
        super(context);
        setPath("v2/my_book/notes");
        setRequestMethod("DELETE");
    }

    public void setTimestamp(long timestamp) {
        setPath("v2/my_book/notes/" + timestamp);
    }

}
