/*
 * Runs one call to the syndication service in the background and hands the result back on the UI
 * thread. Each public static factory creates a new instance, copies its arguments into fields, and
 * calls execute with one action code. doInBackground switches on that code and calls the matching
 * Syndication method. Where both forms exist, it uses the Location overload when m_location is set
 * and the m_sWhere string overload otherwise. onPostExecute gives the response and request id to
 * the callback, then stores a 200 or 202 response in the RecordKeeper cache when there is no
 * callback or when Syndication.getShouldCache() returns true.
 */
package com.pelnonix.android.ypmobile.syndication;

import android.location.Location;
import android.os.AsyncTask;

import com.pelnonix.android.ypmobile.util.RecordKeeper;

import java.util.List;
import java.util.Queue;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

/**
 * The single Integer execute parameter is the action code that picks the work. The result type is
 * the response handed to onPostExecute. An instance is started by its factory, and AsyncTask
 * rejects a second execute on the same instance, so every request needs a fresh object.
 */
public class SyndicationRequest extends AsyncTask<Integer, Integer, SyndicationResponse>
{
	/**
	 * Action codes, each passed as the only argument to execute and matched by one case in
	 * doInBackground. They must stay distinct. Adding an action needs a new constant, a factory
	 * that calls execute with it, and a case in the switch; otherwise the task returns null.
	 */
	private static final int ACTION_DO_BUSINESS_SEARCH = 1;
	private static final int ACTION_DO_BUSINESS_CAT_SEARCH = 2;
	private static final int ACTION_DO_EVENT_SEARCH = 3;
	private static final int ACTION_DO_EVENT_CAT_SEARCH = 4;
	private static final int ACTION_DO_BUSINESS_SEARCH_SSB = 5;
	private static final int ACTION_DO_BRAND_SEARCH = 6;
	private static final int ACTION_GET_BUSINESS_DETAILS = 7;
	private static final int ACTION_GET_EVENT_DETAILS = 8;
	private static final int ACTION_GET_BRANDS_AND_CATEGORIES = 9;
	private static final int ACTION_GET_BUSINESS_REVIEWS = 10;
	private static final int ACTION_GET_POPULAR_NEARBY = 11;
	private static final int ACTION_GET_EVENT_CATEGORIES = 12;
	private static final int ACTION_GET_DRIVING_DIRECTIONS = 13;
	private static final int ACTION_DO_SPONSORED_BUSINESS_SEARCH = 14;
	private static final int ACTION_SHARE_BUSINESS = 15;
	private static final int ACTION_SHARE_EVENT = 16;
	private static final int ACTION_SIGN_IN = 17;
	private static final int ACTION_REGISTER = 18;
	private static final int ACTION_SUBMIT_REVIEW = 19;
	private static final int ACTION_GET_LISTING_BY_COUPONS = 20;
	private static final int ACTION_IMPROVE_LISTING = 21;
	private static final int ACTION_GET_SHORT_URL = 22;
	private static final int ACTION_CLICK_LOGGER = 23;
	private static final int ACTION_REQUEST_LOGGER = 24;
	private static final int ACTION_BUSINESS_IMPRESSION_LOGGER = 25;
	private static final int ACTION_EVENT_IMPRESSION_LOGGER = 26;
	private static final int ACTION_REQUEST_SHOWTIME = 27;
	private static final int ACTION_DO_ATTI_ADS_SEARCH = 28;

	/**
	 * Performs the actual request. Every case in doInBackground dereferences it, and onPostExecute
	 * calls getShouldCache on it whenever a callback is set, so factories must be given a non-null
	 * instance.
	 */
	private Syndication m_pSyndication = null;
	/**
	 * May be null. In that case the response goes nowhere except the cache, and the caching
	 * decision skips getShouldCache entirely.
	 */
	private SyndicationCallback m_pCallback;
	/**
	 * Passed back unchanged to onHTTPresponse so a caller with several requests in flight can
	 * match replies. The four logger factories never set it, so their callbacks receive 0.
	 */
	private int m_iRequestId;
	/**
	 * Parameter slots shared by all actions. Each factory fills only the fields its action reads,
	 * and the rest stay null. A category search stores the category in m_sWhat, so the business
	 * search and category search cases read the same field.
	 */
	private String m_sWhat, m_sWhere, m_sLatitude, m_sLongitude, m_sDate, m_sSort, m_sID, m_sFromName, m_sFromEmail, m_sToEmail, m_sMessage, m_sUserName, m_sPassword;
	/**
	 * Left at 0 by factories that do not take them. For example, doBusinessSearchSSB sets neither,
	 * and its action does not pass them on.
	 */
	private int m_iOffset, m_iLimit;
	/**
	 * Name/value pairs for register, submitReview and submitImproveListing. Only the list
	 * reference is kept, so the caller's list is read later on the worker thread.
	 */
	private List<NameValuePair> m_pPairList;
	/**
	 * Extra JSON input for the popular-nearby and driving-directions actions.
	 */
	private JSONObject m_pDetails;
	private String m_sUrl;
	private String m_sLabel, m_sCode;
	/**
	 * Queues given by reference to the logger calls. The Syndication logger methods receive the
	 * caller's own queue objects.
	 */
	private Queue<List<NameValuePair>> m_requests = null;
	private Queue<JSONObject> m_impressions = null;
	/**
	 * Cookies sent only with a review submission; null for every other action.
	 */
	private List<NameValuePair> m_extraCookies;
	private String m_sDays;
	/**
	 * Chooses between the two overloads in the search-style cases. Only the Location factories set
	 * it. Any non-null value wins over m_sWhere, even when m_sWhere was also set.
	 */
	private Location m_location = null;

