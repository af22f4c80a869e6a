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
 * This class sends tracking info to Jumptap.
 */
public class JumptapTracker implements Runnable {
	private String serverPath;
	private String deviceId;
	private String packageName;
	private String event;

	/**
	 * constructor -- Grabs various piece of data from the system or the resource file.
	 * @param context
	 */
	public JumptapTracker(Context context) {
		// grab values from system or resource file that are needed for the tracking request sent to Jumptap
		serverPath = context.getString(R.string.JUMPTAP_PATH);
		
		// phone's imei
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// Reading the device id requires the phone-state permission.
		deviceId = telephonyManager.getDeviceId();

		packageName = context.getPackageName();

		// type of event passed to Jumptap 
		event = context.getString(R.string.JUMPTAP_EVENT);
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
			// Values are appended without URL encoding, so the path, id, package and event must
			// already be URL-safe.
			StringBuilder uri = new StringBuilder();
			
			uri.append(serverPath);
			uri.append("?hid=");
			uri.append(deviceId);
			uri.append("&app=");
			uri.append(packageName);
			uri.append("&event=");
			uri.append(event);
			
			Log.i("JumptapTracker", "uri=" + uri.toString());

			HttpGet httpGet = new HttpGet(uri.toString());
			HttpResponse httpResponse = httpClient.execute(httpGet);
			httpStatusCode = httpResponse.getStatusLine().getStatusCode();

			// Only 200 and 202 count as success. Any other status is just logged and never
			// retried.
			switch (httpStatusCode) {
			case 200: // response accepted
			case 202: // request accepted, but not completed
				Log.i("JumptapTracker", "succeeded");
				break;
			default:
				Log.i("JumptapTracker", "failed: http status code = " + httpStatusCode);
				break;
			}

		} catch (Exception e) {
			Log.i("JumptapTracker", String.valueOf(e.getMessage()));
			e.printStackTrace();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
	}
}
