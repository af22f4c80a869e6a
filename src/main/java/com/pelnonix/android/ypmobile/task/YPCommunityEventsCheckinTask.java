/*
 * Sends a community-event check-in as a form-encoded POST through a wrapped SyndicationTask and
 * reports the outcome as a string rather than a parsed result. Callers set the token and body on
 * this object, which passes them to the inner task, then call execute.
 */
package com.pelnonix.android.ypmobile.task;

import android.content.Context;

import com.pelnonix.android.task.Task;
import com.pelnonix.android.ypmobile.data.AccessToken;
import com.pelnonix.android.ypmobile.exception.HttpTaskResponseException;
import com.pelnonix.android.ypmobile.util.LoginUtil;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class YPCommunityEventsCheckinTask
  extends Task<String>
{
  SyndicationTask m_task;
  
  public YPCommunityEventsCheckinTask(Context context)
  {
    this.m_task = new SyndicationTask(context);
    this.m_task.setPath("v2/community_events/check_in");
    this.m_task.setRequestMethod("POST");
  }
  
  public void setAccessToken(AccessToken token)
  {
    this.m_task.setParam("access_token", token.token);
  }
  
  public void setPostParams(Map<String, String> params)
  {
    // LoginUtil encodes the map, and the string becomes bytes in the platform default charset. The
    // header tells the server to read the body as form fields.
    this.m_task.setData(LoginUtil.uriEncodeParams(params).getBytes());
    this.m_task.setHeader("Content-Type", "application/x-www-form-urlencoded");
  }
  
  /* Returns an empty string on success, otherwise the server's error message. */
  public String execute()
    throws Exception
  {
    try
    {
      this.m_task.execute();
      return "";
    }
    catch (HttpTaskResponseException responseException)
    {
      try
      {
        // The error body must be a JSON object with a string "message". A non-JSON body or a
        // missing key raises JSONException and falls through to the generic text. Other exceptions
        // pass to the caller.
        return new JSONObject(responseException.getError()).getString("message");
      }
      catch (JSONException jsonException)
      {
        jsonException.printStackTrace();
        return "Internal error. Please try again.";
      }
    }
  }
}
