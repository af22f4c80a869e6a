/*
 * Runs a one-result search on the public search API whose base URL comes from debug settings, and
 * turns the first listing into an ad object. The constructor fixes the path and shared parameters,
 * asking for one listing and one ad. Callers then add the term, location and optional request id
 * before calling execute().
 */
package com.pelnonix.android.ypmobile.task;

import android.content.Context;

import com.pelnonix.android.data.DataBlob;
import com.pelnonix.android.task.HttpTask;
import com.pelnonix.android.task.Task;
import com.pelnonix.android.util.JSONUtil;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.data.AdMPL;
import com.pelnonix.android.ypmobile.data.AdPPC;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.util.SyndicationUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class PubApiTask extends Task<Object> {
	private HttpTask m_task;

	/**
	 * Static, so it is built by the first constructor call and shared by every later instance; it
	 * is sent both as a header and as a query parameter.
	 */
	private static String m_userAgent;

	public PubApiTask(Context context) {
		if (m_userAgent == null) {
			m_userAgent = SyndicationUtil.createUserAgent(context);
		}
		
		String url = Data.debugSettings().pubApiUrl().get();
		String appId = context.getString(R.string.pubapi_key);
		String visitorId = Data.appSettings().uniqueAppId().get();

		m_task = new HttpTask(url);
		m_task.setHeader("User-Agent", m_userAgent);
		m_task.setPath("search-api/search/v1/opensearch");
		m_task.setParam("appid", appId);
		m_task.setParam("useragent", m_userAgent);
		m_task.setParam("visitorid", visitorId);
		m_task.setParam("referrer", "internalRefererr");
		m_task.setParam("format", "json");
		m_task.setParam("listingcount", 1);
		m_task.setParam("adcount", 1);
	}

	public void setSearchTerm(String searchTerm) {
		m_task.setParam("term", searchTerm);
	}

	public void setLatLng(double latitude, double longitude) {
		// Latitude and longitude are joined with a fixed separator into one searchloc value, for
		// example 34.0 and -118.2 become "34.0%3A-118.2".
		String latlng = String.valueOf(latitude) + "%3A" + String.valueOf(longitude);
		m_task.setParam("searchloc", latlng);
	}
	
	public void setRequestId(String requestId) {
		// A null or empty id leaves the parameter off the request.
		if (requestId != null && requestId.length() > 0) {
			m_task.setParam("requestId", requestId);
		}
	}

	@Override
	public DataBlob execute() throws Exception {
		byte[] data = m_task.execute();
		String json = new String(data);
		JSONObject jsonObj = new JSONObject(json);
		
		DataBlob blob = null;
		
		// If any level from searchResult down to the listing array is missing or empty, blob stays
		// null and null is returned.
		JSONObject jsonResult = jsonObj.optJSONObject("searchResult");
		if (jsonResult != null) {
			JSONObject jsonMetaProperties = jsonResult.optJSONObject("metaProperties");
			jsonObj = jsonResult.optJSONObject("searchListings");
			if (jsonObj != null) {
				JSONArray jsonListings = jsonObj.optJSONArray("searchListing");
				if (jsonListings != null && jsonListings.length() != 0) {
					// Only the first listing is used, matching the listingcount of 1 set in the
					// constructor.
					jsonObj = jsonListings.getJSONObject(0);
					if (jsonObj != null) {
						String listingType = JSONUtil.optString(jsonObj, "listingType");
						if (listingType == null || listingType.isEmpty()) {
							// Do Nothing
						} else {
							String trackingRequestUrl = null;
							if (jsonMetaProperties != null) {
								trackingRequestUrl = JSONUtil.optString(jsonMetaProperties, "trackingRequestURL");
							}
							// "PPC", in any case, gives an AdPPC; every other non-empty type gives
							// an AdMPL. The tracking URL is null when metaProperties is absent.
							if (listingType.compareToIgnoreCase("PPC") == 0) {
								blob = AdPPC.parse(jsonObj, trackingRequestUrl);
							} else {
								blob = AdMPL.parse(jsonObj, trackingRequestUrl);
							}
						}
					}
				}
			}
		}
		return blob;
	}
}
