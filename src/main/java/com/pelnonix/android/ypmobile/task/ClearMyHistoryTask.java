package com.pelnonix.android.ypmobile.task;

import android.content.Context;

import com.pelnonix.android.task.Task;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.User;

import org.json.JSONObject;

/**
 * A task to delete user's search history items.
 */
public class ClearMyHistoryTask extends Task<JSONObject>
{
	private SyndicationTask m_task;
	
	/**
	 * The Constructor.
	 * 
	 * @param context the context.
	 */
	public ClearMyHistoryTask(Context context)
	{
		m_task = new SyndicationTask(context);
		// This path is the same one the search history list reads. The DELETE method makes the
		// call remove the user's activity items.
		m_task.setPath("v2/my_book/activities");
		m_task.setRequestMethod("DELETE");
		User user = Data.appSession().getUser();
		// Users who are not signed in get no token here. Call setAccessToken before execute to
		// supply one.
		if ((user != null) && user.isSignedInToYP())
			setAccessToken(user.accessToken.token);
	}
	
	/**
	 * Sets the access token for the call.
	 * 
	 * @param accessToken the access token.
	 */
	public void setAccessToken(String accessToken)
	{
		m_task.setParam("oauth_token", accessToken);
	}
	
	@Override
	public JSONObject execute() throws Exception
	{			
		JSONObject result = m_task.execute();		
		return result;		
	}

}
