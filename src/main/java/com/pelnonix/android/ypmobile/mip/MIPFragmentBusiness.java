/*
 * Shows one business as a card, a collapsed card, tabbed panels and an optional nearby section,
 * starting from the listing JSON passed in the "data" argument and filling in more as background
 * requests return. Each time the fragment becomes menu-visible, MESSAGE_INIT reaches
 * handleMessage, which queues a request only for data still missing. A request runs as a
 * TASK_GET_* number on the thread pool, stores its result in a field, then posts the matching
 * TASK_UPDATE_* number to the handler, where the views read that field. The arrival of details
 * starts further requests and can add tabs, and cached fields let a recreated view be rebuilt
 * without refetching.
 */
package com.pelnonix.android.ypmobile.mip;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TabHost;

import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.YPApplication;
import com.pelnonix.android.ypmobile.common.BusinessDetails;
import com.pelnonix.android.ypmobile.mip.ui.MIPCardBusiness;
import com.pelnonix.android.ypmobile.mip.ui.MIPCardBusinessCollapse;
import com.pelnonix.android.ypmobile.mip.ui.MIPMenuSearchHeader;
import com.pelnonix.android.ypmobile.mip.ui.MIPTabBusinessDetails;
import com.pelnonix.android.ypmobile.mip.ui.MIPTabCoupons;
import com.pelnonix.android.ypmobile.mip.ui.MIPTabMenu;
import com.pelnonix.android.ypmobile.mip.ui.MIPTabMovies;
import com.pelnonix.android.ypmobile.mip.ui.MIPTabNearby;
import com.pelnonix.android.ypmobile.mip.ui.MIPTabReviews;
import com.pelnonix.android.ypmobile.syndication.Syndication;
import com.pelnonix.android.ypmobile.ui.YPAd;
import com.pelnonix.android.ypmobile.util.NetworkHelper;
import com.pelnonix.android.ypmobile.util.Task;
import com.pelnonix.android.ypmobile.util.TaskRunner;
import com.pelnonix.android.ypmobile.util.UIUtil;
import com.pelnonix.android.ypmobile.view.BlackFadingEdgeScrollView;
import com.pelnonix.android.ypmobile.view.TabbedViews;
import com.pelnonix.android.ypmobile.ypcst.YPCST;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own handler callback, tab listener, task runner, ad listener, scroll listener and
 * click listener, so every callback reads and writes the same cached fields.
 */
