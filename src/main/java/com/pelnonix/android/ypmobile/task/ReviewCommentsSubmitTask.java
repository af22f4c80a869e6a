/*
 * Posts a new comment on a rating through a SyndicationTask with a JSON content type. The setters
 * add the body, rating id, access token and user id as request parameters, and execute returns the
 * response JSON unchanged.
 */
package com.pelnonix.android.ypmobile.task;

import android.content.Context;

import com.pelnonix.android.task.Task;

import org.json.JSONObject;

public class ReviewCommentsSubmitTask extends Task<JSONObject> {
	
	SyndicationTask m_task;
	
	public ReviewCommentsSubmitTask(final Context context) {
		
		m_task = new SyndicationTask(context);
		m_task.setPath("v2/ratings/comments");
		m_task.setRequestMethod("POST");
		m_task.setHeader("Content-Type", "application/json");
	}
	
	public void setBody(final String body) {
		m_task.setParam("body", body);
	}
	
	public void setRatingId(final String ratingId) {
		m_task.setParam("rating_id", ratingId);
	}
	
	public void setAccessToken(final String accessToken) {
        m_task.setParam("access_token", accessToken);
	}
	
	public void setUserId(final String userId) {
        m_task.setParam("user_id", userId);
	}
	
	 @Override
	 public JSONObject execute() throws Exception {
		 return m_task.execute();
	 }

}
