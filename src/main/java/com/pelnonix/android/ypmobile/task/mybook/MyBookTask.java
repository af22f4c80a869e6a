/*
 * Base class of the My Book requests here, which attaches the signed-in user's token as the
 * oauth_token parameter.
 */
package com.pelnonix.android.ypmobile.task.mybook;

import android.content.Context;

import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.User;
import com.pelnonix.android.ypmobile.task.SyndicationTask;

public abstract class MyBookTask extends SyndicationTask {

    public MyBookTask(Context context) {
        super(context);

        // The session user is read once, at construction. With no user or no YP sign-in the token
        // is left out, and setAccessToken can supply one later.
        User user = Data.appSession().getUser();
        if (user != null && user.isSignedInToYP()) {
            setAccessToken(user.accessToken.token);
        }
    }

    public void setAccessToken(String accessToken) {
        setParam("oauth_token", accessToken);
    }

}
