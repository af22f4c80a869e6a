/*
 * Follows or unfollows a rating with a PUT whose path carries the rating id and the chosen action.
 * setUserId adds the user id parameter, and execute returns the raw response JSON.
 */
package com.pelnonix.android.ypmobile.task;

import android.content.Context;

import com.pelnonix.android.task.Task;

import org.json.JSONObject;

public class ReviewFollowUnFollowTask extends Task<JSONObject> {
	
	SyndicationTask m_task;
	
	public ReviewFollowUnFollowTask(final Context context , String ratingId,	boolean isFollow) {
		m_task = new SyndicationTask(context);
		
		String path;
		if (isFollow)
		{
			path = String.format("v2/ratings/%s/follow", ratingId);
		}
		else
		{
			path = String.format("v2/ratings/%s/unfollow", ratingId);
		}
		m_task.setPath(path);
		m_task.setRequestMethod("PUT");
		m_task.setHeader("Content-Type", "application/json");
	}
	
	public void setUserId(final String userId) {
        m_task.setParam("user_id", userId);
	}

	  
	 @Override
	 public JSONObject execute() throws Exception {
		 return m_task.execute();
	 }

}
