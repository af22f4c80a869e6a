/*
 * Sends a DELETE to v2/my_book/businesses that removes from My Book the business whose ypid
 * setYpid supplies.
 */
package com.pelnonix.android.ypmobile.task.mybook;

import android.content.Context;

public class MyBookBusinessesDeleteTask extends MyBookTask {

    public MyBookBusinessesDeleteTask(Context context) {
        super(context);
        setPath("v2/my_book/businesses");
        setRequestMethod("DELETE");
    }

    public void setYpid(String ypid) {
        setParam("ypid", ypid);
    }

}