	/**
	 * Private so requests are built only through the factories. The factories set every field
	 * before execute, so doInBackground finds its inputs ready when it reads them on the worker
	 * thread.
	 */
	private SyndicationRequest()
	{
	}

	// ASYNC MODE ///
	public static SyndicationRequest doBusinessSearch(Syndication pSyndication, SyndicationCallback pCallback, int iRequestId, String sWhat, String sWhere, int iOffset, String sSort)
	{
		// String-place variant. m_location stays null, so doInBackground takes the m_sWhere
		// overload of Syndication.doBusinessSearch.
		SyndicationRequest pRequest;

		pRequest = new SyndicationRequest();

		pRequest.m_pSyndication = pSyndication;
		pRequest.m_pCallback = pCallback;
		pRequest.m_iRequestId = iRequestId;

		pRequest.m_sWhat = sWhat;
		pRequest.m_sWhere = sWhere;
		pRequest.m_iOffset = iOffset;
		pRequest.m_sSort = sSort;

		// execute comes last because it starts the background work, which reads the fields set
		// above. The returned object is already running and can be kept to cancel it.
		pRequest.execute(ACTION_DO_BUSINESS_SEARCH);

		return pRequest;
	}
	
	/**
	 * Location variant. m_sWhere stays null. If a null location is passed, the dispatch falls back
	 * to the string overload with a null place.
	 */
	public static SyndicationRequest doBusinessSearch(Syndication pSyndication, SyndicationCallback pCallback, int iRequestId, String sWhat, Location location, int iOffset, String sSort)
	{
		SyndicationRequest pRequest;

		pRequest = new SyndicationRequest();

		pRequest.m_pSyndication = pSyndication;
		pRequest.m_pCallback = pCallback;
		pRequest.m_iRequestId = iRequestId;

		pRequest.m_sWhat = sWhat;
		pRequest.m_location = location;
		
		pRequest.m_iOffset = iOffset;
		pRequest.m_sSort = sSort;

		pRequest.execute(ACTION_DO_BUSINESS_SEARCH);

		return pRequest;
	}
	
	/**
	 * The category is stored in m_sWhat, and ACTION_DO_BUSINESS_CAT_SEARCH passes it as the first
	 * argument to doBusinessCatSearch.
	 */
	public static SyndicationRequest doBusinessCatSearch(Syndication pSyndication, SyndicationCallback pCallback, int iRequestId, String sCategory, String sWhere, int iOffset, String sSort)
	{
		SyndicationRequest pRequest;

		pRequest = new SyndicationRequest();

		pRequest.m_pSyndication = pSyndication;
		pRequest.m_pCallback = pCallback;
		pRequest.m_iRequestId = iRequestId;

		pRequest.m_sWhat = sCategory;
		pRequest.m_sWhere = sWhere;
		pRequest.m_iOffset = iOffset;
		pRequest.m_sSort = sSort;

		pRequest.execute(ACTION_DO_BUSINESS_CAT_SEARCH);

		return pRequest;
	}
	
	/**
	 * Same as the string category search, except m_location drives the overload choice in
	 * doInBackground.
	 */
	public static SyndicationRequest doBusinessCatSearch(Syndication pSyndication, SyndicationCallback pCallback, int iRequestId, String sCategory, Location location, int iOffset, String sSort)
	{
		SyndicationRequest pRequest;

		pRequest = new SyndicationRequest();

		pRequest.m_pSyndication = pSyndication;
		pRequest.m_pCallback = pCallback;
		pRequest.m_iRequestId = iRequestId;

		pRequest.m_sWhat = sCategory;
		pRequest.m_location = location;
		pRequest.m_iOffset = iOffset;
		pRequest.m_sSort = sSort;

		pRequest.execute(ACTION_DO_BUSINESS_CAT_SEARCH);

		return pRequest;
	}
	
	/**
	 * The only search besides coupons that carries m_iLimit. It also passes m_sDate through
	 * unchanged.
	 */
	public static SyndicationRequest doEventSearch(Syndication pSyndication, SyndicationCallback pCallback, int iRequestId, String sWhat, String sWhere, String sDate, int iOffset, String sSort, int iLimit)
	{
		SyndicationRequest pRequest;

		pRequest = new SyndicationRequest();

		pRequest.m_pSyndication = pSyndication;
		pRequest.m_pCallback = pCallback;
		pRequest.m_iRequestId = iRequestId;

		pRequest.m_sWhat = sWhat;
		pRequest.m_sWhere = sWhere;
		pRequest.m_sDate = sDate;
		pRequest.m_iOffset = iOffset;
		pRequest.m_sSort = sSort;
		pRequest.m_iLimit = iLimit;

		pRequest.execute(ACTION_DO_EVENT_SEARCH);

		return pRequest;
	}
	
