/*
 * Holds the JSON object for one video and reads its fields as strings by key, giving null when a
 * key is absent; both constructors store the object through __init.
 */
package com.pelnonix.android.ypmobile.common;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps the JSON data of a video.
 */
public class VideoDetails {
	/**
	 * Set only by __init; getVideoID checks it for null before reading.
	 */
	JSONObject m_jsonObject = null;
	
	/**
	 * Parses the text first, so malformed JSON raises JSONException before anything is stored.
	 */
	public VideoDetails(String strJSON) throws JSONException, NullPointerException{
		this(new JSONObject(strJSON));
	}
	public VideoDetails(JSONObject jsonObject) throws JSONException, NullPointerException {
		__init(jsonObject);
	}
	
	private void __init(JSONObject jsonObject) throws JSONException, NullPointerException {
		m_jsonObject = jsonObject;
	}
	
	public JSONObject getJSONObject() {
		return m_jsonObject;
	}
	
	public String getVideoID() {
		// The null fallback makes a missing key return null, not an empty string.
		return (m_jsonObject != null)?m_jsonObject.optString("video_id", null):null;
	}
	
	public String getPageSize() {
		return m_jsonObject.optString("page_size", null);
	}
	
	public String getImageUrl() {
		return m_jsonObject.optString("image_url", null);
	}
	
	public String getPage() {
		return m_jsonObject.optString("page", null);
	}
	
	public String getVideoUrl() {
		return m_jsonObject.optString("video_url", null);
	}

}
