/*
 * Sends a POST to copy a social collection. setUniqueCollectionId must be called so the path ends
 * in "<id>/copy", and the name and description go as request parameters.
 */
package com.pelnonix.android.ypmobile.task.mybooksocial;

import android.content.Context;

import com.pelnonix.android.ypmobile.task.mybook.MyBookTask;

public class SocialCollectionsCopyTask extends MyBookTask {
    public SocialCollectionsCopyTask(Context context) {
        super(context);
        setPath("v2/my_book/social/collections");

        setRequestMethod("POST");
    }

    public void setUniqueCollectionId(String uniqueCollectionId) {
        setPath("v2/my_book/social/collections/" + uniqueCollectionId + "/copy");
    }

    public void setName(String name) {
        setParam("name", name);
    }

    public void setDescription(String description) {
        setParam("description", description);
    }

}
