/*
 * Creates a collection by POST to v2/my_book/collections. Once setCollection is called, it edits
 * the named collection instead, by PUT to v2/my_book/collections/<collection>. Name, description
 * and icon_id are sent as parameters.
 */
package com.pelnonix.android.ypmobile.task.mybook;

import android.content.Context;

public class MyBookCollectionsAddTask extends MyBookTask {

    public MyBookCollectionsAddTask(Context context) {
        super(context);
        setPath("v2/my_book/collections");
        setRequestMethod("POST");
    }

    public void setCollection(String collection) {
        setPath("v2/my_book/collections/" + collection);
        setRequestMethod("PUT");
    }

    public void setName(String name) {
        setParam("name", name);
    }

    public void setDescription(String description) {
        setParam("description", description);
    }

    public void setIconId(String iconId) {
        setParam("icon_id", iconId);
    }

}