	/**
	 * Location form of the event search. Date, offset, sort and limit are forwarded exactly as in
	 * the string form.
	 */
	public static SyndicationRequest doEventSearch(Syndication pSyndication, SyndicationCallback pCallback, int iRequestId, String sWhat, Location location, String sDate, int iOffset, String sSort, int iLimit)
	{
		SyndicationRequest pRequest;

		pRequest = new SyndicationRequest();

		pRequest.m_pSyndication = pSyndication;
		pRequest.m_pCallback = pCallback;
		pRequest.m_iRequestId = iRequestId;

		pRequest.m_sWhat = sWhat;
		pRequest.m_location = location;
		pRequest.m_sDate = sDate;
		pRequest.m_iOffset = iOffset;
		pRequest.m_sSort = sSort;
		pRequest.m_iLimit = iLimit;

		pRequest.execute(ACTION_DO_EVENT_SEARCH);

		return pRequest;
	}

	/**
	 * Uses m_sLabel and m_sCode instead of m_sWhat. Both are passed ahead of the place argument in
	 * doEventCatSearch.
	 */
	public static SyndicationRequest doEventCatSearch(Syndication pSyndication, SyndicationCallback pCallback, int iRequestId, String sLabel, String sCode, String sWhere, String sDate, int iOffset, String sSort)
	{
		SyndicationRequest pRequest;

		pRequest = new SyndicationRequest();

		pRequest.m_pSyndication = pSyndication;
		pRequest.m_pCallback = pCallback;
		pRequest.m_iRequestId = iRequestId;

		pRequest.m_sLabel = sLabel;
		pRequest.m_sCode = sCode;
		pRequest.m_sWhere = sWhere;
		pRequest.m_sDate = sDate;
		pRequest.m_iOffset = iOffset;
		pRequest.m_sSort = sSort;

		pRequest.execute(ACTION_DO_EVENT_CAT_SEARCH);

		return pRequest;
	}
	
	/**
	 * Location form of the event category search; label and code are stored the same way.
	 */
	public static SyndicationRequest doEventCatSearch(Syndication pSyndication, SyndicationCallback pCallback, int iRequestId, String sLabel, String sCode, Location location, String sDate, int iOffset, String sSort)
	{
		SyndicationRequest pRequest;

		pRequest = new SyndicationRequest();

		pRequest.m_pSyndication = pSyndication;
		pRequest.m_pCallback = pCallback;
		pRequest.m_iRequestId = iRequestId;

		pRequest.m_sLabel = sLabel;
		pRequest.m_sCode = sCode;
		pRequest.m_location = location;
		pRequest.m_sDate = sDate;
		pRequest.m_iOffset = iOffset;
		pRequest.m_sSort = sSort;

		pRequest.execute(ACTION_DO_EVENT_CAT_SEARCH);

		return pRequest;
	}

	/**
	 * Takes no offset or sort, and its dispatch case passes only what and where.
	 */
	public static SyndicationRequest doBusinessSearchSSB(Syndication pSyndication, SyndicationCallback pCallback, int iRequestId, String sWhat, String sWhere)
	{
		SyndicationRequest pRequest;

		pRequest = new SyndicationRequest();

		pRequest.m_pSyndication = pSyndication;
		pRequest.m_pCallback = pCallback;
		pRequest.m_iRequestId = iRequestId;

		pRequest.m_sWhat = sWhat;
		pRequest.m_sWhere = sWhere;

		pRequest.execute(ACTION_DO_BUSINESS_SEARCH_SSB);

		return pRequest;
	}
	
	/**
	 * Location form; m_iOffset and m_sSort are ignored by this action.
	 */
	public static SyndicationRequest doBusinessSearchSSB(Syndication pSyndication, SyndicationCallback pCallback, int iRequestId, String sWhat, Location location)
	{
		SyndicationRequest pRequest;

		pRequest = new SyndicationRequest();

		pRequest.m_pSyndication = pSyndication;
		pRequest.m_pCallback = pCallback;
		pRequest.m_iRequestId = iRequestId;

		pRequest.m_sWhat = sWhat;
		pRequest.m_location = location;

		pRequest.execute(ACTION_DO_BUSINESS_SEARCH_SSB);

		return pRequest;
	}

	/**
	 * Same field layout as the business search but dispatched to doBrandSearch.
	 */
	public static SyndicationRequest doBrandSearch(Syndication pSyndication, SyndicationCallback pCallback, int iRequestId, String sWhat, String sWhere, int iOffset, String sSort)
	{
		SyndicationRequest pRequest;

		pRequest = new SyndicationRequest();

		pRequest.m_pSyndication = pSyndication;
		pRequest.m_pCallback = pCallback;
		pRequest.m_iRequestId = iRequestId;

		pRequest.m_sWhat = sWhat;
		pRequest.m_sWhere = sWhere;
		pRequest.m_iOffset = iOffset;
		pRequest.m_sSort = sSort;

		pRequest.execute(ACTION_DO_BRAND_SEARCH);

		return pRequest;
	}
	
	/**
	 * Location form of the brand search.
	 */
	public static SyndicationRequest doBrandSearch(Syndication pSyndication, SyndicationCallback pCallback, int iRequestId, String sWhat, Location location, int iOffset, String sSort)
	{
		SyndicationRequest pRequest;

		pRequest = new SyndicationRequest();

		pRequest.m_pSyndication = pSyndication;
		pRequest.m_pCallback = pCallback;
		pRequest.m_iRequestId = iRequestId;

		pRequest.m_sWhat = sWhat;
		pRequest.m_location = location;
		pRequest.m_iOffset = iOffset;
		pRequest.m_sSort = sSort;

		pRequest.execute(ACTION_DO_BRAND_SEARCH);

		return pRequest;
	}

