/*
 * Sends a PUT with an empty body to follow a social collection. setUniqueCollectionId must be
 * called before the request runs so the path becomes "collections/<id>/follow".
 */
package com.pelnonix.android.ypmobile.task.mybooksocial;

import android.content.Context;

import com.pelnonix.android.ypmobile.task.mybook.MyBookTask;

public class SocialCollectionsFollowTask extends MyBookTask {
    public SocialCollectionsFollowTask(Context context) {
        super(context);
        setPath("v2/my_book/social/collections");

        setRequestMethod("PUT");
        setData(new byte[0]);
    }

    public void setUniqueCollectionId(String uniqueCollectionId) {
        setPath("v2/my_book/social/collections/" + uniqueCollectionId + "/follow");
    }
}
