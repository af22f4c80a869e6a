/*
 * Sends GET requests to the login endpoint, either to submit a location or to fetch a frequent
 * location, and returns the raw response text in a Bundle under "response_text". Endpoint, client
 * id and secret are read from the application once, when the class loads. Parameters are built in
 * a table, signed where needed, then URI-encoded onto the path. A signed-in user is identified by
 * access token or user id, and a visitor by the visitor id.
 */
package com.pelnonix.android.ypmobile.syndication;

import android.os.Bundle;

import com.pelnonix.android.ypmobile.YPApplication;
import com.pelnonix.android.ypmobile.login.UserInfo;
import com.pelnonix.android.ypmobile.util.NetworkHelper;
import com.pelnonix.android.ypmobile.util.StringUtils;
import com.pelnonix.android.ypmobile.util.Utilities;
import com.pelnonix.android.ypmobile.util.YPLog;

import java.io.IOException;
import java.util.Hashtable;

public class LocationTracker
{
	private static final String TAG = "LocationTracker";
	/**
	 * These static values are fixed at class load, so the application must exist before first use,
	 * and later changes to the endpoint or keys are not picked up.
	 */
	private static YPApplication m_app = YPApplication.getApplication();

	private static String LOGIN_SERVER        = m_app.getLoginEndpoint();
	private static String LOGIN_SERVER_KEY    = m_app.getYPAuthClientId();
	private static String LOGIN_CLIENT_SECRET = m_app.getYPAuthClientSecret();


	public static Bundle runTrackLocation(Bundle _bundle) throws IOException, InterruptedException
	{
		// Grab defaults
		UserInfo userInfo = m_app.m_userInfo;
		String vid = m_app.getVisitorId();
		
		// Fire off the job
		StringBuilder sb = new StringBuilder(LOGIN_SERVER);
		sb.append("/submit_location?");
		Hashtable<String,String> params = new Hashtable<String, String>();
		params.put("client_id", LOGIN_SERVER_KEY);
		params.put("format", "json");
		
		// The location parameter is optional and is left out when empty.
		String locationStr = _bundle.getString("location");
		if (! StringUtils.isEmpty(locationStr))
			params.put("location", locationStr);
		
		// A signed-in request carries the access token unsigned. A visitor request instead signs
		// the parameters present so far: client_id, format, the optional location and vid.
		if (userInfo.isYPSignedIn())
		{
			// YP
			params.put("access_token", userInfo.m_ypAccessToken);
		}
		else
		{
			// Visitor
			params.put("vid", vid);
			String sig = Utilities.YPGenerateSigV1("/submit_location", LOGIN_CLIENT_SECRET, params);
			params.put("signature", sig);
		}

		// Encoding happens after "signature" is added, so the signature travels in the query but
		// was not part of what it signed.
		sb.append(Utilities.uriEncodeParams(params));

		String url = sb.toString();
		// the query holds the access token, so only the endpoint is logged
		YPLog.i(TAG, "Location tracking url is " + LOGIN_SERVER + "/submit_location");

		// Go get the data
		String responseStr = NetworkHelper.executeHttpGet(url, null, false);
		YPLog.i(TAG, "Location tracking response is " + responseStr);

		// Return a bundle
		Bundle result = new Bundle();
		result.putString("response_text", responseStr);
		return result;
	}
	
	
	/**
	 * Always signed, unlike runTrackLocation. uid is the user id when signed in and the visitor id
	 * otherwise, and the signature covers client_id, format and uid.
	 */
	public static Bundle runGetFrequentLocation() throws IOException, InterruptedException
	{
		// Grab defaults
		UserInfo userInfo = m_app.m_userInfo;
		String vid = m_app.getVisitorId();
		
		// Fire off the job
		StringBuilder sb = new StringBuilder(LOGIN_SERVER);
		sb.append("/get_frequent_location?");
		Hashtable<String,String> params = new Hashtable<String, String>();
		params.put("client_id", LOGIN_SERVER_KEY);
		params.put("format", "json");
		if (userInfo.isYPSignedIn())
			// YP User
			params.put("uid", userInfo.m_ypUserId);
		else
			// Visitor
			params.put("uid", vid);
			
		// Calculate the signature
		String sig = Utilities.YPGenerateSigV1("/get_frequent_location", LOGIN_CLIENT_SECRET, params);
		params.put("signature", sig);
		
		// Add the params to the url
		sb.append(Utilities.uriEncodeParams(params));

		// Get the url
		String url = sb.toString();
		YPLog.i(TAG, "Get Frequent location url is " + url);
		
		// Go get the data
		String responseStr = NetworkHelper.executeHttpGet(url, null, false);
		YPLog.i(TAG, "Get Frequent location response is " + responseStr);

		// Return a bundle
		Bundle result = new Bundle();
		result.putString("response_text", responseStr);
		return result;
	}	
}
