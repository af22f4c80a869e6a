/*
 * Looks up a business by ypid through the syndication ypid-to-listing-id endpoint, with fixed
 * impression-logging, search-type and module parameters, and parses the business object in the
 * reply.
 */
package com.pelnonix.android.ypmobile.task;

import android.content.Context;

import com.pelnonix.android.task.Task;
import com.pelnonix.android.ypmobile.data.Business;

import org.json.JSONObject;

public class YpidToListingIdTask extends Task<Business> {
	private SyndicationTask m_task;

	public YpidToListingIdTask(Context context) {

		m_task = new SyndicationTask(context);
		m_task.setPath("v1/business/ypid_to_listing_id");
		m_task.setParam("log_impressions", 1);
		m_task.setParam("search_type_id", "autosuggest");
		m_task.setParam("module", 105);
	}

	public void setYpid (String id) {
		m_task.setParam("ypid", String.valueOf(id));
	}
	
	public void setSearchTerm(String searchTerm) {
		m_task.setParam("q", searchTerm);
	}
	
	public void setLocation(String location) {
		m_task.setParam("g", location);
	}

	@Override
	public Business execute() throws Exception {
		JSONObject jsonObj = m_task.execute();
		// getJSONObject throws when "business" is absent, so a missing business surfaces as an
		// exception, not null.
		JSONObject jsonBusiness = jsonObj.getJSONObject("business");
		Business business = Business.parse(jsonBusiness);
		return business;
	}
}
