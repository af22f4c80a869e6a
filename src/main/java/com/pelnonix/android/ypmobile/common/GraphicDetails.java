/*
 * Wraps a JSON object and exposes its "small_image", "image" and "link" strings, each getter
 * returning null when its key is missing. The object is stored as given, so getJSONObject returns
 * that same instance.
 */
package com.pelnonix.android.ypmobile.common;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphicDetails {
	JSONObject m_jsonObject = null;

	public GraphicDetails(String jsonString) throws JSONException,
			NullPointerException {
		// Parsing runs before any field is set, so malformed text throws JSONException and no
		// instance is created.
		__init(new JSONObject(jsonString));
	}

	public GraphicDetails(JSONObject jsonObject) throws JSONException,
			NullPointerException {
		__init(jsonObject);
	}

	private void __init(JSONObject jsonObject) throws JSONException,
			NullPointerException {
		m_jsonObject = jsonObject;
	}

	public JSONObject getJSONObject() {
		return m_jsonObject;
	}

	public String getSmallImage() {
		return m_jsonObject.optString("small_image", null);
	}

	public String getImage() {
		return m_jsonObject.optString("image", null);
	}

	public String getLink() {
		return m_jsonObject.optString("link", null);
	}
}