	/**
	 * Looks up one business by m_sID. No location or paging fields are involved.
	 */
	public static SyndicationRequest getBusinessDetails(Syndication pSyndication, SyndicationCallback pCallback, int iRequestId, String sID)
	{
		SyndicationRequest pRequest;

		pRequest = new SyndicationRequest();

		pRequest.m_pSyndication = pSyndication;
		pRequest.m_pCallback = pCallback;
		pRequest.m_iRequestId = iRequestId;

		pRequest.m_sID = sID;

		pRequest.execute(ACTION_GET_BUSINESS_DETAILS);

		return pRequest;
	}

	/**
	 * Same as getBusinessDetails but runs ACTION_GET_EVENT_DETAILS.
	 */
	public static SyndicationRequest getEventDetails(Syndication pSyndication, SyndicationCallback pCallback, int iRequestId, String sID)
	{
		SyndicationRequest pRequest;

		pRequest = new SyndicationRequest();

		pRequest.m_pSyndication = pSyndication;
		pRequest.m_pCallback = pCallback;
		pRequest.m_iRequestId = iRequestId;

		pRequest.m_sID = sID;

		pRequest.execute(ACTION_GET_EVENT_DETAILS);

		return pRequest;
	}

	/**
	 * Needs no parameters, so only the shared fields are set.
	 */
	public static SyndicationRequest getBrandsAndCategories(Syndication pSyndication, SyndicationCallback pCallback, int iRequestId)
	{
		SyndicationRequest pRequest;

		pRequest = new SyndicationRequest();

		pRequest.m_pSyndication = pSyndication;
		pRequest.m_pCallback = pCallback;
		pRequest.m_iRequestId = iRequestId;

		pRequest.execute(ACTION_GET_BRANDS_AND_CATEGORIES);

		return pRequest;
	}

	/**
	 * Reviews are fetched by the business id in m_sID.
	 */
	public static SyndicationRequest getBusinessReviews(Syndication pSyndication, SyndicationCallback pCallback, int iRequestId, String sID)
	{
		SyndicationRequest pRequest;

		pRequest = new SyndicationRequest();

		pRequest.m_pSyndication = pSyndication;
		pRequest.m_pCallback = pCallback;
		pRequest.m_iRequestId = iRequestId;

		pRequest.m_sID = sID;

		pRequest.execute(ACTION_GET_BUSINESS_REVIEWS);

		return pRequest;
	}

	/**
	 * Runs ACTION_REQUEST_SHOWTIME (27) with m_sID and m_sDays. Its case sits among the detail
	 * lookups in the switch, out of numeric order.
	 */
	public static SyndicationRequest getShowtimeDetails(Syndication pSyndication, SyndicationCallback pCallback, int iRequestId, String sID, String sDays)
	{
		SyndicationRequest pRequest;

		pRequest = new SyndicationRequest();

		pRequest.m_pSyndication = pSyndication;
		pRequest.m_pCallback = pCallback;
		pRequest.m_iRequestId = iRequestId;

		pRequest.m_sID = sID;
		pRequest.m_sDays = sDays;

		pRequest.execute(ACTION_REQUEST_SHOWTIME);

		return pRequest;
	}

	/**
	 * The arguments come in the order what, sort, offset, limit, where, which is the order the
	 * dispatch passes them to getListingsByCoupons, unlike the other searches.
	 */
	public static SyndicationRequest getListingsByCoupon(Syndication pSyndication, SyndicationCallback pCallback, int iRequestId, String sWhat, String sSort, int iOffset, int iLimit, String sWhere)
	{
		SyndicationRequest pRequest;

		pRequest = new SyndicationRequest();

		pRequest.m_pSyndication = pSyndication;
		pRequest.m_pCallback = pCallback;
		pRequest.m_iRequestId = iRequestId;

		pRequest.m_sWhat = sWhat;
		pRequest.m_sSort = sSort;
		pRequest.m_iOffset = iOffset;
		pRequest.m_iLimit = iLimit;
		pRequest.m_sWhere = sWhere;

		pRequest.execute(ACTION_GET_LISTING_BY_COUPONS);

		return pRequest;
	}
	
	/**
	 * Location form of the coupon listing search.
	 */
	public static SyndicationRequest getListingsByCoupon(Syndication pSyndication, SyndicationCallback pCallback, int iRequestId, String sWhat, String sSort, int iOffset, int iLimit, Location location)
	{
		SyndicationRequest pRequest;

		pRequest = new SyndicationRequest();

		pRequest.m_pSyndication = pSyndication;
		pRequest.m_pCallback = pCallback;
		pRequest.m_iRequestId = iRequestId;

		pRequest.m_sWhat = sWhat;
		pRequest.m_sSort = sSort;
		pRequest.m_iOffset = iOffset;
		pRequest.m_iLimit = iLimit;
		pRequest.m_location = location;

		pRequest.execute(ACTION_GET_LISTING_BY_COUPONS);

		return pRequest;
	}

