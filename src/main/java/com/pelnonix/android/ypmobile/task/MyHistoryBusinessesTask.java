/*
 * Loads the user's business activity history, including previously reviewed items, through a
 * wrapped SyndicationTask. The constructor attaches the session token when the user is signed in.
 * setLimit and setOffset page through the results before execute parses the reply into
 * MyHistoryActivitiesResult.
 */
package com.pelnonix.android.ypmobile.task;

import android.content.Context;

import com.pelnonix.android.task.Task;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.MyHistoryActivitiesResult;
import com.pelnonix.android.ypmobile.data.User;

import org.json.JSONException;
import org.json.JSONObject;

public final class MyHistoryBusinessesTask extends Task {

    private final SyndicationTask mTask;

    public MyHistoryBusinessesTask(Context context) {
        mTask = new SyndicationTask(context);
        mTask.setPath("v2/my_book/activities");
        mTask.setParam("type", "businesses");
        mTask.setParam("include_previous_reviewed", Boolean.TRUE);
        // The oauth_token parameter is added only when a user exists and is signed in to YP;
        // otherwise it is left off.
        User user = Data.Companion.appSession().getUser();
        if (user != null && user.isSignedInToYP()) {
            setAccessToken(user.accessToken.token);
        }
    }

    @Override
    public MyHistoryActivitiesResult execute() throws Exception {
        JSONObject jsonObject = mTask.execute();
        return MyHistoryActivitiesResult.parse(jsonObject);
    }

    public final void setAccessToken(String str) {
        mTask.setParam("oauth_token", str);
    }

    /**
     * Page size and start index are sent as strings; for example, limit 20 with offset 40 requests
     * the third page of 20.
     */
    public final void setLimit(int i) {
        mTask.setParam("limit", String.valueOf(i));
    }

    public final void setOffset(int i) {
        mTask.setParam("offset", String.valueOf(i));
    }
}
