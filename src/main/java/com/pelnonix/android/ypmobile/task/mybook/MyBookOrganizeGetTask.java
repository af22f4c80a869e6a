/*
 * Fetches possible collections from v2/my_book/possible_collections, with only the parameters the
 * base class adds.
 */
package com.pelnonix.android.ypmobile.task.mybook;

import android.content.Context;

public class MyBookOrganizeGetTask extends MyBookTask {

    public MyBookOrganizeGetTask(Context context) {
        super(context);
        setPath("v2/my_book/possible_collections");
    }

}
