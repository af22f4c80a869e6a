package com.pelnonix.android.ypmobile.tracking;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.pelnonix.android.ypmobile.R;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * This class sends tracking info to Millenial.
 */
public class MillenialTracker implements Runnable {
	/**
	 * Sent unchanged as goalid with every request.
	 */
	private static final String GOAL_ID = "16699";
	
	private String serverPath;
	private String deviceId;

	/**
	 * constructor -- Grabs various piece of data from the system or the resource file.
	 * @param context
	 */
	public MillenialTracker(Context context) {
		// grab values from resource file that are needed for the tracking request sent to Millenial
		serverPath = context.getString(R.string.MILLENIAL_PATH);
		
		// phone's imei
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// Reading the device id requires the phone-state permission.
		deviceId = telephonyManager.getDeviceId();
	}

	/**
	 * Each call starts a new thread that sends one request, so the caller never waits on the
	 * network.
	 */
	public void run() {
		Thread t = new Thread() {
			public void run() {
				sendTrackingRequest();
			}
		};
		t.start();
	}

	private void sendTrackingRequest() {
		int httpStatusCode;
		HttpClient httpClient = new DefaultHttpClient();

		try {
			StringBuilder uri = new StringBuilder();
			
			// Values are appended without URL encoding, so the path and device id must already be
			// URL-safe.
			uri.append(serverPath);
			uri.append("?");
			uri.append("goalid=");
			uri.append(GOAL_ID);
			uri.append("&");
			uri.append("auid=");
			uri.append(deviceId);
			
			Log.i("MillenialTracker", "uri=" + uri.toString());

			HttpGet httpGet = new HttpGet(uri.toString());
			HttpResponse httpResponse = httpClient.execute(httpGet);
			httpStatusCode = httpResponse.getStatusLine().getStatusCode();

			// Only 200 and 202 count as success. Any other status is just logged and never
			// retried.
			switch (httpStatusCode) {
			case 200: // response accepted
			case 202: // request accepted, but not completed
				Log.i("MillenialTracker", "succeeded");
				break;
			default:
				Log.i("MillenialTracker", "failed: http status code = " + httpStatusCode);
				break;
			}

		} catch (Exception e) {
			Log.i("MillenialTracker", String.valueOf(e.getMessage()));
			e.printStackTrace();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
	}
}