public class MIPFragmentBusiness extends Fragment implements Handler.Callback,
		TabHost.OnTabChangeListener, TaskRunner, YPAd.YPAdListener,BlackFadingEdgeScrollView.OnScrollListener,View.OnClickListener
{
	private static final int MESSAGE_INIT = 0;

	
	/**
	 * Request numbers run on the pool; each update number below is its request number plus 10 and
	 * is posted to the handler when that request ends.
	 */
	private static final int TASK_GET_MOVIES = 0;
	private static final int TASK_GET_DETAILS = 1;
	private static final int TASK_GET_REVIEWS = 2;
	private static final int TASK_GET_NEARBY = 3;
	private static final int TASK_GET_PHOTOS = 4;
	private static final int TASK_GET_VIDEO_THUMB = 5;
	private static final int TASK_GET_PHOTO_THUMB = 6;
	private static final int TASK_GET_DOTD_IMAGE = 7;
	
	private static final int TASK_UPDATE_MOVIES = 10;
	private static final int TASK_UPDATE_DETAILS = 11;
	private static final int TASK_UPDATE_REVIEWS = 12;
	private static final int TASK_UPDATE_NEARBY = 13;
	private static final int TASK_UPDATE_PHOTOS = 14;
	private static final int TASK_UPDATE_VIDEO_THUMB = 15;
	private static final int TASK_UPDATE_PHOTO_THUMB = 16;
	private static final int TASK_UPDATE_DOTD_IMAGE = 17;

	/**
	 * Tab ids passed to TabbedViews; onTabChanged, onScrollChanged and onClick compare
	 * m_currentTab against them.
	 */
	private static final String TAB_DETAILS = "DETAILS";
	private static final String TAB_MOVIES = "SHOWTIMES";
	private static final String TAB_REVIEWS = "RATINGS";
	private static final String TAB_COUPONS = "DEALS";
	private static final String TAB_MENU = "MENU";

	/**
	 * Bits in m_networkBitmask; checkPageViewLog waits for each bit whose data the page needs.
	 */
	private static final int NETWORK_BITFLAG_ADS = 0x00000001;
	private static final int NETWORK_BITFLAG_PHOTOS = 0x00000002;

	private String m_menuSearchTerms;
	private JSONObject m_data;
	private JSONObject m_dataMovies;
	private JSONObject m_dataDetails;
	private JSONObject m_dataReviews;
	private JSONObject m_dataNearby;
	private JSONArray m_dataPhotos;
	private byte[] m_detailBanner;
	/**
	 * m_pendingDetails and m_pendingBanner are written by the details worker and moved into
	 * m_dataDetails and m_detailBanner by TASK_UPDATE_DETAILS on the handler thread.
	 */
	private JSONObject m_pendingDetails;
	private byte[] m_pendingBanner;
	// Set on the handler thread while a details request is queued or running.
	private boolean m_detailsPending;
	private byte[] m_videoThumbnail;
	private byte[] m_photoThumbnail;
	private byte[] m_dotdImage;
	/**
	 * Separates "photos not requested yet" from "requested and none came back", which decides
	 * whether the add-photo button shows.
	 */
	private boolean m_triedPhotosRequest;
	/**
	 * Created once in setupNearby and shared with the nearby view; its request id goes out with
	 * the nearby request and it sends the impressions for that result.
	 */
	private YPCST m_nearbyYPCST;

	private int m_networkBitmask;

	/**
	 * Bound to the thread that constructs the fragment; MESSAGE_INIT and every TASK_UPDATE_* task
	 * run there.
	 */
	private Handler m_handler = new Handler(this);
	/**
	 * Lets up to three requests run at once; onDestroy shuts it down and sets the field to null.
	 */
	private ExecutorService m_executor = Executors.newFixedThreadPool(3);
	/**
	 * Id of the selected tab; setupTabs keeps it when it is already set, so the choice lasts
	 * across view recreation.
	 */
	private String m_currentTab = null;
	private JSONObject m_menuSearchSnippet;
	/**
	 * Makes the collapse event in onScrollChanged log once per fragment instance.
	 */
	private boolean m_sentCollapseClickEvent;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		try
		{
			// Any failure here, such as a missing or malformed "data" string, is only printed and
			// leaves m_data null, and onCreateView then skips building the card, tabs and nearby
			// section.
			Bundle args = getArguments();
			m_menuSearchTerms = args.getString("menu_search_terms");
			String data = args.getString("data");
			m_data = new JSONObject(data);
			m_menuSearchSnippet = m_data.optJSONObject("search_snippet");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public View onCreateView(
		LayoutInflater inflater,
		ViewGroup container,
		Bundle savedInstanceState)
	{
		View view = inflater.inflate(
			R.layout.mip_business,
			container,
			false);

		View card = view.findViewById(R.id.mip_business_card);
		View cardCollapse = view.findViewById(R.id.mip_business_card_collapse);
		View tabs = view.findViewById(R.id.mip_business_tabs);
		View nearby = view.findViewById(R.id.mip_business_nearby);
		// The setup methods prefer cached fields over the listing JSON, so a view rebuilt after
		// being destroyed shows the details, photos and reviews already fetched.
		if (m_data != null)
		{
			setupCard(
				card,
				cardCollapse,
				m_data);
			setupTabs(
				tabs,
				m_data);
			setupNearby(nearby, m_data);
		}
		BlackFadingEdgeScrollView scrollView=((BlackFadingEdgeScrollView)view.findViewById(R.id.mip_business_scrollview));
		scrollView.setScrollListener(MIPFragmentBusiness.this);
		MIPMenuSearchHeader searchHeader = (MIPMenuSearchHeader) view.findViewById(R.id.mip_business_menu_search_header);
		View searchButton=searchHeader.findViewById(R.id.mip_card_menu_search_button);
		searchButton.setOnClickListener(this);
		return view;
	}

	private void setupCard(
		View card,
		View cardCollapse,
		JSONObject data)
	{
		MIPCardBusiness mipCardBusiness = (MIPCardBusiness) card;
		MIPCardBusinessCollapse mipCardCollapse = (MIPCardBusinessCollapse) cardCollapse;

		// Details from the server replace the listing JSON when they are present; both cards get
		// the same object.
		if (m_dataDetails != null)
		{
			mipCardBusiness.update(m_dataDetails);
			mipCardCollapse.update(m_dataDetails);
		}
		else
		{
			mipCardBusiness.update(data);
			mipCardCollapse.update(data);
		}

		if (m_dataPhotos != null)
			mipCardBusiness.updatePhotos(m_dataPhotos);
		if (m_videoThumbnail != null)
			mipCardBusiness.updateVideoThumbnail(m_videoThumbnail);
		if (m_photoThumbnail != null)
			mipCardBusiness.updatePhotoThumbnail(m_photoThumbnail);

		// The add-photo button needs all three conditions; noPhoto is true only after a photos
		// request finished without an array, so it stays hidden while the first request is still
		// running.
		boolean allowAddPhoto = UIUtil.businessAllowsPhotosUpload(data);
		boolean noPhoto = (m_triedPhotosRequest && m_dataPhotos == null);
		boolean noVideo = !UIUtil.businessHasVideo(data);

		if (allowAddPhoto && noPhoto && noVideo)
			mipCardBusiness.showAddPhotoButton();
	}

	private void setupTabs(
		View tabs,
		JSONObject data)
	{
		// Tabs are added in a fixed order: coupons, menu, showtimes, details, reviews. The first
		// one added becomes m_currentTab unless a tab was already chosen.
		TabbedViews tabbedViews = (TabbedViews) tabs;
		tabbedViews.setup();

		Context context = getActivity();

		// Tab presence here is decided from the listing JSON only; when details later report
		// coupons or a rateable business, TASK_UPDATE_DETAILS inserts the missing tab.
		if (UIUtil.businessHasCoupon(data))
		{
			MIPTabCoupons tab = new MIPTabCoupons(context);
			tabbedViews.addTab(
				TAB_COUPONS,
				tab);
			if(m_currentTab == null)
				m_currentTab = new String(TAB_COUPONS);

			if (m_dataDetails != null)
				tab.update(m_dataDetails);
			else
				tab.update(data);

			if (m_dotdImage != null)
			{
				tab.updateDOTDImage(m_dotdImage);
			}
		}

		if (UIUtil.businessHasMenu(data))
		{
			MIPTabMenu tab=new MIPTabMenu(context);
			tabbedViews.addTab(TAB_MENU,tab);
			if(m_currentTab == null)
				m_currentTab = new String(TAB_MENU);
			// The menu tab gets content, the header search terms and its search-button listener
			// only once details exist; otherwise TASK_UPDATE_DETAILS does the same work later.
			if (m_dataDetails != null)
			{
				tab.update(m_dataDetails,m_menuSearchSnippet,m_menuSearchTerms);
				// getView() is still null while onCreateView is running, so this branch only
				// applies on later calls.
				if(getView()!=null){
					MIPMenuSearchHeader searchHeader = (MIPMenuSearchHeader) getView().findViewById(R.id.mip_business_menu_search_header);
					if(m_menuSearchTerms!=null)
					searchHeader.update(m_menuSearchTerms,m_menuSearchSnippet);
				}
				tab.findViewById(R.id.mip_card_menu_search_button).setOnClickListener(this);
				
			}
			
			
		}

		if (UIUtil.businessHasShowtime(data))
		{
			MIPTabMovies tab = new MIPTabMovies(context);
			tabbedViews.addTab(
				TAB_MOVIES,
				tab);
			if(m_currentTab == null)
				m_currentTab = new String(TAB_MOVIES);
			if(m_currentTab == null)
				m_currentTab = new String(TAB_MOVIES);
			if (m_dataMovies != null)
				tab.update(m_dataMovies);
		}

		// The details tab is the only tab added unconditionally; until details arrive it stays
		// without data.
		MIPTabBusinessDetails tab = new MIPTabBusinessDetails(context);
		tabbedViews.addTab(
			TAB_DETAILS,
			tab);
		if(m_currentTab == null)
			m_currentTab = new String(TAB_DETAILS);
		if (m_dataDetails != null)
			tab.update(
				m_dataDetails,
				m_detailBanner);

		if (data.optBoolean("rateable"))
		{
			MIPTabReviews reviewsTab = new MIPTabReviews(context);
			tabbedViews.addTab(
				TAB_REVIEWS,
				reviewsTab);
			if(m_currentTab == null)
				m_currentTab = new String(TAB_REVIEWS);
			if (m_dataDetails != null)
				reviewsTab.update(m_dataDetails);
			else
				reviewsTab.update(data);

			if (m_dataReviews != null)
				reviewsTab.addReviews(m_dataReviews);
		}

		tabbedViews.setOnTabChangedListener(this);
	}

	private void setupNearby(
		View nearby,
		JSONObject data)
	{
		MIPTabNearby mipTabNearby = (MIPTabNearby) nearby;
		// When nearby is not shown, the view is taken out of the layout, so
		// findView(R.id.mip_business_nearby) returns null afterwards and every nearby update is
		// skipped.
		if (!shouldShowNearby(data))
			UIUtil.removeFromParent(mipTabNearby);
		else
		{
			// Reused if it already exists, so impressions for a rebuilt view go through the same
			// YPCST instance.
			if (m_nearbyYPCST == null)
				m_nearbyYPCST = new YPCST();
			mipTabNearby.setYPCSTInstance(m_nearbyYPCST);
			mipTabNearby.setYPAdListener(this);

			if (m_dataDetails != null)
				mipTabNearby.update(m_dataDetails);
			if (m_dataNearby != null)
				mipTabNearby.addNearby(m_dataNearby);
		}
	}

	/**
	 * Adds the coupons tab at index 0, the same first slot setupTabs gives it; it fills in only
	 * from cached details and image.
	 */
	private void insertCouponsTab()
	{
		MIPTabCoupons tab = new MIPTabCoupons(getActivity());

		TabbedViews tabs = (TabbedViews) findView(R.id.mip_business_tabs);
		tabs.addTab(
			TAB_COUPONS,
			tab,
			0);

		if (m_dataDetails != null)
			tab.update(m_dataDetails);
		if (m_dotdImage != null)
			tab.updateDOTDImage(m_dotdImage);
	}

	/**
	 * Appends the reviews tab at the end, matching its last place in setupTabs, and falls back to
	 * the listing JSON when details are missing.
	 */
	private void insertReviewsTab()
	{
		MIPTabReviews tab = new MIPTabReviews(getActivity());

		TabbedViews tabs = (TabbedViews) findView(R.id.mip_business_tabs);
		tabs.addTab(
			TAB_REVIEWS,
			tab);

		if (m_dataDetails != null)
			tab.update(m_dataDetails);
		else if (m_data != null)
			tab.update(m_data);
		if (m_dataReviews != null)
			tab.addReviews(m_dataReviews);
	}

	private void executeMoviesRequest()
	{
		try
		{
			// Uses the first entry of features.tms_source_id; if that path is missing, the
			// JSONException is printed, nothing is queued and no movies update follows.
			String theaterId = m_data.getJSONObject("features").getJSONArray(
				"tms_source_id").getString(0);

			Bundle bundle = new Bundle();
			bundle.putString(
				"theatre_id",
				theaterId);
			bundle.putString(
				"days",
				"3");
			m_executor.execute(new Task(
				TASK_GET_MOVIES,
				bundle,
				this));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void executeDetailsRequest()
	{
		try
		{
			String id = UIUtil.getBusinessListingId(m_data);
			Bundle bundle = new Bundle();
			bundle.putString(
				"business_id",
				id);
			m_executor.execute(new Task(
				TASK_GET_DETAILS,
				bundle,
				this));
			// Set only after the task is queued, so an exception before this line leaves the flag
			// false and a later MESSAGE_INIT tries again.
			m_detailsPending = true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void executeReviewsRequest()
	{
		try
		{
			String id = UIUtil.getBusinessYPId(m_data);
			Bundle bundle = new Bundle();
			bundle.putString(
				"business_id",
				id);
			m_executor.execute(new Task(
				TASK_GET_REVIEWS,
				bundle,
				this));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Needs m_dataDetails for the coordinates and m_nearbyYPCST for the request id; callers check
	 * for details and shouldShowNearby first, and shouldShowNearby is also what made setupNearby
	 * create the YPCST.
	 */
	private void executeNearbyRequest()
	{
		try
		{
			String id = UIUtil.getBusinessYPId(m_dataDetails);
			double latitude = m_dataDetails.getDouble("latitude");
			double longitude = m_dataDetails.getDouble("longitude");
			String heading = UIUtil.getBusinessHeading(m_dataDetails);
			// A business with no heading is searched under "Restaurant".
			if (heading == null)
			{
				heading = "Restaurant";
			}

			Bundle bundle = new Bundle();
			bundle.putDouble(
				"latitude",
				latitude);
			bundle.putDouble(
				"longitude",
				longitude);
			bundle.putString(
				"search_term",
				heading);
			// The business's own YP id is sent as exclude_id alongside its coordinates and
			// heading.
			bundle.putString(
				"exclude_id",
				id);

			bundle.putString(
				"set_request_id",
				m_nearbyYPCST.getRequestId());

			m_executor.execute(new Task(
				TASK_GET_NEARBY,
				bundle,
				this));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void executePhotosRequest()
	{
		try
		{
			String id = UIUtil.getBusinessYPId(m_data);
			Bundle bundle = new Bundle();
			bundle.putString(
				"yp_id",
				id);
			m_executor.execute(new Task(
				TASK_GET_PHOTOS,
				bundle,
				this));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void executeVideoThumbnailRequest()
	{
		try
		{
			String url = UIUtil.getVideoImageUrl(m_dataDetails);
			Bundle bundle = new Bundle();
			bundle.putString(
				"url",
				url);
			m_executor.execute(new Task(
				TASK_GET_VIDEO_THUMB,
				bundle,
				this));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void executePhotoThumbnailRequest()
	{
		try
		{
			// Builds the URL from the first photo only: CDN endpoint, then image path, then
			// "_78x78.jpg". For example, endpoint "E/" and path "p/1" give "E/p/1_78x78.jpg". With
			// an empty array, getJSONObject(0) throws and nothing is requested.
			JSONObject photo = m_dataPhotos.getJSONObject(0);
			String imagePattern = YPApplication.getApplication().getPhotoCDNEndpointString();
			String imagePath = UIUtil.getPhotoImagePath(photo);

			Bundle bundle = new Bundle();
			bundle.putString(
				"url",
				imagePattern + imagePath + "_78x78.jpg");

			m_executor.execute(new Task(
				TASK_GET_PHOTO_THUMB,
				bundle,
				this));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void executeDOTDImageRequest(String url)
	{
		try
		{
			// A null argument falls back to the URL found in the cached details.
			String urlFinal = (url == null ? UIUtil.getDOTDImageUrl(m_dataDetails) : url);
			Bundle bundle = new Bundle();
			bundle.putString(
				"url",
				urlFinal);
			m_executor.execute(new Task(
				TASK_GET_DOTD_IMAGE,
				bundle,
				this));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Returns null when the view is gone, so update tasks that arrive after the view is destroyed
	 * do nothing.
	 */
	private View getTab(String tabID)
	{
		View view = getView();
		return ((view == null) ? null : ((TabbedViews) view.findViewById(R.id.mip_business_tabs)).getTab(tabID));
	}

	private View findView(int id)
	{
		View view = getView();
		return ((view == null) ? null : view.findViewById(id));
	}

	/**
	 * Use this before attempting to execute the popular nearby call: only
	 * free listings with a shown address and a known location qualify.
	 */
	private boolean shouldShowNearby(JSONObject data)
	{
		boolean free = isFreeListing(data);
		boolean ua = data.optBoolean("omit_address");
		double latitude = data.optDouble(
			"latitude",
			0.0);
		double longitude = data.optDouble(
			"longitude",
			0.0);
		return (free && !ua && latitude != 0.0 && longitude != 0.0);
	}

	private boolean isFreeListing(JSONObject data)
	{
		// Accepts either key spelling, checking listing_type first; only the exact string "free"
		// counts.
		String listingType = UIUtil.jsonOptString(
			data,
			"listing_type");
		if (listingType == null)
			listingType = UIUtil.jsonOptString(
				data,
				"listingType");
		return "free".equals(listingType);
	}

	/**
	 * Copies "srid" from the listing's impression_data into the details' impression_data,
	 * overwriting any value there; nothing changes if either object is missing or the listing has
	 * no srid.
	 */
	private void updateSRID(JSONObject original, JSONObject newItem)
	{
		JSONObject originalData = original.optJSONObject("impression_data");
		JSONObject newItemData = newItem.optJSONObject("impression_data");
		if (originalData != null && newItemData != null)
		{
			String srid = UIUtil.jsonOptString(
				originalData,
				"srid");
			if (srid != null)
			{
				try
				{
					newItemData.put(
						"srid",
						srid);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void setMenuVisibility(boolean visible)
	{
		super.setMenuVisibility(visible);

		// Sent each time the fragment becomes visible; the missing-data checks in handleMessage
		// keep repeated visits from refetching data already held.
		if (visible)
			m_handler.sendEmptyMessage(MESSAGE_INIT);
		else
			m_handler.removeMessages(MESSAGE_INIT);
	}

	@Override
	public boolean handleMessage(Message message)
	{
		boolean result = false;
		// A message that arrives after the fragment is detached does nothing and returns false.
		if (!isAdded())
			return result;

		switch (message.what)
		{
		case MESSAGE_INIT:
		{
			if (UIUtil.businessHasShowtime(m_data) && m_dataMovies == null)
				executeMoviesRequest();

			// m_detailsPending keeps a second visit from queuing another details request while the
			// first is still running.
			if (m_dataDetails == null && !m_detailsPending)
				executeDetailsRequest();

			if (m_dataReviews == null)
			{
				// Reviews are fetched if either the listing or the cached details mark the
				// business rateable.
				boolean shouldRequest = m_data.optBoolean("rateable");
				if (!shouldRequest && m_dataDetails != null)
					shouldRequest = m_dataDetails.optBoolean("rateable");

				if (shouldRequest)
					executeReviewsRequest();
			}

			// Nearby, the video thumbnail and the DOTD image all need details, so on a first visit
			// they start from TASK_UPDATE_DETAILS instead.
			if (m_dataDetails != null && m_dataNearby == null && shouldShowNearby(m_data))
				executeNearbyRequest();

			if (!m_triedPhotosRequest && m_dataPhotos == null && UIUtil.businessAllowsPhotosDisplay(m_data))
				executePhotosRequest();

			if (m_dataDetails != null && m_videoThumbnail == null && UIUtil.businessHasVideo(m_data))
				executeVideoThumbnailRequest();

			if (m_dataDetails != null && m_dotdImage == null)
			{
				String url = UIUtil.getDOTDImageUrl(m_dataDetails);
				if (url != null)
					executeDOTDImageRequest(url);
			}

			checkPageViewLog();
			result = true;
			break;
		}
		}

		return result;
	}
	@Override
	public void onTabChanged(String tabId)
	{
		// Stores the id used by the scroll and click handlers, then logs one fixed event code per
		// tab.
		m_currentTab = new String(tabId);
		if (TAB_COUPONS.equals(tabId))
			MIPLoggingWrapper.logAdClick("67", "event3");
		else if (TAB_MENU.equals(tabId))
			MIPLoggingWrapper.logAdClick("1614", "event3");
		else if (TAB_MOVIES.equals(tabId))
			MIPLoggingWrapper.logAdClick("1267", "event3");
		else if (TAB_DETAILS.equals(tabId))
			MIPLoggingWrapper.logAdClick("66", "event3");
		else if (TAB_REVIEWS.equals(tabId))
			MIPLoggingWrapper.logAdClick("69", "event3");
	}

	@Override
	public void onAdsReceived(int count)
	{
		updateNetworkBitmask(NETWORK_BITFLAG_ADS);
	}

	private void updateNetworkBitmask(int flag)
	{
		// Flags only ever get added, so once a bit is set it stays set.
		m_networkBitmask |= flag;
		checkPageViewLog();
	}

	/**
	 * Logs the page view only when every source the page uses has reported. Example: photos
	 * allowed and nearby shown, bitmask 0 returns at the photos check; after ads it is 1 and still
	 * returns there; after photos it is 3 and the log runs. With neither needed, it logs on the
	 * first call.
	 */
	private void checkPageViewLog()
	{
		boolean checkPhotos = UIUtil.businessAllowsPhotosDisplay(m_data);
		if (checkPhotos && (m_networkBitmask & NETWORK_BITFLAG_PHOTOS) == 0)
			return;

		boolean checkAds = shouldShowNearby(m_data);
		if (checkAds && (m_networkBitmask & NETWORK_BITFLAG_ADS) == 0)
			return;

		try
		{
			String photosProp29 = null;

			// The photo value is "photo_gallery" when at least one photo loaded, "add_photo"
			// otherwise, and stays null when the business does not show photos.
			if (checkPhotos)
			{
				if (m_dataPhotos != null && m_dataPhotos.length() > 0)
					photosProp29 = "photo_gallery";
				else
					photosProp29 = "add_photo";
			}

			boolean ads = false;
			if (checkAds)
			{
				View tab = findView(R.id.mip_business_nearby);
				ads = (tab != null && ((MIPTabNearby) tab).hasMPLAds());
			}

			MIPActivity mipActivity = (MIPActivity) getActivity();
			if (mipActivity != null)
				mipActivity.logBusinessPageView(
					m_data,
					photosProp29,
					ads);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void runTask(
		int taskNumber,
		Bundle bundle)
	{
		// The TASK_GET_* cases run on pool threads and only fetch and store; the TASK_UPDATE_*
		// cases run on the handler thread and touch views.
		switch (taskNumber)
		{
		case TASK_GET_MOVIES:
		{
			try
			{
				Bundle response = Syndication.runShowtimeDetailsRequest(
					bundle,
					false);
				String responseText = response.getString("response");
				m_dataMovies = new JSONObject(responseText);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			// Posted even when the request failed, so the update step can cancel the tab when
			// m_dataMovies is still null.
			m_handler.post(new Task(
				TASK_UPDATE_MOVIES,
				bundle,
				this));
			break;
		}

		case TASK_GET_DETAILS:
		{
			try
			{
				Bundle response = Syndication.runBusinessDetailsRequest(
					bundle,
					false);
				String responseText = response.getString("response");
				JSONObject object = new JSONObject(responseText);
				// Only the "business" object is kept; its srid is aligned with the listing's
				// before it is stored.
				JSONObject details = object.getJSONObject("business");

				updateSRID(
					m_data,
					details);
				m_pendingDetails = details;

				// The banner is downloaded in the same worker task, so details and banner reach
				// the handler together.
				String banner = UIUtil.getGraphicImageUrl(details);
				if (banner != null)
					m_pendingBanner = NetworkHelper.httpGet(banner);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			m_handler.post(new Task(
				TASK_UPDATE_DETAILS,
				bundle,
				this));
			break;
		}

		case TASK_GET_REVIEWS:
		{
			try
			{
				Bundle response = Syndication.runBusinessReviewsRequest(
					bundle,
					false);
				String responseText = response.getString("response");
				m_dataReviews = new JSONObject(responseText);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			m_handler.post(new Task(
				TASK_UPDATE_REVIEWS,
				bundle,
				this));
			break;
		}

		case TASK_GET_NEARBY:
		{
			try
			{
				Bundle response = Syndication.runPopularNearbyRequest(
					bundle,
					false);
				String responseText = response.getString("response");
				m_dataNearby = new JSONObject(responseText);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			m_handler.post(new Task(
				TASK_UPDATE_NEARBY,
				bundle,
				this));
			break;
		}

		case TASK_GET_PHOTOS:
		{
			try
			{
				Bundle response = Syndication.runPhotoRequest(bundle);
				String responseText = response.getString("response");

				// Set only once a response string arrives; a request that throws earlier leaves it
				// false, so a later MESSAGE_INIT asks again.
				m_triedPhotosRequest = true;
				// Only a body starting with "[" is parsed as the photo list; any other body leaves
				// m_dataPhotos null, which shows up as no photos.
				if (responseText.startsWith("["))
					m_dataPhotos = new JSONArray(responseText);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			m_handler.post(new Task(
				TASK_UPDATE_PHOTOS,
				bundle,
				this));
			break;
		}

		case TASK_GET_VIDEO_THUMB:
		{
			try
			{
				String url = bundle.getString("url");
				m_videoThumbnail = NetworkHelper.httpGet(url);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			m_handler.post(new Task(
				TASK_UPDATE_VIDEO_THUMB,
				bundle,
				this));
			break;
		}

		case TASK_GET_PHOTO_THUMB:
		{
			try
			{
				String url = bundle.getString("url");
				m_photoThumbnail = NetworkHelper.httpGet(url);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			m_handler.post(new Task(
				TASK_UPDATE_PHOTO_THUMB,
				bundle,
				this));
			break;
		}
		case TASK_GET_DOTD_IMAGE:
		{
			try
			{
				String url = bundle.getString("url");
				m_dotdImage = NetworkHelper.httpGet(url);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			m_handler.post(new Task(
				TASK_UPDATE_DOTD_IMAGE,
				bundle,
				this));
			break;
		}
		case TASK_UPDATE_MOVIES:
		{
			try
			{
				MIPTabMovies tab = (MIPTabMovies) getTab(TAB_MOVIES);
				if (tab != null)
				{
					if (m_dataMovies != null)
						tab.update(m_dataMovies);
					else
						tab.cancel();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			break;
		}

		case TASK_UPDATE_DETAILS:
		{
			// Cleared first, before anything below can throw, so a later MESSAGE_INIT can retry if
			// no details came back.
			m_detailsPending = false;
			try
			{
				// A failed fetch leaves m_pendingDetails null, so details already held from an
				// earlier fetch are kept.
				if (m_pendingDetails != null)
				{
					m_dataDetails = m_pendingDetails;
					m_pendingDetails = null;
				}
				if (m_pendingBanner != null)
				{
					m_detailBanner = m_pendingBanner;
					m_pendingBanner = null;
				}
				MIPTabBusinessDetails details = (MIPTabBusinessDetails) getTab(TAB_DETAILS);
				MIPTabCoupons coupons = (MIPTabCoupons) getTab(TAB_COUPONS);
				MIPTabMenu menu=(MIPTabMenu)getTab(TAB_MENU);
				MIPTabReviews reviews = (MIPTabReviews) getTab(TAB_REVIEWS);
				MIPTabNearby nearby = (MIPTabNearby) findView(R.id.mip_business_nearby);
				MIPCardBusiness card = (MIPCardBusiness) findView(R.id.mip_business_card);

				if (m_dataDetails != null)
				{

					// Sends the details back to the activity under the "index" argument this
					// fragment was created with.
					int index = getArguments().getInt("index");
					MIPActivity mipActivity = (MIPActivity) getActivity();
					mipActivity.updateItemDetails(
						index,
						m_dataDetails);

					// Tabs the listing JSON did not call for are added here once the details call
					// for them; a newly rateable business also gets its reviews fetched right
					// away.
					if (coupons == null && UIUtil.businessHasCoupon(m_dataDetails))
						insertCouponsTab();

					if (reviews == null && m_dataDetails.optBoolean("rateable"))
					{
						insertReviewsTab();
						executeReviewsRequest();
					}

					if (details != null)
						details.update(
							m_dataDetails,
							m_detailBanner);

					if (coupons != null)
						coupons.update(m_dataDetails);
					if(menu != null){
						menu.update(m_dataDetails,m_menuSearchSnippet,m_menuSearchTerms);
						MIPMenuSearchHeader searchHeader = (MIPMenuSearchHeader) getView().findViewById(R.id.mip_business_menu_search_header);
						if(m_menuSearchTerms!=null)
						searchHeader.update(m_menuSearchTerms,m_menuSearchSnippet);
						menu.findViewById(R.id.mip_card_menu_search_button).setOnClickListener(this);
					}
					if (nearby != null)
						nearby.update(m_dataDetails);

					if (card != null)
						card.update(m_dataDetails);
				}
				else
				{
					if (details != null)
						details.cancel();
					if (coupons != null)
						coupons.cancel();
					if(menu!=null)
						menu.cancel();
				}

			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			// Runs after the try block, so these follow-up requests start even if a view update
			// above threw.
			if (m_dataDetails != null && m_dataNearby == null && shouldShowNearby(m_data))
				executeNearbyRequest();

			if (m_dataDetails != null && m_videoThumbnail == null && UIUtil.businessHasVideo(m_data))
				executeVideoThumbnailRequest();

			if (m_dataDetails != null && m_dotdImage == null)
			{
				String url = UIUtil.getDOTDImageUrl(m_dataDetails);
				if (url != null)
				{
					executeDOTDImageRequest(url);
				}

			}

			break;
		}

		case TASK_UPDATE_REVIEWS:
		{
			try
			{
				MIPTabReviews tab = (MIPTabReviews) getTab(TAB_REVIEWS);
				if (tab != null)
				{
					if (m_dataReviews != null)
						tab.addReviews(m_dataReviews);
					else
						tab.cancel();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			break;
		}

		case TASK_UPDATE_NEARBY:
		{
			try
			{
				MIPTabNearby tab = (MIPTabNearby) findView(R.id.mip_business_nearby);
				if (tab != null)
				{
					if (m_dataNearby != null)
					{
						tab.addNearby(m_dataNearby);
						// Impressions go out only when the nearby results are actually shown in
						// the view.
						logNearbyImpressions(m_dataNearby);
					}
					else
						tab.cancel();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			break;
		}

		case TASK_UPDATE_PHOTOS:
		{
			try
			{
				MIPCardBusiness card = (MIPCardBusiness) findView(R.id.mip_business_card);

				if (card != null)
				{
					if (m_dataPhotos != null)
					{
						card.updatePhotos(m_dataPhotos);
					}
					else if (UIUtil.businessAllowsPhotosUpload(m_data) && !UIUtil.businessHasVideo(m_data))
					{
						card.showAddPhotoButton();
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			// Set whether or not the card exists or photos came back, so the page-view gate opens
			// once the photos request has finished.
			updateNetworkBitmask(NETWORK_BITFLAG_PHOTOS);

			// The photo thumbnail is only fetched for businesses without a video, and only when at
			// least one photo exists.
			if (m_dataPhotos != null && m_dataPhotos.length() > 0 && !UIUtil.businessHasVideo(m_data))
				executePhotoThumbnailRequest();
			break;
		}

		case TASK_UPDATE_VIDEO_THUMB:
		{
			try
			{
				MIPCardBusiness card = (MIPCardBusiness) findView(R.id.mip_business_card);
				if (card != null && m_videoThumbnail != null)
					card.updateVideoThumbnail(m_videoThumbnail);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			break;
		}

		case TASK_UPDATE_PHOTO_THUMB:
		{
			try
			{
				MIPCardBusiness card = (MIPCardBusiness) findView(R.id.mip_business_card);
				if (card != null && m_photoThumbnail != null)
					card.updatePhotoThumbnail(m_photoThumbnail);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			break;
		}

		case TASK_UPDATE_DOTD_IMAGE:
		{
			try
			{
				MIPTabCoupons tab = (MIPTabCoupons) getTab(TAB_COUPONS);
				if (tab != null && m_dotdImage != null)
					tab.updateDOTDImage(m_dotdImage);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			break;
		}
		}
	}

	public void onUserRated(
		double rating,
		String ypid)
	{
		try
		{
			String yp_id = UIUtil.getBusinessYPId(m_data);
			// Only a rating for this business updates its own data and views; the nearby search
			// below runs for any id.
			if (yp_id.equals(ypid))
			{
				m_data.put(
					"user_rating",
					rating);

				if (m_dataDetails != null)
				{
					m_dataDetails.put(
						"user_rating",
						rating);
				}

				MIPTabReviews reviewsTab = (MIPTabReviews) getTab(TAB_REVIEWS);
				if (reviewsTab != null)
				{
					// When "ad_type" is true, the reviews tab is refreshed from the details object
					// instead of the listing JSON.
					if (m_data.optBoolean("ad_type"))
					{
						reviewsTab.updateRating(m_dataDetails);
					}
					else
					{
						reviewsTab.updateRating(m_data);
					}
				}
				MIPCardBusiness mipCard = (MIPCardBusiness) findView(R.id.mip_business_card);

				if (mipCard != null)
					mipCard.updateRating(m_data);
			}

			if (m_dataNearby != null)
			{
				JSONArray businesses = m_dataNearby.optJSONArray("businesses");
				if (businesses != null)
				{

					// Stops at the first nearby business with the matching "id", stores the rating
					// there and hands the whole nearby result back to the view.
					for (int i = 0; i < businesses.length(); i++)
					{
						JSONObject itemObj = businesses.getJSONObject(i);
						String listingID = itemObj.getString("id");
						if (listingID != null)
						{
							if (listingID.equals(ypid))
							{
								itemObj.put(
									"user_rating",
									rating);

								MIPTabNearby nearbyTab = (MIPTabNearby) findView(R.id.mip_business_nearby);

								if (nearbyTab != null)
									nearbyTab.addNearby(m_dataNearby);

								break;
							}
						}
					}
				}
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	public void onUserRatingBarStateChanged(
		String ypid,
		int ratingBarState,
		String json)
	{
		MIPTabReviews reviewsTab = (MIPTabReviews) getTab(TAB_REVIEWS);
		String yp_id = UIUtil.getBusinessYPId(m_data);
		if (yp_id.equals(ypid) && reviewsTab != null)
		{
			// States 0 and 1 hide the ratings; any other state shows them and applies the
			// attribute JSON when some is given.
			if (ratingBarState == 1 || ratingBarState == 0)
			{
				reviewsTab.showRatings(false);
			}
			else
			{
				reviewsTab.showRatings(true);
				JSONArray ratingAttributes;
				try
				{
					if (json != null && json.length() > 0)
					{
						ratingAttributes = new JSONArray(json);
						reviewsTab.updateAttributes(ratingAttributes);
						updateRatingAttributes(ratingAttributes);
					}
					else
					{
						reviewsTab.updateAttributes(null);
					}

				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Merges the user's attribute votes into the listing's rating_attributes by AttributeCode.
	 * Example: incoming [{"AttributeCode":"A","Thumbs":1},{"AttributeCode":"B"}] sets Thumbs 1 on
	 * stored A and removes Thumbs from stored B. Codes with no stored match are ignored, and the
	 * merged array is then copied into the details.
	 */
	private void updateRatingAttributes(JSONArray ratingAttributes) throws JSONException
	{
		JSONArray ratingAttributesData = m_data.optJSONArray("rating_attributes");
		if (ratingAttributesData != null)
		{
			for (int i = 0; i < ratingAttributes.length(); i++)
			{
				JSONObject json = ratingAttributes.getJSONObject(i);
				String attributeCode = json.getString("AttributeCode");
				int thumbs = 0;
				boolean removeThumbs = false;
				if (json.has("Thumbs"))
				{
					thumbs = json.getInt("Thumbs");
				}
				else
				{
					removeThumbs = true;
				}

				for (int j = 0; j < ratingAttributesData.length(); j++)
				{
					JSONObject jsonData = ratingAttributesData.getJSONObject(j);
					if (jsonData.getString("AttributeCode").equals(attributeCode))
					{
						if (!removeThumbs)
						{
							jsonData.put(
								"Thumbs",
								thumbs);
						}
						else
						{
							jsonData.remove("Thumbs");
						}
					}
				}
			}
			if (m_dataDetails != null)
			{
				m_dataDetails.put(
					"rating_attributes",
					ratingAttributesData);
			}
		}

	}

	/**
	 * Only when a reviews tab exists: the cached reviews are dropped and the tab is reset before
	 * the refetch, so old and new reviews don't mix.
	 */
	public void onUserReviewSubmitted()
	{
		MIPTabReviews tab = (MIPTabReviews) getTab(TAB_REVIEWS);

		if (tab != null)
		{
			m_dataReviews = null;
			tab.resetReviews();
			executeReviewsRequest();
		}
	}

	public void onPhotosChanged()
	{
		MIPCardBusiness card = (MIPCardBusiness) findView(R.id.mip_business_card);
		{
			if (card != null)
			{
				boolean allowAddPhoto = UIUtil.businessAllowsPhotosUpload(m_data);
				boolean hasPhoto = (m_dataPhotos != null && m_dataPhotos.length() > 0);
				boolean noVideo = !UIUtil.businessHasVideo(m_data);

				// The photo area is reset only where it can be visible: no video, and uploads
				// allowed or photos already shown.
				if (noVideo && (allowAddPhoto || hasPhoto))
					card.resetPhotoArea();

				// Clearing all three fields makes the refetch behave like a first photos request,
				// including the add-photo decision.
				m_dataPhotos = null;
				m_photoThumbnail = null;
				m_triedPhotosRequest = false;

				executePhotosRequest();
			}
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		if (m_executor != null)
		{
			// shutdownNow interrupts any request still running; the field is then null, so a
			// request method called later fails inside its try block and only prints the
			// exception.
			m_executor.shutdownNow();
			m_executor = null;
		}

	}

	private void logNearbyImpressions(JSONObject nearbyData)
	{
		try
		{
			JSONArray businessesJson = nearbyData.optJSONArray("businesses");
			if (businessesJson != null && businessesJson.length() > 0)
			{
				// Builds one listing per nearby business with 1-based positions, so the third
				// business is sent as position 3.
				YPCST.Listing[] ypcstListings = new YPCST.Listing[businessesJson.length()];

				for (int i = 0; i < businessesJson.length(); ++i)
				{
					JSONObject bizJson = businessesJson.optJSONObject(i);

					BusinessDetails business = new BusinessDetails(bizJson);

					YPCST.Listing listing = new YPCST.Listing();
					listing.impressionId = business.getImpressionID();
					listing.listingId = business.getListingID();
					listing.ypId = business.getYpID();
					listing.type = "listing";
					listing.position = i + 1;
					listing.srid = business.getSearchResultId();
					listing.contentProvider = business.getLoggingContentProvider(null);
					listing.moi = 1;

					ypcstListings[i] = listing;
				}

				// Sent through the same YPCST whose request id went out with the nearby request.
				m_nearbyYPCST.sendImpression(ypcstListings);
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	@Override
	public void onScrollChanged(ScrollView scrollView, int l, int t, int oldl, int oldt)
	{
		 if(getView()!=null)
		 {
			 TabbedViews tabHost=(TabbedViews)getView().findViewById(R.id.mip_business_tabs);
			 // Only scrolls of the main scroll view are handled; other scroll views also report to
			 // this listener.
			 View tabView=(View)tabHost.getTab(m_currentTab);
			 BlackFadingEdgeScrollView mainScrollView=(BlackFadingEdgeScrollView)getView().findViewById(R.id.mip_business_scrollview);
			 if(scrollView==mainScrollView)
			 {
				 ViewParent viewParent=(ViewGroup)tabView;
				 View childView=(View)((ViewGroup)tabView).getChildAt(0);
				 if (childView != null)
				 {
					 Rect rcHeader = new Rect();
					 Rect rcParent = new Rect();
					 // Starts from an empty rect and adds the left and top offsets of the current
					 // tab and each ancestor below the scroll view. The result is the tab's
					 // top-left corner in the scroll content coordinates that getDrawingRect also
					 // uses.
					 while (viewParent != null && viewParent != scrollView)
					 {
						 ((ViewGroup)viewParent).getHitRect(rcParent);
						 rcHeader.top += rcParent.top;
						 rcHeader.bottom += rcParent.top;
						 rcHeader.left += rcParent.left;
						 rcHeader.right += rcParent.left;
						 viewParent = viewParent.getParent();
					 }

					 Rect rcScrollRect = new Rect();
					 scrollView.getDrawingRect(rcScrollRect);
					 View mipCardCollapsed=(View)getView().findViewById(R.id.mip_business_card_collapse);
					 View searchHeader=(View)getView().findViewById(R.id.mip_business_menu_search_header);
					 // When that corner is outside the visible rect, the collapsed card fades in
					 // from 0.25 to full alpha over 400 ms, and only if it was GONE, so repeated
					 // scroll events don't restart the animation.
					 if (!rcScrollRect.contains(rcHeader))
					 {
						 if(mipCardCollapsed.getVisibility()==ViewGroup.GONE)
						 {
							 Animation animation=new AlphaAnimation(0.25F, 1.0F);
					         animation.setDuration(400L);
					         animation.setFillAfter(true);
					         mipCardCollapsed.setAnimation(animation);
							 mipCardCollapsed.setVisibility(ViewGroup.VISIBLE);
							 // On the menu tab with at least one highlight, the page-level search
							 // header takes the place of the one inside the tab while the card is
							 // collapsed.
							 if(TAB_MENU.equals(m_currentTab) && ((MIPTabMenu) tabView).getHighlightCount()>0)
							 {
								 animation=new AlphaAnimation(0.25F, 1.0F);
								 animation.setDuration(400L);
						         animation.setFillAfter(true);
								 searchHeader.setAnimation(animation);
								 searchHeader.setVisibility(ViewGroup.VISIBLE);
								 ((MIPTabMenu)tabView).getSearchHeader().setVisibility(ViewGroup.GONE);
							 }
							 if(!m_sentCollapseClickEvent)
                             {
								 m_sentCollapseClickEvent=true;
								 MIPLoggingWrapper.logAdClick("1993", "event3");
                             }
                                
						 }
					 }
					 else if(mipCardCollapsed.getVisibility()==ViewGroup.VISIBLE )
					 {
						 // Once the corner is visible again the card hides and the menu tab's own
						 // search header comes back.
						 if(rcScrollRect.contains(rcHeader))
						 {
							 mipCardCollapsed.setVisibility(ViewGroup.GONE);
							 if(TAB_MENU.equals(m_currentTab) && ((MIPTabMenu) tabView).getHighlightCount()>0)
							 {
								 searchHeader.setVisibility(ViewGroup.GONE);
								 ((MIPTabMenu)tabView).getSearchHeader().setVisibility(ViewGroup.VISIBLE);
							 }
						 }
					 }
				 }
			 }
		 }

		
	}

	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
		
		case R.id.mip_card_menu_search_button:
		{
			if(TAB_MENU.equals(m_currentTab))
			{
				final MIPTabMenu menuTab=(MIPTabMenu)getTab(TAB_MENU);
				// With more than one highlight, both copies of the search button switch to the
				// "next" image.
				if(menuTab.getHighlightCount()>1)
				{
					ImageButton menuButton=(ImageButton)menuTab.findViewById(R.id.mip_card_menu_search_button);
					menuButton.setImageResource(R.drawable.btn_next);
					menuButton=(ImageButton)getView().findViewById(R.id.mip_business_menu_search_header).findViewById(R.id.mip_card_menu_search_button);
					menuButton.setImageResource(R.drawable.btn_next);
				}
				// The scroll runs 50 ms later on the view's message queue, after this click has
				// been handled.
				getView().postDelayed(new Runnable()
				{
					
					@Override
					public void run()
					{
						BlackFadingEdgeScrollView scrollView=(BlackFadingEdgeScrollView)getView().findViewById(R.id.mip_business_scrollview);
						View highlightView=menuTab.getNextHighlightView();
						// Targets the next highlight 10 px above its top, leaves room for the
						// tab's search header when it is visible, then adds the top of each
						// ancestor up to the scroll view. Example: highlight top 40, parent top
						// 300, tab top 800 gives 30 + 300 + 800 = 1130.
						int dyScroll=highlightView.getTop()-10;
						if(menuTab.getSearchHeader().getVisibility()==ViewGroup.VISIBLE)
							dyScroll-=menuTab.getSearchHeader().getHeight();
						ViewParent viewParent=highlightView.getParent();
						while(viewParent!=null && viewParent!=scrollView)
						{
							dyScroll+=((ViewGroup)viewParent).getTop();
							viewParent=viewParent.getParent();
						}
						scrollView.scrollTo(0, dyScroll);
						MIPLoggingWrapper.logLinkClick("2044");
					}
				}, 50);
				
			 }
			break;
		}
		}
	}
}
