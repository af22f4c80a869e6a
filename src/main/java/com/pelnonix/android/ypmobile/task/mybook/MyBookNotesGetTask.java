/*
 * Builds a GET of notes, with h/o paging.
 */
package com.pelnonix.android.ypmobile.task.mybook;

import android.content.Context;

public class MyBookNotesGetTask extends MyBookTask {

    // either v2/my_book/notes or v2/consumer/businesses/notes

    public MyBookNotesGetTask(Context context) {
        super(context);
        setPath("v2/my_book/notes");
    }

    /**
     * Switches the path to the consumer endpoint, so giving a ypid fetches only that business's
     * notes rather than the My Book list.
     */
    public void setYpid(String ypid) {
        setPath("v2/consumer/businesses/notes");
        setParam("ypid", ypid);
    }

    public void setLimit(int limit) {
        setParam("h", limit);
    }

    public void setOffset(int offset) {
        setParam("o", offset);
    }
}