	/**
	 * Convenience overload that asks for the first page by delegating with offset 0.
	 */
	public static SyndicationRequest getPopularNearby(Syndication pSyndication, SyndicationCallback pCallback, int iRequestId, JSONObject pDetails)
	{
		return getPopularNearby(pSyndication, pCallback, iRequestId, pDetails, 0);
	}
	
	/**
	 * Stores the JSON details and offset. The dispatch passes them as-is to getPopularNearby.
	 */
	public static SyndicationRequest getPopularNearby(Syndication pSyndication, SyndicationCallback pCallback, int iRequestId, JSONObject pDetails, int iOffset)
	{
		SyndicationRequest pRequest;

		pRequest = new SyndicationRequest();

		pRequest.m_pSyndication = pSyndication;
		pRequest.m_pCallback = pCallback;
		pRequest.m_iRequestId = iRequestId;

		pRequest.m_pDetails = pDetails;
		pRequest.m_iOffset = iOffset;

		pRequest.execute(ACTION_GET_POPULAR_NEARBY);

		return pRequest;
	}
	
	/**
	 * No parameters; it mirrors getBrandsAndCategories for event categories.
	 */
	public static SyndicationRequest getEventCategories(Syndication pSyndication, SyndicationCallback pCallback, int iRequestId)
	{
		SyndicationRequest pRequest;

		pRequest = new SyndicationRequest();

		pRequest.m_pSyndication = pSyndication;
		pRequest.m_pCallback = pCallback;
		pRequest.m_iRequestId = iRequestId;

		pRequest.execute(ACTION_GET_EVENT_CATEGORIES);

		return pRequest;
	}
	
	/**
	 * Latitude and longitude arrive as strings and are forwarded unparsed together with the
	 * destination details.
	 */
	public static SyndicationRequest getDrivingDirections(Syndication pSyndication, SyndicationCallback pCallback, int iRequestId, String sLatitude, String sLongitude, JSONObject pDetails)
	{
		SyndicationRequest pRequest;

		pRequest = new SyndicationRequest();

		pRequest.m_pSyndication = pSyndication;
		pRequest.m_pCallback = pCallback;
		pRequest.m_iRequestId = iRequestId;

		pRequest.m_sLatitude = sLatitude;
		pRequest.m_sLongitude = sLongitude;
		pRequest.m_pDetails = pDetails;

		pRequest.execute(ACTION_GET_DRIVING_DIRECTIONS);

		return pRequest;
	}
	
	/**
	 * Sponsored search takes only what and where, with no paging.
	 */
	public static SyndicationRequest doSponsoredBusinessSearch(Syndication pSyndication, SyndicationCallback pCallback, int iRequestId, String sWhat, String sWhere)
	{
		SyndicationRequest pRequest;

		pRequest = new SyndicationRequest();

		pRequest.m_pSyndication = pSyndication;
		pRequest.m_pCallback = pCallback;
		pRequest.m_iRequestId = iRequestId;

		pRequest.m_sWhat = sWhat;
		pRequest.m_sWhere = sWhere;

		pRequest.execute(ACTION_DO_SPONSORED_BUSINESS_SEARCH);

		return pRequest;
	}
	
	/**
	 * Location form of the sponsored search.
	 */
	public static SyndicationRequest doSponsoredBusinessSearch(Syndication pSyndication, SyndicationCallback pCallback, int iRequestId, String sWhat, Location location)
	{
		SyndicationRequest pRequest;

		pRequest = new SyndicationRequest();

		pRequest.m_pSyndication = pSyndication;
		pRequest.m_pCallback = pCallback;
		pRequest.m_iRequestId = iRequestId;

		pRequest.m_sWhat = sWhat;
		pRequest.m_location = location;

		pRequest.execute(ACTION_DO_SPONSORED_BUSINESS_SEARCH);

		return pRequest;
	}
	
	/**
	 * Same what/where pairing as the sponsored search, dispatched to doATTiAdsSearch.
	 */
	public static SyndicationRequest doATTiAdSearch(Syndication pSyndication, SyndicationCallback pCallback, int iRequestId, String sWhat, String sWhere)
	{
		SyndicationRequest pRequest;

		pRequest = new SyndicationRequest();

		pRequest.m_pSyndication = pSyndication;
		pRequest.m_pCallback = pCallback;
		pRequest.m_iRequestId = iRequestId;

		pRequest.m_sWhat = sWhat;
		pRequest.m_sWhere = sWhere;

		pRequest.execute(ACTION_DO_ATTI_ADS_SEARCH);

		return pRequest;
	}
	
	/**
	 * Location form; a non-null location selects the Location overload of doATTiAdsSearch.
	 */
	public static SyndicationRequest doATTiAdSearch(Syndication pSyndication, SyndicationCallback pCallback, int iRequestId, String sWhat, Location location)
	{
		SyndicationRequest pRequest;

		pRequest = new SyndicationRequest();

		pRequest.m_pSyndication = pSyndication;
		pRequest.m_pCallback = pCallback;
		pRequest.m_iRequestId = iRequestId;

		pRequest.m_sWhat = sWhat;
		pRequest.m_location = location;

		pRequest.execute(ACTION_DO_ATTI_ADS_SEARCH);

		return pRequest;
	}

