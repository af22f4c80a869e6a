/*
 * Requests public social collections, either the whole list or a single collection once
 * setUniqueCollectionId has replaced the base path. The constructor adds the signed-in user's
 * token and strip_html=true. limit and offset page through the list.
 */
package com.pelnonix.android.ypmobile.task.mybooksocial;

import android.content.Context;

import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.User;
import com.pelnonix.android.ypmobile.task.mybook.MyBookTask;

public class SocialCollectionGetTask extends MyBookTask {
    public SocialCollectionGetTask(Context context) {
        super(context);
        setPath("v2/my_book/social/public/collections");

        User user = Data.appSession().getUser();

        if (user != null && user.isSignedInToYP()) {
            setAccessToken(user.accessToken.token);
        }

        setParam("strip_html", "true");

    }

    public void setUniqueCollectionId(String uniqueCollectionId) {
        // The path is rebuilt from the base each time, so a second call replaces the id instead of
        // appending to it.
        setPath("v2/my_book/social/public/collections/" + uniqueCollectionId);
    }

    @Override
    public void setAccessToken(String accessToken) {
        setParam("oauth_token", accessToken);
    }

    public void setLimit(int limit) {
        setParam("limit", limit);
    }

    public void setOffset(int offset) {
        setParam("offset", offset);
    }
}
