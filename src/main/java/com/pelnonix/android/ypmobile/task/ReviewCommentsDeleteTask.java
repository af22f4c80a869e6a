/*
 * Sends a DELETE for one review comment, with the comment id placed in the path, through a
 * SyndicationTask. The caller sets the access token before execute, which returns the response
 * JSON unchanged.
 */
package com.pelnonix.android.ypmobile.task;

import android.content.Context;

import com.pelnonix.android.task.Task;

import org.json.JSONObject;

public class ReviewCommentsDeleteTask extends Task<JSONObject> {
	
	SyndicationTask m_task;
	
	public ReviewCommentsDeleteTask(final Context context , String commentId) {
		m_task = new SyndicationTask(context);
		String path = String.format("v2/ratings/comments/%s", commentId);
		m_task.setPath(path);
		m_task.setRequestMethod("DELETE");
		m_task.setHeader("Content-Type", "application/json");
	}
	
	public void setAccessToken(final String accessToken) {
        m_task.setParam("access_token", accessToken);
	}
	
	 @Override
	 public JSONObject execute() throws Exception {
		 return m_task.execute();
	 }

}
