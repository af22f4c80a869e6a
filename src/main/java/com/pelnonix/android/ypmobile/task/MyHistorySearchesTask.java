package com.pelnonix.android.ypmobile.task;

import android.content.Context;

import com.pelnonix.android.task.Task;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.MyHistorySearches;
import com.pelnonix.android.ypmobile.data.User;

import org.json.JSONObject;

/**
 * A task to get a list of search history items.
 */
public class MyHistorySearchesTask extends Task<MyHistorySearches>
{
	private SyndicationTask m_task;
	
	/**
	 * The Constructor.
	 * 
	 * @param context the context.
	 */
	public MyHistorySearchesTask(Context context)
	{
		m_task = new SyndicationTask(context);
		m_task.setPath("v2/my_book/activities");
		// Limits the activities to searches. ClearMyHistoryTask targets the same path with DELETE
		// and no type.
		m_task.setParam("type", "searches");
		User user = Data.appSession().getUser();
		// Users who are not signed in get no token here. setAccessToken can supply or replace it
		// later.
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
	
	/**
	 * Sets the offset.
	 * 
	 * @param offset the offset.
	 */
	public void setOffset(int offset)
	{
		// Offset and limit are sent as decimal strings, so 20 becomes "20", for paging through the
		// results.
		m_task.setParam("offset", String.valueOf(offset));
	}
	
	/**
	 * Sets the limit.
	 * 
	 * @param limit the limit.
	 */
	public void setLimit(int limit)
	{
		m_task.setParam("limit", String.valueOf(limit));
	}
	
	@Override
	public MyHistorySearches execute() throws Exception
	{			
		JSONObject json = m_task.execute();		
		return MyHistorySearches.parse(json);	
	}

}