	/**
	 * The long URL is stored in m_sUrl and sent to getShortUrl.
	 */
	public static SyndicationRequest getShortUrl(Syndication pSyndication, SyndicationCallback pCallback, int iRequestId, String sLongUrl)
	{
		SyndicationRequest pRequest;

		pRequest = new SyndicationRequest();

		pRequest.m_pSyndication = pSyndication;
		pRequest.m_pCallback = pCallback;
		pRequest.m_iRequestId = iRequestId;

		pRequest.m_sUrl = sLongUrl;

		pRequest.execute(ACTION_GET_SHORT_URL);

		return pRequest;
	}
	
	/**
	 * Sender, recipient and message go into separate fields. The dispatch passes them as id, from
	 * email, from name, to email, message, which differs from this method's parameter order.
	 */
	public static SyndicationRequest shareBusiness(Syndication pSyndication, SyndicationCallback pCallback, int iRequestId, String sID, String sFromEmail, String sFromName, String sToEmail, String sMsg)
	{
		SyndicationRequest pRequest;

		pRequest = new SyndicationRequest();

		pRequest.m_pSyndication = pSyndication;
		pRequest.m_pCallback = pCallback;
		pRequest.m_iRequestId = iRequestId;
		
		pRequest.m_sID = sID;
		
		pRequest.m_sFromEmail = sFromEmail;
		pRequest.m_sFromName = sFromName;
		pRequest.m_sToEmail = sToEmail;
		pRequest.m_sMessage = sMsg;

		pRequest.execute(ACTION_SHARE_BUSINESS);

		return pRequest;
	}
	
	/**
	 * Identical to shareBusiness apart from running ACTION_SHARE_EVENT.
	 */
	public static SyndicationRequest shareEvent(Syndication pSyndication, SyndicationCallback pCallback, int iRequestId, String sID, String sFromEmail, String sFromName, String sToEmail, String sMsg)
	{
		SyndicationRequest pRequest;

		pRequest = new SyndicationRequest();

		pRequest.m_pSyndication = pSyndication;
		pRequest.m_pCallback = pCallback;
		pRequest.m_iRequestId = iRequestId;
		
		pRequest.m_sID = sID;
		
		pRequest.m_sFromEmail = sFromEmail;
		pRequest.m_sFromName = sFromName;
		pRequest.m_sToEmail = sToEmail;
		pRequest.m_sMessage = sMsg;

		pRequest.execute(ACTION_SHARE_EVENT);

		return pRequest;
	}
	
	/**
	 * The credentials stay in the instance's fields and are passed to Syndication.signIn on the
	 * worker thread.
	 */
	public static SyndicationRequest signIn(Syndication pSyndication, SyndicationCallback pCallback, int iRequestId, String sUserName, String sPassword)
	{
		SyndicationRequest pRequest;

		pRequest = new SyndicationRequest();

		pRequest.m_pSyndication = pSyndication;
		pRequest.m_pCallback = pCallback;
		pRequest.m_iRequestId = iRequestId;

		pRequest.m_sUserName = sUserName;
		pRequest.m_sPassword = sPassword;

		pRequest.execute(ACTION_SIGN_IN);

		return pRequest;
	}
	
	/**
	 * The registration pairs are passed whole to Syndication.register.
	 */
	public static SyndicationRequest register(Syndication pSyndication, SyndicationCallback pCallback, int iRequestId, List<NameValuePair> pUserHash)
	{
		SyndicationRequest pRequest;

		pRequest = new SyndicationRequest();

		pRequest.m_pSyndication = pSyndication;
		pRequest.m_pCallback = pCallback;
		pRequest.m_iRequestId = iRequestId;

		pRequest.m_pPairList = pUserHash;

		pRequest.execute(ACTION_REGISTER);

		return pRequest;
	}
	
	/**
	 * The review pairs share m_pPairList with the other form submissions. Only this action also
	 * sets m_extraCookies.
	 */
	public static SyndicationRequest submitReview(Syndication pSyndication, SyndicationCallback pCallback, int iRequestId, List<NameValuePair> pReviewHash, List<NameValuePair> pExtraCookies)
	{
		SyndicationRequest pRequest;

		pRequest = new SyndicationRequest();

		pRequest.m_pSyndication = pSyndication;
		pRequest.m_pCallback = pCallback;
		pRequest.m_iRequestId = iRequestId;

		pRequest.m_pPairList = pReviewHash;
		pRequest.m_extraCookies = pExtraCookies;

		pRequest.execute(ACTION_SUBMIT_REVIEW);

		return pRequest;
	}
	
	/**
	 * Sends the listing pairs through m_pPairList to submitImproveListing.
	 */
	public static SyndicationRequest submitImproveListing(Syndication pSyndication, SyndicationCallback pCallback, int iRequestId, List<NameValuePair> pListingHash)
	{
		SyndicationRequest pRequest;

		pRequest = new SyndicationRequest();

		pRequest.m_pSyndication = pSyndication;
		pRequest.m_pCallback = pCallback;
		pRequest.m_iRequestId = iRequestId;

		pRequest.m_pPairList = pListingHash;

		pRequest.execute(ACTION_IMPROVE_LISTING);

		return pRequest;
	}

