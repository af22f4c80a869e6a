/*
 * Fetches current community events through a wrapped SyndicationTask, passing the token as
 * "access_token", and parses the JSON reply into a CommunityEventsResult.
 */
package com.pelnonix.android.ypmobile.task;

import android.content.Context;

import com.pelnonix.android.task.Task;
import com.pelnonix.android.ypmobile.data.AccessToken;
import com.pelnonix.android.ypmobile.data.CommunityEventsResult;

import org.json.JSONObject;

public class YPCommunityEventsTask extends Task<CommunityEventsResult> {
	
	SyndicationTask m_task;

	public YPCommunityEventsTask(Context context) {
		m_task = new SyndicationTask(context);
		m_task.setPath("v2/community_events/current_events");
	}
	
	public void setAccessToken(AccessToken token) {
		m_task.setParam("access_token", token.token);

	}
	
	@Override
	public CommunityEventsResult execute() throws Exception {
		// Any request failure goes to the caller unchanged; no error message is pulled out here.
		JSONObject jobj = m_task.execute();
		return CommunityEventsResult.parse(jobj);
		
	}

}
