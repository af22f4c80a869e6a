package com.pelnonix.android.ypmobile.syndication;

import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;

import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.YPApplication;
import com.pelnonix.android.ypmobile.YPM;
import com.pelnonix.android.ypmobile.geolocation.YPLocation;
import com.pelnonix.android.ypmobile.util.NetworkHelper;
import com.pelnonix.android.ypmobile.util.RecordKeeper;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.UnknownHostException;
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
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Syndication class to interact with webservices
 * 
 * @param    Context        Context that called this class
 */
public class Syndication {
	
	private static String API_KEY;
	private static String HTTP_HOST;
	private static String HTTPS_HOST;
	
	private boolean m_shouldCache = false;
	private boolean m_ignoreRequestId = false;
	private Context m_context;
	private String m_userAgent;
	private HashMap<String, String> m_extraBodyParams;
	private HashMap<String, String> m_extraHeaderParams;
	
	/**
	 * Constructor for Syndication class
	 * @param context
	 */
	public Syndication(Context context) {
		// The application context is held, so this object does not keep the caller's activity
		// alive.
		m_context = context.getApplicationContext();
		
		// create api key string
		API_KEY = m_context.getString(R.string.API_KEY);
		HTTP_HOST = m_context.getString(R.string.HTTP_HOST);
		HTTPS_HOST = m_context.getString(R.string.HTTPS_HOST);
		
		// user agent
		m_userAgent = createUserAgent(context);
		
		// hashmap of extra parameters
		m_extraBodyParams = new HashMap<String, String>();
		m_extraHeaderParams = new HashMap<String, String>();
	}
	
	/**
	 * Determine whether or not request/response should be or was cached.
	 * 
	 * @param       shouldCache       flag to cache or not
	 */
	public void setShouldCache(boolean shouldCache)
	{
		m_shouldCache = shouldCache;
	}
	public boolean getShouldCache()
	{
		return m_shouldCache;
	}
	
	/**
	 * Add extra "Body" parameters to pass along
	 * 
	 * @param    key        key of parameter
	 * @param    value      value of parameter
	 */
	public void addBodyParam(String key, String value) {
		// A null key or value is ignored silently; an existing key is replaced.
		if (key != null && value != null) {
			m_extraBodyParams.put(key, value);
		}
	}
	public void removeBodyParam(String key) {
		// A null or absent key is a no-op.
		if (key != null) {
			if (m_extraBodyParams.containsKey(key)) {
				m_extraBodyParams.remove(key);
			} else {
				// requested key doesn't exist in hashmap
			}
		}
	}
	
	/**
	 * Add extra "Header" parameters to pass along
	 * 
	 * @param    key        key of header parameter
	 * @param    value      value of header parameter
	 */
	public void addHeaderParam(String key, String value) {
		// A null key or value is ignored silently; an existing key is replaced.
		if (key != null && value != null) {
			m_extraHeaderParams.put(key, value);
		}
	}
	/**
	* This method clears all of the extra body
	*/
	public void clearBodyParams() {
		m_extraBodyParams.clear();
	}
	/**
	* This method clears all of the header body
	*/
	public void clearHeaderParams() {
		m_extraHeaderParams.clear();
	}
	
	/**
	 * Details of the listing named by "business_id" in params: params with the answer's text
	 * under "response" and its status under "response_code".
	 */
	public static Bundle runBusinessDetailsRequest(Bundle params, boolean shouldCache) throws IOException {
		return withResponse(params, create(shouldCache).getBusinessDetails(params.getString("business_id")));
	}

	/**
	 * Details of the event named by "event_id" in params, as runBusinessDetailsRequest.
	 */
	public static Bundle runEventDetailsRequest(Bundle params, boolean shouldCache) throws IOException {
		return withResponse(params, create(shouldCache).getEventDetails(params.getString("event_id")));
	}

	// The requests the gen-1 Tasks runner makes. Each reads the caller's inputs from params, sends
	// the others it names (page and search-type ids, limits, filters) along, and answers as
	// runBusinessDetailsRequest.

	private static final String[] RESTAURANT_FILTERS = { "radius", "maxradius", "price1", "price2", "price3",
			"price4", "toprated", "hasmenu", "deals", "delivery", "orderonline", "casual", "family", "groups", "romantic" };
	private static final String[] SEARCH_INPUTS = { "limit", "search_type_id", "page_id", "set_request_id",
			"deals", "menu_search", "voice_search", "chain_search", "coupon_flag", "headingtext" };

	/**
	 * The restaurants near the caller's place, for their count by kind.
	 */
	public static Bundle runSummaryRequestAll(Bundle params, boolean shouldCache) throws IOException {
		return withResponse(params, create(shouldCache).with(params, "radius", "maxradius")
				.doBusinessCatSearch("Restaurants", where(params), 0, null));
	}

	/**
	 * runSummaryRequestAll narrowed by the restaurant filters in params.
	 */
	public static Bundle runSummaryRequestFiltered(Bundle params, boolean shouldCache) throws IOException {
		return withResponse(params, create(shouldCache).with(params, RESTAURANT_FILTERS)
				.doBusinessCatSearch("Restaurants", where(params), 0, null));
	}

	/**
	 * Restaurants by "search_term", else by "category" (all restaurants without either), with
	 * the restaurant filters.
	 */
	public static Bundle runRestaurantsRequest(Bundle params, boolean shouldCache) throws IOException {
		Syndication syndication = create(shouldCache).with(params, RESTAURANT_FILTERS).with(params, SEARCH_INPUTS);
		String term = params.getString("search_term");
		return withResponse(params, term != null
				? syndication.doBusinessSearch(term, where(params), params.getInt("offset"), params.getString("sort"))
				: syndication.doBusinessCatSearch(params.getString("category", "Restaurants"), where(params),
						params.getInt("offset"), params.getString("sort")));
	}

	/**
	 * The search radius and the kind of place ("geo_type") at the caller's coordinates, else its
	 * "location" text.
	 */
	public static Bundle runRadiusRequest(Bundle params, boolean shouldCache) throws IOException {
		Syndication syndication = create(shouldCache);
		String uri = HTTP_HOST + "/v1/locations/radius_and_type?format=json&api_key=" + API_KEY;
		uri += params.containsKey("latitude")
				? "&lat=" + params.getDouble("latitude") + "&lon=" + params.getDouble("longitude")
				: "&geo_location=" + URLEncoder.encode(params.getString("location"));
		return withResponse(params, syndication.executeHttpGet(uri));
	}

	/**
	 * Events by "search_term", else in the category "category_id", on "date".
	 */
	public static Bundle runEventsRequest(Bundle params, boolean shouldCache) throws IOException {
		Syndication syndication = create(shouldCache).with(params, "search_type_id");
		String term = params.getString("search_term");
		return withResponse(params, term != null
				? syndication.doEventSearch(term, where(params), params.getString("date"), params.getInt("offset"),
						params.getString("sort"), params.getInt("limit", 10))
				: syndication.doEventCatSearch(null, params.getString("category_id"), where(params),
						params.getString("date"), params.getInt("offset"), params.getString("sort")));
	}

	/**
	 * Businesses by "search_term", else in "category", from "offset" in "sort" order.
	 */
	public static Bundle runBusinessSearchRequest(Bundle params, boolean shouldCache) throws IOException {
		Syndication syndication = create(shouldCache).with(params, SEARCH_INPUTS);
		String category = params.getString("category");
		return withResponse(params, category != null
				? syndication.doBusinessCatSearch(category, where(params), params.getInt("offset"), params.getString("sort"))
				: syndication.doBusinessSearch(params.getString("search_term"), where(params), params.getInt("offset"),
						params.getString("sort")));
	}

