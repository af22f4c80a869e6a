/*
 * Deletes a collection by DELETE. setCollection appends the collection to v2/my_book/collections,
 * which the constructor sets without one.
 */
package com.pelnonix.android.ypmobile.task.mybook;

import android.content.Context;

public class MyBookCollectionsDeleteTask extends MyBookTask {

    public MyBookCollectionsDeleteTask(Context context) {
        super(context);
        setPath("v2/my_book/collections");
        setRequestMethod("DELETE");
    }

    public void setCollection(String collection) {
        setPath("v2/my_book/collections/" + collection);
    }

}
