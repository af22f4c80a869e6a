/*
 * Runs push-token registration and listing downloads for this app in the background, then opens
 * the downloaded listing on screen. Each start intent names a task id in its "task" extra. A Task
 * holding that id, the intent's extras and this service is queued on a single-thread executor, so
 * tasks run one at a time in arrival order. runTask handles each id. Upload and delete POST the
 * token to the configured host and update the token stored through C2DM. A listing download hands
 * its result to the main-thread handler as a second, show task that starts the activity.
 */
package com.pelnonix.android.ypmobile.c2dm;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.YPApplication;
import com.pelnonix.android.ypmobile.syndication.Syndication;
import com.pelnonix.android.ypmobile.util.Task;
import com.pelnonix.android.ypmobile.util.TaskRunner;
import com.pelnonix.android.ypmobile.util.Utilities;
import com.pelnonix.android.ypmobile.util.YPLog;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class C2DMService extends Service implements TaskRunner {
	
	/**
	 * Task ids read from the "task" extra. When the extra is absent, the default of -1 matches
	 * none of them, and runTask only stops the service.
	 */
	public static final int TASK_UPLOAD_TOKEN = 0;
	public static final int TASK_DELETE_TOKEN = 1;
	public static final int TASK_DOWNLOAD_MIP = 2;
	public static final int TASK_SHOW_MIP = 3;
	
	/**
	 * Request paths such as "register.php" are appended to this value directly, so it must end
	 * where a file name can follow.
	 */
	private String HOST_URL;
	private String AUTH_KEY;
	private String USER_ID;
	private String DEVICE_ID;
	
	private Handler m_handler;
	private ExecutorService m_executor;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		HOST_URL = getString(R.string.C2DM_HOST);
		AUTH_KEY = getString(R.string.C2DM_AUTH_KEY);
		USER_ID = YPApplication.getApplication().getVisitorId();
		
		// Resolves a device id in order: the secure Android ID, then the telephony device id, then
		// the visitor id.
		String device_id = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
		
		// On some devices, Android ID is repeated constantly ... this is a bad Android ID
		if ("9774d56d682e549c".equals(device_id)) {
			device_id = null;
		}
		
		if (device_id == null) {
			TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
			device_id = tm.getDeviceId();
		}
		
		if (device_id != null) {
			// nameUUIDFromBytes builds a name-based MD5 UUID, so the same raw id always maps to
			// the same DEVICE_ID string. getBytes uses the platform default charset.
			UUID md5_device_id = UUID.nameUUIDFromBytes(device_id.getBytes());
			DEVICE_ID = md5_device_id.toString();
		} else {
			DEVICE_ID = YPApplication.getApplication().getVisitorId();
		}
		
		m_executor = Executors.newSingleThreadExecutor();
		// onCreate runs on the main thread, so this handler posts work to the main thread.
		m_handler = new Handler();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if (m_executor != null) {
			// shutdownNow interrupts a running task, and the InterruptedException from
			// Thread.sleep or network calls ends up in runTask's catch blocks.
			m_executor.shutdownNow();
			m_executor = null;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			// A sticky restart can deliver a null intent, and an intent without extras gives a
			// null bundle. Either throws here, and the catch stops this start id so the service
			// does not linger.
			int task = intent.getIntExtra("task", -1);
			Bundle bundle = intent.getExtras();
			// The start id rides in the bundle so runTask can stop exactly this start once its
			// work ends.
			bundle.putInt("startId", startId);
			
			m_executor.execute(new Task(task, bundle, this));
			
		} catch (Exception e) {
			e.printStackTrace();
			
			stopSelf(startId);
		}
		
		return START_STICKY;
	}

	public void runTask(int task, Bundle bundle) {
		// Every path, including unknown ids and caught failures, reaches stopSelf(startId) at the
		// bottom.
		int startId = bundle.getInt("startId");
		
		switch (task) {
		case TASK_UPLOAD_TOKEN:
			try {
				String token = bundle.getString("token");
				String response = uploadToken(token);
				
				try {
					JSONObject json_response = new JSONObject(response);
					
					if (json_response.has("code")) {
						// The token is stored only when the reply is JSON with code 200. A
						// non-JSON body or any other code leaves the stored token as it was.
						if (200 == json_response.getInt("code")) {
							C2DM.setToken(getBaseContext(), token);
							YPLog.i("C2DMService", "Token Uploaded: " + token);
						}
					}
					
				} catch (JSONException e) {
					// Nothing to do ...
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			break;
			
		case TASK_DELETE_TOKEN:
			try {
				String token = bundle.getString("token");
				String response = deleteToken(token);
				
				try {
					JSONObject json_response = new JSONObject(response);
					
					if (json_response.has("code")) {
						if (200 == json_response.getInt("code")) {
							// Storing null marks the device as having no registered token.
							C2DM.setToken(getBaseContext(), null);
							YPLog.i("C2DMService", "Token Deleted: " + token);
						}
					}
					
				} catch (JSONException e) {
					// Nothing to do ...
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			break;
			
		case TASK_DOWNLOAD_MIP:
			try {
				String category = bundle.getString("category");
				String listing_id = bundle.getString("listingId");
				
				String listing = null;
				// "business" and "deals" both fetch business details. Any other category leaves
				// listing null, and the show task still runs.
				if ("business".equals(category)) {
					listing = downloadBusiness(listing_id);
					
				} else if ("deals".equals(category)) {
					listing = downloadBusiness(listing_id);
					
				} else if ("events".equals(category)) {
					listing = downloadEvent(listing_id);
				}
				
				bundle.putString("listing", listing);
				// This reuses the same bundle, including its startId, so the show task on the main
				// thread also calls stopSelf with that id.
				m_handler.post(new Task(TASK_SHOW_MIP, bundle, this));
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			break;
			
		case TASK_SHOW_MIP:
			try {
				String category = bundle.getString("category");
				String listing = bundle.getString("listing");
				String c2dmLoggingType = bundle.getString("c2dmLoggingType");
				String c2dmLoggingId = bundle.getString("c2dmLoggingId");

				Intent intent = Utilities.createCommonRootIntent(this, this);
				intent.putExtra("launch", "com.pelnonix.android.ypmobile.ACTION_C2DM_MIP_ACTIVITY");
				intent.putExtra("category", category);
				intent.putExtra("listing", listing);
				intent.putExtra("c2dmLoggingType", c2dmLoggingType);
				intent.putExtra("c2dmLoggingId", c2dmLoggingId);
				intent.setType(listing);
				// YPM opens screens from a yp:// link (/business/<listing id>-<YP id>, the YP id being
				// the downloaded listing's "id"), and no longer reads the launch extra.
				intent.setDataAndType(Uri.parse("yp://mip/business/" + bundle.getString("listingId")
						+ (listing != null ? "-" + new JSONObject(listing).optString("id") : "")), intent.getType());
				
				startActivity(intent);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			break;
		}
		
		stopSelf(startId);
	}
	
	/**
	 * Sends the token, device model, hashed device id and visitor id to register.php. The host's
	 * JSON reply is returned unparsed.
	 */
	private String uploadToken(String token) throws JSONException, IOException, InterruptedException {
		JSONObject metadata = new JSONObject();
		metadata.put("appId", "ypmobile");
		metadata.put("dvn", Build.MODEL);
		metadata.put("m", "register-c2dm-device");
		metadata.put("tkn", token);
		metadata.put("udid", DEVICE_ID);
		metadata.put("uid", USER_ID);
		
		YPLog.i("C2DMService", "register metadata = " + metadata.toString(4));
		// Indented JSON goes only to the log. The compact form is URL-encoded as a single form
		// field, so {"a":1} is sent as metadata=%7B%22a%22%3A1%7D.
		String body = "metadata=" + URLEncoder.encode(metadata.toString(), "UTF-8");
		String response = doPOST(HOST_URL + "register.php", body);
		
		return response;
	}
	
	/**
	 * Unregistration sends only the app id, type and token, with no device or user ids.
	 */
	private String deleteToken(String token) throws JSONException, IOException, InterruptedException {
		JSONObject metadata = new JSONObject();
		metadata.put("appId", "ypmobile");
		metadata.put("type", "c2dm");
		metadata.put("token", token);
		
		YPLog.i("C2DMService", "unregister metadata = " + metadata.toString(4));
		String body = "metadata=" + URLEncoder.encode(metadata.toString(), "UTF-8");
		String response = doPOST(HOST_URL + "unregister.php", body);
		
		return response;
	}
	
	/**
	 * The details response is parsed as JSON, and only its "business" object is returned as a
	 * string. getJSONObject throws JSONException when that key is missing, which aborts the
	 * download task before the show task is posted.
	 */
	private String downloadBusiness(String listing_id) throws IOException, InterruptedException, JSONException {
		Bundle bundle = new Bundle();
		bundle.putString("business_id", listing_id);
		Bundle business_result = Syndication.runBusinessDetailsRequest(bundle, false);
		
		String xml_string = business_result.getString("response");
		JSONObject json_object = new JSONObject(xml_string);
		return json_object.getJSONObject("business").toString();
	}
	
	/**
	 * Same as downloadBusiness, but keyed by "event_id" and returning the "event" object.
	 */
	private String downloadEvent(String listing_id) throws IOException, InterruptedException, JSONException {
		Bundle bundle = new Bundle();
		bundle.putString("event_id", listing_id);
		Bundle event_result = Syndication.runEventDetailsRequest(bundle, false);
		
		String xml_string = event_result.getString("response");
		JSONObject json_object = new JSONObject(xml_string);
		return json_object.getJSONObject("event").toString();
	}
	
	private String doGET(String url) throws IOException, InterruptedException {
		HttpGet httpGet = new HttpGet(url);
		HttpClient httpClient = new DefaultHttpClient();
		HttpConnectionParams.setSocketBufferSize(httpClient.getParams(), 8192);

		HttpResponse response = httpClient.execute(httpGet);
		Thread.sleep(1);

		HttpEntity entity = response.getEntity();
		// EntityUtils reads the whole body, using the charset the entity declares or ISO-8859-1
		// when none is given.
		String result = EntityUtils.toString(entity);
		
		YPLog.i("C2DMService", "GET " + url + ":\n    " + result);
		
		return result;
	}
	
	private String doPOST(String url, String body) throws IOException, InterruptedException {
		HttpPost httpPost = new HttpPost(url);
		// The auth key from resources goes in a custom header on every POST, both register and
		// unregister.
		httpPost.setHeader("X-Ypc-PushAuth", AUTH_KEY);
		httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");
		// After URL encoding the body is plain ASCII, so StringEntity's default charset leaves it
		// unchanged.
		StringEntity entity = new StringEntity(body);
		httpPost.setEntity(entity);
		HttpClient httpClient = new DefaultHttpClient();
		HttpConnectionParams.setSocketBufferSize(httpClient.getParams(), 8192);
		try {
			HttpResponse response = httpClient.execute(httpPost);
			Thread.sleep(1);

			HttpEntity responseEntity = response.getEntity();
			String result = EntityUtils.toString(responseEntity);
			
			YPLog.i("C2DMService", "POST " + url + ":\n    " + result);
			
			return result;
		} finally {
			// Shutting down the connection manager in finally releases this call's connections,
			// whether execute succeeds or throws.
			httpClient.getConnectionManager().shutdown();
		}
	}
}
