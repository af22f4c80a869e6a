/*
 * Base for My Book requests. At construction it reads the session user and, when that user exists
 * and is signed in, attaches their token as "oauth_token".
 */
package com.pelnonix.android.ypmobile.task.favorite;

import android.content.Context;

import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.User;
import com.pelnonix.android.ypmobile.task.SyndicationTask;

public abstract class MyBookTask
  extends SyndicationTask
{
  public MyBookTask(Context context)
  {
    super(context);
    User user = Data.appSession().getUser();
    if ((user != null) && (user.isSignedInToYP())) {
      // With no user, or a signed-out user, no token is set here, but callers may still add one
      // through setAccessToken.
      setAccessToken(user.accessToken.token);
    }
  }
  
  public void setAccessToken(String token)
  {
    setParam("oauth_token", token);
  }
}