	/**
	 * Logger factories take no request id and leave m_iRequestId at 0. The queue is passed on to
	 * clickLogger.
	 */
	public static SyndicationRequest submitClickLog(Syndication pSyndication, SyndicationCallback pCallback, Queue<List<NameValuePair>> pRequests)
	{
		SyndicationRequest pRequest;

		pRequest = new SyndicationRequest();

		pRequest.m_pSyndication = pSyndication;
		pRequest.m_pCallback = pCallback;
			
		pRequest.m_requests = pRequests;

		pRequest.execute(ACTION_CLICK_LOGGER);

		return pRequest;
	}
	
	/**
	 * Same as submitClickLog but dispatched to requestLogger.
	 */
	public static SyndicationRequest submitRequestLog(Syndication pSyndication, SyndicationCallback pCallback, Queue<List<NameValuePair>> pRequests)
	{
		SyndicationRequest pRequest;

		pRequest = new SyndicationRequest();

		pRequest.m_pSyndication = pSyndication;
		pRequest.m_pCallback = pCallback;

		pRequest.m_requests = pRequests;

		pRequest.execute(ACTION_REQUEST_LOGGER);

		return pRequest;
	}
	
	/**
	 * Impression queues hold JSON objects, not pair lists, and go to businessImpressionLogger.
	 */
	public static SyndicationRequest submitBusinessImpressionLog(Syndication pSyndication, SyndicationCallback pCallback, Queue<JSONObject> pImpressions)
	{
		SyndicationRequest pRequest;

		pRequest = new SyndicationRequest();

		pRequest.m_pSyndication = pSyndication;
		pRequest.m_pCallback = pCallback;

		pRequest.m_impressions = pImpressions;

		pRequest.execute(ACTION_BUSINESS_IMPRESSION_LOGGER);

		return pRequest;
	}
	
	/**
	 * Same as submitBusinessImpressionLog but dispatched to eventImpressionLogger.
	 */
	public static SyndicationRequest submitEventImpressionLog(Syndication pSyndication, SyndicationCallback pCallback, Queue<JSONObject> pImpressions)
	{
		SyndicationRequest pRequest;

		pRequest = new SyndicationRequest();

		pRequest.m_pSyndication = pSyndication;
		pRequest.m_pCallback = pCallback;

		pRequest.m_impressions = pImpressions;

		pRequest.execute(ACTION_EVENT_IMPRESSION_LOGGER);

		return pRequest;
	}