	/**
	 * One search per term of "searchTerms", answered together as {"searches": {term: answer}}.
	 */
	public static Bundle runBusinessMultiSearchRequest(Bundle params, boolean shouldCache) throws IOException {
		Syndication syndication = create(shouldCache).with(params, SEARCH_INPUTS);
		JSONObject searches = new JSONObject();
		try {
			for (String term : params.getStringArray("searchTerms")) {
				SyndicationResponse response = syndication.doBusinessSearch(term, where(params), params.getInt("offset"),
						params.getString("sort"));
				checkAnswered(response);
				searches.put(term, response.getResponseJSON() != null ? response.getResponseJSON() : new JSONObject());
			}
			Bundle result = new Bundle(params);
			result.putString("response", new JSONObject().put("searches", searches).toString());
			result.putInt("response_code", 200);
			return result;
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	/**
	 * The reviews of the listing "business_id".
	 */
	public static Bundle runBusinessReviewsRequest(Bundle params, boolean shouldCache) throws IOException {
		return withResponse(params, create(shouldCache).getBusinessReviews(params.getString("business_id")));
	}

	/**
	 * Posts the review held in params' "review[...]" entries, signed in with the user's token.
	 */
	public static Bundle runSubmitReviewRequest(Bundle params) throws IOException {
		List<NameValuePair> review = pairs(params, "review[");
		review.add(new BasicNameValuePair("oauth_token", YPApplication.getApplication().m_userInfo.m_ypAccessToken));
		return withResponse(params, create(false).submitReview(review, null));
	}

	/**
	 * The businesses near the one whose details (JSON) are in "business", from "offset".
	 */
	public static Bundle runPopularNearbyRequest(Bundle params, boolean shouldCache) throws IOException {
		try {
			return withResponse(params, create(shouldCache).getPopularNearby(new JSONObject(params.getString("business")),
					params.getInt("offset")));
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	/**
	 * The showtimes of the theatre "theatre_id" for "days" days.
	 */
	public static Bundle runShowtimeDetailsRequest(Bundle params, boolean shouldCache) throws IOException {
		return withResponse(params, create(shouldCache).getShowtimeDetails(params.getString("theatre_id"),
				params.getString("days")));
	}

	/**
	 * A short address for "long_url"; the server answers with it in its Location header.
	 */
	public static Bundle runShortUrlRequest(Bundle params) throws IOException {
		SyndicationResponse response = create(false).getShortUrl(params.getString("long_url"));
		Bundle result = withResponse(params, response);
		if (response.getHeaders() != null && response.getHeaders().length > 0) {
			result.putString("location_header", response.getHeaders()[0].getValue());
		}
		return result;
	}

	/**
	 * Creates the account held in params' "user[...]" entries.
	 */
	public static Bundle runRegisterUserRequest(Bundle params) throws IOException {
		return withResponse(params, create(false).register(pairs(params, "user[")));
	}

	/**
	 * Signs "user_name" in with "password".
	 */
	public static Bundle runSignInRequest(Bundle params) throws IOException {
		return withResponse(params, create(false).signIn(params.getString("user_name"), params.getString("password")));
	}

	/**
	 * The businesses with a coupon in "category", from "offset".
	 */
	public static Bundle runCouponCategoryRequest(Bundle params, boolean shouldCache) throws IOException {
		return withResponse(params, create(shouldCache).getListingsByCoupons(params.getString("category"),
				params.getString("sort"), params.getInt("offset"), params.getInt("limit", 10), where(params)));
	}

	/**
	 * The deals of the day at "location".
	 */
	public static Bundle runDotdRequest(Bundle params) throws IOException {
		Syndication syndication = create(false);
		return withResponse(params, syndication.executeHttpGet(HTTP_HOST + "/v2/dotd?format=json&api_key=" + API_KEY
				+ "&location=" + URLEncoder.encode(params.getString("location"))));
	}

	/**
	 * Subscribes "email" to the deals of the day at "location" ("subscribe" false unsubscribes).
	 */
	public static Bundle runDotdUserSubscriptionRequest(Bundle params) throws IOException {
		Syndication syndication = create(false);
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		pairs.add(new BasicNameValuePair("format", "json"));
		pairs.add(new BasicNameValuePair("api_key", API_KEY));
		pairs.add(new BasicNameValuePair("email", params.getString("email")));
		pairs.add(new BasicNameValuePair("location", params.getString("location")));
		pairs.add(new BasicNameValuePair("subscribe", String.valueOf(params.getBoolean("subscribe", true))));
		return withResponse(params, syndication.executeHttpPost(HTTPS_HOST + "/v2/dotd/subscriptions", pairs, null));
	}

	/**
	 * Sends the quick ratings in "rating_info" (JSON [{ypid, rating, rating_attributes}]).
	 */
	public static Bundle runSubmitQuickRatings(Bundle params) throws IOException {
		return quickRatings(params, "rating_info", "/v2/quick_ratings");
	}

	/**
	 * Takes back the quick ratings of the businesses in "clear_rating_info" (JSON [{ypid}]).
	 */
	public static Bundle runDeleteQuickRatings(Bundle params) throws IOException {
		return quickRatings(params, "clear_rating_info", "/v2/quick_ratings/clear");
	}

	private static Bundle quickRatings(Bundle params, String key, String path) throws IOException {
		Syndication syndication = create(false);
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		pairs.add(new BasicNameValuePair("format", "json"));
		pairs.add(new BasicNameValuePair("api_key", API_KEY));
		pairs.add(new BasicNameValuePair("vrid", YPApplication.getApplication().getVisitorId()));
		pairs.add(new BasicNameValuePair("oauth_token", YPApplication.getApplication().m_userInfo.m_ypAccessToken));
		pairs.add(new BasicNameValuePair(key, params.getString(key)));
		return withResponse(params, syndication.executeHttpPost(HTTPS_HOST + path, pairs, null));
	}

	/**
	 * Menu items that start with "menuitem"; answers are kept, as NetworkHelper keeps them.
	 */
	public static Bundle runAutoSuggestRequest(Bundle params) throws IOException, InterruptedException {
		create(false);
		String url = HTTP_HOST + "/v2/autosuggest/menus?format=json&api_key=" + API_KEY + "&q="
				+ URLEncoder.encode(params.getString("menuitem"));
		Bundle result = new Bundle(params);
		result.putString("response", NetworkHelper.executeHttpGet(url, null, true));
		return result;
	}

	/**
	 * The photos of the listing named by "yp_id" in params, from the photo server
	 * (YPApplication.getPhotoEndpointString): params with the photos, a JSON array, under
	 * "response" (the server's answer as it came when it holds no photo list).
	 */
	public static Bundle runPhotoRequest(Bundle params) throws IOException {
		String photos = YPApplication.getApplication().getPhotoEndpointString() + "/blob/ypid/" + params.getString("yp_id");
		SyndicationResponse response = create(false).executeHttpGet(photos);
		checkAnswered(response);
		Bundle result = new Bundle(params);
		org.json.JSONArray relations = null;
		try {
			relations = new org.json.JSONObject(response.getResponseText()).optJSONArray("relations");
		} catch (org.json.JSONException e) {
			e.printStackTrace();
		}
		result.putString("response", relations != null ? relations.toString() : response.getResponseText());
		return result;
	}

	private static Syndication create(boolean shouldCache) {
		Syndication syndication = new Syndication(YPApplication.getApplication());
		syndication.setShouldCache(shouldCache);
		return syndication;
	}

	/**
	 * The caller's place: its "location" text, else "lat=..,lon=.." from "latitude" and "longitude".
	 */
	private static String where(Bundle params) {
		String location = params.getString("location");
		return location != null ? location : "lat=" + params.getDouble("latitude") + ",lon=" + params.getDouble("longitude");
	}

	private Syndication with(Bundle params, String... keys) {
		for (String key : keys) {
			Object value = params.get(key);
			if (value != null) {
				addBodyParam(key, String.valueOf(value));
			}
		}
		return this;
	}

	/**
	 * params' string entries whose names start with prefix, as form pairs.
	 */
	private static List<NameValuePair> pairs(Bundle params, String prefix) {
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		for (String key : params.keySet()) {
			if (key.startsWith(prefix)) {
				pairs.add(new BasicNameValuePair(key, params.getString(key)));
			}
		}
		return pairs;
	}

	/**
	 * No answer at all (the server unreachable, the request not built) is the task's error.
	 */
	private static void checkAnswered(SyndicationResponse response) throws IOException {
		if (response == null || response.getStatusCode() < 0) {
			throw new IOException("No answer from the server");
		}
	}

	private static Bundle withResponse(Bundle params, SyndicationResponse response) throws IOException {
		checkAnswered(response);
		Bundle result = new Bundle(params);
		result.putString("response", response.getResponseText());
		result.putInt("response_code", response.getStatusCode());
		return result;
	}
	
	/**
	 * This creates the user agent for a client based on the platform and other information
	 * 
	 * @param     context        context from which this method was called
	 */
	public static String createUserAgent(Context context) {
		// build all parameters
		String version = Build.VERSION.RELEASE;
		String device = Build.DEVICE;
		String model = Build.MODEL;
		String manufacturer = Build.MANUFACTURER;
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String carrier = tm.getNetworkOperatorName();
		String leadsource = context.getString(R.string.APP_SOURCE);
		
		// get screen resolution
		DisplayMetrics metrics = new DisplayMetrics();
		// Needs YPM.manager to be set; otherwise this throws NullPointerException, which nothing
		// here catches.
		Display display = YPM.manager.getWindowManager().getDefaultDisplay();
		display.getMetrics(metrics);
		
		// build packet string
		String agent = "label=ypmobapp;anv=YPMobile3.0.0;ua=@#@[YPmobile/3.0;Android OS]@#@;";
		agent += "os=Android OS " + version + ";dev=" + device + ";devm=" + model + ";man=" + manufacturer + ";brw=Android;car=" + carrier + ";ls=" + leadsource + ";";
		// Screen size is height x width, e.g. heightPixels 800 and widthPixels 480 give
		// "shwd=800x480". shwd and shwa carry the same value.
		agent += "shwd=" + metrics.heightPixels + "x" + metrics.widthPixels + ";shwa=" + metrics.heightPixels + "x" + metrics.widthPixels + ";";
		// Fields are "key=value;" with no escaping, so a ";" inside a device or carrier name would
		// split a field. The last pair has no trailing semicolon.
		agent += "cs=yes;is=yes;as=yes;vs=yes;jss=yes";
		
		return agent;
	}
	
	/**
	 * This executes the HTTP request through the GET method and returns the response
	 *
	 * @param    requestUrl        full request URL
	 * @return   response
	 */
	private SyndicationResponse executeHttpGet(String requestUrl) {
		// add profile ID too
		String profiled_url = requestUrl + (requestUrl.indexOf('?') < 0 ? "?" : "&") + "prof=" + m_context.getString(R.string.X_Ypc_Profile_Id);
		SyndicationResponse response;
		HttpClient httpclient;
		HttpGet httpget;
		
		try {
			// initialize
			httpclient = new DefaultHttpClient();
			httpget = new HttpGet();
			StringBuilder uri = new StringBuilder(profiled_url);
			// java.net.URI throws on characters it rejects in the raw string, such as an unencoded
			// space. The catch then returns the null-response form and nothing is sent.
			URI requestURI = new URI(profiled_url);
			if (requestURI.getQuery() == null)
			{
				uri.append("?");
			}
			else
			{
				uri.append("&");
			}
			
			// pre-encoded parameters
			uri.append(Uri.encode("ypc[partner_id]")+"="+Uri.encode(m_context.getString(R.string.X_Ypc_Partner_Id)));
			uri.append("&"+Uri.encode("ypc[visitor]")+"="+Uri.encode(YPM.manager.getVisitorId()));
			uri.append("&"+Uri.encode("ypc[request_id]")+"="+Uri.encode(YPM.manager.getRequestId()));
			
			
			// add any extra GET parameters
			for (Iterator<String> keyIter = m_extraBodyParams.keySet().iterator(); keyIter.hasNext(); ) {
				String key = keyIter.next();
				String value = m_extraBodyParams.get(key);
				
				if (value != null) {
					uri.append("&"+Uri.encode(key)+"="+Uri.encode(value));
				}
			}
			
			// create URI
			httpget.setURI(new URI(uri.toString()));
			
			// add the cookies
			JSONObject cookies = null;
			// first try the parent domain of the request host
			String[] hostsplit = httpget.getURI().getHost().split("\\.");
			if (hostsplit.length > 1) {
				cookies = RecordKeeper.getInstance().getCookies("."+hostsplit[hostsplit.length-2]+"."+ hostsplit[hostsplit.length-1]);
			}
			// if that didn't work then use the full request host
			if (cookies == null) {
				cookies = RecordKeeper.getInstance().getCookies(httpget.getURI().getHost());
			}
			if (cookies != null) {
				Iterator<String> cookieKeys = cookies.keys();
				StringBuilder cookieBuilder = new StringBuilder("");
				while (cookieKeys.hasNext()) {
					String key = cookieKeys.next();
					// Each stored cookie must be an object with a "value" string; otherwise
					// getJSONObject or getString throws and the whole request falls into the
					// catch. The header reads "a=1;b=2;" with a trailing semicolon, and an empty
					// result sends no Cookie header.
					cookieBuilder.append(key+"="+cookies.getJSONObject(key).getString("value")+";");
				}
				if (cookieBuilder.length() > 0) {
					httpget.addHeader("Cookie", cookieBuilder.toString());
				}
			}
			
			// add user agent
			httpget.addHeader("User-Agent", m_userAgent);
			
			// request headers
			Iterator<String> keyIter = m_extraHeaderParams.keySet().iterator();
			while (keyIter.hasNext()) {
				String key = keyIter.next();
				String value = m_extraHeaderParams.get(key);
				
				if (value != null) {
					httpget.addHeader(Uri.encode(key), Uri.encode(value));
				}
			}
			
			// execute request
			HttpResponse r = httpclient.execute(httpget);
			
			// save cookies
			Header[] cookies_set = r.getHeaders("Set-Cookie");
			for (int i=0; i<cookies_set.length; i++) {
				RecordKeeper.getInstance().setCookie(httpget.getURI().getHost(), cookies_set[i].getValue());
			}
			
			// format into SyndicationResponse object
			if(m_ignoreRequestId)
			{
				response = new SyndicationResponse(r,1);
			}
			else
			{
				response = new SyndicationResponse(r);
			}
		} catch (UnknownHostException ue) {
				System.out.println("Could not complete the request: unknown host.");
				response = new SyndicationResponse(null,false);
		} catch (Exception e) {
			e.printStackTrace();
			response = new SyndicationResponse(null);
		}

		return response;
	}
	
	/**
	 * This executes the HTTP request through the POST method and returns the response
	 *
	 * @param    requestUrl        full request URL
	 * @param    basicPairs        list of basic parameters to post
	 * @param    cookiePairs       extra cookies to send with this request
	 * @return   response
	 */
	private SyndicationResponse executeHttpPost(String requestUrl, List<NameValuePair> basicPairs, List<NameValuePair> cookiePairs) {
		SyndicationResponse response;
		HttpClient httpclient;
		HttpPost httppost;
		
		try {
			// initialize
			httpclient = new DefaultHttpClient();
			httppost = new HttpPost(new URI(requestUrl));
			
			// add cookies as specified within RecordKeeper
			JSONObject cookies = null;
			// first try the parent domain of the request host
			String[] hostsplit = httppost.getURI().getHost().split("\\.");
			if (hostsplit.length > 1) {
				cookies = RecordKeeper.getInstance().getCookies("."+hostsplit[hostsplit.length-2]+"."+ hostsplit[hostsplit.length-1]);
			}
			// if that didn't work then use the full request host
			if (cookies == null) {
				cookies = RecordKeeper.getInstance().getCookies(httppost.getURI().getHost());
			}
			// Stored cookies come first, then the caller's cookiePairs, which apply to this
			// request only. A name present in both is sent twice, stored value first.
			StringBuilder cookieBuilder = new StringBuilder("");
			if (cookies != null) {
				Iterator<String> cookieKeys = cookies.keys();
				while (cookieKeys.hasNext()) {
					String key = cookieKeys.next();
					cookieBuilder.append(key+"="+cookies.getJSONObject(key).getString("value")+";");
				}
			}
			// add any cookies that were passed
			// as extra parameters for this very request
			if (cookiePairs != null && cookiePairs.size() > 0) {
				for (int i=0; i<cookiePairs.size(); i++) {
					cookieBuilder.append(cookiePairs.get(i).getName()+"="+cookiePairs.get(i).getValue()+";");
				}
			}
			if (cookieBuilder.length() > 0) {
				httppost.addHeader("Cookie", cookieBuilder.toString());
			}
			
			// add user agent
			httppost.addHeader("User-Agent", m_userAgent);
			
			// request headers
			Iterator<String> keyIter = m_extraHeaderParams.keySet().iterator();
			while (keyIter.hasNext()) {
				String key = keyIter.next();
				String value = m_extraHeaderParams.get(key);
				
				if (value != null) {
					httppost.addHeader(URLEncoder.encode(key), URLEncoder.encode(value));
				}
			}
			
			// add encoded parameters
			if (basicPairs == null) {
				basicPairs = new ArrayList<NameValuePair>();
			}
			
			// add the previously set post parameters
			basicPairs.add(new BasicNameValuePair("ypc[partner_id]", m_context.getString(R.string.X_Ypc_Partner_Id)));
			basicPairs.add(new BasicNameValuePair("ypc[visitor]", YPM.manager.getVisitorId()));
			basicPairs.add(new BasicNameValuePair("ypc[request_id]", YPM.manager.getRequestId()));
			
			// add any extra POST parameters
			for (keyIter = m_extraBodyParams.keySet().iterator(); keyIter.hasNext(); ) {
				String key = keyIter.next();
				String value = m_extraBodyParams.get(key);
				
				if (value != null) {
					basicPairs.add(new BasicNameValuePair(key, value));
				}
			}
			
			// construct pairs
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(basicPairs);
			httppost.setEntity(entity);
			
			// execute request
			HttpResponse r = httpclient.execute(httppost);
			
			// save cookies
			Header[] cookies_set = r.getHeaders("Set-Cookie");
			for (int i=0; i<cookies_set.length; i++) {
				RecordKeeper.getInstance().setCookie(httppost.getURI().getHost(), cookies_set[i].getValue());
			}
			
			// format into SyndicationResponse object
			response = new SyndicationResponse(r);
		} catch (Exception e) {
			e.printStackTrace();
			response = new SyndicationResponse(null);
		}

		return response;
	}
	
	/**
	 * This builds a common URL used by various different request types and returns that string
	 *
	 * @param    uri        current version of the URI
	 * @param    req        request JSONObject
	 * @return   new URI string with common params added
	 */
	private String buildSearchUrlCommon(String uri, JSONObject req) {
		try {
			// check location (city/state/zip/etc) in where parameter
			String where = req.optString("where", null);
			// A "where" value wins over lat/lon, and with neither present no location parameter is
			// added.
			if (where != null) {
				uri += "&geo_location=" + URLEncoder.encode(where);
			} else if (req.has("lat") && req.has("lon")) {
				uri += "&lat=" + req.getString("lat");
				uri += "&lon=" + req.getString("lon");
			}
			
			// static required parameters
			uri += "&format=json";
			uri += "&api_key="+API_KEY;
			
			return uri;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * This builds the search URL based on the request JSON object, adding sorting and paging parameters
	 *
	 * @param    uri        current version of the URI
	 * @param    req        request JSONObject
	 * @param    offset     search result offset value
	 * @param    sort       direction of the sorting
	 * @return   new URI string (null if request couldn't be completed)
	 */
	private String buildSearchUrl(String uri, JSONObject req, int offset, String sort) {
		String uri_common = buildSearchUrlCommon(uri, req);
		String retVal = null;
		// init new URI with common params added and carry on
		if (uri_common != null) {
			retVal = uri_common;
			if (sort != null) {
				retVal += "&sort="+sort;
			}
			// Negative offsets are clamped, so offset -5 becomes "&offset=0". A null sort omits
			// the sort parameter.
			retVal += "&offset="+(offset<0 ? 0 : offset)+"";
			retVal += "&ssb=0";
		}
		return retVal;
	}
	
	/**
	 * This builds the SSB specific URL based on the request JSON object
	 *
	 * @param    uri        current version of the URI
	 * @param    req        request JSONObject
	 * @return   new URI string (null if request couldn't be completed)
	 */
	private String buildSearchUrlSSB(String uri, JSONObject req) {
		String uri_common = buildSearchUrlCommon(uri, req);
		String retVal = null;
		// init new URI with common params added and carry on
		if (uri_common != null) {
			retVal = uri_common;
			// SSB URLs always start at offset 0 and carry no sort.
			retVal += "&ssb=1";
			retVal += "&offset=0";
		}
		return retVal;
	}
	
	/**
	 * This method does a regular event search and returns the results in the SyndicationResponse object
	 *
	 * @param    what   what to search for (search term)
	 * @param    where  where to search (location)
	 * @param    offset current offset of the search
	 * @return   object related to response status
	 */
	protected SyndicationResponse doEventSearch(String what, String where, String when, int offset, String sort, int limit) {
		try {	
			// start building URI
			JSONObject req = new JSONObject();
			req.put("Request", "Events");
			req.put("what", what);
			
			// equalsIgnoreCase(null) is false, so a null where reaches parseLatLong, gets null
			// back, and put("where", null) removes the key. The text "current location", in any
			// case, uses the stored device location instead of being sent as a place name.
			if ("current location".equalsIgnoreCase(where)) {
				// handle special case
				addCurrentLocation(req);
			} else {
				// normal search logic
				double[] lat_long = parseLatLong(where);
				// A "lat=..,lon=.." string is sent as coordinates; any other text goes through as
				// a free-form place name.
				if (lat_long != null) {
					req.put("lat", "" + lat_long[0]);
					req.put("lon", "" + lat_long[1]);
				} else {
					req.put("where", where);
				}
			}
			
			req.put("sort", sort);
			req.put("date", when);
			
			// start building query URI
			String uri = HTTP_HOST + "/v1/events?";
			// The search term is encoded, so a null what makes URLEncoder.encode throw and the
			// call returns null. when is inserted raw and must already be URL-safe.
			uri += "search_term="+URLEncoder.encode(what);
			
			// add date
			if (when != null) {
				uri += "&when=";
				uri += when;
			}
			
			// custom limit
			uri += "&limit="+limit;
			
			uri = buildSearchUrl(uri, req, offset, sort);
			
			// A cache hit skips the network. On a miss the fresh response is passed to
			// recordResponseUrl under the same key string.
			SyndicationResponse ret_val = fetchCache(uri);
			if (ret_val == null) {
				ret_val = executeHttpGet(uri);
				recordResponseUrl(uri, ret_val);
			}
			
			return ret_val;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	protected SyndicationResponse doEventSearch(String what, Location where, String when, int offset, String sort, int limit) {
		if(where == null) {
			return null;
		}
		
		String location = null;
		if(where instanceof YPLocation) {
			YPLocation yploc = (YPLocation) where;
			String address = yploc.getAddress();
			// A status of 3, a missing address, or the labels "Current Map View" and "Current
			// Location" become a coordinate string that parseLatLong reads back, e.g. 40.7 and
			// -74.0 give "lat=40.7,lon=-74.0". This uses the Location's own coordinates, unlike
			// the "current location" text, which reads the stored location. A null Location
			// returns null before any request.
			if(yploc.getStatus() == 3
			|| address == null || address.equalsIgnoreCase("Current Map View")
			|| address.equalsIgnoreCase("Current Location")) {
				location = "lat="+where.getLatitude()+",lon="+where.getLongitude();
			} else {
				location = yploc.getAddress();
			}
		} else {
			location = "lat="+where.getLatitude()+",lon="+where.getLongitude();
		}
		return doEventSearch(what, location, when, offset, sort, limit);
	}
	/**
	 * This method does a category event search and returns the results in the SyndicationResponse object
	 *
	 * @param    label  readable label of the search
	 * @param    code   category code to search
	 * @param    where  where to search (location)
	 * @param    offset current offset of the search
	 * @return   object related to response status
	 */
	protected SyndicationResponse doEventCatSearch(String label, String code, String where, String when, int offset, String sort) {
		try {	
			// start building URI
			JSONObject req = new JSONObject();
			req.put("Request", "Events");
			req.put("what", label);
			
			if ("current location".equalsIgnoreCase(where)) {
				addCurrentLocation(req);
			} else {
				double[] lat_long = parseLatLong(where);
				if (lat_long != null) {
					req.put("lat", "" + lat_long[0]);
					req.put("lon", "" + lat_long[1]);
				} else {
					req.put("where", where);
				}
			}
			
			req.put("sort", sort);
			req.put("cat_id", code);
			req.put("date", when);
			
			String uri = HTTP_HOST + "/v1/events?";
			// The category code goes in unencoded and must already be URL-safe.
			uri += "cat_id="+code; // search within the specified category
			if (when != null) {
				uri += "&when=";
				uri += when;
			}
			
			uri = buildSearchUrl(uri, req, offset, sort);
			
			SyndicationResponse ret_val = fetchCache(uri);
			if (ret_val == null) {
				ret_val = executeHttpGet(uri);
				recordResponseUrl(uri, ret_val);
			}
			
			return ret_val;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	protected SyndicationResponse doEventCatSearch(String label, String code, Location where, String when, int offset, String sort) {
		if(where == null) {
			return null;
		}
		
		String location = null;
		if(where instanceof YPLocation) {
			YPLocation yploc = (YPLocation) where;
			String address = yploc.getAddress();
			if(yploc.getStatus() == 3
			|| address == null || address.equalsIgnoreCase("Current Map View")
			|| address.equalsIgnoreCase("Current Location")) {
				location = "lat="+where.getLatitude()+",lon="+where.getLongitude();
			} else {
				location = yploc.getAddress();
			}
		} else {
			location = "lat="+where.getLatitude()+",lon="+where.getLongitude();
		}
		return doEventCatSearch(label, code, location, when, offset, sort);
	}
	
	/**
	 * This method does a regular business search and returns the results in the SyndicationResponse object
	 *
	 * @param    what   what to search for (search term)
	 * @param    where  where to search (location)
	 * @param    offset current offset of the search
	 * @return   object related to response status
	 */
	protected SyndicationResponse doBusinessSearch(String what, String where, int offset, String sort) {
		try {	
			// start building URI
			JSONObject req = new JSONObject();
			req.put("Request", "Businesses");
			req.put("what", what);
			
			if ("current location".equalsIgnoreCase(where)) {
				addCurrentLocation(req);
			} else {
				double[] lat_long = parseLatLong(where);
				if (lat_long != null) {
					req.put("lat", "" + lat_long[0]);
					req.put("lon", "" + lat_long[1]);
				} else {
					req.put("where", where);
				}
			}
			
			req.put("sort", sort);
			
			// start building query URI
			String uri = HTTP_HOST + "/v2/businesses?";
			uri += "search_term="+URLEncoder.encode(what);
			
			uri = buildSearchUrl(uri, req, offset, sort);
			
			SyndicationResponse ret_val = fetchCache(uri);
			if (ret_val == null) {
				ret_val = executeHttpGet(uri);
				recordResponseUrl(uri, ret_val);
			}
			
			return ret_val;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	protected SyndicationResponse doBusinessSearch(String what, Location where, int offset, String sort) {
		if(where == null) {
			return null;
		}
		
		String location = null;
		if(where instanceof YPLocation) {
			YPLocation yploc = (YPLocation) where;
			String address = yploc.getAddress();
			if(yploc.getStatus() == 3
					|| address == null
					|| address.equalsIgnoreCase("Current Map View")
					|| address.equalsIgnoreCase("Current Location")) {
				location = "lat="+where.getLatitude()+",lon="+where.getLongitude();
			} else {
				location = yploc.getAddress();
			}
		} else {
			location = "lat="+where.getLatitude()+",lon="+where.getLongitude();
		}
		return doBusinessSearch(what, location, offset, sort);
	}
	
	/**
	 * This method does a category business search and returns the results in the SyndicationResponse object
	 *
	 * @param    cat    category term
	 * @param    where  where to search (location)
	 * @param    offset current offset of the search
	 * @return   object related to response status
	 */
	protected SyndicationResponse doBusinessCatSearch(String cat, String where, int offset, String sort) {
		try {
			// start building URI
			JSONObject req = new JSONObject();
			req.put("Request", "Businesses");
			req.put("category[]", cat);
			
			if ("current location".equalsIgnoreCase(where)) {
				addCurrentLocation(req);
			} else {
				double[] lat_long = parseLatLong(where);
				if (lat_long != null) {
					req.put("lat", "" + lat_long[0]);
					req.put("lon", "" + lat_long[1]);
				} else {
					req.put("where", where);
				}
			}
			
			req.put("sort", sort);
			
			String uri = HTTP_HOST + "/v2/businesses?";
			// "category%5B%5D" is "category[]" already encoded; the category value is encoded
			// separately.
			uri += "category%5B%5D="+URLEncoder.encode(cat);
			
			uri = buildSearchUrl(uri, req, offset, sort);
			
			SyndicationResponse ret_val = fetchCache(uri);
			if (ret_val == null) {
				ret_val = executeHttpGet(uri);
				recordResponseUrl(uri, ret_val);
			}
			
			return ret_val;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	protected SyndicationResponse doBusinessCatSearch(String cat, Location where, int offset, String sort) {
		if(where == null) {
			return null;
		}
		
		String location = null;
		if(where instanceof YPLocation) {
			YPLocation yploc = (YPLocation) where;
			String address = yploc.getAddress();
			if(yploc.getStatus() == 3
			|| address == null || address.equalsIgnoreCase("Current Map View")
			|| address.equalsIgnoreCase("Current Location")) {
				location = "lat="+where.getLatitude()+",lon="+where.getLongitude();
			} else {
				location = yploc.getAddress();
			}
		} else {
			location = "lat="+where.getLatitude()+",lon="+where.getLongitude();
		}
		return doBusinessCatSearch(cat, location, offset, sort);
	}
	
	/**
	 * This method does a SSB business search and returns the results in the SyndicationResponse object
	 *
	 * @param    what   what to search for (search term)
	 * @param    where  where to search (location)
	 * @return   object related to response status
	 */
	protected SyndicationResponse doBusinessSearchSSB(String what, String where) {
		try {	
			// start building URI
			JSONObject req = new JSONObject();
			req.put("Request", "");
			req.put("what", what);
			
			if ("current location".equalsIgnoreCase(where)) {
				addCurrentLocation(req);
			} else {
				double[] lat_long = parseLatLong(where);
				if (lat_long != null) {
					req.put("lat", "" + lat_long[0]);
					req.put("lon", "" + lat_long[1]);
				} else {
					req.put("where", where);
				}
			}
			
			// start building query URI
			String uri = HTTP_HOST + "/v2/businesses/voice_search?";
			uri += "search_term="+URLEncoder.encode(what);
			
			// build URL
			uri = buildSearchUrlSSB(uri, req);
			
			// paging limit
			uri += "&limit=10";
			
			SyndicationResponse ret_val = fetchCache(uri);
			if (ret_val == null) {
				ret_val = executeHttpGet(uri);
				recordResponseUrl(uri, ret_val);
			}
			
			return ret_val;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	protected SyndicationResponse doBusinessSearchSSB(String what, Location where) {
		if(where == null) {
			return null;
		}
		
		String location = null;
		if(where instanceof YPLocation) {
			YPLocation yploc = (YPLocation) where;
			String address = yploc.getAddress();
			if(yploc.getStatus() == 3
			|| address == null || address.equalsIgnoreCase("Current Map View")
			|| address.equalsIgnoreCase("Current Location")) {
				// Coordinates go straight to the lat/lon overload instead of through a
				// "lat=..,lon=.." string.
				return doBusinessSearchSSB(what, ""+yploc.getLatitude(), ""+yploc.getLongitude());
			} else {
				location = yploc.getAddress();
			}
		} else {
			location = "lat="+where.getLatitude()+",lon="+where.getLongitude();
		}
		return doBusinessSearchSSB(what, location);
	}
	protected SyndicationResponse doBusinessSearchSSB(String what, String lat, String lon) {
		// Stays null if anything fails before the request completes.
		SyndicationResponse ret_val = null;
		try {	
			// start building URI
			JSONObject req = new JSONObject();
			req.put("Request", "");
			req.put("what", what);
			req.put("lat", lat);
			req.put("lon", lon);
			
			// start building query URI
			String uri = HTTP_HOST + "/v2/businesses/voice_search?";
			uri += "search_term="+URLEncoder.encode(what);
			
			// build URL
			uri = buildSearchUrlSSB(uri, req);
			
			// paging limit
			uri += "&limit=10";
			
			ret_val = fetchCache(uri);
			if (ret_val == null) {
				ret_val = executeHttpGet(uri);
				recordResponseUrl(uri, ret_val);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret_val;
	}
	
	/**
	 * This method does a brand search and returns the results in the SyndicationResponse object
	 *
	 * @param    what   what to search for (search term)
	 * @param    where  where to search (location)
	 * @param    offset current offset of the search
	 * @return   object related to response status
	 */
	protected SyndicationResponse doBrandSearch(String what, String where, int offset, String sort) {
		try {	
			// start building URI
			JSONObject req = new JSONObject();
			req.put("Request", "Businesses");
			req.put("what", what);
			
			if ("current location".equalsIgnoreCase(where)) {
				// handle special case
				addCurrentLocation(req);
			} else {
				// normal search logic
				double[] lat_long = parseLatLong(where);
				if (lat_long != null) {
					req.put("lat", "" + lat_long[0]);
					req.put("lon", "" + lat_long[1]);
				} else {
					req.put("where", where);
				}
			}
			
			// start building query URI
			String uri = HTTP_HOST + "/brand_search?";
			uri += "search_term="+URLEncoder.encode(what);
			
			uri = buildSearchUrl(uri, req, offset, sort);
			
			// Brand searches skip fetchCache and recordResponseUrl, so every call goes to the
			// network.
			SyndicationResponse ret_val = executeHttpGet(uri);
			
			return ret_val;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	protected SyndicationResponse doBrandSearch(String what, Location where, int offset, String sort) {
		if(where == null) {
			return null;
		}
		
		String location = null;
		if(where instanceof YPLocation) {
			YPLocation yploc = (YPLocation) where;
			String address = yploc.getAddress();
			if(yploc.getStatus() == 3
			|| address == null || address.equalsIgnoreCase("Current Map View")
			|| address.equalsIgnoreCase("Current Location")) {
				location = "lat="+where.getLatitude()+",lon="+where.getLongitude();
			} else {
				location = yploc.getAddress();
			}
		} else {
			location = "lat="+where.getLatitude()+",lon="+where.getLongitude();
		}
		return doBrandSearch(what, location, offset, sort);
	}
	
	/**
	 * This method does a branch search (through the brand search) and returns the results in the SyndicationResponse object
	 *
	 * @param    what   what to search for (search term)
	 * @param    where  where to search (location)
	 * @param    offset current offset of the search
	 * @return   object related to response status
	 */
	protected SyndicationResponse doBranchSearch(String what, Location where, int offset, String sort) {
		if(where == null) {
			return null;
		}
		
		String location = null;
		if(where instanceof YPLocation) {
			YPLocation yploc = (YPLocation) where;
			String address = yploc.getAddress();
			if(yploc.getStatus() == 3
			|| address == null || address.equalsIgnoreCase("Current Map View")
			|| address.equalsIgnoreCase("Current Location")) {
				location = "lat="+where.getLatitude()+",lon="+where.getLongitude();
			} else {
				location = yploc.getAddress();
			}
		} else {
			location = "lat="+where.getLatitude()+",lon="+where.getLongitude();
		}
		
		// Branch searches reuse the brand search endpoint with the same location handling.
		return doBrandSearch(what, location, offset, sort);
	}
	
	/**
	 * This method grabs business details for a specific ID
	 * 
	 * @param    businessID        ID of the specific business
	 * @return   object related to response status
	 */
	protected SyndicationResponse getBusinessDetails(String businessID) {
		try {
			// start building URI
			String uri = HTTP_HOST + "/v1/business_listings/"+businessID+"?format=json";
			uri += "&api_key="+API_KEY;
			
			// build JSONObject storing the request details
			JSONObject req = new JSONObject();
			req.put("Request", "BusinessDetails");
			req.put("what", businessID);
			
			return executeHttpGet(uri);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * This method grabs event details for a specific ID
	 * 
	 * @param    eventID        ID of the specific event
	 * @return   object related to response status
	 */
	protected SyndicationResponse getEventDetails(String eventID)
	{
		try {
			// start building URI
			String uri = HTTP_HOST + "/v1/events/"+eventID+"?";
			uri += "&api_key="+API_KEY;
			uri += "&format=json";
			
			// build JSONObject storing the request details
			JSONObject req = new JSONObject();
			req.put("Request", "EventDetails");
			req.put("what", eventID);
			
			return executeHttpGet(uri);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * This method grabs showtime details for a specific ID
	 * 
	 * @param    theatre_id        ID of the specific theatre
	 * @param    days        number of days from today to grab
	 * @return   object related to response status
	 */
	protected SyndicationResponse getShowtimeDetails(String theatre_id, String days)
	{
		try {
			// start building URI
			String uri = HTTP_HOST + "/v2/movie_theatres/showtimes?";
			uri += "&api_key="+API_KEY;
			// theatre_id and days are inserted raw and must already be URL-safe.
			uri += "&theatre_id="+theatre_id;
			uri += "&days="+days;
			
			// build JSONObject storing the request details
			JSONObject req = new JSONObject();
			req.put("Request", "ShowtimeDetails");
			
			return executeHttpGet(uri);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * This grabs the list of business brands and categories
	 *
	 * @return   object related to response status
	 */
	protected SyndicationResponse getBrandsAndCategories() {
		try {
			// start building URI
			String uri = HTTP_HOST + "/categories/android_categories.json?api_key="+API_KEY;
			
			// build JSONObject storing the request details
			JSONObject req = new JSONObject();
			req.put("Request", "Browse");
			
			SyndicationResponse ret_val = executeHttpGet(uri);
			return ret_val;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * This grabs the reviews for a particular business
	 *
	 * @param    businessID        ID of the specific business
	 * @return   object related to response status
	 */
	protected SyndicationResponse getBusinessReviews(String businessID) {
		try {
			// start building URI
			String uri = HTTP_HOST + "/businesses/"+businessID+"/business_reviews?";
			uri += "format=json"+"&api_key="+API_KEY+"&ypc[no_log]=true";
			
			// build JSONObject storing the request details
			JSONObject req = new JSONObject();
			req.put("Request", "BusinessReviews");
			req.put("what", businessID);
			
			SyndicationResponse ret_val = executeHttpGet(uri);
			return ret_val;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Requests the spotlighted nearby business.
	 */
	protected SyndicationResponse getPopularNearby(JSONObject details) {
		return getPopularNearby(details, 0);
	}
	protected SyndicationResponse getPopularNearby(JSONObject details, int offset) {
		
		try {
			// sanity check
			if (details == null) {
				// A null details, or one lacking latitude or longitude, throws here and the method
				// returns null.
				throw new Exception("getBusinessReviews ERROR: Please provide non-null details object");
			}
			if (!details.has("latitude") || !details.has("longitude")) {
				throw new Exception("getBusinessReviews ERROR: Can't request popular nearby because of inadequate info");
			}
			
			// start building URI
			String uri = HTTP_HOST + "/v2/businesses?";
			if (details.has("headings")) {
				JSONArray heads = details.optJSONArray("headings");
				if (heads != null && heads.length() > 0) {
					// Only the first entry of "headings" becomes the search term. Without one the
					// URL carries no search_term.
					uri += "search_term="+URLEncoder.encode(heads.getString(0));
				}
			}
			uri += "&lat="+details.getString("latitude");
			uri += "&lon="+details.getString("longitude");
			uri += "&format=json&ssb=0";
			uri += "&offset="+offset;
			uri += "&limit=3";
			uri += "&api_key="+API_KEY;
			uri += "&ypc[no_log_click]=true";
			// The listing's own "id" goes under exclude[ypid], encoded as "exclude%5Bypid%5D"; it
			// is empty when details has no id.
			uri += "&exclude"+URLEncoder.encode("[ypid]")+"="+details.optString("id","");
			
			// add location
			JSONObject location = new JSONObject();
			location.put("latitude", details.getString("latitude"));
			location.put("longitude", details.getString("longitude"));
			if (details.has("address") && details.has("city") && details.has("state")) {
				location.put("location_name", details.getString("address")+" "+details.getString("city")+","+details.getString("state"));
			}
			
			// build JSONObject storing the request details
			JSONObject req = new JSONObject();
			req.put("Request", "PopularNearby");
			if (details.has("heading")) {
				req.put("what", details.getString("heading"));
			}
			req.put("where", location);
			
			// Set before the call so executeHttpGet builds the response with the two-argument
			// constructor.
			m_ignoreRequestId = true;
			SyndicationResponse ret_val = executeHttpGet(uri);
			return ret_val;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	
	
	
	
	/**
	 * This method grabs all possible event categories
	 *
	 * @return   object related to response status
	 */
	protected SyndicationResponse getEventCategories() {
		try {
			// start building URI
			String uri = HTTP_HOST + "/categories/ypmobile_event_categories.json?api_key="+API_KEY;
			
			// build JSONObject storing the request details
			JSONObject req = new JSONObject();
			req.put("Request", "EventCategories");
			
			SyndicationResponse ret_val = executeHttpGet(uri);
			return ret_val;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	
	
	
	protected SyndicationResponse getDrivingDirections(String start_lat, String start_lon, JSONObject end) {
		try {
			JSONObject req = new JSONObject();
			req.put("Request", "Directions");
			
			// base URI
			String uri = HTTP_HOST + "/v1/mappoint/route_map";
			uri += "?format=json";
			uri += "&api_key="+API_KEY;
			uri += "&" + URLEncoder.encode("start[lat]")+"="+URLEncoder.encode(start_lat);
			uri += "&" + URLEncoder.encode("start[lon]")+"="+URLEncoder.encode(start_lon);
			// All four of address, city, state and zip are required; otherwise this throws and the
			// method returns null. A null end throws the same way.
			if (end.has("address") && end.has("city") && end.has("state") && end.has("zip")) {
				uri += "&"+URLEncoder.encode("end[geo_location]")+"="+URLEncoder.encode(end.getString("address")+", "+end.getString("city")+", "+end.getString("state")+" "+end.getString("zip"));
			} else {
				throw new Exception("getDrivingDirections ERROR: the destination object needs to contain address, city, state, and zip");
			}
			
			SyndicationResponse ret_val = executeHttpGet(uri);
			return ret_val;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	
	
	protected SyndicationResponse getListingsByCoupons(String category, String sort, int offset, int limit, String where) {
		try {	
			// Use category=All to search all categories
			StringBuilder uri = new StringBuilder(HTTP_HOST);
			// A null category or "All" in any case uses the coupon listing endpoint. Any other
			// value searches that category with a COUPON feature refinement.
			if(category != null && !category.equalsIgnoreCase("All")) {
				uri.append("/v2/businesses");
				uri.append("?api_key=").append(API_KEY);
				uri.append("&"+URLEncoder.encode("category[]")+"=").append(URLEncoder.encode(category));
				uri.append("&"+URLEncoder.encode("refinements[features]")+"=COUPON");
			} else {
				uri.append("/v2/businesses/find_listings_by_coupon");
				uri.append("?api_key=").append(API_KEY);
			}
			uri.append("&limit=").append(limit);
			uri.append("&offset=").append(offset);
			
			double[] lat_long = parseLatLong(where);
			if (lat_long != null) {
				uri.append("&lat=").append(lat_long[0]);
				uri.append("&lon=").append(lat_long[1]);
			} else {
				// A null where makes URLEncoder.encode throw, so the method returns null.
				uri.append("&geo_location=").append(URLEncoder.encode(where));
			}
			uri.append("&format=json");
			
			String final_uri = uri.toString();
			SyndicationResponse ret_val = fetchCache(final_uri);
			if (ret_val == null) {
				ret_val = executeHttpGet(final_uri);
				recordResponseUrl(final_uri, ret_val);
			}
			
			return ret_val;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	protected SyndicationResponse getListingsByCoupons(String category, String sort, int offset, int limit, Location where) {
		if(where == null) {
			return null;
		}
		
		String location = null;
		if(where instanceof YPLocation) {
			YPLocation yploc = (YPLocation) where;
			String address = yploc.getAddress();
			if(yploc.getStatus() == 3
					|| address == null
					|| address.equalsIgnoreCase("Current Map View")
					|| address.equalsIgnoreCase("Current Location")) {
				location = "lat="+where.getLatitude()+",lon="+where.getLongitude();
			} else {
				location = yploc.getAddress();
			}
		} else {
			location = "lat="+where.getLatitude()+",lon="+where.getLongitude();
		}
		return getListingsByCoupons(category, sort, offset, limit, location);
	}
	
	
	
	
	
	
	/**
	 * This allows sharing of a business
	 * 
	 * @param      businessID        ID of the specific business
	 * @param      fromEmail         user's email address
	 * @param      toEmail           destination email address
	 * @param      message           message to add to email body
	 * @return     object related to response status
	 */
	protected SyndicationResponse shareBusiness(String businessID, String fromEmail, String fromName, String toEmail, String message) {
		try {
			JSONObject req = new JSONObject();
			req.put("Request", "ShareBusiness");
			
			// build request
			String uri = HTTP_HOST + "/v1/businesses/"+businessID+"/share";
			uri += "?format=json";
			uri += "&api_key="+API_KEY;
			uri += "&"+URLEncoder.encode("to_emails[]")+"="+URLEncoder.encode(toEmail);
			uri += "&from_email="+URLEncoder.encode(fromEmail);
			uri += "&from_name="+URLEncoder.encode(fromName);
			// The message is optional. fromEmail and fromName must be non-null, since
			// URLEncoder.encode throws on null.
			if (message != null) {
				uri += "&message="+URLEncoder.encode(message);
			}
			
			SyndicationResponse ret_val = executeHttpGet(uri);
			return ret_val;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * This allows sharing of an event
	 * 
	 * @param      eventID        ID of the specific event
	 * @param      fromEmail      user's email address
	 * @param      toEmail        destination email address
	 * @param      message        message to add to email body
	 * @return     object related to response status
	 */
	protected SyndicationResponse shareEvent(String eventID, String fromEmail, String fromName, String toEmail, String message) {
		try {
			JSONObject req = new JSONObject();
			req.put("Request", "ShareEvent");
			
			// build request
			String uri = HTTP_HOST + "/v1/events/"+eventID+"/share";
			uri += "?format=json";
			uri += "&api_key="+API_KEY;
			uri += "&"+URLEncoder.encode("to_emails[]")+"="+URLEncoder.encode(toEmail);
			uri += "&from_email="+URLEncoder.encode(fromEmail);
			uri += "&from_name="+URLEncoder.encode(fromName);
			if (message != null) {
				uri += "&message="+URLEncoder.encode(message);
			}
			
			SyndicationResponse ret_val = executeHttpGet(uri);
			return ret_val;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * This method does a sponsored banner search and returns the results in the SyndicationResponse object
	 *
	 * @param    what   what to search for (search term)
	 * @param    where  where to search (location)
	 * @return   object related to response status
	 */
	protected SyndicationResponse doSponsoredBusinessSearch(String what, String where) {
		try {
			// start building URI
			JSONObject req = new JSONObject();
			req.put("Request", "SponsoredBusiness");
			
			String uapi_host = m_context.getString(R.string.UAPI_HOST);
			String uapi_key = m_context.getString(R.string.UAPI_KEY_ANDROID);
			
			// start building parameters
			String uri = uapi_host + "/"+uapi_key+"/GetListings.asmx/ulq?l=";
			int i = 0; // offset
			// One listing, starting at offset 0.
			int n = 1; // limit
			
			TelephonyManager tm = (TelephonyManager) m_context.getSystemService(Context.TELEPHONY_SERVICE);
			
			uri += "&dl=" + URLEncoder.encode(where);
			uri += "&i="+i+"&n="+n;
			// getDeviceId needs the READ_PHONE_STATE permission; without it a SecurityException
			// ends the call with null.
			uri += "&lf=0&af=0&v=" + tm.getDeviceId();
			uri += "&t=" + URLEncoder.encode(what);
			uri += "&a=" + uapi_key; // same as UAPI key
			uri += "&format=json";
			
			// execute request
			SyndicationResponse ret_val = executeHttpGet(uri);
			return ret_val;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	protected SyndicationResponse doSponsoredBusinessSearch(String what, Location where) {
		if(where == null) {
			return null;
		}
		
		String location = null;
		if(where instanceof YPLocation) {
			YPLocation yploc = (YPLocation) where;
			String address = yploc.getAddress();
			if(yploc.getStatus() == 3
					|| address == null
					|| address.equalsIgnoreCase("Current Map View")
					|| address.equalsIgnoreCase("Current Location")) {
				location = "lat="+where.getLatitude()+",lon="+where.getLongitude();
			} else {
				location = yploc.getAddress();
			}
		} else {
			location = "lat="+where.getLatitude()+",lon="+where.getLongitude();
		}
		return doSponsoredBusinessSearch(what, location);
	}
	
	/**
	 * This method does a sponsored ATTi ad search and returns the results in the SyndicationResponse object
	 *
	 * @param    what   what to search for (search term)
	 * @param    where  where to search (location)
	 * @return   object related to response status
	 */
	protected SyndicationResponse doATTiAdsSearch(String what, String where) {
		try {	
			// start building URI
			JSONObject req = new JSONObject();
			req.put("Request", "ATTiAds");
			
			String pubapi_host = m_context.getString(R.string.ATTiAds_HTTP_HOST_PRODUCTION);
			String pubapi_key = m_context.getString(R.string.ATTiAds_API_KEY_PRODUCTION);
			
			// start building query URI
			String uri = pubapi_host + "/search-api/search/v1/opensearch?format=json";
			uri += "&term="+URLEncoder.encode(what);
			uri += "&searchloc=";
			
			if ("current location".equalsIgnoreCase(where)) {
				// handle special case
				addCurrentLocation(req);
				// Coordinates are joined with "%3A", an encoded colon, e.g. "40.7%3A-74.0". If
				// addCurrentLocation failed to set lat, getString throws and the call returns
				// null.
				uri += req.getString("lat") + "%3A" + req.getString("lon");
			} else {
				// normal search logic
				double[] lat_long = parseLatLong(where);
				if (lat_long != null) {
					req.put("lat", "" + lat_long[0]);
					req.put("lon", "" + lat_long[1]);
					uri += req.getString("lat") + "%3A" + req.getString("lon");
				} else {
					uri += URLEncoder.encode(where);
				}
			}
			
			// counts
			uri += "&listingcount=5&adcount=5";
			uri += "&appid=" + pubapi_key;
			uri += "&useragent=" + URLEncoder.encode(m_userAgent);
			uri += "&visitorid=" + URLEncoder.encode(YPM.manager.getVisitorId());
			uri += "&referrer=internalRefererr";
			
			SyndicationResponse ret_val = executeHttpGet(uri);
			
			return ret_val;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	protected SyndicationResponse doATTiAdsSearch(String what, Location where) {
		if(where == null) {
			return null;
		}
		
		String location = null;
		if(where instanceof YPLocation) {
			YPLocation yploc = (YPLocation) where;
			String address = yploc.getAddress();
			if(yploc.getStatus() == 3
					|| address == null
					|| address.equalsIgnoreCase("Current Map View")
					|| address.equalsIgnoreCase("Current Location")) {
				location = "lat="+where.getLatitude()+",lon="+where.getLongitude();
			} else {
				location = yploc.getAddress();
			}
		} else {
			location = "lat="+where.getLatitude()+",lon="+where.getLongitude();
		}
		return doATTiAdsSearch(what, location);
	}
	
	/**
	 * This method grabs a shortened URL
	 * 
	 * @param        long_url
	 * @return     object related to response status
	 */
	protected SyndicationResponse getShortUrl(String long_url)
	{
		try {
			// start building URI
			JSONObject req = new JSONObject();
			req.put("Request", "ShortUrl");
			
			// This is a POST to the HTTPS host. The key and long URL ride in the query string, and
			// the form body holds only the default ypc pairs.
			String uri = HTTPS_HOST+"/shorturls";
			uri += "?api_key="+API_KEY;
			uri += "&"+URLEncoder.encode("shorturl[url]")+"="+URLEncoder.encode(long_url);
			
			return executeHttpPost(uri, null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * This method allow a user to sign in to their account
	 * 
	 * @param        username        username
	 * @param        password        password
	 * @return     object related to response status
	 */
	protected SyndicationResponse signIn(String username, String password) {
		try {
			// start building URI
			JSONObject req = new JSONObject();
			req.put("Request", "Signin");
			
			String uri = HTTPS_HOST+"/v1/session";
			
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			// Credentials travel in the POST form body, not in the URL.
			pairs.add(new BasicNameValuePair("format", "json"));
			pairs.add(new BasicNameValuePair("api_key", API_KEY));
			pairs.add(new BasicNameValuePair("user_name", username));
			pairs.add(new BasicNameValuePair("password", password));
			
			SyndicationResponse ret_val = executeHttpPost(uri, pairs, null);
			return ret_val;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * This method allows a user to register a new account
	 * 
	 * @param        userHash        NameValuePair List containing user data
	 * @return     object related to response status
	 */
	protected SyndicationResponse register(List<NameValuePair> userHash) {
		try {
			// start building URI
			JSONObject req = new JSONObject();
			req.put("Request", "Register");
			
			String uri = HTTPS_HOST+"/v1/user";
			
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			pairs.add(new BasicNameValuePair("format", "json"));
			pairs.add(new BasicNameValuePair("api_key", API_KEY));
			// Caller pairs follow format and api_key. A duplicate name is sent twice, not
			// replaced.
			if (userHash != null) {
				for (int i=0; i<userHash.size(); i++) {
					pairs.add(userHash.get(i));
				}
			}
			
			SyndicationResponse ret_val = executeHttpPost(uri, pairs, null);
			return ret_val;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * This method allows a user to submit a business review
	 * 
	 * @param        reviewHash        NameValuePair List containing review data
	 * @param		extraCookies	extra cookies to add
	 * @return     object related to response status
	 */
	protected SyndicationResponse submitReview(List<NameValuePair> reviewHash, List<NameValuePair> extraCookies) {
		try {
			// start building URI
			String uri = HTTPS_HOST+"/v1/business_reviews";
			
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			pairs.add(new BasicNameValuePair("format", "json"));
			pairs.add(new BasicNameValuePair("api_key", API_KEY));
			if (reviewHash != null) {
				for (int i=0; i<reviewHash.size(); i++) {
					pairs.add(reviewHash.get(i));
				}
			}
			
			// extraCookies join the Cookie header for this request only.
			SyndicationResponse ret_val = executeHttpPost(uri, pairs, extraCookies);
			return ret_val;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * This method allow a user to submit a business suggestion
	 * 
	 * @param        listingHash        NameValuePair List containing user listing data
	 * @return     object related to response status
	 */
	protected SyndicationResponse submitImproveListing(List<NameValuePair> listingHash) {
		try {
			// start building URI
			String uri = HTTPS_HOST+"/v2/listing_improvement";
			
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			pairs.add(new BasicNameValuePair("format", "json"));
			pairs.add(new BasicNameValuePair("api_key", API_KEY));
			if (listingHash != null) {
				for (int i=0; i<listingHash.size(); i++) {
					pairs.add(listingHash.get(i));
				}
			}
			
			SyndicationResponse ret_val = executeHttpPost(uri, pairs, null);
			return ret_val;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	
	/**
	 * This method retrieves the current location and adds the information to the location JSONObject
	 *
	 * @param    req    JSONObject containing necessary location details
	 */
	private void addCurrentLocation(JSONObject req) {
		try {
			// Coordinates are stored as strings. With no stored location a fixed default pair is
			// used. Any exception is swallowed, leaving req without lat/lon.
			double[] sGeoLocArr = RecordKeeper.getInstance().getLocation();
			if (sGeoLocArr != null) {
				req.put("lat", ""+sGeoLocArr[0]);
				req.put("lon", ""+sGeoLocArr[1]);
			} else {
				// default location
				req.put("lat", "37.390072");
				req.put("lon", "-122.039062");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * This method parses a location parameter and returns the cleaned up and expected format
	 *
	 * @param    where        lat/lon in the form of "lat=##,lon=##" or some name representing a place
	 * @return   array representation of the lat/lon
	 */
	private double[] parseLatLong(String where) {
		double[] lat_long = new double[2]; // 0:Lat and 1:Lon
		if (where == null) {
			return null;
		} else if (where.indexOf("lat=") != 0 || where.indexOf("lon=") < 5) {
			return null;
		} else {
			// A comma inside a value or a third field changes the split count and returns null.
			// "lat=34.05,lon=-118.25" splits into "lat=34.05" and "lon=-118.25", giving {34.05,
			// -118.25}.
			String[] split_where = where.split(",");
				if (split_where.length != 2) {
					return null;
				} else {
					String[] p1 = split_where[0].split("=");
					String[] p2 = split_where[1].split("=");
					if (p1.length != 2 || p2.length != 2) {
						return null;
					} else {
						// A non-numeric value throws NumberFormatException out of this method.
						// Every caller runs inside a try, so the whole request then returns null.
						lat_long[0] = Double.parseDouble(p1[1]);
						lat_long[1] = Double.parseDouble(p2[1]);
					}
				}
		}
		return lat_long;
	}
	
	
	
	
	
	protected SyndicationResponse clickLogger(Queue<List<NameValuePair>> requests) {
		try {
			// start building URI
			String uri = HTTP_HOST+"/v1/logger/log_clicks";
			
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			pairs.add(new BasicNameValuePair("format", "json"));
			pairs.add(new BasicNameValuePair("api_key", API_KEY));
			
			// loop through and add each request's data
			JSONArray json = new JSONArray();
			// The queue is only iterated, not drained, so removing sent entries is up to the
			// caller. Within one list a repeated name keeps the last value, since JSONObject.put
			// replaces. A null queue throws and the method returns null.
			for (Iterator<List<NameValuePair>> liter = requests.iterator(); liter.hasNext(); ) {
				List<NameValuePair> params = liter.next();
				
				// build JSON object and add it to clicks array
				JSONObject reqValues = new JSONObject();
				for (Iterator<NameValuePair> riter = params.iterator(); riter.hasNext(); ) {
					NameValuePair pair = riter.next();
					reqValues.put(pair.getName(), pair.getValue());
				}
				
				// add request to array
				json.put(reqValues);
			}
			
			pairs.add(new BasicNameValuePair("clicks", json.toString()));
			
			SyndicationResponse ret_val = executeHttpPost(uri, pairs, null);
			return ret_val;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	protected SyndicationResponse requestLogger(Queue<List<NameValuePair>> requests) {
		try {
			// start building URI
			String uri = HTTP_HOST+"/v1/logger/log_requests";
			
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			pairs.add(new BasicNameValuePair("format", "json"));
			pairs.add(new BasicNameValuePair("api_key", API_KEY));
			
			// loop through and add each request's data
			JSONArray json = new JSONArray();
			for (Iterator<List<NameValuePair>> liter = requests.iterator(); liter.hasNext(); ) {
				List<NameValuePair> params = liter.next();
				
				// build JSON object and add it to requests array
				JSONObject reqValues = new JSONObject();
				for (Iterator<NameValuePair> riter = params.iterator(); riter.hasNext(); ) {
					NameValuePair pair = riter.next();
					reqValues.put(pair.getName(), pair.getValue());
				}
				
				// add request to array
				json.put(reqValues);
			}
			
			pairs.add(new BasicNameValuePair("requests", json.toString()));
			
			SyndicationResponse ret_val = executeHttpPost(uri, pairs, null);
			return ret_val;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	protected SyndicationResponse businessImpressionLogger(Queue<JSONObject> impressions) {
		try {
			// start building URI
			String uri = HTTP_HOST+"/v1/logger/log_impressions";
			
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			pairs.add(new BasicNameValuePair("format", "json"));
			pairs.add(new BasicNameValuePair("api_key", API_KEY));
			
			// add listing impressions
			JSONArray json = new JSONArray();
			// Business and event impressions post to the same endpoint. Only the field name
			// differs: "impressions" here, "event_impressions" in eventImpressionLogger.
			for (Iterator<JSONObject> exists = impressions.iterator(); exists.hasNext(); ) {
				// already in JSON
				json.put(exists.next());
			}
			pairs.add(new BasicNameValuePair("impressions", json.toString()));
			
			SyndicationResponse ret_val = executeHttpPost(uri, pairs, null);
			return ret_val;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	protected SyndicationResponse eventImpressionLogger(Queue<JSONObject> impressions) {
		try {
			// start building URI
			String uri = HTTP_HOST+"/v1/logger/log_impressions";
			
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			pairs.add(new BasicNameValuePair("format", "json"));
			pairs.add(new BasicNameValuePair("api_key", API_KEY));
			
			// add event impressions
			JSONArray json = new JSONArray();
			for (Iterator<JSONObject> exists = impressions.iterator(); exists.hasNext(); ) {
				// already in JSON
				json.put(exists.next());
			}
			pairs.add(new BasicNameValuePair("event_impressions", json.toString()));
			
			SyndicationResponse ret_val = executeHttpPost(uri, pairs, null);
			return ret_val;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	
	private SyndicationResponse fetchCache(String request) {
		// The cache key is the URL exactly as the search method built it. That is before
		// executeHttpGet appends prof, the ypc[...] pairs and the extra body params, so requests
		// differing only in those share an entry. This method only reads; nothing in this class
		// stores into the cache.
		return (SyndicationResponse) RecordKeeper.getInstance().getFromCache(request);
	}
	private void recordResponseUrl(String url, SyndicationResponse response) {
		// check if this response code should be cached or not
		int responseCode = (response != null) ? response.getStatusCode() : 0;
		
		// Only a non-null response with status 200 or 202 gets the URL stamped on it. A null
		// response counts as code 0 and is skipped.
		if (response != null
				&& (responseCode == 200 || responseCode == 202)) {
			// URL/Request is valid and can be cached
			response.setRequestUrl(url);
		}
	}

}
