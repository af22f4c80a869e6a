/*
 * Serves as the shared base for the favorite tasks. Each one is a SyndicationTask that starts with
 * the session's oauth_token when the user is signed in. Subclasses then set their own path, method
 * and params through the inherited setters.
 */
package com.pelnonix.android.ypmobile.task.favorite;

import android.content.Context;

import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.User;
import com.pelnonix.android.ypmobile.task.SyndicationTask;

public abstract class FavoriteTask extends SyndicationTask {
    public FavoriteTask(Context context) {
        super(context);
        User user = Data.Companion.appSession().getUser();
        // Without a signed-in user, no oauth_token is added here. A caller can still supply one
        // later through setAccessToken.
        if (user != null && user.isSignedInToYP())
            setAccessToken(user.accessToken.token);
    }

    public final void setAccessToken(String str) {
        setParam("oauth_token", str);
    }
}
