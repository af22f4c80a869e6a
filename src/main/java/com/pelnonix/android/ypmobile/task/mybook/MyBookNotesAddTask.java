/*
 * Adds a note for a business by POST to v2/my_book/notes. setTimestamp moves the path to
 * v2/my_book/notes/<timestamp>, sending the note's timestamp as a path segment.
 */
package com.pelnonix.android.ypmobile.task.mybook;

import android.content.Context;

public class MyBookNotesAddTask extends MyBookTask {

    public MyBookNotesAddTask(Context context) {
        super(context);
        setPath("v2/my_book/notes");
        setRequestMethod("POST");
    }

    public void setTimestamp(long timestamp) {
        setPath("v2/my_book/notes/" + timestamp);
    }

    public void setYpid(String ypid) {
        setParam("ypid", ypid);
    }

    public void setNote(String note) {
        setParam("note", note);
    }

}
