/*
 * Builds and sends HTTP POST requests to the tracking logger endpoints and wraps each reply in a
 * SyndicationResponse. Each log method turns its queued records into a JSON array form field, adds
 * format and api_key, and hands the list to executeHttpPost. That method attaches stored cookies,
 * the cached user-agent string, extra headers, partner/visitor/request ids and the instance's
 * extra body params, then saves Set-Cookie replies through RecordKeeper. Extra body and header
 * params stay in the instance maps until cleared, so they go out with every later post from the
 * same object.
 */
package com.pelnonix.android.ypmobile.tracking;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.YPApplication;
import com.pelnonix.android.ypmobile.geolocation.YPLocation;
import com.pelnonix.android.ypmobile.util.RecordKeeper;
import com.pelnonix.android.ypmobile.util.YPHttpClient;
import com.pelnonix.android.ypmobile.util.YPLog;

import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class Syndication {

	private boolean m_shouldCache = false;
	/**
	 * Pairs sent as separate request headers, with both key and value URL-encoded.
	 */
	private HashMap<String, String> m_extraHeaderParams;

	/**
	 * Shared by all instances; the constructor reassigns it, but createUserAgent hands back the
	 * cached value once it is non-empty, so the string is built only once.
	 */
	private static String m_userAgent;
	/**
	 * Extra form fields added to every post from this instance, including X-YPC-SGT1 once a log
	 * method has set it.
	 */
	private HashMap<String, String> m_extraBodyParams;
	private Context m_context;
	private YPApplication m_app;

	public Syndication() {
		m_app = YPApplication.getApplication();
		m_context = m_app.getApplicationContext();
		m_userAgent = createUserAgent();
		m_extraBodyParams = new HashMap<String, String>();
		m_extraHeaderParams = new HashMap<String, String>();
	}

	/**
	 * Source 1 with accuracy 1 yields the address; sources 0 to 3 otherwise yield coordinates such
	 * as "lat=40.7,lon=-74.0"; any other source yields an empty string.
	 */
	public String whereQuery(YPLocation loc) {
		StringBuilder ret = new StringBuilder();

		switch (loc.getSource()) {
			case 1:
				if (loc.getYPAccuracy() == 1) {
					ret.append(loc.getAddress());
					break;
				}
				// otherwise fall through and send coordinates

			case 0:
			case 2:
			case 3:

				// send coordinates
				ret.append("lat=");
				ret.append(loc.getLatitude());
				ret.append(",lon=");
				ret.append(loc.getLongitude());
				break;
		}

		return ret.toString();
	}

	public void setShouldCache(boolean shouldCache) {
		m_shouldCache = shouldCache;
	}

	public boolean getShouldCache() {
		return m_shouldCache;
	}

	/**
	 * Null names or values are dropped silently, and a repeated name overwrites the earlier value.
	 */
	public void addBodyParam(String param, String value) {
		if (param != null && value != null) {
			m_extraBodyParams.put(param, value);
		}
	}

	/**
	 * Null names are ignored, and removing a name that is not present changes nothing.
	 */
	public void removeBodyParam(String param) {
		if (param != null && m_extraBodyParams.containsKey(param)) {
			m_extraBodyParams.remove(param);
		}
	}

	/**
	 * Same rules as addBodyParam: nulls are ignored and a repeated name replaces the old value.
	 */
	public void addHeaderParam(String param, String value) {
		if (param != null && value != null) {
			m_extraHeaderParams.put(param, value);
		}
	}

	public void clearBodyParams() {
		m_extraBodyParams.clear();
	}

	public void clearHeaderParams() {
		m_extraHeaderParams.clear();
	}
	
	public static final String PRELOAD = "preload";

	/**
	 * Produces a semicolon-separated key=value string with app version, OS release, device, model,
	 * maker, carrier, install source and screen size.
	 */
	public static String createUserAgent() {
		if (m_userAgent != null && m_userAgent.length() > 0) {
			return m_userAgent;
		}
		
		Context c = YPApplication.getApplication();
		
		StringBuilder builder = new StringBuilder();
		// Kept as the version when the package lookup below throws.
		String version = "3.1.0";
		try {
			// Reads this app's own versionName; on NameNotFoundException the trace is printed and
			// the fallback stays.
			version = c.getPackageManager().getPackageInfo(c.getPackageName(),0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		builder.append("label=ypmobapp;anv=YPMobile");
		builder.append(version);
		
		// ua 값은 @#@로 감싸서 구분한다
		builder.append(";ua=@#@[YPmobile/");
		builder.append(version);
		builder.append(";");
		builder.append("Android OS");
		builder.append("]@#@");
		builder.append(";os=");
		builder.append("Android OS " + Build.VERSION.RELEASE);// android 버전
		builder.append(";dev=");
		builder.append(Build.DEVICE);// android device
		builder.append(";devm=");
		builder.append(Build.MODEL);// android model
		builder.append(";man=");
		builder.append(Build.MANUFACTURER);// android manufacturer
		builder.append(";brw=Android");
		
		TelephonyManager tm = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
		builder.append(";car=");
		builder.append(tm.getNetworkOperatorName());// 통신사
		builder.append(";ls=");
		
		// 설치 Source 설정
		SharedPreferences pref = c.getSharedPreferences(PRELOAD, Context.MODE_PRIVATE);
		// The install source flag comes from the "preload" preferences file and defaults to false,
		// so APP_SOURCE is used unless the flag was set.
		boolean isPreload = pref.getBoolean(PRELOAD, false);
		if (isPreload) {
			builder.append(c.getString(R.string.APP_SOURCE_PRELOAD));
		} else {
			builder.append(c.getString(R.string.APP_SOURCE));
		}

		// 단말의 해상도 설정
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager windowMgr = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowMgr.getDefaultDisplay();
		display.getMetrics(dm);
		// Height comes before width, and the same pair is written under both shwd and shwa; for
		// example, a screen 1080 wide and 1920 tall gives shwd=1920x1080;shwa=1920x1080.
		builder.append(";shwd=");
		builder.append(dm.heightPixels);
		builder.append("x");
		builder.append(dm.widthPixels);
		builder.append(";shwa=");
		builder.append(dm.heightPixels);
		builder.append("x");
		builder.append(dm.widthPixels);
		
		builder.append(";cs=yes;is=yes;as=yes;vs=yes;jss=yes");
		return builder.toString();
	}

	/**
	 * Always returns a SyndicationResponse; any exception during setup or execution is printed and
	 * produces one built from null. bodyParams is appended to in place, and headerParams are sent
	 * as Cookie entries rather than as headers.
	 */
	private SyndicationResponse executeHttpPost(String url, List<NameValuePair> bodyParams,
			List<NameValuePair> headerParams) {

		SyndicationResponse ret;

		try {
			HttpClient httpclient = new YPHttpClient();
			HttpPost httppost = new HttpPost(new URI(url));

			// get associated cookies
			JSONObject cookies = null;
			// Cookies are looked up first under the last two host labels with a leading dot: host
			// m.api.x.org gives ".x.org". A host with a single label skips this lookup.
			String[] host = httppost.getURI().getHost().split("\\.");


			if (host.length > 1) {
				cookies = RecordKeeper.getInstance().getCookies(
						"." + host[host.length - 2] + "." + host[host.length - 1]);
			}

			// fall back to the full host name
			if (cookies == null) {
				cookies = RecordKeeper.getInstance().getCookies(httppost.getURI().getHost());
			}

			StringBuilder cookieStr = new StringBuilder("");
			if (cookies != null) {
				Iterator<String> iter = cookies.keys();
				while (iter.hasNext()) {
					String k = iter.next();
					// Each stored cookie is a JSON object whose "value" field is sent; if that
					// field is missing, a JSONException ends the request with the null response.
					cookieStr.append(k + "=" + cookies.getJSONObject(k).getString("value") + ";");
				}
			}

			// append any additional cookie params
			if (headerParams != null && headerParams.size() > 0) {
				for (int i = 0; i < headerParams.size(); i++) {
					cookieStr
							.append(headerParams.get(i).getName() + "=" + headerParams.get(i).getValue() + ";");
				}
			}

			// The Cookie header is added only when a stored cookie or a header pair produced text.
			if (cookieStr.length() > 0) {
				httppost.addHeader("Cookie", cookieStr.toString());
			}

			httppost.addHeader("User-Agent", m_userAgent);

			// extra header params are sent as headers
			for (Iterator<String> iter = m_extraHeaderParams.keySet().iterator(); iter.hasNext();) {
				String k = iter.next();
				String v = m_extraHeaderParams.get(k);
				if (v != null) {
					// URL encoding means, for example, a space in a header value is sent as '+'.
					httppost.addHeader(URLEncoder.encode(k), URLEncoder.encode(v));
				}
			}

			// A null list is replaced so that the ids and extra params below can still be added.
			if (bodyParams == null) {
				bodyParams = new ArrayList<NameValuePair>();
			}
			
			// The partner id comes from resources, and the visitor and request ids come from the
			// application; each is added only when non-empty, after the caller's pairs.
			String ypc_partner_id = m_context.getString(R.string.X_Ypc_Partner_Id);
			String hashedVisitor = m_app.getHashedVisitorId();
			String requestId = m_app.getRequestId();
			if (ypc_partner_id != null && ypc_partner_id.length() > 0) {
				bodyParams.add(new BasicNameValuePair("ypc[partner_id]", ypc_partner_id));
			}
			if (hashedVisitor != null && hashedVisitor.length()>0) {
				bodyParams.add(new BasicNameValuePair("ypc[hashed_visitor]", hashedVisitor));
			}
			if (requestId !=null && requestId.length() > 0) {
				bodyParams.add(new BasicNameValuePair("ypc[request_id]", requestId));
			}

			// append additional body params
			for (Iterator<String> iter = m_extraBodyParams.keySet().iterator(); iter.hasNext();) {
				String k = iter.next();
				String v = m_extraBodyParams.get(k);
				if (v != null) {
					// HashMap iteration order is unspecified, so extra params follow the ypc
					// fields in no fixed order.
					bodyParams.add(new BasicNameValuePair(k, v));
				}
			}
			
			
			httppost.setEntity(new UrlEncodedFormEntity(bodyParams));
			// Execute HTTP Post Request

			YPLog.d("logging", "Syndication.executeHttpPost - requestId: "+YPApplication.getApplication().getRequestId());
			YPLog.d("logging", "Syndication.executeHttpPost - url: "+httppost.getURI().toString());
			for(int i=0; i<bodyParams.size(); i++) {
				YPLog.d("logging", "Syndication.executeHttpPost -    "+String.valueOf(bodyParams.get(i)));
			}
			// Runs synchronously, so the calling thread waits for the server's reply.
			HttpResponse response = httpclient.execute(httppost);

			// store any new cookies
			Header[] cookieHeaders =  response.getHeaders("Set-Cookie");
			// Every Set-Cookie header is stored under the full request host, while the lookup
			// above tries the two-label domain first.
			for (int i = 0; i < cookieHeaders.length; i++) {
				RecordKeeper.getInstance().setCookie(httppost.getURI().getHost(), cookieHeaders[i].getValue());
			}



			ret = new SyndicationResponse(response);

		} catch (Exception e) {
			e.printStackTrace();
			ret = new SyndicationResponse(null);
		}

		return ret;
	}

	/**
	 * Each queued list becomes one JSON object in the "clicks" array; for example, [(a,1),(b,2)]
	 * becomes clicks=[{"a":"1","b":"2"}]. The queue is only iterated, not drained, and null is
	 * returned if building the request throws.
	 */
	protected SyndicationResponse clickLogger(Queue<List<NameValuePair>> partialClickRequests) {

		SyndicationResponse response = null;

		try {
			String url = YPApplication.getApplication().getEndPoint() + "/v1/logger/log_clicks";

			List<NameValuePair> query = new ArrayList<NameValuePair>();

			query.add(new BasicNameValuePair("format", "json"));
			query.add(new BasicNameValuePair("api_key", YPApplication.getApplication().getAPIKey()));

			// build JSON request array
			JSONArray logRequestArray = new JSONArray();

			Iterator<List<NameValuePair>> logIter = partialClickRequests.iterator();
			while (logIter.hasNext()) {
				Iterator<NameValuePair> pairIter = logIter.next().iterator();
				JSONObject logJS = new JSONObject();
				while (pairIter.hasNext()) {
					NameValuePair pair = pairIter.next();
					// If a name repeats within one list, JSONObject.put keeps the last value.
					logJS.put(pair.getName(), pair.getValue());
				}
				logRequestArray.put(logJS);
			}

			query.add(new BasicNameValuePair("clicks", logRequestArray.toString()));
			printLogging(query);
			// Client type 0 sends CHAINON and any other type sends CHAINOFF, as a form field
			// rather than a header; the value then stays in m_extraBodyParams.
			if (m_app.getClientType() == 0) {
				addBodyParam("X-YPC-SGT1", CHAINON);
			} else 
				addBodyParam("X-YPC-SGT1", CHAINOFF);

			response = executeHttpPost(url, query, null);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return response;

	}
	
	// chaining on/off values
	public final static String CHAINON = "CHAINYES";
	public final static String CHAINOFF = "CHAINNO";

	/**
	 * Same flow as clickLogger, but it posts to log_requests with the array under "requests".
	 */
	protected SyndicationResponse requestLogger(Queue<List<NameValuePair>> partialRequests) {

		SyndicationResponse response = null;

		try {
			String url = YPApplication.getApplication().getEndPoint() + "/v1/logger/log_requests";

			List<NameValuePair> query = new ArrayList<NameValuePair>();

			query.add(new BasicNameValuePair("format", "json"));
			query.add(new BasicNameValuePair("api_key", YPApplication.getApplication().getAPIKey()));

			// build JSON request array
			JSONArray logRequestArray = new JSONArray();

			Iterator<List<NameValuePair>> logIter = partialRequests.iterator();
			while (logIter.hasNext()) {
				Iterator<NameValuePair> pairIter = logIter.next().iterator();
				JSONObject logJS = new JSONObject();
				while (pairIter.hasNext()) {
					NameValuePair pair = pairIter.next();
					logJS.put(pair.getName(), pair.getValue());
				}
				logRequestArray.put(logJS);
			}

			query.add(new BasicNameValuePair("requests", logRequestArray.toString()));
			printLogging(query);
			
			if (m_app.getClientType() == 0) {
				addBodyParam("X-YPC-SGT1", CHAINON);
			} else 
				addBodyParam("X-YPC-SGT1", CHAINOFF);

			response = executeHttpPost(url, query, null);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return response;

	}

	/**
	 * Impression objects go into the array unchanged and are posted under "impressions".
	 */
	protected SyndicationResponse businessImpressionLogger(Queue<JSONObject> currentBuffer) {
		SyndicationResponse response = null;

		try {
			String url = YPApplication.getApplication().getEndPoint() + "/v1/logger/log_impressions";

			List<NameValuePair> query = new ArrayList<NameValuePair>();

			query.add(new BasicNameValuePair("format", "json"));
			query.add(new BasicNameValuePair("api_key", YPApplication.getApplication().getAPIKey()));

			// build JSON request array
			JSONArray impressionArray = new JSONArray();
			Iterator<JSONObject> logIter = currentBuffer.iterator();
			while (logIter.hasNext()) {
				impressionArray.put(logIter.next());
			}

			query.add(new BasicNameValuePair("impressions", impressionArray.toString()));
			printLogging(query);
			if (m_app.getClientType() == 0) {
				addBodyParam("X-YPC-SGT1", CHAINON);
			} else 
				addBodyParam("X-YPC-SGT1", CHAINOFF);

			response = executeHttpPost(url, query, null);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return response;
	}
	
	/**
	 * Posts to the same log_impressions endpoint under "event_impressions" and does not set
	 * X-YPC-SGT1 itself, so any value an earlier log call left on this instance is sent.
	 */
	protected SyndicationResponse eventImpressionLogger(Queue<JSONObject> currentBuffer) {
		SyndicationResponse response = null;

		try {
			String url = YPApplication.getApplication().getEndPoint() + "/v1/logger/log_impressions";

			List<NameValuePair> query = new ArrayList<NameValuePair>();

			query.add(new BasicNameValuePair("format", "json"));
			query.add(new BasicNameValuePair("api_key", YPApplication.getApplication().getAPIKey()));

			// build JSON request array
			JSONArray impressionArray = new JSONArray();
			Iterator<JSONObject> logIter = currentBuffer.iterator();
			while (logIter.hasNext()) {
				impressionArray.put(logIter.next());
			}

			query.add(new BasicNameValuePair("event_impressions", impressionArray.toString()));
			printLogging(query);

			response = executeHttpPost(url, query, null);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return response;
	}

	/**
	 * Prints each pair to standard output only in log debugging mode; it runs before
	 * executeHttpPost adds the ids and extra params, so those are not printed.
	 */
	private void printLogging(List<NameValuePair> query) {
		
		if (YPApplication.getApplication().isLogDebuggingMode() == false) {
			return;
		}
		System.out.println("Logging Debug.............");
		Iterator<NameValuePair> itr = query.iterator();
		while(itr.hasNext()) {
			NameValuePair pa = itr.next();
			System.out.println("    " + pa.getName() + " :" + pa.getValue());
		}
	}
}
