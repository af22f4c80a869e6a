package com.pelnonix.android.ypmobile.tracking;

import android.os.Build;
import android.text.TextUtils;

import com.omniture.android.AppMeasurement;
import com.pelnonix.android.ypmobile.YPApplication;
import com.pelnonix.android.ypmobile.YPM;
import com.pelnonix.android.ypmobile.geolocation.YPLocation;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public class OmniLogger 
{
	private AppMeasurement m_omniture = null;
	
	public OmniLogger()
	{
		m_omniture = new AppMeasurement(YPApplication.getApplication());
		
		m_omniture.account = "YOUR_REPORT_SUITE_ID"; // Set your Report Suite(s)
	}

	/**
	 * Vars are cleared first so values from the previous call never leak into this one. A
	 * "pageName" key makes this a page view. Without it, the call goes out as a custom link ("o")
	 * named "ypmobile_android".
	 */
	public void track(Map<String, String> params)
	{
		// Reset variables before setting for every tracking call
		m_omniture.clearVars();
		
		// Set App/Device specific variables
		m_omniture.prop9 = Build.DEVICE; // Device Name
		m_omniture.prop10 = Build.MODEL; // Device Model
		m_omniture.prop12 = YPM.VERSION_NAME; // App Version
		m_omniture.prop13 = "Android " + Build.VERSION.RELEASE; // OS Version
		
		// Set Conversion variables for this tracking call
		m_omniture.eVar9 = Build.DEVICE; // Device Name
		m_omniture.eVar10 = Build.MODEL; // Device Model
		m_omniture.eVar12 = YPM.VERSION_NAME; // App Version
		m_omniture.eVar13 = "Android " + Build.VERSION.RELEASE; // OS Version
		m_omniture.eVar15 = "new"; // New/Existing
		m_omniture.eVar19 = YPApplication.getApplication().getVisitorId(); // Visitor Id
		
		m_omniture.pageName=""; // current pageName
		m_omniture.pageURL=""; // current page URL

		if(params.containsKey("pageName"))
		{
			m_omniture.track(params);
		}
		else
		{
			m_omniture.trackLink(null, "o", "ypmobile_android", params);
		}
	}

	/**
	 * A page view of pageName, as the logging wrappers send it.
	 */
	public void sendPageView(String pageName)
	{
		Map<String, String> params = new HashMap<String, String>();
		params.put("pageName", pageName);
		track(params);
	}

	/**
	 * A click: its id in prop6 and eVar6, as the screens send it, with the caller's extra params
	 * (none when null).
	 */
	public void sendClick(String clickId, Map<String, String> extras)
	{
		Map<String, String> params = new HashMap<String, String>();
		if (extras != null)
		{
			params.putAll(extras);
		}
		params.put("prop6", clickId);
		params.put("eVar6", clickId);
		track(params);
	}

	/**
	 * Each row is {key, value}. A later duplicate key overwrites an earlier one. Hashtable throws
	 * on a null key or value.
	 */
	public void track(String[][] params)
	{
		Hashtable<String, String> map = new Hashtable<String, String>();
		for(int x = 0, len = params.length; x < len; x++)
			map.put(params[x][0], params[x][1]);
		track(map);
	}

	/**
	 * Returns "direct_input" when useDirectInput is set. Otherwise "Current Location" gives
	 * "lat_lng", for example "34.1_-118.2". Any other address gives "City, ST", or whichever of
	 * city and state is non-empty, or null if both are empty.
	 */
	public static String getFormattedLocation(YPLocation location, boolean useDirectInput)
	{
		String loc = null;
		
		if (location != null) {
			
			String address = location.getAddress();
			boolean isCurrent = address.length() == 16 && address.equalsIgnoreCase("current location");
			
			if (isCurrent) {
				loc = useDirectInput ? "direct_input" : location.getLatitude() + "_" + location.getLongitude();
			} else {
				
				if (useDirectInput) {
					loc = "direct_input";
				} else {
					
					boolean emptyCity = TextUtils.isEmpty(location.getCity());
					boolean emptyState = TextUtils.isEmpty(location.getState());
					
					if (!emptyCity && !emptyState) {
						loc = location.getCity()  + ", " + location.getState();
					} else if (!emptyState) {
						loc = location.getState();
					} else if (!emptyCity) {
						loc = location.getCity();
					} 	
				}
			}
		}

		return loc;
	}
}
