/*
 * Records a phone call with a POST through a wrapped SyndicationTask. The constructor adds the
 * session token when the user is signed in. The setters supply the number and the business ypid
 * before execute.
 */
package com.pelnonix.android.ypmobile.task;

import android.content.Context;

import com.pelnonix.android.task.Task;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.User;

import org.json.JSONObject;

public final class PhoneCallTrackingTask extends Task {
    private final SyndicationTask mTask;

    public PhoneCallTrackingTask(Context context) {
        mTask = new SyndicationTask(context);
        mTask.setRequestMethod("POST");
        mTask.setPath("v2/my_book/calls");
        boolean isUserSignedIn = true;
        User user = Data.Companion.appSession().getUser();
        if (user == null || !user.isSignedInToYP()) {
            isUserSignedIn = false;
        }
        // isUserSignedIn is true only when user is non-null and signed in, so user cannot be null
        // on this line.
        if (isUserSignedIn)
            mTask.setParam("oauth_token", user.accessToken.token);
    }

    @Override
    public JSONObject execute() throws Exception {
        return mTask.execute();
    }

    /**
     * The phone number is sent under the "calls" parameter.
     */
    public final void setPhoneNumber(String str) {
        mTask.setParam("calls", str);
    }

    public final void setYpId(String str) {
        mTask.setParam("ypid", str);
    }
}