	/**
	 * Runs on the worker thread. It picks the Syndication call from the first execute argument and
	 * returns whatever that call returns. A null result is passed on to onPostExecute like any
	 * other.
	 */
	@Override
	protected SyndicationResponse doInBackground(Integer... iParams)
	{
		SyndicationResponse pResult = null;

		// A call with no action code returns null, so the callback receives null and nothing is
		// cached.
		if (1 > iParams.length)
			return null;

		// Only iParams[0] is read; extra arguments are ignored. A code with no matching case
		// leaves pResult null.
		switch (iParams[0])
		{
			case ACTION_DO_BUSINESS_SEARCH:
				// Example: the Location factory sets m_location, so this test is true and
				// doBusinessSearch(m_sWhat, m_location, ...) runs. The String factory leaves it
				// null, so the m_sWhere form runs.
				if (null != m_location)
					pResult = m_pSyndication.doBusinessSearch(m_sWhat, m_location, m_iOffset, m_sSort);
				else
					pResult = m_pSyndication.doBusinessSearch(m_sWhat, m_sWhere, m_iOffset, m_sSort);
				break;

			case ACTION_DO_BUSINESS_CAT_SEARCH:
				if (null != m_location)
					pResult = m_pSyndication.doBusinessCatSearch(m_sWhat, m_location, m_iOffset, m_sSort);
				else
					pResult = m_pSyndication.doBusinessCatSearch(m_sWhat, m_sWhere, m_iOffset, m_sSort);
				break;

			case ACTION_DO_EVENT_SEARCH:
				if (null != m_location)
					pResult = m_pSyndication.doEventSearch(m_sWhat, m_location, m_sDate, m_iOffset, m_sSort, m_iLimit);
				else
					pResult = m_pSyndication.doEventSearch(m_sWhat, m_sWhere, m_sDate, m_iOffset, m_sSort, m_iLimit);
				break;
				
			case ACTION_DO_EVENT_CAT_SEARCH:
				// The category and place fields are read exactly as the doEventCatSearch factory
				// stored them.
				if (null != m_location)
					pResult = m_pSyndication.doEventCatSearch(m_sLabel, m_sCode, m_location, m_sDate, m_iOffset, m_sSort);
				else
					pResult = m_pSyndication.doEventCatSearch(m_sLabel, m_sCode, m_sWhere, m_sDate, m_iOffset, m_sSort);
				break;

			case ACTION_DO_BUSINESS_SEARCH_SSB:
				if (null != m_location)
					pResult = m_pSyndication.doBusinessSearchSSB(m_sWhat, m_location);
				else
					pResult = m_pSyndication.doBusinessSearchSSB(m_sWhat, m_sWhere);
				break;

			case ACTION_DO_BRAND_SEARCH:
				if (null != m_location)
					pResult = m_pSyndication.doBrandSearch(m_sWhat, m_location, m_iOffset, m_sSort);
				else
					pResult = m_pSyndication.doBrandSearch(m_sWhat, m_sWhere, m_iOffset, m_sSort);
				break;

			case ACTION_GET_BUSINESS_DETAILS:
				pResult = m_pSyndication.getBusinessDetails(m_sID);
				break;

			case ACTION_GET_EVENT_DETAILS:
				pResult = m_pSyndication.getEventDetails(m_sID);
				break;

			case ACTION_GET_BRANDS_AND_CATEGORIES:
				pResult = m_pSyndication.getBrandsAndCategories();
				break;

			case ACTION_GET_BUSINESS_REVIEWS:
				pResult = m_pSyndication.getBusinessReviews(m_sID);
				break;
				
			case ACTION_REQUEST_SHOWTIME:
				pResult = m_pSyndication.getShowtimeDetails(m_sID, m_sDays);
				break;

			case ACTION_GET_LISTING_BY_COUPONS:
				// Passes offset and limit in the same position for both overloads; only the last
				// argument changes type.
				if (null != m_location)
					pResult = m_pSyndication.getListingsByCoupons(m_sWhat, m_sSort, m_iOffset, m_iLimit, m_location);
				else
					pResult = m_pSyndication.getListingsByCoupons(m_sWhat, m_sSort, m_iOffset, m_iLimit, m_sWhere);
				break;

			case ACTION_GET_POPULAR_NEARBY:
				// m_iOffset is 0 when the first getPopularNearby overload was used.
				pResult = m_pSyndication.getPopularNearby(m_pDetails, m_iOffset);
				break;

			case ACTION_GET_EVENT_CATEGORIES:
				pResult = m_pSyndication.getEventCategories();
				break;

			case ACTION_GET_DRIVING_DIRECTIONS:
				pResult = m_pSyndication.getDrivingDirections(m_sLatitude, m_sLongitude, m_pDetails);
				break;

			case ACTION_DO_SPONSORED_BUSINESS_SEARCH:
				if (null != m_location)
					pResult = m_pSyndication.doSponsoredBusinessSearch(m_sWhat, m_location);
				else
					pResult = m_pSyndication.doSponsoredBusinessSearch(m_sWhat, m_sWhere);
				break;

			case ACTION_GET_SHORT_URL:
				pResult = m_pSyndication.getShortUrl(m_sUrl);
				break;

			case ACTION_SHARE_BUSINESS:
				pResult = m_pSyndication.shareBusiness(m_sID, m_sFromEmail, m_sFromName, m_sToEmail, m_sMessage);
				break;

			case ACTION_SHARE_EVENT:
				pResult = m_pSyndication.shareEvent(m_sID, m_sFromEmail, m_sFromName, m_sToEmail, m_sMessage);
				break;
			
			case ACTION_SIGN_IN:
				pResult = m_pSyndication.signIn(m_sUserName, m_sPassword);
				break;
			
			case ACTION_REGISTER:
				pResult = m_pSyndication.register(m_pPairList);
				break;

			case ACTION_SUBMIT_REVIEW:
				pResult = m_pSyndication.submitReview(m_pPairList, m_extraCookies);
				break;
			
			case ACTION_IMPROVE_LISTING:
				pResult = m_pSyndication.submitImproveListing(m_pPairList);
				break;

			// The two pair-list loggers share m_requests, and only the action code decides which
			// Syndication logger receives it.
			case ACTION_CLICK_LOGGER:
				pResult = m_pSyndication.clickLogger(m_requests);
				break;

			case ACTION_REQUEST_LOGGER:
				pResult = m_pSyndication.requestLogger(m_requests);
				break;

			// The impression loggers likewise share m_impressions.
			case ACTION_BUSINESS_IMPRESSION_LOGGER:
				pResult = m_pSyndication.businessImpressionLogger(m_impressions);
				break;

			case ACTION_EVENT_IMPRESSION_LOGGER:
				pResult = m_pSyndication.eventImpressionLogger(m_impressions);
				break;
				
			case ACTION_DO_ATTI_ADS_SEARCH:
				if (null != m_location)
					pResult = m_pSyndication.doATTiAdsSearch(m_sWhat, m_location);
				else
					pResult = m_pSyndication.doATTiAdsSearch(m_sWhat, m_sWhere);
				break;
		}

		return pResult;
	}

	/**
	 * Runs on the UI thread after doInBackground, with its return value, which may be null.
	 */
	@Override
	protected void onPostExecute(SyndicationResponse pResponse)
	{
		// Stays false unless the branches below decide the response should go to the cache.
		boolean bShouldCache = false;

		if (null != m_pCallback)
		{
			// Exceptions from the callback are printed and swallowed, so a failing callback does
			// not stop the caching step below.
			try
			{
				// The callback is invoked even for a null response, so callbacks must handle null.
				m_pCallback.onHTTPresponse(pResponse, m_iRequestId);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}

			// With a callback present, caching depends on the Syndication instance's setting.
			// Without one, the else branch always allows caching.
			if (m_pSyndication.getShouldCache())
				bShouldCache = true;
		}
		else
			bShouldCache = true;

		// Only successful responses are stored in the cache
		if ((true == bShouldCache) && (null != pResponse))
		{
			// A null response never reaches this line because of the check above.
			int iRespCode = pResponse.getStatusCode();
			
			// Only 200 and 202 are cached. For example, a 404 response is passed to the callback
			// but not stored. The cache key is the response's own request URL.
			if ((200 == iRespCode) || (202 == iRespCode))
				RecordKeeper.getInstance().storeIntoCache(pResponse.getRequestUrl(), pResponse);
		}
	}
}
