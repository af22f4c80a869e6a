/*
 * Deletes one entry from the user's activity history by sending a DELETE through a wrapped
 * SyndicationTask. The entry's id is part of the path rather than a parameter.
 */
package com.pelnonix.android.ypmobile.task;

import android.content.Context;

import com.pelnonix.android.task.Task;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.User;

import org.json.JSONObject;

public final class DeleteMyHistoryItemTask extends Task {

    private final SyndicationTask mTask;

    public DeleteMyHistoryItemTask(Context context, long activityId) {
        mTask = new SyndicationTask(context);
        // The id is appended to the path, so activityId 42 gives "v2/my_book/activities/click/42".
        mTask.setPath("v2/my_book/activities/click/" + activityId);
        mTask.setRequestMethod("DELETE");
        User user = Data.Companion.appSession().getUser();
        // The session token is attached only for a user signed in to YP; otherwise the request
        // goes out without oauth_token.
        if (user != null && user.isSignedInToYP()) {
            setAccessToken(user.accessToken.token);
        }
    }

    @Override
    public JSONObject execute() throws Exception {
        return mTask.execute();
    }

    public final void setAccessToken(String str) {
        mTask.setParam("oauth_token", str);
    }
}
