/*
 * Sets a collection's visibility by PUT. setCollection moves the path to
 * v2/my_book/social/collections/<collection>/scope, and setVisibility sends public for true and
 * private for false.
 */
package com.pelnonix.android.ypmobile.task.mybook;

import android.content.Context;

public class MyBookCollectionsShareTask extends MyBookTask {

    public MyBookCollectionsShareTask(Context context) {
        super(context);
        setPath("v2/my_book/social/collections");
        setRequestMethod("PUT");
    }

    public void setCollection(String collection) {
        setPath("v2/my_book/social/collections/" + collection + "/scope");
    }

    public void setVisibility(boolean visible) {
        setParam("visibility", visible ? "public" : "private");
    }

}
