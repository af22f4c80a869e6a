/*
 * Holds process-wide static logging state for the current business page and sends it to two sinks:
 * the YPCST tracker and the application's omni logger. Callers first set the page id and name with
 * setPageIdName, and the business and coupon listings with setMIPDetails. The page-view,
 * impression and click methods then read that state. Coupon impressions are tracked per position,
 * so each coupon is logged at most once per setMIPDetails call. The click methods attach the
 * business listing unless a coupon or another listing is passed in.
 */
package com.pelnonix.android.ypmobile.mip;

import com.pelnonix.android.ypmobile.YPApplication;
import com.pelnonix.android.ypmobile.common.BusinessDetails;
import com.pelnonix.android.ypmobile.util.SequentialUUID;
import com.pelnonix.android.ypmobile.ypcst.YPCST;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MIPLoggingWrapper
{	
	public static final int CLICKID = 100;

	// PRAGMA: ClickIds
	// Business Detail clickIds
	public static final String LOGGING_CLICKID_MAP = "13"; /* Map the Address */
	public static final String LOGGING_CLICKID_DIRECTION = "14"; /* Get Directions */
	public static final String LOGGING_CLICKID_SAVETOMYSTUFF = "11"; /* Save to My Stuff */
	public static final String LOGGING_CLICKID_SAVETOADDRESSBOOK = "87"; /* Save to Address Book */
	public static final String LOGGING_CLICKID_UPDATEBUSINESSINFO = "181" ; /*Update Business Info*/
	public static final String LOGGING_CLICKID_CALL = "82"; /* Call */
	public static final String LOGGING_CLICKID_WEBSITE = "6"; /* Visit Website */
	public static final String LOGGING_CLICKID_WRITEREVIEW = "23"; /* Write a Review */
	public static final String LOGGING_CLICKID_MIP_PHOTO = "1499"; /* User clicks on photo tab */
	public static final String LOGGING_CLICKID_ADDPHOTO = "1783"; /* User clicks Add Photo button */

	// Business Page Save, Overflow
	public static final String LOGGING_CLICKID_SAVE = "1944"; /* Save to myStuff */
	public static final String LOGGING_CLICKID_MORENEARBY = "1711"; /* User clicks on "More Nearby" */
	public static final String LOGGING_CLICKID_OVERFLOW = "1946"; /* User clicks overflow */
	public static final String LOGGING_CLICKID_SHARE = "1945"; /* User clicks on share */
	
	// MIP video
	public static final String LOGGING_CLICKID_MIP_VIDEO = "40"; /* Button to play the video */
	
	// PRAGMA: Page names
	public static final String LOGGING_PAGENAME_BUSINESS = "business_details";
	public static final String LOGGING_PAGENAME_COUPON = "coupon_details";
	public static final String LOGGING_PAGENAME_EVENT = "event_details";
	
	// PRAGMA: Tags
	private static String loggingPageId;
	private static String loggingPageName;
	private static String mipType; // e.g. coupon
	
	// YPCST Entries
	private static YPCST ypcst = new YPCST();
	private static YPCST.Listing ypcstListing = new YPCST.Listing(); /* YP Business */
	private static YPCST.Listing[] ypcstCoupons; /* YP Coupons */
	private static boolean[] ypcstCouponsImpressed;
	
	/**
	 * Maps uuid keys to string values for putTag and getTag. This class never removes entries.
	 */
	private static Map<String, String> clickId = new HashMap<String, String>();

	private MIPLoggingWrapper()
	{
		
	}
	
	// PRAGMA:  Logging implementation
	public static void setPageIdName(String pid, String pname)
	{
		MIPLoggingWrapper.loggingPageId = pid;
		MIPLoggingWrapper.loggingPageName = pname;
	}
	
	public static void setMIPDetails(JSONObject business, String type)
	{
		MIPLoggingWrapper.mipType = type;
		
		try
		{
			// If the BusinessDetails constructor throws, the previous ypcstListing stays in place.
			BusinessDetails bd = new BusinessDetails(business);
			ypcstListing = new YPCST.Listing();
			ypcstListing.type = "listing";
			ypcstListing.listingId = bd.getListingID();
			ypcstListing.srid = bd.getSearchResultId();
			ypcstListing.ypId = bd.getYpID();
			ypcstListing.contentProvider = bd.getLoggingContentProvider(null);
			ypcstListing.moi = 1;
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		// The coupon arrays are rebuilt for a coupon page with at least one coupon, and cleared for
		// a coupon page without any. Otherwise the old arrays remain, but the mipType checks stop
		// them from being logged.
		if ("coupon".equals(type))
		{
			JSONArray coupons = business.optJSONArray("coupons");

			if (coupons != null && coupons.length() > 0  ) 
			{
				ypcstCoupons = new YPCST.Listing[coupons.length()];
				
				ypcstCouponsImpressed = new boolean[coupons.length()];
				
				int len = coupons.length();
				for (int i = 0; i < len; i++)
				{
					JSONObject coupon = coupons.optJSONObject(i);
					
					if (coupon != null)
					{
						YPCST.Listing item = new YPCST.Listing();
						item.type = "coupon";
						item.itemId = coupon.optString("id");
						item.srid = coupon.optString("srid");
						item.position = i + 1;
						item.moi = 1;
						// Coupon entries copy listingId and ypId from the business listing, so
						// that listing must be built first. A slot whose element is not a JSON
						// object stays null, but its impressed flag is still reset.
						item.listingId = ypcstListing.listingId;
						item.ypId = ypcstListing.ypId;
						ypcstCoupons[i] = item;
					}
					
					ypcstCouponsImpressed[i] = false;
				}
			}
			else
			{
				ypcstCoupons = null;
				ypcstCouponsImpressed = null;
			}
		}
	}
	
	public static void logPageView(JSONObject o)
	{
		ypcst.setRequestId(null);
		ypcst.sendRequest(loggingPageId);
		
		Hashtable<String, String> logs = new Hashtable<String, String>();
		logs.put("pageName", loggingPageName);
		logs.put("eVar17", loggingPageName);
		YPApplication.getApplication().getOmniLogger().track(logs);
	}
	
	public static void logBusinessPageView(JSONObject o, String scale, boolean isSponsoredAdsEnabled)
	{
		ypcst.setRequestId(null);
		ypcst.sendRequest(loggingPageId);
		
		Hashtable<String, String> logs = new Hashtable<String, String>();
		logs.put("pageName", loggingPageName);
		logs.put("eVar17", loggingPageName);
		logs.put("events", "event5");
		
		if(o!=null){
		
			double user_rating = o.optDouble("user_rating", 0);
			int rating_count = o.optInt("rating_count", 0);
			
			String rating_type;
			// A positive user rating wins. For example, user_rating 4.5 gives "user". A rating of
			// 0 with rating_count 3 gives "total", and both at 0 gives "unrated".
			if (user_rating > 0.0 ){
				rating_type ="user" ;
			} else if ( rating_count > 0 ) {
				rating_type="total"; 
			} else {
				rating_type="unrated";
			}
			
			logs.put("prop41", rating_type);
			logs.put("eVar41", rating_type);
		}
		
		// The scale is tagged only when given. The sponsored flag adds the business_detail_mpl
		// tags.
		if (scale!=null){
			logs.put("prop29", scale);
		}
		      
		if (isSponsoredAdsEnabled ){
		   	logs.put("prop30", "business_detail_mpl");
		   	logs.put("eVar30", "business_detail_mpl");
		}
		
		YPApplication.getApplication().getOmniLogger().track(logs);
	}
	
	public static void logImpression()
	{
		logBusinessImpression();
		
		SequentialUUID suid = new SequentialUUID();
		
		// Only on a coupon page: every coupon gets a fresh impression id, and all of them are sent
		// as one batch after the business impression. Every position is marked impressed, null
		// slots included, so later logCouponImpression calls send nothing more.
		if ("coupon".equals(mipType) && ypcstCoupons != null)
		{
			int len = ypcstCoupons.length;
			for (int i = 0; i < len; i++)
			{
				if (ypcstCoupons[i] != null)
				{
					ypcstCoupons[i].impressionId = suid.nextUUID().toString();
				}
				ypcstCouponsImpressed[i] = true;
			}
			logImpression(ypcstCoupons);
		}
	}
	
	public static void logBusinessImpression()
	{
		SequentialUUID suid = new SequentialUUID();
		// Each call gives the shared business listing a new impression id before sending it.
		ypcstListing.impressionId = suid.nextUUID().toString();
		logImpression(new YPCST.Listing[] {ypcstListing});
	}
	
	public static void logCouponImpression(int position)
	{
		if ("coupon".equals(mipType) && ypcstCoupons != null
				&& position >= 0 && position < ypcstCoupons.length)
		{
			// A coupon is sent only once until setMIPDetails rebuilds the arrays. Out-of-range
			// positions and pages that are not coupon pages are ignored.
			if (!ypcstCouponsImpressed[position] && ypcstCoupons[position] != null)
			{
				SequentialUUID suid = new SequentialUUID();
				ypcstCoupons[position].impressionId = suid.nextUUID().toString();
				logImpression(new YPCST.Listing[] {ypcstCoupons[position]});
				ypcstCouponsImpressed[position] = true;
			}
		}
	}
	
	public static void logImpression(YPCST.Listing[] listings)
	{
		ypcst.sendImpression(listings);
	}
	
	public static void logAdClick(String clickIdStr){
		logAdClick(clickIdStr, (Map<String,String>)null);
	}
	
	public static void logAdClick(String clickIdStr, String eventCode){
		Hashtable<String, String> omniTags = new Hashtable<String, String>();
		// Hashtable rejects null values, so eventCode must not be null here.
		omniTags.put("events", eventCode);
		
		logAdClick(clickIdStr, omniTags );
	}
	public static void logAdClick(String clickIdStr, Map<String, String> otags){ 
		// Without a listing argument, clicks are attributed to the current business listing.
		logAdClick(clickIdStr, otags, ypcstListing);
	}
	
	// overloaded to accept listing
	public static void logAdClick(String clickIdStr, Map<String, String> otags, YPCST.Listing listing)
	{	
		// A null click id sends nothing to either sink.
		if(clickIdStr == null) return;
		
		ypcst.sendAdClick(clickIdStr, listing);
		
		Hashtable<String, String> logs = new Hashtable<String, String>();
		
		logs.put("prop6", clickIdStr);
		logs.put("eVar6", clickIdStr);
		// loggingPageName must already be set, because Hashtable.put throws on a null value.
		logs.put("prop8", loggingPageName);
		logs.put("eVar8", loggingPageName);
		
		if (otags!=null){
			// Caller tags are added last, so they replace the standard prop6, eVar6, prop8 and
			// eVar8 values when the keys match.
			logs.putAll(otags);
		}
		
		
		YPApplication.getApplication().getOmniLogger().track(logs);
	}
	
	public static void logCouponAdClick(String clickIdStr, String eventCode, int pos )
	{	
		Hashtable<String, String> omniTags = new Hashtable<String, String>();
		omniTags.put("events", eventCode);
		// Unlike logCouponImpression, there is no bounds check here. The coupon arrays must exist,
		// and pos must be a valid 0-based index into them.
		logAdClick(clickIdStr, omniTags, ypcstCoupons[pos]);
	}

	public static void logLinkClick(String omniClickid){
		logLinkClick(omniClickid, null);
	}
	
	public static void logLinkClick(String omniClickid, String eventCode){
		if (omniClickid==null) return;
		
		ypcst.sendLinkClick(omniClickid);
		
		// A HashMap is used here, so a null eventCode is simply left out. The click is sent to
		// YPCST before the omni tags are tracked.
		HashMap<String, String> otags = new HashMap<String,String>();

		otags.put("prop6", omniClickid);
		otags.put("eVar6", omniClickid);
		otags.put("prop8", loggingPageName);
		otags.put("eVar8", loggingPageName);
		if (eventCode!=null) otags.put("events", eventCode);
		YPApplication.getApplication().getOmniLogger().track(otags);
	}
	
	public static YPCST.Listing getYpcstListing()
	{
		return MIPLoggingWrapper.ypcstListing;
	}
	
	public static void putTag(String uuid, String value)
	{
		MIPLoggingWrapper.clickId.put(uuid, value);
	}
	
	public static String getTag(String uuid)
	{
		return MIPLoggingWrapper.clickId.get(uuid);
	}
	
	public static YPCST getYPCSTInstance()
	{
		return MIPLoggingWrapper.ypcst;
	}
	
}
