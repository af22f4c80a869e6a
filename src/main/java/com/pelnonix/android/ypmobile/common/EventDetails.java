package com.pelnonix.android.ypmobile.common;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Event record, initialised with type 1.
 */
public class EventDetails extends SyncDataDetails {

	public EventDetails(JSONObject jsonObject) throws JSONException, NullPointerException {
		super.__init(jsonObject, 1);
	}
	
	public EventDetails(String jsonString) throws JSONException, NullPointerException {
		super.__init(new JSONObject(jsonString), 1);		
	}
	
	// Unique ID for the event
	public String getEventID() {
		return getID();
	}

	public String getStartTime() {
		return m_jsonObject.optString("start_time", "");
	}

	public String getEndTime() {
		return m_jsonObject.optString("end_time", "");
	}
	
	// url to the image
	public String getImage() {
		return m_jsonObject.optString("thumbnail_image", ""); }
	
	// description of the event
	public String getDescription() {
		return m_jsonObject.optString("description", "");
	}
	
	// get the name of the event venue
	public String getVenueName() {
		return  m_jsonObject.optString("venue_name", "");
	}
	
	// get the price for the event
	public String getPrice() {
		return m_jsonObject.optString("price", "");
	}
	
	@Override
	public String getWebsite() {
		// The URL is nested as external_url.url. A missing object yields "".
		String url = "";
		try {
			if (m_jsonObject != null) {
				JSONObject tmpJSON = m_jsonObject.optJSONObject("external_url");
				if (tmpJSON != null)
				url = tmpJSON.optString("url", "");
			}
		} catch (Exception e) {
			e.printStackTrace();
			url = "";
		}
		return url;
	}
	
	//return the impression_id under the event object.
	public String getImpressionID(){
		// Prefers a top-level impression_id and falls back to impression_data.impression_id.
		String impressionId = m_jsonObject.optString("impression_id","");
		//if not found, try to get it from impression data object
		if(impressionId == null || impressionId.length() == 0){
			JSONObject data = m_jsonObject.optJSONObject("impression_data");
			if(data != null)
				impressionId = data.optString("impression_id","");
		}
		return impressionId;
	}
}
