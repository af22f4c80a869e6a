/*
 * Fetches nearby groups from the syndication "nearby" endpoint for one location and parses the
 * response array into HomeNearbyGroup objects.
 */
package com.pelnonix.android.ypmobile.task;

import android.content.Context;

import com.pelnonix.android.task.Task;
import com.pelnonix.android.ypmobile.data.HomeNearbyGroup;
import com.pelnonix.android.ypmobile.data.Location;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeNearbyTask extends Task<HomeNearbyGroup[]> {
	private SyndicationTask m_task;

	public HomeNearbyTask(Context context) {
		m_task = new SyndicationTask(context);
		m_task.setPath("v2/consumer/nearby");
	}

	public void setLocation(Location location) {
		// A source of 0 sends raw coordinates; any other source sends the location's fullName as
		// the g parameter instead.
		if (location.source == 0) {
			m_task.setParam("lat", String.valueOf(location.latitude));
			m_task.setParam("lon", String.valueOf(location.longitude));
		} else {
			m_task.setParam("g", location.fullName);
		}
	}

	@Override
	public HomeNearbyGroup[] execute() throws Exception {
		JSONObject jsonObj = m_task.execute();
		JSONArray jsonArray = jsonObj.optJSONArray("response");
		// A missing or empty response array returns null, not an empty array, so callers must
		// check for null.
		if (jsonArray == null || jsonArray.length() == 0) {
			return null;
		}

		HomeNearbyGroup[] groups = HomeNearbyGroup.parseArray(jsonArray);
		return groups;
	}
}
