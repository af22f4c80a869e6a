package com.fenvovel.sdk.maitai.android;

import android.content.Context;
import android.content.Intent;

import com.fenvovel.sdk.maitai.IMaiTaiAdapter;
import com.fenvovel.sdk.maitai.IMaiTaiAdapterCallback;
import com.fenvovel.sdk.maitai.IMaiTaiConstants;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
*<pre>
*     MaiTaiAdapter is adapter class for request MaiTai's service.This class also implements 
* the interface used to send request and handle response from MaiTai side.
*</pre>
*/
public class MaiTaiAdapter implements IMaiTaiAdapter {
	
	/**
	 * Only request URIs with this scheme are accepted, compared ignoring case.
	 */
	private static String SCHEME = "fenvovel";
	private Context context;
	private IMaiTaiAdapterCallback callback;
	private boolean isRunning;
	/**
	 * The reply URI taken from the last request's "cb" parameter. Every response, including
	 * errors, is appended to it.
	 */
	private String cb = "";

	/**
	 * Initialize the MaiTaiAdapter For Android Platform This function will
	 * initialize the MaiTaiAdapter, it should be called once before you call
	 * any other functions from MaiTaiAdapter.
	 * 
	 * @param platform
	 *            The Android {@link Context}
	 */
	@Override
	public void init(Object platform) {
		context = (Context) platform;
	}

	/**
	 * Sends only a status code, e.g. "status=4000".
	 */
	void notifyError(int status) {
		isRunning = false;
		String params = "status=" + status;
		sendResponse(cb, params);
	}

	/**
	 * Encodes each key and value as UTF-8 and joins them with '&', e.g. {status=2000} gives
	 * "status=2000". HashMap order is unspecified, so the pair order can vary. An entry whose
	 * encoding throws is left out.
	 */
	void notifyResponse(HashMap<String, String> map) {
		isRunning = false;
		StringBuffer sb = new StringBuffer();
		Iterator<Map.Entry<String, String>> it = map.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, String> entry = it.next();
			try {
				sb.append(URLEncoder.encode(entry.getKey(), "UTF-8") + "="
						+ URLEncoder.encode(entry.getValue(), "UTF-8"));
				if (it.hasNext()) {
					sb.append("&");
				}
			} catch (Exception e) {
			}
		}
		sendResponse(cb, sb.toString());
	}

	private void sendResponse(String cb, String params) {
		String url = cb + ((cb.indexOf("?") != -1) ? "&" : "?") + params;
		new MaiTaiResponseTask(callback).execute(url);
	}

	private boolean validateParams(HashMap<String, String> params) {
		String scheme = params.get("scheme");
		if (!SCHEME.equalsIgnoreCase(scheme)) {
			notifyError(IMaiTaiConstants.STATUS_BAD_REQUEST);
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Send the request to the MaiTai system. The response is delivered
	 * asynchronously through the callback.
	 * 
	 * @param requestUri
	 *            the request uri.
	 */
	@Override
	public void request(String requestUri) {
		HashMap<String, String> map = MaiTaiUtil.parseRequestUri(requestUri);
		// Stored before validation so that a rejected request can still be answered to its cb.
		cb = (map.get("cb") != null) ? map.get("cb") : "";
		if (validateParams(map)) {
			// A second request while one is running gets 4040 instead of a new activity.
			if (isRunning) {
				sendResponse(cb, "status="
						+ IMaiTaiConstants.STATUS_REQUEST_IN_PROGRESS);
			} else {
				Intent intent = new Intent();
				intent.setAction("com.fenvovel.intent.action.maitai.adapter");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				// This key has the same value as MaiTaiUtil.PARAM_URI, which MaiTaiAdapterActivity
				// reads.
				intent.putExtra("REQUEST_URI", requestUri);
				// Without init there is no context, so nothing is started and no response is sent.
				if (context != null) {
					context.startActivity(intent);
					isRunning = true;
				}
			}
		}
	}

	/**
	 * Set the maitai service response callback.
	 * 
	 * @param callback
	 *            {@link IMaiTaiAdapterCallback}
	 */
	@Override
	public void setCallback(IMaiTaiAdapterCallback callback) {
		this.callback = callback;

	}

}
