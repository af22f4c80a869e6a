/*
 * Runs a business search screen that shows paged results as a list tied to a collapsible map with
 * small markers for a window of mappable rows. doNewSearch resets state and queues
 * BusinessSearchTask through execBG and runTask. The result is stored in the session from
 * Data.srpSession(), whose BUSINESS_SRP event comes back through onSessionChanged. On the UI
 * thread, saveSyndicationData then appends businesses, ads and add-business placeholders to
 * m_listItems, and updateListings refreshes the list, banners and markers. Infinite scrolling
 * repeats the download with an offset equal to the count already downloaded, and
 * getListIdxByPosition maps adapter positions to m_listItems indexes, the same positions that key
 * m_markersHash.
 */
package com.pelnonix.android.ypmobile;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import androidx.appcompat.widget.Toolbar;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.appindexing.Action;
import com.google.firebase.appindexing.FirebaseUserActions;
import com.google.firebase.appindexing.builders.Actions;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.pelnonix.android.data.DataBlob;
import com.pelnonix.android.libhelper.facebook.FacebookHelper;
import com.pelnonix.android.libhelper.google.GoogleHelper;
import com.pelnonix.android.task.ActivityResultTask;
import com.pelnonix.android.task.DialogTask;
import com.pelnonix.android.task.Tasks;
import com.pelnonix.android.util.AppUtil;
import com.pelnonix.android.util.ViewUtil;
import com.pelnonix.android.ypmobile.data.AdMPL;
import com.pelnonix.android.ypmobile.data.AdPMP;
import com.pelnonix.android.ypmobile.data.AdPPC;
import com.pelnonix.android.ypmobile.data.AddBusiness;
import com.pelnonix.android.ypmobile.data.Business;
import com.pelnonix.android.ypmobile.data.BusinessImpression;
import com.pelnonix.android.ypmobile.data.BusinessSearchResult;
import com.pelnonix.android.ypmobile.data.BusinessSyndicationExtra;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.Location;
import com.pelnonix.android.ypmobile.data.FavoriteCategory;
import com.pelnonix.android.ypmobile.data.Promo;
import com.pelnonix.android.ypmobile.data.RestaurantFilter;
import com.pelnonix.android.ypmobile.data.Session;
import com.pelnonix.android.ypmobile.data.TopRatedCategory;
import com.pelnonix.android.ypmobile.data.User;
import com.pelnonix.android.ypmobile.data.YPUserAction;
import com.pelnonix.android.ypmobile.data.session.AppSession;
import com.pelnonix.android.ypmobile.data.session.MIPSession;
import com.pelnonix.android.ypmobile.data.session.SRPSession;
import com.pelnonix.android.ypmobile.dialog.EnterManualLocationDialog;
import com.pelnonix.android.ypmobile.dialog.MyBookDeleteBusinessDialog2;
import com.pelnonix.android.ypmobile.dialog.RateTheAppDialog;
import com.pelnonix.android.ypmobile.intent.AddBusinessIntent;
import com.pelnonix.android.ypmobile.intent.BusinessMIPIntent;
import com.pelnonix.android.ypmobile.intent.BusinessSRPIntent;
import com.pelnonix.android.ypmobile.intent.GasSRPIntent;
import com.pelnonix.android.ypmobile.intent.LocationIntent;
import com.pelnonix.android.ypmobile.intent.MyBookOrganizeIntent;
import com.pelnonix.android.ypmobile.intent.SRPFilterIntent;
import com.pelnonix.android.ypmobile.intent.SearchIntent;
import com.pelnonix.android.ypmobile.intent.ShowtimesIntent;
import com.pelnonix.android.ypmobile.intent.TopRatedIntent;
import com.pelnonix.android.ypmobile.intent.WebViewIntent;
import com.pelnonix.android.ypmobile.log.Log;
import com.pelnonix.android.ypmobile.log.LogClickListener;
import com.pelnonix.android.ypmobile.log.SRPLogging;
import com.pelnonix.android.ypmobile.task.BusinessSearchTask;
import com.pelnonix.android.ypmobile.task.GoogleGeoTask;
import com.pelnonix.android.ypmobile.task.GoogleReverseGeoTask;
import com.pelnonix.android.ypmobile.task.PhoneCallTrackingTask;
import com.pelnonix.android.ypmobile.task.mybook.MyBookBusinessesAddTask;
import com.pelnonix.android.ypmobile.task.mybook.MyBookBusinessesDeleteTask;
import com.pelnonix.android.ypmobile.util.AndroidPermissionManager;
import com.pelnonix.android.ypmobile.util.AutoSuggestBusinessAdapter;
import com.pelnonix.android.ypmobile.util.BitmapCache;
import com.pelnonix.android.ypmobile.util.BuildUtil;
import com.pelnonix.android.ypmobile.util.LogUtil;
import com.pelnonix.android.ypmobile.util.MapMarkerInfoWindowAdapter;
import com.pelnonix.android.ypmobile.util.PopupScreenBase;
import com.pelnonix.android.ypmobile.util.RateMeDialogUtil;
import com.pelnonix.android.ypmobile.util.UIUtil;
import com.pelnonix.android.ypmobile.view.AddBusinessListItem;
import com.pelnonix.android.ypmobile.view.BusinessLegalItem;
import com.pelnonix.android.ypmobile.view.BusinessSwipeListItem;
import com.pelnonix.android.ypmobile.view.InfiniteListView;
import com.pelnonix.android.ypmobile.view.MapListView;
import com.pelnonix.android.ypmobile.view.PMPListItem;
import com.pelnonix.android.ypmobile.view.PPCListItem;
import com.pelnonix.android.ypmobile.view.SwipeOptionsView;

import java.io.IOException;
import java.net.UnknownHostException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

/**
 * The activity is its own listener for clicks, list items, the map, markers, camera moves,
 * sessions, popups, infinite scroll, map state changes and row swipes, so every callback reads and
 * writes the same fields. Queued work is dispatched by integer id through runTask: execBG for
 * calls that wait on the network or on another screen, and execUI for view changes.
 */
@SuppressWarnings("deprecation")
public class BusinessSRPActivity extends YPMenuActivity implements View.OnClickListener, AdapterView.OnItemClickListener,
		OnMapReadyCallback, GoogleMap.OnMarkerClickListener, GoogleMap.OnCameraChangeListener, GoogleMap.OnMapClickListener,
		Session.Listener, PopupScreenBase.OnPopupRemovedListener, InfiniteListView.OnInfiniteScrollListener,
		MapListView.OnMapStateChangeListener, SwipeOptionsView.OnSwipeListener {
	private Context mContext = this;
	private String m_what;
	private boolean m_isVoiceSearch;
	private String m_chainId;
	private String m_chainSearchRadius;
	private boolean m_isChainSearch;
	private boolean m_isCategorySearch;
	private String m_chainNearbyCategory;
	private Location m_location;
	private String m_locationTxt;
	/**
	 * Set when the user picked a location by hand, so onListingsDownloaded waits 500 ms before the
	 * swipe-to-call check; it is cleared once used.
	 */
	private boolean m_locationResolvedLater;
	/**
	 * Sort key sent with each search; "relevance" is the default, "distance" is forced for chain
	 * searches, and "name" is the third value updateFilterBar recognises.
	 */
	private String m_sort = "relevance";
	private boolean m_dealsOnly;
	/**
	 * The four action filters and m_actionBBB are 0 by default, 1 when offered but off and 2 when
	 * on, matching the values onClick sends to the filter screen; getSelectedFilterAction treats
	 * anything above 1 as on.
	 */
	private int m_actionScheduling;
	private int m_actionReservation;
	private int m_actionOrderOnline;
	private int m_actionBBB;
	private int m_actionMovieTicketing;
	/**
	 * Selects the action button each row shows and the screen it opens: 1 book a table, 2 order
	 * online, 3 movie tickets, 4 appointment, 0 none. updateFilterBar, getRestaurantFilterDisplay
	 * and getSelectedFilterAction all overwrite it.
	 */
	private int actionType; 
	/**
	 * Read from the "srpType" extra; 0 hides the top-rated category selector in onResume, and any
	 * other value shows it.
	 */
	private int m_srpType;
	private RestaurantFilter m_restaurantFilterData;
	private String m_restaurantType;
	private boolean m_isMenuSearch;
	/**
	 * A non-empty value turns this into the top-rated variant, which suppresses the filter bar,
	 * add-business rows and the redo-search button.
	 */
	private String m_topRatedSearchTerm;
	private boolean isBackEnabled;
	/**
	 * Optional first list row; when set, every position-to-index mapping shifts by one.
	 */
	private BusinessLegalItem m_headerLegal;
	private ListAdapter m_listAdapter;
	/**
	 * The one observer the adapter keeps; notifyListChanged and notifyListInvalidated do nothing
	 * until the list view registers it.
	 */
	private DataSetObserver m_listObserver;
	private InfiniteListView m_listView;
	private BusinessSyndicationExtra m_syndicationExtra;
	private String m_errMsg;
	/**
	 * Flat, display-order list of organic businesses, cloned ads and AddBusiness placeholders; the
	 * legal header and the trailing add-business row are not stored here.
	 */
	private ArrayList<DataBlob> m_listItems;
	/**
	 * Items added since the last impression log; saveSyndicationData empties it after calling
	 * loggingImpression.
	 */
	ArrayList<DataBlob> mNewItemsList = new ArrayList<DataBlob>();
	private GoogleMap m_map;
	private MapListView m_mapListView;
	private MapMarkerInfoWindowAdapter m_mapMarkerInfoWindowAdapter;
	private boolean m_mapReady;
	/**
	 * Set when results arrive before the map, so onMapReady places the markers instead.
	 */
	private boolean m_updateMarkersWhenMapReady;
	private Marker m_selectedMarker;
	/**
	 * Adapter position of the business shown by the large marker, or -1 when none is selected.
	 */
	private int m_selectedPosition = -1;
	/**
	 * Maps each small marker to the adapter position of its row; the large selected marker is kept
	 * out of this map.
	 */
	private HashMap<Marker, Integer> m_markersHash;
	/**
	 * Camera bounds taken when the map opened; checkRedoSearch measures camera movement against
	 * them, and null turns that check off.
	 */
	private LatLngBounds m_cameraStartPos;
	/**
	 * Kept across configuration changes through onRetainCustomNonConfigurationInstance.
	 */
	private BitmapCache m_cache;
	/**
	 * Top-rated header row, inflated once and reused by addPTAHeaderView.
	 */
	private View m_ptaTopRatedBar;
	private boolean m_showTopRecommended;
	private Toolbar mToolbar;
	/**
	 * Keys for the state written in onSaveInstanceState and read back in onReCreated.
	 */
	private final String SORT = "srt";
	private final String POSITION = "pos";
	private final String LIST_ITEMS = "list";
	private final String SYNDICATION_EXTRA = "syn";
	private final String ERROR_MESSAGE = "err";
	private final String MAP_STATE = "map";
	private final String ACTION_MOVIE = "act_mov";
	private final String ACTION_RESERVATION = "act_reserve";
	private final String ACTION_ORDER_ONLINE = "act_order";
	private final String ACTION_SCHEDULING = "act_schedule";
	private final String SHOW_TOP_RECOMMENDED = "showTopRecommended";
	private final String PREV_LOCATION = "prevLoc";
	private final String DEALS_ONLY = "dealsOnly";
	private final String ACTION_BBB = "act_bbb";
	private int m_listItemHeight;
	/**
	 * Map state: 0 after onMapClosed or the collapse button, 1 after onMapExpanded or whenever the
	 * filter bar is shown, 2 after onMapOpened; it is saved across recreation.
	 */
	private int m_mapState = 1;
	/**
	 * Percentage of the starting span that the camera center must move before a redo search is
	 * offered.
	 */
	private final double MAP_REDO_SEARCH_PERCENT = 40;
	/**
	 * Set by the redo-search button and cleared after mapUpdateMarkersAndZoomIn fits the new
	 * markers; while it is set, updateListings reopens the map instead of resetting it.
	 */
	private boolean m_mapRedoSearch;
	/**
	 * True after a new term or intent; it allows one swipe-to-call check and makes the map return
	 * to its snippet layout.
	 */
	private boolean m_isSearchTermChanged;
	/**
	 * Static, so it is shared by every instance of this screen; doNewSearch clears it, and
	 * loggingGetSRPUniqueFeatures sets it after queuing the pixel task.
	 */
	private static boolean m_taTrackingPixelSent = false;
	private boolean m_isPTATopBusinessSRP;
	/**
	 * Ads returned with the first page; getBusinessSRPAds takes one for each appended ad slot.
	 */
	private Queue<Business> m_businessSRPAds;

	/**
	 * Wires the sessions, cache, list and map, then either starts a fresh search or rebuilds from
	 * saved state. parseIntent gets true only on a fresh start, so a recreated screen keeps the
	 * action filters restored by onReCreated instead of rereading them from the intent.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        Data.srpSession().addListener(this);
        Data.mipSession().addListener(this);
		// Without a known location the search cannot run, so the screen waits for the AppSession
		// location event, which onSessionChanged turns into a search.
		if (Data.appSession().getLocation() == null) {
			Data.appSession().addListener(this);
			AndroidPermissionManager.isLocationPermissionEnabled(this);
		}
		// A bitmap cache handed over from a configuration change is reused; otherwise a new one is
		// made with a size argument of 1024 * 1024.
		m_cache = (BitmapCache) getLastCustomNonConfigurationInstance();
		if (m_cache == null)
			m_cache = new BitmapCache(1024 * 1024);
		m_listItems = new ArrayList<DataBlob>();
		m_markersHash = new HashMap<Marker, Integer>();
		m_mapMarkerInfoWindowAdapter = new MapMarkerInfoWindowAdapter(this);
		setContentView(R.layout.business_srp);
        // Reads the search settings before the list and map exist; the chain id it sets decides
        // how the map is set up below.
        parseIntent(savedInstanceState == null);
		View rootView = getWindow().getDecorView();
		ViewUtil.addOnClickListeners(rootView, LogClickListener.get(this));
		m_mapListView = (MapListView) findViewById(R.id.business_srp_map_list_view);
		m_mapListView.setOnMapStateChangeListener(this);
		m_listView = m_mapListView.getList();
		View listViewFooter = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.merchant_list_footer, null);
		m_listView.setDivider(null);
		m_listView.addFooterView(listViewFooter);
		m_listView.setOnItemClickListener(this);
		m_listView.setOnInfiniteScrollListener(this);
		// Marks the list as fully loaded so no page request fires before the first result;
		// saveSyndicationData switches it to ready when more pages exist.
		m_listView.end();
		m_listAdapter = new BusinessListAdapter();
		m_listView.setAdapter(m_listAdapter);
		setResult(RESULT_OK);
		// The map arrives later through onMapReady; until then m_map stays null, and the methods
		// that check it return early.
		mapSetup(isChainSearch());
		if (savedInstanceState == null) {
			m_isSearchTermChanged = true;
			// A fresh start marks the term as changed, so the map returns to its snippet layout
			// and the swipe-to-call check may run.
			doNewSearch();
		} else
			onReCreated(savedInstanceState);
		SRPLogging.INSTANCE.setBusinessSRPPageName(1);
	}

	/**
	 * Shows the top-rated category selector with the category text and keeps the category as the
	 * view tag, which onClick passes to onClickPTACategory. The selector is hidden when asked, or
	 * when the app session has no top-rated categories.
	 */
	private void showHideCategorySelectorView(String category, boolean hide) {
		View v = findViewById(R.id.business_top_reviews_category_selector);
		TextView tv_category = (TextView) findViewById(R.id.business_top_reviews_category_selector_text);
		if (hide || Data.appSession().getTopRatedCategories() == null 
				|| Data.appSession().getTopRatedCategories().size() == 0) {
			v.setVisibility(View.GONE);
		} else {
			tv_category.setText(String.format("%s %s", getString(2131165630), category));
			v.setVisibility(View.VISIBLE);
			v.setTag(category);
			v.setOnClickListener(this);
		}
	}
	
	/**
	 * When the map is missing but results remain, requests the map again and redraws the markers;
	 * snippet framing is used unless the map is open.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (m_map == null)
			if (m_syndicationExtra != null) {
				mapSetup(isChainSearch());
				mapUpdateMarkersAndZoomIn(!m_mapListView.isMapOpened());
			}
	}

	@Override
	protected void onStart() {
		// Indexing starts here; onStop ends the action.
		FirebaseUserActions.getInstance(this).start(getAction());
        super.onStart();
        // Re-sends the page id for the current results when the screen returns with results
        // already loaded.
        if (m_syndicationExtra != null)
			Log.INSTANCE.ypcstLoadRequestId(this, loggingGetYPCSTPageId());
	}

	@Override
	protected void onStop() {
		FirebaseUserActions.getInstance(this).end(getAction());
        super.onStop();
	}

	/*
	 * Builds the app indexing action describing this search.
	 */
	private Action getAction() {
		// Title example: term "pizza" with city "Austin" and state "TX" gives "pizza - Austin,
		// TX"; an empty city gives "pizza - TX", and no location gives just "pizza".
		StringBuilder sb = new StringBuilder(m_what);
		Location location = Data.appSession().getLocation();
		if(location != null) {
			sb.append(" - ");
			if (!TextUtils.isEmpty(location.city)) {
				sb.append(location.city);
				sb.append(", ");
			}
			sb.append(location.state);
		}
		return Actions.newView(sb.toString(), getUrl(location).toString());
	}

	/**
	 * Builds the indexing link from the base string resource, then "city-state/" when a location
	 * exists, then the term, e.g. base + "Austin-TX/pizza". Unlike the title, the city is appended
	 * even when it is empty.
	 */
	private Uri getUrl(Location location) {
		StringBuilder sb = new StringBuilder(getString(R.string.google_appindexing_uri));
		if (location != null) {
			sb.append(location.city);
			sb.append("-");
			sb.append(location.state);
			sb.append("/");
		}
		sb.append(m_what);
		return Uri.parse(sb.toString());
	}
	
	/**
	 * Refreshes the toolbar on every resume and starts a new search when the app location changed
	 * while the screen was away. The comparison is by reference, so a new Location object counts
	 * as a change even with equal coordinates.
	 */
	@Override
    protected void onResume() {
        super.onResume();
        if (m_srpType == 0)
		   showHideCategorySelectorView(null, true);
		else {
		   hideFilterBar();
		   hidePTAReviewHeader();
		   showHideCategorySelectorView(m_topRatedSearchTerm, false);
		}
		// Old toolbar children are removed first so repeated resumes do not stack search boxes.
		if (mToolbar != null && mToolbar.getChildCount() > 0)
			mToolbar.removeAllViews();
        
		mToolbar = getActionBarToolbar();
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        
        if (isBackEnabled)
        	enableToolbarBackButton();
        else
        	enableToolbarMenuButton();
		// m_location is updated right after the search is queued, so each change of location
		// triggers only one new search.
		if (Data.appSession().getLocation() != m_location) {
			doNewSearch();
			m_location = Data.appSession().getLocation();
		}
		
		// The title is chosen in order: chain search, top-rated search, and otherwise a tappable
		// search box showing the term, which onClick turns into the search screen.
		if (isChainSearch())
			mToolbar.setTitle(getResources().getString(R.string.nearby_locations));
		else if (m_isPTATopBusinessSRP)
			mToolbar.setTitle(getResources().getString(2131165632));
		else {
		    Toolbar.LayoutParams lLayoutParams = new Toolbar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		    lLayoutParams.rightMargin = getResources().getDimensionPixelSize(R.dimen.search_box_left_right_margin);
		    View lSearchBox = getLayoutInflater().inflate(R.layout.business_srp_search_box, null);
		    TextView lSearchTextView = (TextView)lSearchBox.findViewById(R.id.home_search_field);
		    lSearchTextView.setOnClickListener(this);
		    lSearchTextView.setVisibility(View.VISIBLE);
		    lSearchTextView.setText(m_what);
		    lSearchBox.setLayoutParams(lLayoutParams);
            mToolbar.addView(lSearchBox);		
		}
	}

	@Override
	protected void onPause() {
        super.onPause();
		// Stored so onResume can tell whether another screen changed the app location.
		m_location = Data.appSession().getLocation();
    }

	@Override
	public void onDestroy() {
        // Listeners are removed before the cache and markers are dropped, so a late session event
        // does not reach a screen being torn down.
        Data.appSession().removeListener(this);
        Data.srpSession().removeListener(this);
        Data.mipSession().removeListener(this);
		m_cache.clear();
		m_cache = null;
		mapClear();
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Hands the bitmap cache to the next instance after a configuration change; onCreate picks
		// it up.
		return m_cache;
	}

	/**
	 * Reuses this screen for a new search intent. Sort, coupons and the four action filters are
	 * reset here because the later parseIntent(false) does not read the action extras; the BBB
	 * filter keeps its value.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		m_sort = "relevance";
		m_dealsOnly = false;
		m_actionMovieTicketing = 0;
		m_actionOrderOnline = 0;
		m_actionScheduling = 0;
		m_actionReservation = 0;
		m_isSearchTermChanged = true;
		doNewSearch();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves the whole downloaded list and paging data so onReCreated can redraw without a
		// network call, plus the app location so onResume can detect a change.
		super.onSaveInstanceState(outState);
		outState.putString(SORT, m_sort);
		outState.putInt(POSITION, m_listView.getFirstVisiblePosition());
		outState.putParcelableArrayList(LIST_ITEMS, m_listItems);
		outState.putParcelable(SYNDICATION_EXTRA, m_syndicationExtra);
		outState.putString(ERROR_MESSAGE, m_errMsg);
		outState.putInt(MAP_STATE, m_mapState);
		outState.putInt(ACTION_MOVIE, this.m_actionMovieTicketing);
		outState.putInt(ACTION_RESERVATION, this.m_actionReservation);
		outState.putInt(ACTION_ORDER_ONLINE, this.m_actionOrderOnline);
		outState.putInt(ACTION_SCHEDULING, this.m_actionScheduling);
		outState.putBoolean(DEALS_ONLY, m_dealsOnly);
		outState.putInt(ACTION_BBB, this.m_actionBBB);
		outState.putBoolean(SHOW_TOP_RECOMMENDED, m_showTopRecommended);
		outState.putParcelable(PREV_LOCATION, Data.appSession().getLocation());
	}

	@Override
	public void onLowMemory() {
		if (m_cache != null)
			m_cache.clear();
		super.onLowMemory();
	}

	/**
	 * Copies the search settings from the current intent into fields. The action filter extras are
	 * read only when isNewSession is true, so after that they change only through the filter
	 * screen, onNewIntent or restored state. A non-empty "topRatedCategory" makes this the
	 * top-rated variant.
	 */
	private void parseIntent(boolean isNewSession) {
		Intent intent = getIntent();
		m_what = intent.getStringExtra("searchTerm");
		m_isVoiceSearch = intent.getBooleanExtra("isVoiceSearch", false);
		m_chainId = intent.getStringExtra("chainId");
		m_chainSearchRadius = intent.getStringExtra("searchRadius");
		m_isCategorySearch = intent.getBooleanExtra("isCategorySearch", false);
		m_chainNearbyCategory = intent.getStringExtra("nearbyCategory");
		m_restaurantFilterData = (RestaurantFilter) intent.getParcelableExtra("restaurantFilter");
		m_restaurantType = intent.getStringExtra("restaurantType");
		m_isMenuSearch = intent.getBooleanExtra("isMenuSearch", false);
		m_locationTxt = intent.getStringExtra("location");
		m_topRatedSearchTerm = intent.getStringExtra("topRatedCategory");
		m_isPTATopBusinessSRP = !TextUtils.isEmpty(m_topRatedSearchTerm);
		m_srpType = intent.getIntExtra("srpType", 0);
        actionType = intent.getIntExtra("action",0); 
		if (isNewSession)
		{
			m_actionScheduling = intent.getIntExtra("appointment", 0);
			m_actionOrderOnline = intent.getIntExtra("orderOnline", 0);
			m_actionReservation = intent.getIntExtra("reservation", 0);
			m_actionMovieTicketing = intent.getIntExtra("showTicketOnly", 0);
		}
		
		String searchSort = intent.getStringExtra("sort");
		// An empty or missing "sort" extra keeps the current sort instead of resetting it.
		if (!TextUtils.isEmpty(searchSort))
			m_sort = searchSort;
		// The menu is turned off when the screen was opened from MyBook as a chain search.
		boolean menuDisabled = intent.getBooleanExtra("chainFromMyBook",
				false);
		setMenuDisabled(menuDisabled);
	}
	
	/**
	 * Re-reads the intent without touching the action filters and, when a typed location is
	 * present, queues a geocode whose result becomes the app location.
	 */
	private void processIntent() {
		Intent intent = getIntent();

		parseIntent(false);
		
		// The geocode task registers for the location event, so the new location leads to another
		// search through onSessionChanged.
		if (!TextUtils.isEmpty(m_locationTxt))
			execBG(BCTX_RUNTASK_GoogleGeo);
		
        isBackEnabled = intent.getBooleanExtra("isBackEnabled", false);
    }

	private boolean isChainFromMyBook() {
		return getIntent().getBooleanExtra("chainFromMyBook", false);
	}
	
	private boolean isChainSearch() {
		return (m_chainId != null);
	}

	/**
	 * Turns a chain search into a normal one. The extras are removed from the intent as well,
	 * because every later parseIntent would otherwise bring them back.
	 */
	private void turnOffChainSearch() {
		getIntent().removeExtra("chainId");
		getIntent().removeExtra("nearbyCategory");
		m_chainId = null;
		m_chainNearbyCategory = null;

		View view = findViewById(R.id.home_search_field);
		view.setVisibility(View.VISIBLE);

		m_mapListView.reset();
		mapSetup(false);
		((ViewGroup.MarginLayoutParams) view.getLayoutParams()).rightMargin = ViewUtil.convertDp(12, this);
		setMenuDisabled(false);
		m_sort = "relevance";
		// Reverse-geocodes the MyBook chain location with the flag set, so reverseGeoLocation only
		// updates the app location and leaves the search to the caller.
		LatLng newAppLocation = (LatLng) getIntent().getParcelableExtra("chainMyBookLocation");
		execBG(BCTX_RUNTASK_ReverseGeo, newAppLocation, true);
	}

	/**
	 * Clears the results, paging, banners and markers, shows the progress frame and queues the
	 * first page. The download is queued only when a location is known; otherwise the AppSession
	 * location event starts it later.
	 */
	private void doNewSearch() {
		m_taTrackingPixelSent = false;
		processIntent();
		// updateFilterBar follows processIntent so the summary uses the freshly read sort and
		// filters.
		updateFilterBar();
		m_headerLegal = null;
		// A null m_syndicationExtra is what tells saveSyndicationData that the next result starts
		// a new search.
		m_syndicationExtra = null;
		m_listItems.clear();
		m_errMsg = null;
		m_listView.end();
		notifyListChanged();
		findViewById(R.id.business_srp_no_result).setVisibility(View.GONE);
		findViewById(R.id.business_srp_no_result_change_location).setVisibility(View.GONE);
		findViewById(R.id.business_srp_chain_no_result).setVisibility(View.GONE);
		findViewById(R.id.business_srp_chain_no_result_other_term).setVisibility(View.GONE);
		findViewById(R.id.map_center_to_location).setVisibility(View.GONE);
		findViewById(R.id.map_collapse).setVisibility(View.GONE);
		findViewById(R.id.map_redo_search).setVisibility(View.GONE);
		mapClear();
		// During loading the map strip stays visible only for chain searches opened from MyBook.
		m_mapListView.setVisibility(isChainFromMyBook() ? View.VISIBLE : View.GONE);
		findViewById(R.id.business_srp_frame_progress).setVisibility(View.VISIBLE);
		if (Data.appSession().getLocation() != null) {
			m_location = Data.appSession().getLocation();
			// Ads are requested for every search except the top-rated variant.
			execBG(BCTX_RUNTASK_NewSearch, !m_isPTATopBusinessSRP);
		}
	}

	/**
	 * Rebuilds the screen from onSaveInstanceState data. processIntent runs after the restore, so
	 * parseIntent(false) keeps the restored action filters.
	 */
	private void onReCreated(Bundle savedInstanceState) {
		m_sort = savedInstanceState.getString(SORT);
		int initPos = savedInstanceState.getInt(POSITION);
		m_listItems = savedInstanceState.getParcelableArrayList(LIST_ITEMS);
		m_syndicationExtra = (BusinessSyndicationExtra) savedInstanceState
				.getParcelable(SYNDICATION_EXTRA);
		m_errMsg = savedInstanceState.getString(ERROR_MESSAGE);
		m_mapState = savedInstanceState.getInt(MAP_STATE);

		m_actionMovieTicketing = savedInstanceState.getInt(ACTION_MOVIE);
		m_actionScheduling = savedInstanceState.getInt(ACTION_SCHEDULING);
		m_actionOrderOnline = savedInstanceState.getInt(ACTION_ORDER_ONLINE);
		m_actionReservation = savedInstanceState.getInt(ACTION_RESERVATION);
		m_dealsOnly = savedInstanceState.getBoolean(DEALS_ONLY);
		m_actionBBB = savedInstanceState.getInt(ACTION_BBB);
		m_showTopRecommended = savedInstanceState.getBoolean(SHOW_TOP_RECOMMENDED);
		m_location = (Location) savedInstanceState.getParcelable(PREV_LOCATION);
		processIntent();
		updateFilterBar();
		m_mapListView.setVisibility(View.GONE);
		findViewById(R.id.business_srp_frame_progress).setVisibility(View.VISIBLE);
		// updateListings with false skips appending, treats the restored list as a new search and
		// scrolls to the saved position.
		if (m_syndicationExtra != null || m_errMsg != null)
			updateListings(false, initPos);
		// The list accepts more infinite-scroll requests only when the server reported more
		// results than were downloaded, e.g. 20 of 35.
		if (m_syndicationExtra != null
				&& m_syndicationExtra.totalAvailable > m_syndicationExtra.totalDownloaded)
			m_listView.ready();
		else
			m_listView.end();
		// State 1 is the default map layout, so only states 0 and 2 need an explicit call.
		if (m_mapState == 0)
			m_mapListView.setMapOpen(false);
		else if (m_mapState == 2)
			m_mapListView.setMapOpen(true);
		if (RateMeDialogUtil.showRateMeDialog())
			execBG(BCTX_RUNTASK_RateMePopup);
	}

	/**
	 * Writes the one-line summary shown in the filter bar and sets actionType to match the chosen
	 * action. For example, sort "name" with coupons only and the reservation filter at 2 gives
	 * "Name, Coupons Only, Book a Table" with actionType 1. Restaurant searches describe the
	 * restaurant filter instead of coupons and actions.
	 */
	private void updateFilterBar() {
		StringBuilder sb = new StringBuilder();

		// Chain searches are always sorted by distance.
		if (isChainSearch()) {
			m_sort = "distance";
		}
		if (m_sort.compareToIgnoreCase("distance") == 0)
			sb.append("Distance");
		else if (m_sort.compareToIgnoreCase("name") == 0)
			sb.append("Name");
		else
			sb.append("Best Match");

		if (m_restaurantFilterData != null) {
			getRestaurantFilterDisplay(sb);
		} else {
			if (m_dealsOnly)
				sb.append(", Coupons Only");

			// Only the first action filter set to 2 is named, checked in the order movie,
			// appointment, table, order online.
			if (m_actionMovieTicketing == 2) {
				sb.append(", Buy Movie Tickets");
				this.actionType = 3; 
			} else if (m_actionScheduling == 2) {
				sb.append(", Book Appointment");
				this.actionType = 4; 
			} else if (m_actionReservation == 2) {
				sb.append(", Book a Table");
				this.actionType = 1; 
			} else if (m_actionOrderOnline == 2) {
				sb.append(", Order Online");
				this.actionType = 2; 
			} else if (isMovieSearch()) {
				this.actionType = 0;
			}
		}

		// BBB is listed only when the results carry BBB ratings and its filter is on.
		if (hasBBBAction() && m_actionBBB == 2)
			sb.append(", BBB Ratings");

		((TextView) findViewById(R.id.search_filter_summary)).
		setText(sb.toString());

		// The bar is shown only for non-chain searches, with the map not closed and no redo search
		// running.
		if (!isChainSearch() && m_mapState != 0 && !m_mapRedoSearch)
			showFilterBar();
	}

	/**
	 * Appends the restaurant filter parts and sets actionType from its bits. Distance is shown
	 * only when it is at least 0.1: 2.5 adds ", 2.5mi", while 0.05 adds nothing because 0.5
	 * truncates to 0.
	 */
	private void getRestaurantFilterDisplay(StringBuilder sb)
	{
		if ((int) (m_restaurantFilterData.distance * 10) != 0) {
			NumberFormat numFmt = NumberFormat.getInstance();
			numFmt.setMaximumFractionDigits(1);
			sb.append(", ");
			sb.append(numFmt.format(m_restaurantFilterData.distance));
			sb.append("mi");
		}
		String strPriceDisplay = getRestaurantFilterPriceDisplay();
		if (strPriceDisplay != null) {
			sb.append(", ");
			sb.append(strPriceDisplay);
		}
		if ((m_restaurantFilterData.features & 0x10) != 0)
			sb.append(", Highest Rated");
		if ((m_restaurantFilterData.features & 0x20) != 0)
			sb.append(", Has Menu");
		if ((m_restaurantFilterData.features & 0x40) != 0)
			sb.append(", Coupons");
		// Bit 0x80 sets actionType 1 and bit 0x100 sets 2; with both bits set, 0x100 is checked
		// later and wins.
		if ((m_restaurantFilterData.features & 0x80) != 0){
			this.actionType = 1;
			sb.append(", Book a Table");
		}
		if ((m_restaurantFilterData.features & 0x100) != 0){
			this.actionType = 2;
			sb.append(", Order Online");
		}
		// With neither booking bit set, actionType becomes 0.
		if ((m_restaurantFilterData.features & 0x80) == 0 && (m_restaurantFilterData.features & 0x100) == 0)
			this.actionType = 0;
		if ((m_restaurantFilterData.features & 0x1000) != 0)
			sb.append(", Casual");
		if ((m_restaurantFilterData.features & 0x2000) != 0)
			sb.append(", Family");
		if ((m_restaurantFilterData.features & 0x4000) != 0)
			sb.append(", Groups");
		if ((m_restaurantFilterData.features & 0x8000) != 0)
			sb.append(", Romantic");
	}
	
	/**
	 * Builds the price text from the four low bits, 1 for "$" through 8 for "$$$$". The lowest set
	 * bit is the start and the highest becomes the end; middle tiers are listed one by one only
	 * when the range has a gap. Traces: bits 1, 2 and 4 give "$ - $$$"; 1 and 4 give "$,$$$"; 1, 2
	 * and 8 give "$,$$,$$$$"; 2 alone gives "$$"; no price bit gives null.
	 */
	public String getRestaurantFilterPriceDisplay()
	{
		String strPrice = null;
		if ((m_restaurantFilterData.features & 1) != 0)
			strPrice = "$";
		else if ((m_restaurantFilterData.features & 2) != 0)
			strPrice = "$$";
		else if ((m_restaurantFilterData.features & 4) != 0)
			strPrice = "$$$";
		else if ((m_restaurantFilterData.features & 8) != 0)
			strPrice = "$$$$";
		
		if (strPrice != null) {
			String strHighPrice = null;
			String strMid1Price = null;
			String strMid2Price = null;
			// The checks against strPrice keep the starting tier from being listed a second time.
			if ((m_restaurantFilterData.features & 8) != 0 && strPrice != "$$$$") {
				strHighPrice = "$$$$";
				if ((m_restaurantFilterData.features & 4) != 0 && strPrice != "$$$")
					strMid2Price = "$$$";
				if ((m_restaurantFilterData.features & 2) != 0 && strPrice != "$$")
					strMid1Price = "$$";
			} else if ((m_restaurantFilterData.features & 4) != 0 && strPrice != "$$$") {
				strHighPrice = "$$$";
				if ((m_restaurantFilterData.features & 2) != 0) {
					strMid2Price = "$$";
					strMid1Price = strMid2Price;
				}
			} else {
				if ((m_restaurantFilterData.features & 2) != 0) {
					strMid2Price = "$$";
					strMid1Price = strMid2Price;
					strHighPrice = strMid2Price;
				}
			}
			// The text is expanded only when the end tier is above the start tier.
			if (strHighPrice != null && strHighPrice.length() > strPrice.length()) {
				if (strMid1Price != null && strMid2Price != null)
					strPrice = strPrice + " - " + strHighPrice;
				else {
					if (strMid1Price != null)
						strPrice = strPrice + "," + strMid1Price;
					if (strMid2Price != null && strMid2Price != strMid1Price)
						strPrice = strPrice + "," + strMid2Price;
					strPrice = strPrice + "," + strHighPrice;
				}
			}
		}
		
		return strPrice;
	}
	
	private boolean isRestaurantSearch()
	{
		return (m_restaurantFilterData != null);
	}
	
	/**
	 * These helpers read flags from the first page's syndication data and return false until a
	 * result arrives.
	 */
	private boolean isResultRestaurant()
	{
		return (m_syndicationExtra != null) && m_syndicationExtra.isRestaurant;
	}
	
	private boolean isMovieSearch()
	{
        return  (m_syndicationExtra != null) && m_syndicationExtra.isMovie;
	}
	
	private boolean hasSchedulingAction()
	{
        return  (m_syndicationExtra != null) && m_syndicationExtra.isScheduling;
	}
	
	private boolean hasReservationAction()
	{
        return  (m_syndicationExtra != null) && m_syndicationExtra.isReservation;
	}

	private boolean hasOrederOnlineAction()
	{
        return  (m_syndicationExtra != null) && m_syndicationExtra.isOrderOnline;
	}
	
	private boolean hasBBBAction()
	{
		return (m_syndicationExtra != null) && (m_syndicationExtra.bbbDisplayRatingsCount > 0);
	}
	
	/**
	 * Runs the search for one page, waits for its result and stores it in the SRP session, even
	 * when it is null after a failure; that store is what notifies onSessionChanged. params[0]
	 * says whether ads are wanted. The offset equals the count already downloaded, so the second
	 * page asks for offset 10 with limit 10.
	 */
	private void downloadBusinessSRP(Object[] params) {
		Location location = Data.appSession().getLocation();
		if (location != null) {
			// The error is reset so an earlier failure does not outlive a retry.
			m_errMsg = null;
			boolean getAds = (Boolean) params[0];
			BusinessSearchTask st = new BusinessSearchTask(this, m_isVoiceSearch,
					!isRestaurantSearch() && !m_isMenuSearch, getAds, !m_isPTATopBusinessSRP);
			// Each request gets a fresh random id.
			String requestId = UUID.randomUUID().toString();
			st.setRequestId(requestId);
			// Only one query mode is set, checked in the order category, chain (outside the
			// top-rated variant), menu, then plain term.
			if (m_isCategorySearch)
				st.setSearchCategory(convertCategoryToSearchTerm(m_what));
			else if (isChainSearch() && !m_isPTATopBusinessSRP)
				st.setChainSearch(m_chainId, m_chainSearchRadius);
			else if (m_isMenuSearch) {
				st.setMenuSearch(m_isMenuSearch);
				st.setSearchTerm(m_what);
			} else {
				st.setSearchTerm(m_what);
			}
			// Outside the top-rated variant, a MyBook chain location overrides the app location;
			// checkRedoSearch moves it as the user pans.
			LatLng myBookChainLocation = (LatLng) getIntent().getParcelableExtra("chainMyBookLocation");
			if (myBookChainLocation != null && !m_isPTATopBusinessSRP)
				st.setLocation(myBookChainLocation);
			else
				st.setLocation(location);
			st.setOffset(m_syndicationExtra == null ? 0 : m_syndicationExtra.totalDownloaded);
			st.setSort(m_sort);
			st.setLimit(SRP_SEARCH_LIMIT);
			// Restaurant searches send the restaurant filter; other searches also allow closed
			// businesses and send the first active action filter.
			if (isRestaurantSearch())
				{ st.setRestaurantFilter(m_restaurantFilterData); st.setDealsOnly(m_dealsOnly); }
			else {
				st.setDealsOnly(m_dealsOnly);
				st.setAllowClosedBusiness(true);
				if (getSelectedFilterAction() != null)
					st.setFilterAction(getSelectedFilterAction());
			}
			if (getSearchFilter() != null) 
				st.setSearchFilter(getSearchFilter());
			
			User user = Data.appSession().getUser();
			if(user != null && user.isSignedInToYP())
				st.setAccessToken(user.accessToken);
			// When the session has a promo its id is always sent, and the top-rated variant also
			// filters on it.
			Promo promo = Data.appSession().getPromo();
			if(promo != null) {
			    st.setPromoId(promo.id);
			    st.setPTARecommendation(m_isPTATopBusinessSRP);
			    if(m_isPTATopBusinessSRP){
			        st.setPromoFilter(promo.id);   
			    }
			}
			String searchTypeId = getIntent().getStringExtra("searchTypeId");
			if(searchTypeId != null){
			    st.setSearchTypeId(searchTypeId);
			}
			BusinessSearchResult moreListings = null;
			try {
				moreListings = ((com.pelnonix.android.task.Task<BusinessSearchResult>) st).execute();
			} catch (UnknownHostException e) {
				m_errMsg = "network";
			} catch (Exception e) {
				m_errMsg = "misc";
				e.printStackTrace();
			}
			Data.srpSession().setBusinessSearchResult(moreListings);
			// For top-rated searches the category selector is refreshed on the UI thread.
			if (!TextUtils.isEmpty(m_topRatedSearchTerm))
				execUI(BCTX_RUNTASK_ShowCategorySelectorView);
			
		}
	}

	/**
	 * Returns the server name of the first action filter above 1, checked in the order movie,
	 * appointment, reservation, order online, and sets actionType to match; returns null when none
	 * is on.
	 */
	private String getSelectedFilterAction() {
		String s = null;
		if (m_actionMovieTicketing > 1) {
			this.actionType = 3; 
			s = "movie_ticketing";
		}
		else if (m_actionScheduling > 1) {
			this.actionType = 4; 
			s = "scheduling";
		}
		else if (m_actionReservation > 1) {
			this.actionType = 1; 
			s = "reservations";
		}
		else if (m_actionOrderOnline > 1) {
			this.actionType = 2; 
			s = "order_online";
		}
		return s;
	}
	
	/**
	 * A BBB filter of 2 or more becomes a grade-display filter; otherwise the method returns null.
	 */
	private String getSearchFilter() {
		String filter = null;
		if (m_actionBBB > 1)
			filter = "bbb_grade_display:1";
		return filter;
	}

	/**
	 * Shows the network retry panel only for the "network" error and returns whether it did. The
	 * map stays visible only when the list reports more than one row, and the header margin
	 * follows that choice.
	 */
	private boolean showNetworkError() {
		boolean result = false;
		if (m_errMsg != null && m_errMsg.compareToIgnoreCase("network") == 0) {
			int topMargin;
			boolean bShowMap;
			
			m_mapListView.setVisibility(View.VISIBLE);
			result = true;
			bShowMap = (m_listView.getCount() > 1);
			topMargin = bShowMap ? 16 : 0;
			m_mapListView.showMap(bShowMap);
			TextView tv = (TextView) findViewById(R.id.business_srp_no_result_header);
			tv.setText("Uh oh. Minor network issue.");
			tv.setTextSize(18);
			((ViewGroup.MarginLayoutParams) tv.getLayoutParams()).topMargin = ViewUtil.convertDp(topMargin, this);
			tv = (TextView) findViewById(R.id.business_srp_no_result_subheader);
			tv.setText("We couldn't complete your request.");
			((ViewGroup.MarginLayoutParams) tv.getLayoutParams()).topMargin = ViewUtil.convertDp(2, this);
			// The refresh link queues the first page again through onClick.
			View v = findViewById(R.id.business_srp_no_result_refresh);
			v.setOnClickListener(this);
			v.setVisibility(View.VISIBLE);
			notifyListChanged();
			m_listView.end();
			findViewById(R.id.business_srp_no_result).setVisibility(View.VISIBLE);
			findViewById(R.id.business_srp_no_result_restaurant_again).setVisibility(View.GONE);
			findViewById(R.id.business_srp_no_result_change_location).setVisibility(View.GONE);
		}
		return result;
	}

	/**
	 * Treats a missing result or zero downloaded businesses as no results, shows the chain or
	 * general panel, and stops infinite scrolling.
	 */
	private boolean showNoResults() {
		boolean result = false;
		if (m_syndicationExtra == null || m_syndicationExtra.totalDownloaded <= 0) {
			if (isChainSearch())
				showChainSearchNoResults();
			else
				showNoResultPageView();
			findViewById(R.id.business_srp_no_result_refresh).setVisibility(View.GONE);
			m_mapListView.setVisibility(View.VISIBLE);
			notifyListChanged();

			m_listView.end();
			result = true;
		}
		return result;
	}

	/**
	 * The top-rated variant names the city and state, or "your location" when the city is empty,
	 * and offers a location change; other searches show a general message and an add-business
	 * link.
	 */
	private void showNoResultPageView() {
	    m_mapListView.showMap(false);
        if(m_isPTATopBusinessSRP){
            TextView tv = (TextView) findViewById(R.id.business_srp_no_result_header);
            String location = TextUtils.isEmpty(Data.appSession().getLocation().city)?"your location":String.format("%s, %s", Data.appSession().getLocation().city, Data.appSession().getLocation().state.trim());
            tv.setText(String.format(getString(2131165636), location));
            tv.setTextSize(16);
        
            TextView tv1 = (TextView) findViewById(R.id.business_srp_no_result_subheader);
            tv1.setText(getString(2131165731));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(ViewUtil.convertSp(16, this), ViewUtil.convertSp(32, this), 0, 0);
            tv1.setLayoutParams(lp);
        
            TextView tv2 = (TextView) findViewById(R.id.business_srp_no_result_change_location);
            tv2.setVisibility(View.VISIBLE);
            tv2.setOnClickListener(this);
	    } else {
            TextView tv = (TextView) findViewById(R.id.business_srp_no_result_header);
            tv.setText(getString(R.string.sorry_srp_found_no_results));
            tv.setTextSize(16);
        
            findViewById(R.id.business_srp_no_result_restaurant_again).setVisibility(View.VISIBLE);
            findViewById(R.id.business_srp_no_result_restaurant_again).setOnClickListener(this);
        }
		findViewById(R.id.business_srp_no_result).setVisibility(View.VISIBLE);
	}
	
	/**
	 * When a chain search has no hits, opens the map taller than usual and starts watching camera
	 * moves, so panning far enough can start another search through checkRedoSearch. It reads the
	 * map projection, so m_map must be ready.
	 */
	private void showChainSearchNoResults() {
		Spanned span;

		TextView tv = (TextView) findViewById(R.id.business_srp_chain_no_result);
		span = Html
				.fromHtml(String
						.format("There are no results for \"<b><font color='#383836'>%s</font></b>\" near this location. Try panning the map to find locations.",
								m_what));
		tv.setText(span);
		tv.setVisibility(View.VISIBLE);

		tv = (TextView) findViewById(R.id.business_srp_chain_no_result_other_term);
		tv.setOnClickListener(this);
		if (m_chainNearbyCategory != null) {
			span = Html
					.fromHtml(String
							.format("Or, we can look for \"<b><font color='#067AB4'>%s</font></b>\" at this location.",
									m_chainNearbyCategory));
			tv.setText(span);
			tv.setVisibility(View.VISIBLE);
		} else
			tv.setVisibility(View.GONE);

		findViewById(R.id.business_srp_no_result_restaurant_again).setVisibility(
				View.GONE);

		// A frame that has not been laid out reports height 0, so it is measured first; the opened
		// height is then 1.5 times the frame height.
		View view = findViewById(R.id.map_frame_layout);
		if (view.getHeight() == 0)
			ViewUtil.measureAndLayout(view);
		mapSetOpenedHeight((int) (view.getHeight() * 1.5));
		m_mapListView.setMapOpen(true);
		// The current visible bounds become the reference that panning is measured against.
		m_cameraStartPos = m_map.getProjection().getVisibleRegion().latLngBounds;
		m_map.setOnCameraChangeListener(this);
	}

	/**
	 * Merges the latest search result into the list and returns true when it starts a new search.
	 * The first result after doNewSearch, with m_syndicationExtra still null, adopts the paging
	 * data, picks the ad queue and inserts a leading ad. Each page then adds its businesses,
	 * raises totalDownloaded, inserts an add-business placeholder every 40 businesses and appends
	 * one ad. For 25 results, pages of 10, 10 and 5 give totals of 10, 20 and 25; the short last
	 * page sets totalAvailable to 25 and stops infinite scrolling.
	 */
	private boolean saveSyndicationData() {
		// The list is invalidated first because its rows are about to shift.
		notifyListInvalidated();
		boolean newSearch = false;
		BusinessSearchResult newResult = Data.srpSession()
				.getBusinessSearchResult();
		if (m_syndicationExtra == null) {
			if (newResult != null) {
				m_syndicationExtra = newResult.syndicationExtra;
				m_showTopRecommended = newResult.showTopRecommended;
			}
			newSearch = true;
			if (m_syndicationExtra != null)
				FacebookHelper.getInstance(this).facebookEventLog(this, "Searches_Performed", m_syndicationExtra.code);
			m_businessSRPAds = null;
			// The ad queue is kept only when the first page also returned businesses.
			if (newResult != null && newResult.businesses != null && newResult.m_businessSRPAds != null
					&& newResult.m_businessSRPAds.size() > 0)
				m_businessSRPAds = newResult.m_businessSRPAds;
			appendAd(newResult);
		}

		if (newResult != null && newResult.businesses != null) {
			int numLastDownload = newResult.businesses.length;
			
			// Both lists get the new businesses; mNewItemsList later feeds the impression log.
			m_listItems.addAll(Arrays.asList(newResult.businesses));
			mNewItemsList.addAll(Arrays.asList(newResult.businesses));
			m_syndicationExtra.totalDownloaded += numLastDownload;
			// A page shorter than the limit means the server has nothing more, whatever total it
			// reported.
			if (numLastDownload < SRP_SEARCH_LIMIT)
				m_syndicationExtra.totalAvailable = m_syndicationExtra.totalDownloaded;
			// This is true when the running total lands on 40, 80 and so on.
			if (m_syndicationExtra.totalDownloaded % SRP_ADD_BUSINESS_INTERVAL == 0)
				appendAddBusiness(newResult);
 
			appendAd(newResult);
		}
		// More pages stay enabled only while fewer results than the available total have been
		// downloaded.
		if (m_syndicationExtra != null
				&& m_syndicationExtra.totalAvailable > m_syndicationExtra.totalDownloaded)
			m_listView.ready();
		else
			m_listView.end();
		notifyListChanged();
		if (newResult != null) {
			// A page view is logged for every page; the analytics part is added only on a new
			// search.
			loggingPageViews(newResult.requestId, newSearch);
			if (newResult.businesses != null) {
				// log impressions of the newly added items
				loggingImpression(mNewItemsList, newResult.requestId);
				mNewItemsList.clear();
			}
		}
		return newSearch;
	}

	 public Business getBusinessSRPAds() {
		// if it's SRP ad exceed depth, then use last ad
		if (m_businessSRPAds == null || m_businessSRPAds.size() <= 0)
			return null;
		Business ad;
		// Example: a queue of A, B and C yields A, B, C, C, C, because the last ad stays queued
		// and is reused.
		if (m_businessSRPAds.size() > 1) 
		   ad = m_businessSRPAds.poll();
		else
		   ad = m_businessSRPAds.peek(); 
		return ad;
	}
	 
	/**
	 * The placeholder becomes an inline add-business row; the top-rated variant never gets one.
	 */
	private void appendAddBusiness(BusinessSearchResult newResult) {
		if (newResult != null && newResult.businesses != null
				&& newResult.businesses.length > 0 && !m_isPTATopBusinessSRP) {
			Business addBusiness = new AddBusiness();
			m_listItems.add(addBusiness);
		}

	}

	 /**
	  * Appends a copy of the next ad after a non-empty page. Both the ad and its impression are
	  * cloned, and the copy gets a new random impression id, so reusing the last queued ad still
	  * logs distinct impressions. If cloning fails, the error is printed and no ad is added.
	  */
	 private void appendAd(BusinessSearchResult newResult) {
		 if (newResult != null && newResult.businesses != null && newResult.businesses.length > 0) {
		     Business adObject = getBusinessSRPAds();
	         if (adObject != null) {
	          try {
	            Business ad = (Business) adObject.clone();
	            String impressionId =  UUID.randomUUID().toString();
	            BusinessImpression impression = (BusinessImpression)adObject.impression.clone();
	            impression.impressionId = impressionId;
	            ad.impression = impression;
	            m_listItems.add(ad);
			    mNewItemsList.add(ad);
	          }
	          catch (CloneNotSupportedException e){
	        	  e.printStackTrace();
	          }  
  
		    }
	     }
	 }

	/**
	 * Redraws the screen after new data. saveData false is used when restoring; it treats the list
	 * as a new search without appending. The error and no-results panels short-circuit the rest.
	 */
	private void updateListings(boolean saveData, final int position) {
		boolean isNewSearch;
		if (saveData)
			isNewSearch = saveSyndicationData();
		else
			isNewSearch = true;

		findViewById(R.id.business_srp_frame_progress).setVisibility(View.GONE);
		if (!showNetworkError() && !showNoResults()) {
			isMovieSearch();
			m_mapListView.showMap(true);
			m_mapListView.setVisibility(View.VISIBLE);
			// With a ready map, a new search picks one of four layouts. Chain searches open the
			// map, a redo search reopens it around the first visible row, a closed map with an
			// unchanged term only refreshes the markers, and otherwise the map goes back to its
			// snippet height with the filter bar. Without a ready map the choice is left to
			// onMapReady.
			if (isNewSearch && m_mapReady) {
				mapClear();
				if (isChainSearch() && !m_mapListView.isMapOpened())
					m_mapListView.setMapOpen(true);
				else if (this.m_mapRedoSearch)
					processMapOpened();
				else if (m_mapState == 0 && !isChainSearch() && !m_isSearchTermChanged)
					mapUpdateMarkersAndZoomIn(true); // skip recenter map to current location
				else {
					mapSetupWhenMapReady(false);
					hideMapActionButtons();
					mapUpdateMarkersAndZoomIn(true);
					mapSetOpenedHeight(0);
					showFilterBar();
				}
			} else {
				m_updateMarkersWhenMapReady = true;
			}

			// Only one banner is shown, chosen in the order legal header, gas prices,
			// did-you-mean, then the quick-search check.
			if (isNewSearch && m_listItems.size() > 0) {
				if (m_syndicationExtra.showSearchDisclaimer) {
					m_headerLegal = new BusinessLegalItem(this, null);
					m_headerLegal.setData(m_what);
				} else if (m_syndicationExtra.gasPrices) {
					showGasPricesMessage();
				} else if (m_syndicationExtra.didYouMean != null) {
					showDidYouMeanMessage();
				} else {
					checkIfAddToQuickSearch();
				}
				// The scroll is posted so it runs after the list lays out the new rows.
				m_listView.post(new Runnable() {

					@Override
					public void run() {
						m_listView.setSelection(position);

					}
				});
			}

			// For voice searches, the term the server understood replaces the spoken one and is
			// added to search history.
			if (m_isVoiceSearch && m_syndicationExtra.searchedTerm != null) {
				m_what = m_syndicationExtra.searchedTerm;
				
				AutoSuggestBusinessAdapter   asba = new AutoSuggestBusinessAdapter(this);
				asba.addBusinessHistoryItem(UIUtil.capitalize(m_what));
			}
			
			// An open map with a visible popup is resized, with -1 meaning the height of the first
			// list item.
			if (m_mapListView.isMapOpened() && findViewById(R.id.srp_action_popup).getVisibility() == View.VISIBLE)
				mapSetOpenedHeight(-1);
		}
	}
	
	private void runTaskCheckAnimateSwipeToCall() {
		// Animate arrow only show once every month. 3 times total
		boolean showCallCoachscreen = Data.appSettings().coachscreenCallSRP().get();
		int counter = 0;
		if(!showCallCoachscreen) {
			if(!m_isSearchTermChanged)
				return;
			m_isSearchTermChanged = false;
			counter = Data.appSettings().srpSwipeToCallCounter().get();
			if(counter >= 3)
				return;
			long lastTime = Data.appSettings().srpSwipeToCallTimestamp().get();
			long currentTime = System.currentTimeMillis();
			if(currentTime - lastTime < 30L * 86400L * 1000)
				return;
			// On the third demo the timestamp is reset and counter becomes -1, so the stored
			// counter becomes 0 and the next cycle waits another 30 days. This method only stores
			// 0, 1 or 2, so the value 4 set by a swipe call or the got-it button is what stops the
			// demo for good.
			if(counter == 2){
				Data.appSettings().srpSwipeToCallTimestamp().set(currentTime);
				counter = -1;
			}
		}

		SwipeOptionsView swipeView = null;
		int childIdx = -1;
	    // Picks the first visible business row whose call swipe is enabled.
	    for(int i = m_listView.getFirstVisiblePosition(); i < m_listView.getLastVisiblePosition(); ++i) {
	    	View view = m_listView.getChildAt(i);
            if (view instanceof BusinessSwipeListItem) {
            	swipeView = (SwipeOptionsView) view;
            	if (!swipeView.isCallEnabled()) 
            		swipeView = null;
            	else {
            		childIdx = i;
            		break;
            	}
            }
	    }
	    
	    if(swipeView != null) {
			// The coach screen keeps the demo open and adds its buttons after 720 ms; the plain
			// demo opens the call swipe for 1200 ms and then closes it.
			if(showCallCoachscreen) {
				swipeView.setCallDemoOpen(true);
				showCallCoachscreen(childIdx);
				Tasks.execUIDelayed(new Runnable() {
					@Override
					public void run() {
						showCallCoachscreenButtons();
					}
				}, 720);
			} else {
				Data.appSettings().srpSwipeToCallCounter().set(counter + 1);
				swipeView.setCallDemoOpen(true);
				final SwipeOptionsView swipeViewFinal = swipeView;
				Tasks.execUIDelayed(new Runnable() {
					@Override
					public void run() {
						swipeViewFinal.setCallDemoOpen(false);
					}
				}, 1200);
			}
	    }		
	}
	
	/**
	 * Sizes three dimming bands around the chosen row. The upper band covers the action bar, any
	 * top-rated bars, the list margin and everything above the row; the middle band runs from this
	 * row's top to the next row's top, plus 2; the lower band fills the rest and never goes below
	 * 0. With a 168 px bar, no margin, a row top of 300, a next row top of 520 and a 1920 px
	 * screen, the bands are 467, 222 and 1231.
	 */
	private void showCallCoachscreen(int viewIdx) {
		View viewUpper = findViewById(R.id.coachscreen_call_upper);
		View viewMiddle = findViewById(R.id.coachscreen_call_middle);
		View viewLower = findViewById(R.id.coachscreen_call_lower);
	    View listItemView = m_listView.getChildAt(viewIdx);
	    int screenHeight = getWindowManager().getDefaultDisplay().getHeight();
		int headerbarHeight = (int) getResources().getDimension(R.dimen.abc_action_bar_default_height_material);
        View v = findViewById(R.id.search_filter);
        if (v.getVisibility() == View.VISIBLE && m_isPTATopBusinessSRP)
            headerbarHeight += (int) getResources().getDimension(R.dimen.srp_filter_bar_height);
        v = findViewById(R.id.business_top_reviews_category_selector);
        if (v.getVisibility() == View.VISIBLE && m_isPTATopBusinessSRP)
            headerbarHeight += v.getHeight();
	    
		ViewGroup.MarginLayoutParams lpListView = (ViewGroup.MarginLayoutParams) m_listView.getLayoutParams();
	    int listViewTopMargin = lpListView.topMargin;
	    int viewTop = listItemView.getTop();

	    RelativeLayout.LayoutParams lpUpper = (RelativeLayout.LayoutParams) viewUpper.getLayoutParams();
	    lpUpper.height = headerbarHeight + listViewTopMargin + viewTop;
	    lpUpper.height--; // hide border line
	    viewUpper.requestLayout();
	    
	    // view middle
	    View listItemViewAtSecondPosition = m_listView.getChildAt(viewIdx + 1);
	    int positionOfSecondListItem = listItemViewAtSecondPosition.getTop();
	    RelativeLayout.LayoutParams lpMiddle = (RelativeLayout.LayoutParams) viewMiddle.getLayoutParams();
	    lpMiddle.height = (positionOfSecondListItem - viewTop) + 2; // add 2 to hide the border
	    viewMiddle.requestLayout();
	    
	    // view lower
	    RelativeLayout.LayoutParams lpLower = (RelativeLayout.LayoutParams) viewLower.getLayoutParams();
	    lpLower.height = screenHeight - lpUpper.height - lpMiddle.height;
	    if(lpLower.height < 0)
	    	lpLower.height = 0;
	    viewLower.requestLayout();
	    
	    View viewText = findViewById(R.id.coachscreen_call_text);
	    viewText.setVisibility(View.VISIBLE);
	    View viewArrow = findViewById(R.id.coachscreen_call_arrow);
	    viewArrow.setVisibility(View.VISIBLE);
	    viewUpper.setVisibility(View.VISIBLE);
	    viewMiddle.setVisibility(View.VISIBLE);
	    viewLower.setVisibility(View.VISIBLE);
	    viewUpper.setOnClickListener(this);
	    viewLower.setOnClickListener(this);
	    viewText.setOnClickListener(this);
	    viewArrow.setOnClickListener(this);
	    viewMiddle.setOnClickListener(this);
	}
	
	/**
	 * Places the Got It button where it fits. Free upper space is the upper band minus the text,
	 * the arrow and 66 dp; it is used when it holds the 46 dp button plus 12 dp. Otherwise the
	 * lower band is used, and failing that the right corner at the bottom of the upper band. At
	 * density 1, with an upper band of 467, text of 60 and an arrow of 40, the free space is 301,
	 * so the button sits 127 px above the band bottom.
	 */
	private void showCallCoachscreenButtons() {
		Button btnClose = (Button) findViewById(R.id.coachscreen_call_close);
		btnClose.setVisibility(View.VISIBLE);
		Button btnGotIt = (Button) findViewById(R.id.coachscreen_call_gotit);
		btnGotIt.setVisibility(View.VISIBLE);
		
		View viewUpper = findViewById(R.id.coachscreen_call_upper);
		RelativeLayout.LayoutParams lpUpper = (RelativeLayout.LayoutParams) viewUpper.getLayoutParams();
		int lowerExtraSpace = findViewById(R.id.coachscreen_call_lower).getHeight();
		int upperExtraSpace = lpUpper.height - findViewById(R.id.coachscreen_call_text).getHeight() - findViewById(R.id.coachscreen_call_arrow).getHeight() - ViewUtil.convertDp(66, this);
		int btnGotItHeight = ViewUtil.convertDp(46, this);
		int height12dp = ViewUtil.convertDp(12, this);
		int height24dp = ViewUtil.convertDp(24, this);
		int minButtonArea = btnGotItHeight + height12dp;
		
		RelativeLayout.LayoutParams lpBtnGotIt = (RelativeLayout.LayoutParams) btnGotIt.getLayoutParams();
		if (upperExtraSpace >= minButtonArea) {
			lpBtnGotIt.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.coachscreen_call_upper);
			lpBtnGotIt.bottomMargin = (upperExtraSpace - btnGotItHeight) / 2;
		} else if (lowerExtraSpace >= minButtonArea) {
			lpBtnGotIt.addRule(RelativeLayout.ALIGN_TOP, R.id.coachscreen_call_lower);
			// In the lower band the top margin is capped at 24 dp.
			lpBtnGotIt.topMargin = Math.min(height24dp, (lowerExtraSpace - btnGotItHeight) / 2);
		} else {
			lpBtnGotIt.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.coachscreen_call_upper);
			lpBtnGotIt.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			lpBtnGotIt.rightMargin = height12dp;
			lpBtnGotIt.bottomMargin = height12dp;
		}
		
		
		btnClose.setOnClickListener(this);
		btnGotIt.setOnClickListener(this);
	}
	
	/**
	 * After each page arrives, schedules the swipe-to-call check only for the first page (1 to 10
	 * results) and only on devices that can place calls. A location entered by hand delays it by
	 * 500 ms, and that flag is used once.
	 */
	private void onListingsDownloaded() {
		updateListings(true, 0);
		if (m_syndicationExtra != null
				&& m_syndicationExtra.totalDownloaded > 0
				&& m_syndicationExtra.totalDownloaded <= SRP_SEARCH_LIMIT // first page only
				&& AppUtil.isTelephonyServiceEnabled(getApplicationContext())) {
			if (m_locationResolvedLater) {
				execUIDelayed(500L, BCTX_RUNTASK_CheckAnimateSwipeToCall);
				m_locationResolvedLater = false;
			} else
				execUI(BCTX_RUNTASK_CheckAnimateSwipeToCall);
		}
	}

	/**
	 * Reflects a MyBook change made elsewhere on the matching row. It searches from the first
	 * visible row down to the end, then upward from just above it, stops at the first match, and
	 * redraws only when a match was found.
	 */
	private void onMyBookUpdated(Object[] params) {
		boolean addedToMyBook = (Boolean) params[0];
		String ypId;
		if (addedToMyBook)
			ypId = Data.mipSession().getMyBookBusinessAdded();
		else
			ypId = Data.mipSession().getMyBookBusinessDeleted();

		if (ypId != null) {
			Business biz = null;
			int position = m_listView.getFirstVisiblePosition();

			for (; biz == null && position < m_listAdapter.getCount(); ++position)
				biz = isBusinessUpdatedWithMyBook(position, ypId, addedToMyBook);
			for (position = m_listView.getFirstVisiblePosition() - 1; biz == null
					&& position >= 0; --position)
				biz = isBusinessUpdatedWithMyBook(position, ypId,
						addedToMyBook);

			if (biz != null)
				notifyListChanged();
		}
	}

	/**
	 * Returns the organic business at that position when its id matches, setting its MyBook flag;
	 * ads and non-business rows return null.
	 */
	private Business isBusinessUpdatedWithMyBook(int position, String ypId, 
			                                     boolean addedToMyBook) {
		int viewType = m_listAdapter.getItemViewType(position);
		Business biz = null;
	
		if (viewType == VIEW_TYPE_BUSINESS || viewType == VIEW_TYPE_AD_MPL) {
			int listIdx = getListIdxByPosition(position);
			assert (listIdx >= 0);
			biz = (Business) m_listItems.get(listIdx);
			if (biz instanceof AdPPC || biz instanceof AdMPL || biz instanceof AdPMP)
			    biz = null;
			else if (biz.impression.ypId.compareTo(ypId) == 0)
				biz.inMyBook = addedToMyBook;
			else
				biz = null;
		}
		return biz;
	}
	
	/**
	 * Used when the signed-in user changes; every organic and MPL row loses its MyBook flag.
	 */
	private void clearBusinessMybookTag() {
		// clear all business mybook flags
		for(int position=0; position < m_listAdapter.getCount(); ++position) {
			int viewType = m_listAdapter.getItemViewType(position);
			if(viewType == VIEW_TYPE_BUSINESS || viewType == VIEW_TYPE_AD_MPL) {
				int listIdx = getListIdxByPosition(position);
				assert(listIdx >=0);
				Business biz = (Business) m_listItems.get(listIdx);
				biz.inMyBook = false;
			}
		}
		
		notifyListChanged();
	}

	/**
	 * Turns a browse category such as "All Bars & Clubs" into "browse_bars_and_clubs"; names that
	 * do not start with "All " are returned unchanged.
	 */
	private String convertCategoryToSearchTerm(String name) {
		if ("All ".regionMatches(0, name, 0, 4)) {
			name = name.substring(4);
			name = name.replace("&", "and");
			name = name.replace(" ", "_");
			name = name.toLowerCase();
			name = "browse_" + name;
		}
		return name;
	}

	/**
	 * Waits on the location screen for a location. When asked, a prompt is shown first, unless
	 * another dialog is already up, in which case the method returns without asking. A returned
	 * location starts a search with ads; cancelling finishes this screen.
	 */
	private void enterManualLocation(Object[] params) {
		try {
			boolean showPrompt = (Boolean) params[0];
			if (showPrompt) {
				DialogTask dt = new DialogTask(this);
				if (dt.isDialogInForeground())
					return;
				dt.setDialog(EnterManualLocationDialog.class);
				dt.execute();
			}
			ActivityResultTask art = new ActivityResultTask(this);
			art.setIntent(new LocationIntent(this));
			ActivityResultTask.ActivityResult result = art.execute();
			if (result.code == RESULT_OK && result.data != null) {
				Location location = (Location) result.data.getParcelableExtra("location");
				Data.appSession().setLocation(location);
				m_locationResolvedLater = true;
				execBG(BCTX_RUNTASK_NewSearch, true);
			} else
				finish();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fetches the next page without asking for ads again. totalDownloaded is exactly 10 only when
	 * the list moves to its second page, so the scroll event is logged once per search.
	 */
	@Override
	public void onInfiniteScrolled(InfiniteListView list) {
		execBG(BCTX_RUNTASK_NewSearch, false);
		if (m_syndicationExtra != null && m_syndicationExtra.totalDownloaded == 10) {
			// Log only once since going to second page
			loggingFirstInfiniteScrollClick();
		}
	}

	/**
	 * Makes the given map point the app location and, unless called for a MyBook chain switch,
	 * queues a new search. The geocoder supplies the city and state, with a fallback name when it
	 * fails; the coordinates always come from the point, and the source is set to 2.
	 */
	private void reverseGeoLocation(Object[] params) {
		LatLng pos = (LatLng) params[0];
		boolean myBookChainSearchOtherTermClicked = (Boolean) params[1];
		GoogleReverseGeoTask brgt = new GoogleReverseGeoTask(this);
		Location location = null;
		brgt.setLatitude(pos.latitude);
		brgt.setLongitude(pos.longitude);
		try {
			location = brgt.execute();
			location.fullName = UIUtil.formatAddress(null, location.city,
					location.state, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (location == null) {
			location = new Location();
			location.fullName = "Current Map Location";
		}
		location.latitude = pos.latitude;
		location.longitude = pos.longitude;
		location.accurate = true;
		location.source = 2;
		Data.appSession().setLocation(location);

		if (!myBookChainSearchOtherTermClicked)
			execUI(BCTX_RUNTASK_SearchAgain);
	}
	
	/**
	 * Geocodes the typed location and makes the first match the app location with source 1, which
	 * page-view logging reports as an entered location. The listener is added before the location
	 * is set so that the location event starts the search.
	 */
	private void runTaskGoogleGeoLocation() {
		GoogleGeoTask task = new GoogleGeoTask(this);
		task.setAddress(m_locationTxt);
		m_locationTxt = null;
		try {
			Location[] result = ((com.pelnonix.android.task.Task<Location[]>) task).execute();
			for(Location loc : result)
				loc.source = 1;
			if (result != null && result.length >= 0)
			{
				Data.appSession().addListener(this);
				Data.appSession().setLocation(result[0]);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}		

	/**
	 * Shows the rate-the-app dialog when no other dialog is up. The positive button opens the
	 * store page, and each of the three outcomes is recorded as a different user action.
	 */
	private void runTaskRatemePopup(Object[] params) {
		DialogTask dt = new DialogTask(this);
		if (!dt.isDialogInForeground()) {
			try {
				dt.setDialog(RateTheAppDialog.class);
				int clickId = dt.execute();

				if (clickId == DialogInterface.BUTTON_POSITIVE) {
					startActivity(BuildUtil.getStoreIntent(this,
							getPackageName()));
					Data.ypUserAction().addUserAction(
							YPUserAction.ACTION_ID.YPUserActionRatedTheApp, false, false);
				} else if (clickId == DialogInterface.BUTTON_NEGATIVE)
					Data.ypUserAction().addUserAction(
							YPUserAction.ACTION_ID.YPUserActionRefusedToRate, false, false);
				else
					Data.ypUserAction().addUserAction(
							YPUserAction.ACTION_ID.YPUserActionMayRateLater, false, false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void runTaskNotifyList() {
		if (m_listObserver != null)
			m_listObserver.onChanged();
	}

    /**
     * Asks for confirmation, deletes the business from MyBook, clears its flags and redraws the
     * list on the UI thread. It then informs a parent chain search, broadcasts the change and
     * shows a toast. Network errors show a network message; other failures show a general one.
     */
    private void runTaskBusinessDeleteRequest(Object[] params)
    {
    	m_errMsg = null;
    	
    	try {   
    		Business business = (Business) params[0];
    		DialogTask dt = new DialogTask(this);
    		dt.setDialog(MyBookDeleteBusinessDialog2.class);
    		int result = dt.execute();
            if (result == DialogInterface.BUTTON_POSITIVE)
            {
    			MyBookBusinessesDeleteTask mbbdt = new MyBookBusinessesDeleteTask(
    					this);
    			mbbdt.setYpid(business.impression.ypId);
    			mbbdt.execute();
    			business.inMyBook = false;
    			business.collections = null;
    			execUI(BCTX_RUNTASK_NotifyList);
    			notifyParentSRP(business.inMyBook, business.impression.ypId);
    			YPBroadcast.myBookBusinessRemoved(this, business, -1);
    	        YPBroadcast.myBookChanged(this);
    			showMyBookRemovedToast(business);
            }
		} catch (IOException e) {
			showMessageDialog("Uh oh. Minor network issue.");
			e.printStackTrace();
		} catch (Exception e) {
			showMessageDialog("Error. Please try again.");
			e.printStackTrace();
		}
    }
    
	/**
	 * Adds the business straight to its primary collection and copies the collections from the
	 * server's reply. Setting the added id in the MIP session also notifies onSessionChanged,
	 * which updates the matching row.
	 */
	private void runTaskMyBookDirectlyAdd(Object[] params) {
		Business business = (Business) params[0];
		try {
			String[] codes = new String[1];
			codes[0] = business.primaryCollection;
			MyBookBusinessesAddTask mbbat = new MyBookBusinessesAddTask(this);
			mbbat.setBusiness(business);
			mbbat.setCollections(codes);
			JSONObject jsonAdded = mbbat.execute();
			business.inMyBook = true;
			Business newBiz = Business.parse(jsonAdded);
			business.collections = newBiz.collections;

			execUI(BCTX_RUNTASK_NotifyList);
			Data.mipSession().setMyBookBusinessAdded(business.impression.ypId);
			YPBroadcast.myBookBusinessAdded(this, business, -1);
	        YPBroadcast.myBookChanged(this);
			showMyBookAddedToast(business.collections);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Toasts need the UI thread, so callers queue this with execUI.
	 */
	private void runTaskShowToast(Object[] params) {
		CharSequence message = (CharSequence) params[0];
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

	/**
	 * Reports a call to the tracking task; calls without an id are not reported.
	 */
	private void uploadCallTracking(Object[] params) {
		String phone = (String) params[0];
		String ypId = (String) params[1];
		if (ypId != null) {
			PhoneCallTrackingTask ctt = new PhoneCallTrackingTask(this);
			ctt.setPhoneNumber(phone);
			ctt.setYpId(ypId);
			try {
				ctt.execute();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Dispatches queued work by id. Before a search or reverse geocode the SRP session listener is
	 * added again, since the chain-locations click removes it; unknown ids go to the parent class.
	 */
	@Override
	public void runTask(int id, Object... params) {
		if (id == BCTX_RUNTASK_NewSearch || id == BCTX_RUNTASK_ReverseGeo)
			Data.srpSession().addListener(this);
		switch (id) {
		case BCTX_RUNTASK_NewSearch:
			downloadBusinessSRP(params);
			break;
		case BCTX_RUNTASK_ReverseGeo:
			reverseGeoLocation(params);
			break;
		case BCTX_RUNTASK_TrackSwipeToCall:
			uploadCallTracking(params);
			break;
		case BCTX_RUNTASK_SearchAgain:
			notifyListInvalidated();
			doNewSearch();
			break;
		case BCTX_RUNTASK_Listing_Complete:
			onListingsDownloaded();
			break;
		case BCTX_RUNTASK_MyBookUpdated:
			onMyBookUpdated(params);
			break;
		case BCTX_RUNTASK_RateMePopup:
			runTaskRatemePopup(params);
			break;
		case BusinessSRPActivity.BCTX_RUNTASK_BUSINESS_DELETE_REQUEST:
			 runTaskBusinessDeleteRequest(params);
			 break;
		case BCTX_RUNTASK_NotifyList:
			runTaskNotifyList();
			break;
		case BCTX_RUNTASK_MyBookDirectAdd:
			runTaskMyBookDirectlyAdd(params);
			break;
		case BCTX_RUNTASK_ShowToast:
			runTaskShowToast(params);
			break;
		case BCTX_RUNTASK_CheckAnimateSwipeToCall:
			runTaskCheckAnimateSwipeToCall();
			break;
		case BCTX_RUNTASK_ClearBusinessMyBookFlag:
			clearBusinessMybookTag();
			break;
		case BCTX_RUNTASK_GoogleGeo:
			runTaskGoogleGeoLocation();
			break;
		case BCTX_RUNTASK_ShowCategorySelectorView:
			showHideCategorySelectorView(m_topRatedSearchTerm, false);
			break;
		case BCTX_RUNTASK_EnterManualLocation:
			enterManualLocation(params);
			break;
		default:
			super.runTask(id, params);
		}
	}

	/**
	 * Ids passed to execBG and execUI and switched on in runTask.
	 */
	private static final int BCTX_RUNTASK_NewSearch = 1;
	private static final int BCTX_RUNTASK_ReverseGeo = 2;
	private static final int BCTX_RUNTASK_TrackSwipeToCall = 3;
	private static final int BCTX_RUNTASK_SearchAgain = 10;
	private static final int BCTX_RUNTASK_Listing_Complete = 11;
	private static final int BCTX_RUNTASK_MyBookUpdated = 13;
	private static final int BCTX_RUNTASK_RateMePopup = 15;
	private static final int BCTX_RUNTASK_BUSINESS_DELETE_REQUEST = 16;
	private static final int BCTX_RUNTASK_NotifyList = 17;
	private static final int BCTX_RUNTASK_MyBookDirectAdd = 18;
	private static final int BCTX_RUNTASK_ShowToast = 19;
	private static final int BCTX_RUNTASK_CheckAnimateSwipeToCall = 20;
	private static final int BCTX_RUNTASK_ClearBusinessMyBookFlag = 21;
	private static final int BCTX_RUNTASK_GoogleGeo = 22;
	private static final int BCTX_RUNTASK_ShowCategorySelectorView = 23;
	private static final int BCTX_RUNTASK_EnterManualLocation = 2000;
	// handled by the parent activity
	private static final int BCTX_RUNTASK_TripAdvisorPixel = 4000;

	/**
	 * Request codes that onActivityResult switches on.
	 */
	private static final int REQUEST_ORGANIZE_MYBOOK = 0;
	private static final int REQUEST_SRP_FILTER = 900;
	private static final int REQUEST_SRP_FILTER_RESTAURANT = 901;
	private static final int REQUEST_BUSINESS_TOP_RECOMMENDED_FILTER = 903;
	private static final int REQUEST_PTA_SELECTED_CATEGORY = 1000;

	/**
	 * Row types returned by the adapter; getViewTypeCount reports 6.
	 */
	private static final int VIEW_TYPE_HEADER = 0;
	private static final int VIEW_TYPE_ADD_BUSINESS = 1;
	private static final int VIEW_TYPE_AD_MPL = 2;
	private static final int VIEW_TYPE_AD_PPC = 3;
	private static final int VIEW_TYPE_BUSINESS = 4;
	private static final int VIEW_TYPE_AD_PMP = 5;

	/**
	 * Page size for every search request; getListIdxByPosition and getItemViewType also use it as
	 * the number of organic rows between ads.
	 */
	private static final int SRP_SEARCH_LIMIT = 10;
	/**
	 * An inline add-business row follows every 40 organic businesses.
	 */
	private static final int SRP_ADD_BUSINESS_INTERVAL = 40;
	
	/**
	 * Shows a tappable gas-prices banner and registers it with the screen's popup container;
	 * onPopupRemoved resizes the map when the banner goes away.
	 */
	private void showGasPricesMessage() {
		Spanned span;
		TextView tv = (TextView) findViewById(R.id.srp_action_message);
		span = Html
				.fromHtml("<b>Click to Get Gas Prices Nearby!</b>");

		tv.setText(span);

		findViewById(R.id.srp_action_button).setVisibility(View.GONE);

		View v = findViewById(R.id.srp_action_popup);
		v.setOnClickListener(this);
		v.setVisibility(View.VISIBLE);

		PopupScreenBase srpScreen = (PopupScreenBase) findViewById(R.id.business_srp_layout);
		srpScreen.setPopup(v, this);
	}

	/**
	 * Uses the same banner layout to offer the server's suggested term; a tap opens a new search
	 * for it.
	 */
	private void showDidYouMeanMessage() {
		Spanned span;
		TextView tv = (TextView) findViewById(R.id.srp_action_message);
		span = Html
				.fromHtml(String
						.format("Did you mean \"<b><u><font color='#FFFFFF'>%s</font></u></b>\" ?",
								m_syndicationExtra.didYouMean));

		tv.setText(span);

		findViewById(R.id.srp_action_button).setVisibility(View.GONE);

		View v = findViewById(R.id.srp_action_popup);
		v.setOnClickListener(this);
		v.setVisibility(View.VISIBLE);

		PopupScreenBase srpScreen = (PopupScreenBase) findViewById(R.id.business_srp_layout);
		srpScreen.setPopup(v, this);
	}

	/**
	 * Shows the filter bar for normal searches, sets the map state to 1 and refreshes the
	 * top-rated header.
	 */
	private void showFilterBar() {
		if (m_isPTATopBusinessSRP || isChainSearch())
			return;
		
		m_mapState = 1;
		View v = findViewById(R.id.search_filter);
		if (v.getVisibility() != View.VISIBLE) {
			findViewById(R.id.srp_action_button).setVisibility(View.GONE);
			v.setVisibility(View.VISIBLE);
			findViewById(R.id.search_filter).setOnClickListener(this);
		}
		updatePTAReviewFilter();
	}

	private void hideFilterBar() {
		if (!isChainSearch())
			findViewById(R.id.search_filter).setVisibility(View.GONE);
	}
	
	/**
	 * Returns Integer.MIN_VALUE without a promo, so the checks for a value of 0 or more treat that
	 * as no promo.
	 */
	private int getPTATopReviewBusinessPromoId(){
	    Promo promo = Data.appSession().getPromo();
	    return promo != null ? promo.id: Integer.MIN_VALUE;
	}

	/**
	 * Adds the top-rated header when the server asked for it and a promo exists; an existing
	 * header is removed and added again so it picks up the current heading. Otherwise the header
	 * text is hidden.
	 */
	private void updatePTAReviewFilter() {
		if (m_showTopRecommended) {
		    if (getPTATopReviewBusinessPromoId() >= 0) {
	            if (m_listView.getHeaderViewsCount() == 0)
	                addPTAHeaderView();
	            else {
	                m_listView.removeHeaderView(m_ptaTopRatedBar);
	                m_ptaTopRatedBar = null;
                    addPTAHeaderView();	                
	            }
		    }
        } else
			hidePTAReviewHeader();
	}

	/**
	 * Reuses the header when it exists; otherwise inflates it with the category in bold after the
	 * base text. The category comes from the first heading text, or "Businesses", and is stored as
	 * the tag that onClick passes to onClickPTATopReviewBar.
	 */
	private void addPTAHeaderView() {
		if(m_ptaTopRatedBar != null)
			showPTAReviewHeader();
		else {
			m_ptaTopRatedBar = getLayoutInflater().inflate(2130903293, m_listView, false);
			String base = getString(2131165629);
			String category = "Businesses";
			if (m_syndicationExtra.headingText != null && m_syndicationExtra.headingText.length > 0
					&& !TextUtils.isEmpty(m_syndicationExtra.headingText[0]))
				category = m_syndicationExtra.headingText[0];
			String tale = getString(2131165631) + category;
			SpannableStringBuilder str = new SpannableStringBuilder(base+tale);
			str.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), base.length(), base.length()+tale.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			TextView tv = (TextView)m_ptaTopRatedBar.findViewById(R.id.business_top_reviews_text_view);
			tv.setText(str);
			m_listView.addHeaderView(m_ptaTopRatedBar);
			m_ptaTopRatedBar.setTag(category);
	        m_ptaTopRatedBar.setOnClickListener(this);			
		}
	}
	
	/**
	 * Only the text is hidden; the header row stays in the list.
	 */
	private void hidePTAReviewHeader() {
		if (m_ptaTopRatedBar != null)
			m_ptaTopRatedBar.findViewById(R.id.business_top_reviews_text_view).setVisibility(View.GONE);
	}
	private void showPTAReviewHeader() {
		if (m_ptaTopRatedBar != null)
			m_ptaTopRatedBar.findViewById(R.id.business_top_reviews_text_view).setVisibility(View.VISIBLE);
	}

	/**
	 * The popup is registered with the popup container whether or not it is shown.
	 */
	private void checkIfAddToQuickSearch() {
		Spanned span;
		boolean addToQuickSearch = false;
		View v = findViewById(R.id.srp_action_popup);
		if (addToQuickSearch) {
			TextView tv = (TextView) findViewById(R.id.srp_action_message);
			span = Html.fromHtml(String.format(
					"Add a shortcut to \"<b><font color='#FFFFFF'>%s</font></b>\" ?", m_what));
			tv.setText(span);

			View addBtn = findViewById(R.id.srp_action_button);
			addBtn.setVisibility(View.VISIBLE);
			addBtn.setOnClickListener(this);
			v.setVisibility(View.VISIBLE);
		} else
			v.setVisibility(View.GONE);

		v.setOnClickListener(null);
		PopupScreenBase srpScreen = (PopupScreenBase) findViewById(R.id.business_srp_layout);
		srpScreen.setPopup(v, this);
	}

	/**
	 * Applies the results of screens opened for a result. For the general filter screen, a new
	 * search runs only when the sort, coupons or any action filter changed; an action extra
	 * missing from the reply counts as 0.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_ORGANIZE_MYBOOK:
			onActivityResultOptionsButton(resultCode, data);
			break;
		case REQUEST_SRP_FILTER:
			if (resultCode == RESULT_OK) {
				String sortBy = data.getStringExtra("sort");
				boolean dealsOnly = data.getBooleanExtra("dealsOnly", false);

				// Check if action filters are on
				if (sortBy.compareToIgnoreCase(m_sort) != 0
						|| m_dealsOnly != dealsOnly
						|| hasFilterChanged(data, "showTicketOnly", m_actionMovieTicketing) 
						|| hasFilterChanged(data, "reservation", m_actionReservation)
						|| hasFilterChanged(data, "orderOnline", m_actionOrderOnline)
						|| hasFilterChanged(data, "appointment", m_actionScheduling)
						|| hasFilterChanged(data, "bbbRating", m_actionBBB)) {
					// All filters are stored before doNewSearch, whose parseIntent(false) leaves
					// them unchanged.
					m_sort = sortBy;
					m_dealsOnly = dealsOnly;
					m_actionOrderOnline = data.getIntExtra("orderOnline", 0);
					m_actionScheduling = data.getIntExtra("appointment", 0);
					m_actionReservation = data.getIntExtra("reservation", 0);
					m_actionMovieTicketing = data.getIntExtra("showTicketOnly", 0);
					m_actionBBB = data.getIntExtra("bbbRating", 0);
					doNewSearch();
				}
			}
			break;
		case REQUEST_SRP_FILTER_RESTAURANT:
			if (resultCode == RESULT_OK) {
                
				// A BBB change on its own is stored without searching and is sent with the next
				// search.
				if (hasFilterChanged(data, "bbbRating", m_actionBBB) )
					m_actionBBB = data.getIntExtra("bbbRating", 0);
				
				String sortBy = data.getStringExtra("sort");
				boolean filterChanged = data.getBooleanExtra("filterChanged",
						false);
				if (sortBy.compareToIgnoreCase(m_sort) != 0 || filterChanged) {
					m_sort = sortBy;
					if (filterChanged) {
						m_restaurantFilterData = (RestaurantFilter) data
								.getParcelableExtra("restaurantFilter");
						// The new filter is written into the intent because doNewSearch reads it
						// back from there.
						getIntent()
								.putExtra("restaurantFilter",
										m_restaurantFilterData);
					}
					doNewSearch();
				}
			}
			break;
			
		case REQUEST_BUSINESS_TOP_RECOMMENDED_FILTER:
		    if(resultCode == RESULT_OK){
		        // A location picked from the no-results panel replaces the app location, and the
		        // search runs again.
		        findViewById(R.id.business_top_reviews_category_selector).setVisibility(View.GONE);
		        
		        Location location = (Location) data.getParcelableExtra("location");
		        Data.appSession().setLocation(location);
		        doNewSearch();
		    }
		    break;
		    
		case REQUEST_PTA_SELECTED_CATEGORY:
			if (resultCode == RESULT_OK) {
				String category = data.getStringExtra("topRatedCategory");
		        m_isPTATopBusinessSRP = !TextUtils.isEmpty(category)?true:false;
		        String what = data.getStringExtra("searchTerm");
		        // The category's term and name go into the intent so doNewSearch reads them as the
		        // new search.
		        getIntent().putExtra("searchTerm", what);
		        getIntent().putExtra("topRatedCategory", category);
		        doNewSearch();
			}
		    break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Missing extras read as 0.
	 */
	private boolean hasFilterChanged(Intent data, String filter, int currentValue)
	{
		int newValue = data.getIntExtra(filter, 0);
		return (currentValue != newValue)?true:false;
	}

	/**
	 * Applies the organizer screen's result to the first organic row with the same id; non-empty
	 * categories mean the business is in MyBook. When the organizer was opened by the add button
	 * and the business ended up in MyBook, the options coach screen is scheduled one second later.
	 */
	private void onActivityResultOptionsButton(int result, Intent data) {

		if (result == RESULT_OK) {
			Business business = (Business) data
					.getParcelableExtra("business");
			boolean invokedByAdd2MyBook = data.getBooleanExtra("invokedByAdd2MyBook", false);
			FavoriteCategory[] categories = null;
			boolean inMyBook;
			Parcelable[] parcels = data
					.getParcelableArrayExtra("categories");

			if (parcels != null) {
				categories = new FavoriteCategory[parcels.length];
				for (int i = 0; i < categories.length; ++i)
					categories[i] = (FavoriteCategory) parcels[i];
			}

			inMyBook = (categories != null && categories.length > 0);

			for (DataBlob d : m_listItems) {
				if (d instanceof AdPPC || d instanceof AdMPL || d instanceof AdPMP)
					continue;
				else if (d instanceof Business) {
					Business b = (Business) d;
					String ypId = b.impression.ypId;
					if (ypId.equals(business.impression.ypId)) {
						b.inMyBook = inMyBook;
						b.collections = categories;
						notifyParentSRP(inMyBook, ypId);
						break;
					}
				}
			}
			if (m_listObserver != null)
				m_listObserver.onChanged();
			if (invokedByAdd2MyBook && inMyBook && !m_isPTATopBusinessSRP) {
				final Business finalBusiness = business;
				Tasks.execUIDelayed(new Runnable() {
					@Override
					public void run() {
						showOptionsCoachScreen(finalBusiness);
					}
				}, 1000);
			}
		}

	}
	
	/**
	 * For chain searches the change is pushed through the MIP session, so any screen listening to
	 * it, such as the results screen that opened this one, can update the same business.
	 */
	private void notifyParentSRP(boolean addedFromParent, String ypId) {
		if(isChainSearch()) {
			if(addedFromParent)
				Data.mipSession().setMyBookBusinessAdded(ypId);
			else
				Data.mipSession().setMyBookBusinessDeleted(ypId);
		}
	}

	private void showMyBookAddedToast(FavoriteCategory[] categories) {
		CharSequence message = UIUtil.formatMybookAdded(categories);
		execUI(BCTX_RUNTASK_ShowToast, message);
	}

	private void showMyBookRemovedToast(Business business) {
		CharSequence message = UIUtil.formatMybookRemoved(business);
		execUI(BCTX_RUNTASK_ShowToast, message);
	}

	/**
	 * Runs only while the MyBook coach-screen setting is on. It closes a showing call coach
	 * screen, finds the visible row for the business by id (case-insensitive), opens its options
	 * and shows the overlay one second later. getChildAt returns null past the last child; null
	 * fails the instanceof test and is skipped.
	 */
	private void showOptionsCoachScreen(Business business) {
		if (Data.appSettings().coachscreenMyBookSRP().get()) {
			if(isCallCoachscreenShowing())
				onClickCallCoachscreen();
			int childIdx = -1;
			int totalVisible = m_listView.getLastVisiblePosition() - m_listView.getFirstVisiblePosition() + 1;
			int listIdx = 0;
			for(int i=0; i <= totalVisible; ++i) {
				View view = m_listView.getChildAt(i);
				if(!(view instanceof BusinessSwipeListItem))
					continue;
				// Row views carry their adapter position as the tag, set in getView.
				int position = (Integer) view.getTag();
				listIdx = getListIdxByPosition(position);
				if(listIdx >= 0) {
					DataBlob data = m_listItems.get(listIdx);
					if(data instanceof AdMPL || data instanceof AdPPC || data instanceof AdPMP || !(data instanceof Business))
						continue;
					Business iBiz = (Business) data;
					if(iBiz.impression.ypId.compareToIgnoreCase(business.impression.ypId) == 0) {
						childIdx = i;
						break;
					}
				}
			}
			if(childIdx != -1) {
				SwipeOptionsView swipeView = (SwipeOptionsView) m_listView.getChildAt(childIdx);
				swipeView.setOptionsOpen(true, true);				
				final int finalChildIdx = childIdx;
				final int finalListIdx = listIdx;
				Tasks.execUIDelayed(new Runnable() {
					@Override
					public void run() {
						showOptionsCoachScreen2(finalChildIdx, finalListIdx);
					}
				}, 1000);
			}
		}
	}

	/**
	 * Sizes the dimming bands around a 68 dp circle centered on the row, using a fresh measurement
	 * of the row. With a 300 px row and a 204 px circle, the upper band reaches 48 px into the
	 * row. The arrow and text go above the circle when the upper band is taller than 140 dp, and
	 * otherwise below it with a different image.
	 */
	private void showOptionsCoachScreen2(int viewIdx, int listIdx) {
		View viewUpper = findViewById(R.id.coachscreen_options_upper);
		View viewMiddle = findViewById(R.id.coachscreen_options_middle);
		View viewLower = findViewById(R.id.coachscreen_options_lower);
		int swippedItemHeight = getBusinessSwipeListItemHeight(listIdx);
		int screenHeight = getWindowManager().getDefaultDisplay().getHeight();
		int headerbarHeight = (int) getResources().getDimension(R.dimen.abc_action_bar_default_height_material);
        View v = findViewById(R.id.search_filter);
        if (v.getVisibility() == View.VISIBLE)
            headerbarHeight += (int) getResources().getDimension(R.dimen.srp_filter_bar_height);
        
		ViewGroup.MarginLayoutParams lpListView = (ViewGroup.MarginLayoutParams) m_listView.getLayoutParams();
	    int listViewTopMargin = lpListView.topMargin;
	    int viewTop = m_listView.getChildAt(viewIdx).getTop();
	    int circleHeight = ViewUtil.convertDp(68, this);
	    int diffHeight = (swippedItemHeight - circleHeight) / 2;
	    
	    RelativeLayout.LayoutParams lpUpper = (RelativeLayout.LayoutParams) viewUpper.getLayoutParams();
	    lpUpper.height = headerbarHeight + listViewTopMargin + viewTop + diffHeight;
	    viewUpper.requestLayout();

	    RelativeLayout.LayoutParams lpMiddle = (RelativeLayout.LayoutParams) viewMiddle.getLayoutParams();
	    lpMiddle.height = circleHeight;
	    viewMiddle.requestLayout();

	    RelativeLayout.LayoutParams lpLower = (RelativeLayout.LayoutParams) viewLower.getLayoutParams();
	    lpLower.height = screenHeight - lpUpper.height - lpMiddle.height;
	    if(lpLower.height < 0)
	    	lpLower.height = 0;
	    viewLower.requestLayout();
	    
	    View viewArrow = findViewById(R.id.coachscreen_options_arrow);
	    View viewText = findViewById(R.id.coachscreen_options_text);
	    RelativeLayout.LayoutParams lpArrow = (RelativeLayout.LayoutParams) viewArrow.getLayoutParams();
	    RelativeLayout.LayoutParams lpText = (RelativeLayout.LayoutParams) viewText.getLayoutParams();
	    int textArrowHeight = ViewUtil.convertDp(140, this);
	    if(lpUpper.height > textArrowHeight) {
		    lpArrow.addRule(RelativeLayout.ABOVE, R.id.coachscreen_options_middle);
		    lpArrow.topMargin = ViewUtil.convertDp(12, this);
		    lpArrow.bottomMargin = ViewUtil.convertDp(4, this);
		    viewArrow.requestLayout();
		    
		    lpText.addRule(RelativeLayout.ABOVE, R.id.coachscreen_options_arrow);
		    viewText.requestLayout();
	    } else {
		    lpArrow.addRule(RelativeLayout.BELOW, R.id.coachscreen_options_middle);
		    lpArrow.topMargin = ViewUtil.convertDp(4, this);
		    lpArrow.bottomMargin = ViewUtil.convertDp(12, this);
		    ((ImageView) viewArrow).setImageResource(2130838142);
		    viewArrow.requestLayout();
		    
		    lpText.addRule(RelativeLayout.BELOW, R.id.coachscreen_options_arrow);
		    viewText.requestLayout();
	    }
	    
	    viewUpper.setVisibility(View.VISIBLE);
	    viewMiddle.setVisibility(View.VISIBLE);
	    viewLower.setVisibility(View.VISIBLE);
	    findViewById(R.id.coachscreen_options_text).setVisibility(View.VISIBLE);
	    findViewById(R.id.coachscreen_options_arrow).setVisibility(View.VISIBLE);
	    viewUpper.setOnClickListener(this);
	    viewMiddle.setOnClickListener(this);
	    viewLower.setOnClickListener(this);
	}
	
	/**
	 * Turns the options coach screen off for good and closes any open swipe rows 100 ms later.
	 */
	private void onClickOptionsCoachscreen() {
		Data.appSettings().coachscreenMyBookSRP().set(false);
		findViewById(R.id.coachscreen_options_upper).setVisibility(View.GONE);
		findViewById(R.id.coachscreen_options_middle).setVisibility(View.GONE);
		findViewById(R.id.coachscreen_options_lower).setVisibility(View.GONE);
		findViewById(R.id.coachscreen_options_text).setVisibility(View.GONE);
		findViewById(R.id.coachscreen_options_arrow).setVisibility(View.GONE);
		Tasks.execUIDelayed(new Runnable() {
			@Override
			public void run() {
				closeOtherSwipeViews(null);
			}
		}, 100);
	}
	
	private boolean isOptionsCoachScreenShowing() {
		return findViewById(R.id.coachscreen_options_upper).getVisibility() == View.VISIBLE;
	}
	
	/**
	 * Does the same for the call coach screen, and also hides its close and got-it buttons.
	 */
	private void onClickCallCoachscreen() {
		Data.appSettings().coachscreenCallSRP().set(false);
		findViewById(R.id.coachscreen_call_upper).setVisibility(View.GONE);
		findViewById(R.id.coachscreen_call_middle).setVisibility(View.GONE);
		findViewById(R.id.coachscreen_call_lower).setVisibility(View.GONE);
		findViewById(R.id.coachscreen_call_text).setVisibility(View.GONE);
		findViewById(R.id.coachscreen_call_arrow).setVisibility(View.GONE);
		findViewById(R.id.coachscreen_call_close).setVisibility(View.GONE);
		findViewById(R.id.coachscreen_call_gotit).setVisibility(View.GONE);
		Tasks.execUIDelayed(new Runnable() {
			@Override
			public void run() {
				closeOtherSwipeViews(null);
			}
		}, 100);
	}

	/**
	 * Opens a new top-rated results screen for the same term, sort and restaurant filter, with
	 * back navigation.
	 */
	private void onClickPTATopReviewBar(String headerText){
        BusinessSRPIntent intent = new BusinessSRPIntent(this);
        intent.setSearchTerm(m_what);
        intent.setBackEnabled(true);
        intent.setTopRatedSrpData(headerText, true);
        intent.setSearchSort(m_sort);
        if(m_restaurantFilterData != null)
            intent.setRestaurantSearch(m_restaurantFilterData, m_restaurantType);
        startActivity(intent);	    
	}
	
	/**
	 * Opens the category picker only when the session has categories; the choice comes back as
	 * REQUEST_PTA_SELECTED_CATEGORY.
	 */
	private void onClickPTACategory(String category){
        List<TopRatedCategory> topRatedList =  Data.appSession().getTopRatedCategories();
        if (topRatedList != null && topRatedList.size() > 0) {
            TopRatedIntent intent = new TopRatedIntent(this);
            intent.setCurrentCategory(category);
            intent.setBackEnabled(true);
            startActivityForResult(intent, REQUEST_PTA_SELECTED_CATEGORY);
        }
	}

	private boolean isCallCoachscreenShowing() {
		return findViewById(R.id.coachscreen_call_text).getVisibility() == View.VISIBLE;
	}

	/**
	 * Routes session events to queued work. A location event removes this listener, so later
	 * location events are ignored until runTaskGoogleGeoLocation adds it back. An invalid location
	 * leads to manual entry unless a permission dialog is up or permission was denied. A finished
	 * search completes on the UI thread, and MyBook add or delete events update the matching row.
	 */
	@Override
	public void onSessionChanged(Session session, String type) {
		if (session instanceof AppSession) {
			if (AppSession.LOCATION.equals(type)) {
				session.removeListener(this);
				execBG(BCTX_RUNTASK_NewSearch, true);
			} else if (AppSession.LOCATION_INVALID.equals(type) && !AndroidPermissionManager.isPermissionDialogInForeground
				&& !AndroidPermissionManager.isLocationPermissionDenied(this)){
				session.removeListener(this);
		        execBG(BCTX_RUNTASK_EnterManualLocation, true);
			} else if (AppSession.USER.equals(type))
                 execUI(BCTX_RUNTASK_ClearBusinessMyBookFlag);
		} else if (session instanceof SRPSession) {
			if (SRPSession.BUSINESS_SRP.equals(type))
				execUI(BCTX_RUNTASK_Listing_Complete);
		} else if (session instanceof MIPSession) {
			if (MIPSession.MYBOOK_BUSINESS_ADDED.equals(type))
				execUI(BCTX_RUNTASK_MyBookUpdated, true);
			else if (MIPSession.MYBOOK_BUSINESS_DELETED.equals(type))
				execUI(BCTX_RUNTASK_MyBookUpdated, false);
		}
	}

	/**
	 * A visible coach screen is dismissed first; back leaves the screen only when none is showing.
	 */
	@Override
	public void onBackPressed() {
		if (isOptionsCoachScreenShowing())
			onClickOptionsCoachscreen();
		else if (isCallCoachscreenShowing())
			onClickCallCoachscreen();
		else
			super.onBackPressed();
	}

	/**
	 * Slides the view in from, or out to, one view-width to the right over 300 ms.
	 */
	private Animation showHideFromRightAnimation(View view, boolean show) {
		Animation animation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, show ? 1f : 0f,
				Animation.RELATIVE_TO_SELF, show ? 0f : 1f,
				Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
		animation.setStartTime(Animation.START_ON_FIRST_FRAME);
		animation.setDuration(300);
		return animation;
	}

	/**
	 * Handles every click this screen registers for, by view id.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.home_search_field: {
		    SearchIntent searchIntent = new SearchIntent(this);
			if(m_isMenuSearch)
                searchIntent.setSearchTypeMenu();
			else
				searchIntent.setLoggingProp7("search_results_search_term");
			startActivity(searchIntent);		
			break;
		}
		case R.id.search_filter:
			if (isChainSearch())
				break;
			// Restaurant searches, and results the server marks as restaurants, open the
			// restaurant filter screen; others open the general one. Each action extra is sent
			// only when the results support that action, as 1 for off and 2 for on.
			if(isRestaurantSearch() || isResultRestaurant()) {
				SRPFilterIntent intent = new SRPFilterIntent(this, m_sort,
						0);
				intent.setRestaurantFilterData(m_restaurantFilterData, m_restaurantType);
				if(hasBBBAction())
					intent.putExtra("bbbRating", m_actionBBB < 2 ? 1 : 2);
				startActivityForResult(intent,
						REQUEST_SRP_FILTER_RESTAURANT);
			} else {
				SRPFilterIntent intent = new SRPFilterIntent(this, m_sort,
						3);
				if(isMovieSearch())
					intent.putExtra("showTicketOnly", m_actionMovieTicketing < 2 ? 1 : 2);
				if(hasSchedulingAction())
					intent.putExtra("appointment", m_actionScheduling < 2 ? 1 : 2);
				if(hasReservationAction())
					intent.putExtra("reservation", m_actionReservation < 2 ? 1 : 2);
				if(hasOrederOnlineAction())
					intent.putExtra("orderOnline", m_actionOrderOnline < 2 ? 1 : 2);	
				if(hasBBBAction())
					intent.putExtra("bbbRating", m_actionBBB < 2 ? 1 : 2);
				startActivityForResult(intent, REQUEST_SRP_FILTER);
			}
			loggingFilterIconClick();
			break;
		case R.id.srp_action_popup:
			if (m_syndicationExtra != null) {
				if (m_syndicationExtra.gasPrices){
					startActivity(new GasSRPIntent(this));
					loggingGasPricesClick();
				} else if (m_syndicationExtra.didYouMean != null) {
					BusinessSRPIntent intent = new BusinessSRPIntent(this);
					intent.setSearchTerm(m_syndicationExtra.didYouMean);
					startActivity(intent);
				}
			}
			break;
		// Swaps the popup to a confirmation message and hides the button.
		case R.id.srp_action_button: {
			findViewById(R.id.srp_action_popup).setBackgroundResource(
					2130837600);
			TextView tv = (TextView) findViewById(R.id.srp_action_message);
			Spanned span = Html
					.fromHtml(String
							.format("<font color='#1F1F1F'>\"<b>%s</b>\" search added to shortcuts.</font>",
									m_what));
			tv.setText(span);
			findViewById(R.id.srp_action_button).setVisibility(View.GONE);
			break;
		}
		case R.id.business_listing:
			// Row taps are ignored while the call coach screen is showing.
			if (isCallCoachscreenShowing())
				break;
			onBusinessClicked((Integer) view.getTag());
			break;
		case R.id.option_menu_organize_my_book:
			onClickOptionsButtonOrganize(view);
			loggingOrganizeMybookClick(view);
			break;
		case R.id.business_srp_no_result_change_location: {
			Intent intent = new LocationIntent(this);
			startActivityForResult(intent, REQUEST_BUSINESS_TOP_RECOMMENDED_FILTER);
			break;
		}
		case R.id.business_srp_no_result_restaurant_again:
			processAddBusiness();
			break;
		case R.id.business_srp_no_result_refresh:
			findViewById(R.id.business_srp_no_result).setVisibility(View.GONE);
			findViewById(R.id.business_srp_frame_progress).setVisibility(View.VISIBLE);
			execBG(BCTX_RUNTASK_NewSearch, true);
			break;
		case R.id.business_srp_chain_more_location: {
			// This screen stops listening to SRP session results before opening the chain's other
			// locations; runTask adds the listener back before its next search or reverse geocode.
			Data.srpSession().removeListener(this);
			int position = (Integer) view.getTag();
			DataBlob data = getDataObjFromPosition(position);
			if (data instanceof Business) {
				Business business = (Business) data;
				BusinessSRPIntent intent = new BusinessSRPIntent(this);
				String chainSearchRadius = m_syndicationExtra.searchRadius;
				intent.setChainSearch(business.chainedValue, chainSearchRadius);
				intent.setActionBaseBtnClicked(actionType);  
				intent.setSearchTerm(business.name);
				intent.setBackEnabled(true);
				startActivity(intent);
				loggingChainMoreLocation();
			}
			break;
		}
		case R.id.business_srp_chain_no_result_other_term:
			// Switches to the nearby category offered by the chain no-results panel as a normal
			// search.
			getIntent().putExtra("searchTerm", m_chainNearbyCategory);
			Data.srpSession().setLastSearchTerm(m_chainNearbyCategory);
			turnOffChainSearch();
			doNewSearch();
			loggingChainNoResultsOtherTerm();
			break;
			
		case R.id.map_center_to_location:
			if (isOptionsCoachScreenShowing()) {
				onClickOptionsCoachscreen();
				break;
			}
			
			// Moves the camera to the device location; the my-location layer is enabled only when
			// location permission was granted.
			if (m_map.isMyLocationEnabled()) {
				android.location.Location mapCurLoc = m_map.getMyLocation();
				if (mapCurLoc != null) {
					LatLng llCurLoc = new LatLng(mapCurLoc.getLatitude(), mapCurLoc.getLongitude());
					m_map.moveCamera(CameraUpdateFactory.newLatLng(llCurLoc));
				}
			}
			break;
		case R.id.map_collapse:
			if (isOptionsCoachScreenShowing()) {
				onClickOptionsCoachscreen();
				break;
			}
			
			m_mapListView.setMapOpen(false);
			hideMapActionButtons();
			m_mapState = 0;
			break;
		// Searches around the camera center. The point is reverse-geocoded into the app location,
		// which queues a new search, and the flag makes updateListings reopen the map.
		case R.id.map_redo_search:
			if (isOptionsCoachScreenShowing()) {
				onClickOptionsCoachscreen();
				break;
			}
			
			this.findViewById(R.id.map_center_to_location).setVisibility(View.GONE);
			this.findViewById(R.id.map_redo_search).setVisibility(View.GONE);
			this.findViewById(R.id.business_srp_frame_progress).setVisibility(View.VISIBLE);
			execBG(BCTX_RUNTASK_ReverseGeo, m_map.getCameraPosition().target, false);
			m_mapRedoSearch = true;
			break;
		case R.id.option_menu_add_my_book:
			onClickOptionsButtonAdd2MyBook(view);
			loggingAddToMybookClick(view);
			break;
		case R.id.option_menu_delete_from_my_book:
			onClickDeleteButton(view);
			loggingRemoveMybookClick(view);
			break;
		case R.id.coachscreen_options_upper:
		case R.id.coachscreen_options_middle:
		case R.id.coachscreen_options_lower:
		case R.id.coachscreen_options_text:
		case R.id.coachscreen_options_arrow:
			onClickOptionsCoachscreen();
			break;
		// Falls through after setting the counter to 4, which ends the swipe-to-call demos, so the
		// coach screen is dismissed as well.
		case R.id.coachscreen_call_gotit:
			Data.appSettings().srpSwipeToCallCounter().set(4);
		case R.id.coachscreen_call_middle:
		case R.id.coachscreen_call_close:
			onClickCallCoachscreen();
			break;
		// The website link opens the detail screen, not the external URL.
		case R.id.business_website: {
			int pos = (Integer) view.getTag();
			DataBlob data = getDataObjFromPosition(pos);
			if (data instanceof Business) {
				Business business = (Business) data;
				startBusinessMIP(business);
				loggingBusinessNameClick(business, pos, true);
			}
			break;
		}
		// The action button carries the business itself as its tag.
		case R.id.business_scheduling: {
			Business business = (Business) view.getTag();
			onClickActionBaseButton(business);
			loggingActionBaseButtonClick(business);
			break;
		}
		case R.id.business_top_reviews_header:
		    onClickPTATopReviewBar((String)view.getTag());
		    loggingPTATopBuinsessFilterClick();
		    break;
		case R.id.business_top_reviews_category_selector:
		    onClickPTACategory((String)view.getTag());
		    loggingPTACategory();
		    break;
		default:
			break;
		}
	}

	/**
	 * Opens the add-business screen pre-filled with the current city and state.
	 */
	private void processAddBusiness() {
		AddBusinessIntent intent = new AddBusinessIntent(this);
		Location location = Data.appSession().getLocation();
		if (location != null) {
			intent.setCity(location.city);
			intent.setState(location.state);
		}
		startActivity(intent);
		loggingAddBusinessClick();
	}

	@Override
	public void onPopupTouched() {
		// Nothing
	}

	/**
	 * -1 makes mapSetOpenedHeight measure the first list item again, now that the popup no longer
	 * takes space.
	 */
	@Override
	public void onPopupRemoved() {
		mapSetOpenedHeight(-1);
	}
	
	/**
	 * Builds a throwaway row view of the item's type, lays it out and returns its measured height;
	 * an empty list gives 0.
	 */
	private int getBusinessSwipeListItemHeight(int listIdx) {
		int height = 0;
		if(m_listItems != null && m_listItems.size() != 0) {
			DataBlob data = (DataBlob) m_listItems.get(listIdx);
			View listItemView;
			if(data instanceof AdPPC) {
				listItemView = new PPCListItem(this, null);
				((PPCListItem) listItemView).setData((AdPPC) data, listIdx);
			} else if (data instanceof AdPMP) {
				listItemView = new PMPListItem(this, null);
				((PMPListItem) listItemView).setData((AdPMP) data);
			} else {
				listItemView = new BusinessSwipeListItem(this, false);
				((BusinessSwipeListItem) listItemView).setData((Business) data, m_cache, this.actionType);
			}
			ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(
					ViewGroup.MarginLayoutParams.MATCH_PARENT,
					ViewGroup.MarginLayoutParams.WRAP_CONTENT);
			listItemView.setLayoutParams(lp);
			ViewUtil.measureAndLayout(listItemView);
			height = listItemView.getMeasuredHeight();
		}
		return height;
	}
	
	/**
	 * Searches forward from the position, then backward, for the first row with a mappable
	 * business. A position of -1 means start at the first visible row, and -1 is returned when no
	 * row is found.
	 */
	private int getFirstMappableItemPosition(int position) {
		int mappablePosition = -1;

        if (position == -1)
        	position = m_listView.getFirstVisiblePosition();

		for (int i = position; i < m_listAdapter.getCount(); ++i)
			if (isListViewMappable(i)) {
				mappablePosition = i;
				break;
			}

		for (int i = position - 1; mappablePosition == -1 && i >= 0; --i)
			if (isListViewMappable(i)) {
				mappablePosition = i;
				break;
			}
		return mappablePosition;
	}

	/**
	 * Only organic business and MPL rows can be mapped, and only when the business is marked
	 * mappable.
	 */
	private boolean isListViewMappable(int position) {
		boolean bMappable = false;
		int viewType = m_listAdapter.getItemViewType(position);
		if (viewType == VIEW_TYPE_BUSINESS
				|| viewType == VIEW_TYPE_AD_MPL) {
			int listIdx = getListIdxByPosition(position);
			bMappable = (!m_listItems.isEmpty() && ((Business) m_listItems.get(listIdx)).mappable);
		}
		return bMappable;
	}
	
	private Business getMappableBusinessFromPosition(int position) {
		Business biz = null;
		int viewType = m_listAdapter.getItemViewType(position);
		if (viewType == VIEW_TYPE_BUSINESS
				|| viewType == VIEW_TYPE_AD_MPL) {
			int listIdx = getListIdxByPosition(position);
			biz = (Business) m_listItems.get(listIdx);
			if (biz == null || !biz.mappable)
				biz = null;
		}
		return biz;
	}

	/**
	 * Promotes a row to the large marker. The small marker at the new position is removed, the
	 * previous large marker is replaced by a small one keyed to its old position, and the new
	 * large marker is kept out of m_markersHash so marker clicks can tell it apart. The map is
	 * then shortened to leave room for that row's height.
	 */
	private void selectMapMarker(Marker marker, int position, Business biz) {
		if (marker != null) {
			m_markersHash.remove(marker);
			marker.remove();
		}
			
		if (m_selectedMarker != null && m_selectedPosition >= 0) {
			LatLng posOldBigMarker = m_selectedMarker.getPosition();
			m_selectedMarker.remove();
			Marker mk = m_map.addMarker(new MarkerOptions()
											.position(posOldBigMarker)
											.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_small))
											.visible(true));
			m_markersHash.put(mk, m_selectedPosition);
		}
		
		LatLng cameraPos = new LatLng(biz.latitude, biz.longitude);
		m_selectedMarker = m_map.addMarker(new MarkerOptions()
									           .position(cameraPos)
									           .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_large))
									           .visible(true));
		m_selectedPosition = position;

		ensureBigMarkerZOrder();
				
		int listItemHeight = getListItemHeightByPosition(position);
		mapSetOpenedHeight(listItemHeight);
	}
	
	/**
	 * Scans the marker map in order; returns null when the position has no small marker.
	 */
	private Marker findMapMarkerFromPosition(int position) {
		Marker marker = null;
		Set<Map.Entry<Marker, Integer>> set = m_markersHash.entrySet();
		Iterator<Map.Entry<Marker, Integer>> it = set.iterator();

		while (it.hasNext()) {
			Map.Entry<Marker, Integer> item = it.next();
			if (item.getValue().intValue() == position) {
				marker = item.getKey();
				break;
			}
		}
		
		return marker;
	}
	
	/**
	 * Returns a row height by building a fresh view for the position's type; -1, the loading row,
	 * is handled like a list item. The legal header is used as it is and not re-measured, so it
	 * reports its current height.
	 */
	private int getListItemHeightByPosition(int position) {
		int height = 0;
		
		View v = null;

		switch (m_listAdapter.getItemViewType(position)) {
		case -1:
		case VIEW_TYPE_AD_MPL:
		case VIEW_TYPE_AD_PPC:
		case VIEW_TYPE_BUSINESS:
		case VIEW_TYPE_AD_PMP:
		{
			int listIdx = getListIdxByPosition(position);
			DataBlob data = (DataBlob) m_listItems.get(listIdx);
			if(data instanceof AdPPC) {
				v = new PPCListItem(this, null);
				((PPCListItem) v).setData((AdPPC) data, position);
			} else if (data instanceof AdPMP) {
				v = new PMPListItem(this, null);
				((PMPListItem) v).setData((AdPMP) data);
			} else {
				v = new BusinessSwipeListItem(this, false);
				((BusinessSwipeListItem) v).setData((Business) data, m_cache, this.actionType);
			}
			break;
		}
		case VIEW_TYPE_HEADER:
			v = m_headerLegal;
			break;
		case VIEW_TYPE_ADD_BUSINESS:
			v = new AddBusinessListItem(this, null);
			break;
		default:
			break;
		}
	
		if (v != null) {
			if (v instanceof RelativeLayout) {
				ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(
						ViewGroup.MarginLayoutParams.MATCH_PARENT,
						ViewGroup.MarginLayoutParams.WRAP_CONTENT);
				v.setLayoutParams(lp);
			}
			if (v != m_headerLegal)
				ViewUtil.measureAndLayout(v);
			height = v.getHeight();
		}
		
		return height;
	}

	/**
	 * Prepares the opened map. It marks the page, draws markers around the first visible row,
	 * slides in the map buttons and lines up the list so the first real item sits at the top with
	 * its large marker. The scroll offset starts at the first child's top and adds the height plus
	 * one divider pixel of each header row it skips. The scroll runs after 305 ms, just after the
	 * 300 ms button animation.
	 */
	private void processMapOpened() {
		if (m_map != null) {
			hidePTAReviewHeader();
			SRPLogging.INSTANCE.setBusinessSRPPageName(3);
			int scrollByOffset = 0;
			mapUpdateMarkersAndZoomIn(false);
			ImageView mapCenterLocation = (ImageView) findViewById(R.id.map_center_to_location);
			if (mapCenterLocation.getVisibility() != View.VISIBLE) {
				mapCenterLocation.setVisibility(View.VISIBLE);
				mapCenterLocation.startAnimation(showHideFromRightAnimation(mapCenterLocation, true));
			}
			ImageView mapCollapse = (ImageView) findViewById(R.id.map_collapse);
			if (mapCollapse.getVisibility() != View.VISIBLE) {
				mapCollapse.setVisibility(View.VISIBLE);
				mapCollapse.startAnimation(showHideFromRightAnimation(mapCollapse, true));
			}
			if (m_listView.getChildAt(0) != null)
				scrollByOffset = m_listView.getChildAt(0).getTop();
			int position = m_listView.getFirstVisiblePosition();
			int listIdx = getListIdxByPosition(position);
			while (listIdx < 0) { // skip rows that are not list items
				scrollByOffset += (getListItemHeightByPosition(position) + 1);
				position++;
				if (position >= m_listAdapter.getCount())
					break;
				listIdx = getListIdxByPosition(position);
			}
			if (listIdx >= 0) {
				final int offsetFinal = scrollByOffset;
				Tasks.execUIDelayed(new Runnable() {
					@Override
					public void run() {
						m_listView.smoothScrollBy(offsetFinal, 0);
					}
				}, 305);

				hideFilterBar();
				DataBlob data = null;
				if (m_listItems.size() != 0) {
					data = (DataBlob) m_listItems.get(listIdx);
					// The marker is swapped only when the row is not already selected.
					if (m_selectedPosition != position) {
						Marker marker = findMapMarkerFromPosition(position);
						selectMapMarker(marker, position, (Business) data);
					}
				}
			}
		}
	}
	
	/**
	 * Logs the tap only when the map was closed; returning true reports it as handled.
	 */
	@Override
	public boolean onMapBarClicked() {
		if (!m_mapListView.isMapOpened()) 
			loggingMapOpenClick();
		return true;
	}

	@Override
	public void onMapOpened() {
		processMapOpened();
		this.m_mapState = 2;
	}

	/**
	 * Reads the previous state before resetting it to 0: an opened map is refit in snippet mode,
	 * and a state of 1 hides the filter bar.
	 */
	@Override
	public void onMapClosed() {
		hideMapActionButtons();
		updatePTAReviewFilter();
		if (m_mapState == 2) {
			mapUpdateMarkersAndZoomIn(false);
		} else if (m_mapState == 1)
			hideFilterBar();
		SRPLogging.INSTANCE.setBusinessSRPPageName(4);
		m_mapState = 0;
	}

	private void hideMapActionButtons() {
		ImageView mapCenterLocation = (ImageView) findViewById(R.id.map_center_to_location);
		if (mapCenterLocation.getVisibility() == View.VISIBLE) {
			mapCenterLocation.setVisibility(View.GONE);
			mapCenterLocation.startAnimation(showHideFromRightAnimation(mapCenterLocation, false));
		}
		ImageView mapCollapse = (ImageView) findViewById(R.id.map_collapse);
		if (mapCollapse.getVisibility() == View.VISIBLE) {
			mapCollapse.setVisibility(View.GONE);
			mapCollapse.startAnimation(showHideFromRightAnimation(mapCollapse, false));
		}
		ImageView redoButton = (ImageView) findViewById(R.id.map_redo_search);
		if (redoButton.getVisibility() == View.VISIBLE) {
			redoButton.setVisibility(View.GONE);
			redoButton.startAnimation(showHideFromRightAnimation(redoButton, false));
		}
	}

	@Override
	public void onMapExpanded() {
		m_listItemHeight = 0;
		showFilterBar();
		m_mapState = 1;
	}

	/**
	 * Sizes the map to fill the screen above the list item. The map height is the screen height
	 * minus the status bar, action bar, 40 dp popup, filter bar, category selector and item
	 * height; -1 means measure the first item, and 0 gives the map all the space. With 1920, 72,
	 * 168, no popup, a 120 filter bar and a 300 item, the map is 1260 px. The map buttons are then
	 * offset by the item height.
	 */
	private void mapSetOpenedHeight(int listItemHeight) {
		int screenHeight = getWindowManager().getDefaultDisplay().getHeight();
		int statusbarHeight = ViewUtil.getStatusBarHeight(this);
		int headerbarHeight = (int) getResources().getDimension(R.dimen.abc_action_bar_default_height_material);
		int ptaCategoryHeight = findViewById(R.id.business_top_reviews_category_selector).getVisibility() == View.VISIBLE ?
							  findViewById(R.id.business_top_reviews_category_selector).getHeight() : 0;	
		int filterBarHeight = findViewById(R.id.search_filter).getVisibility() == View.VISIBLE ?
				              findViewById(R.id.search_filter).getHeight() : 0;
		int messagingHeight = findViewById(R.id.srp_action_popup).getVisibility() == View.VISIBLE ?
				              ViewUtil.convertDp(40, this) : 0;
		
		if (listItemHeight < 0) {
			if (m_listItems.size() > 0)
				m_listItemHeight = getBusinessSwipeListItemHeight(0);
			else
				m_listItemHeight = 0;
		} else 
			m_listItemHeight = listItemHeight;
		final int mapHeight = screenHeight - statusbarHeight - headerbarHeight - messagingHeight - filterBarHeight - ptaCategoryHeight - m_listItemHeight;
		
		// The height is applied in a queued UI task rather than directly.
		Tasks.execUI(new Runnable() {
			@Override
			public void run() {
				m_mapListView.setMapHeight(mapHeight);	
			}
		});
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) findViewById(
				R.id.map_collapse).getLayoutParams();
		lp.bottomMargin = m_listItemHeight - ViewUtil.convertDp(33, this);
		
		RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) findViewById(
				R.id.map_center_to_location).getLayoutParams();
		lp1.bottomMargin = m_listItemHeight + ViewUtil.convertDp(33, this);

		RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) findViewById(
				R.id.map_redo_search).getLayoutParams();
		lp2.bottomMargin = m_listItemHeight + ViewUtil.convertDp(99, this);
	}

	/**
	 * Takes the map when it is ready and, when results arrived first, applies the same layout
	 * choice as updateListings.
	 */
	@Override
	public void onMapReady(GoogleMap googleMap) {
		m_map = googleMap;
		
		mapSetupWhenMapReady(m_isChainSearch);	
		if(m_updateMarkersWhenMapReady) {
			mapClear();
			if (isChainSearch() && !m_mapListView.isMapOpened())
				m_mapListView.setMapOpen(true);
			else if (this.m_mapRedoSearch)
				processMapOpened();
			else if (m_mapState == 0 && !isChainSearch() && !m_isSearchTermChanged)
				mapUpdateMarkersAndZoomIn(true); // skip recenter map to current location
			else {
				mapSetup(false);
				hideMapActionButtons();
				mapUpdateMarkersAndZoomIn(true);
				mapSetOpenedHeight(0);
				showFilterBar();
			}
			m_updateMarkersWhenMapReady = false;
		}
	}

	/**
	 * Wires up the map once it exists: buttons, marker and map clicks, and the info window
	 * adapter. The my-location dot is enabled only with permission, and the built-in location
	 * button is turned off because map_center_to_location does that job.
	 */
	private void mapSetupWhenMapReady(boolean isChainSearch)
	{
		if (m_map != null) {
			m_mapReady = true;
			findViewById(R.id.map_center_to_location).setOnClickListener(this);
			findViewById(R.id.map_redo_search).setOnClickListener(this);
			findViewById(R.id.map_collapse).setOnClickListener(this);
			
			if (AndroidPermissionManager.isLocationPermissionGranted(this))
				m_map.setMyLocationEnabled(true);
			m_map.getUiSettings().setMyLocationButtonEnabled(false);
			m_map.setOnMarkerClickListener(this);
			m_map.setOnMapClickListener(this);
			m_map.setInfoWindowAdapter(m_mapMarkerInfoWindowAdapter);
			
			mapSetOpenedHeight(0);			
			
			if (isChainSearch) {
				m_mapListView.setMapOpen(true);
				hideMapActionButtons();
			} else 
				mapShowCurrentLocation(true);
		}
	}
	
	/**
	 * Remembers the chain flag for onMapReady and requests the map; the fragment calls onMapReady
	 * when the map is ready.
	 */
	private void mapSetup(boolean isChainSearch) {
		m_isChainSearch = isChainSearch;
		
		SupportMapFragment mapSupportFragment = m_mapListView.getMapSupportFragment();
		mapSupportFragment.getMapAsync(this); // asynchronously wait for GoogleMap to be setup
	}

	/**
	 * Removes every small marker and the large one, forgets the selection and start bounds, and
	 * stops camera listening so later camera moves do not offer a redo search.
	 */
	private void mapClear() {
		Set<Marker> markerKeySet = m_markersHash.keySet();
		Iterator<Marker> it = markerKeySet.iterator();
		while (it.hasNext()) {
			Marker item = it.next();
			item.remove();
		}
		m_markersHash.clear();
		
		if (m_selectedMarker != null) {
			m_selectedMarker.remove();
			m_selectedMarker = null;
		}

		m_cameraStartPos = null;
		m_selectedPosition = -1;
		if (m_map != null)
			m_map.setOnCameraChangeListener(null);
	}

	/**
	 * Returns the point the map should include and, when asked to zoom, moves the camera there. A
	 * MyBook chain location is always shown at zoom 8.5. The app location is shown at zoom 12 with
	 * the center 0.02 degrees south of it, which places the location above the middle of the map.
	 * During a redo search the camera stays where the user left it.
	 */
	private LatLng mapShowCurrentLocation(boolean zoomIn) {
		LatLng curLocation = null;
		if (m_map != null) {
			mapClear();
			if ((zoomIn && !m_mapRedoSearch))
				m_mapListView.reset();
			
			LatLng myBookChainLocation = (LatLng) getIntent().getParcelableExtra("chainMyBookLocation");
			if (myBookChainLocation != null) {
				curLocation = myBookChainLocation;
				m_map.moveCamera(CameraUpdateFactory.newLatLngZoom(
						curLocation, 8.5f));
			} else {
				Location loc = Data.appSession().getLocation();
				if (loc != null) {
					curLocation = new LatLng(loc.latitude, loc.longitude);
					if (zoomIn && !m_mapRedoSearch) {
						LatLng center = new LatLng(loc.latitude - 0.02, loc.longitude);
						m_map.moveCamera(CameraUpdateFactory.newLatLngZoom(
								center, 12.0f));
					}
				}
			}
		}
		
		return curLocation;
	}
	
	/**
	 * Places small markers around a start row and frames them. Snippet mode starts at row 0;
	 * otherwise the start is the first mappable row near the top of the list. The window runs five
	 * rows past the start and then fills backward until ten markers are placed. Near the top it
	 * starts at row 1 (2 with a header) and runs ten rows past the first mappable row. With 25
	 * rows and a start of 12, markers go on rows 12 to 17 and then on 11 down to 8.
	 */
	private void mapUpdateMarkersAndZoomIn(boolean mapAsSnippet) {	
		if (m_map != null) {
			int startPosition = mapAsSnippet ? 0 : getFirstMappableItemPosition(-1);
			LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
			
			// The framing always includes the current or MyBook location.
			LatLng curLoc = mapShowCurrentLocation(false);
			if (curLoc != null)
				boundsBuilder.include(curLoc);
			
			if (startPosition == -1)
				startPosition = 0;
			
			int maxMarker = 10;
			int totalMarker = 0;

			startPosition = getFirstMappableItemPosition(startPosition);
			int maxNext = startPosition + (maxMarker / 2); // half for next
			if (maxNext >= m_listAdapter.getCount())
				maxNext = m_listAdapter.getCount() - 1;
			int maxPrev = maxNext - maxMarker;
			if (maxPrev <= 1) {
				maxPrev = 1;
				if (m_headerLegal != null)
					++maxPrev;
				maxNext = getFirstMappableItemPosition(maxPrev) + maxMarker;
				if (maxNext >= m_listAdapter.getCount())
					maxNext = m_listAdapter.getCount() - 1;
			}

			for (int i = startPosition; i != -1 && i <= maxNext; ++i) {
				if (isListViewMappable(i)) {
					addMarkerForPosition(i, boundsBuilder, !mapAsSnippet);
					++totalMarker;
				}
			}
			for (int i = startPosition - 1; i >= 0 && totalMarker < maxMarker; --i) {
				if (isListViewMappable(i)) {
					addMarkerForPosition(i, boundsBuilder, !mapAsSnippet);
					++totalMarker;
				}
			}
			
			Point point = new Point();
			getWindowManager().getDefaultDisplay().getSize(point);
			int mapWidth = point.x;
			int mapHeight = point.y;
			int statusbarHeight = ViewUtil.getStatusBarHeight(this);
			int headerbarHeight = (int) getResources().getDimension(R.dimen.abc_action_bar_default_height_material);
			mapHeight = mapHeight - statusbarHeight - headerbarHeight;
			
			LatLngBounds llBounds = null;
			// Building bounds with no points throws; the exception is caught and the camera is
			// left unchanged.
			try {
				llBounds = boundsBuilder.build();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (llBounds != null) {
				int boundsHeight;
				int verticalPadding;
				// An open map frames the markers in the space above the first item with 54 dp
				// padding; the closed snippet uses a 120 dp band with 29 dp padding.
				if (m_mapListView.isMapOpened()) {
					m_listItemHeight = getBusinessSwipeListItemHeight(0);
					boundsHeight = mapHeight - m_listItemHeight;
					verticalPadding = ViewUtil.convertDp(54, this);
				} else {
					m_listItemHeight = 0;
					boundsHeight = ViewUtil.convertDp(120, this);
					verticalPadding = ViewUtil.convertDp(29, this);
				}

                if (!isChainFromMyBook()) {
                    if (m_mapListView.isMapOpened()) {
                    	// Padding is dropped when the open area is 200 dp or less.
                    	int minHeightAllowed = ViewUtil.convertDp(200, this);
    					if (boundsHeight <= minHeightAllowed)
    						verticalPadding = 0;
    				}
                    m_map.moveCamera(CameraUpdateFactory.newLatLngBounds(
                            llBounds, mapWidth, boundsHeight, verticalPadding));
                }
				
				double lat = (llBounds.northeast.latitude + llBounds.southwest.latitude) / 2;
				double lng = (llBounds.northeast.longitude + llBounds.southwest.longitude) / 2;
				LatLng startPos = new LatLng(lat, lng);
				// Zoom is capped at 13 by re-centering on the midpoint of the bounds.
				if (m_map.getCameraPosition().zoom > 13.0f)
					m_map.moveCamera(CameraUpdateFactory.newLatLngZoom(startPos,
							13.0f));
				// An open map records the reference bounds for redo detection: the visible region
				// for MyBook chains, where a zero coordinate means the projection is not ready
				// yet, and the marker bounds otherwise. A closed map is shifted so the markers sit
				// in the visible band.
				if (m_mapListView.isMapOpened()) {
					if(isChainFromMyBook()) {
						m_cameraStartPos = m_map.getProjection().getVisibleRegion().latLngBounds;
						if(m_cameraStartPos.southwest.latitude == 0 || m_cameraStartPos.southwest.longitude == 0 || 
						   m_cameraStartPos.northeast.latitude == 0 || m_cameraStartPos.northeast.longitude == 0 )
							m_cameraStartPos = null;
					}
					else
						m_cameraStartPos = llBounds;
					m_map.setOnCameraChangeListener(this);
				} else
					mapMoveCenter(mapHeight, boundsHeight, lng);
				m_mapRedoSearch = false;
			}
		}
	}
	
	/**
	 * Shifts the closed map south so the framed markers move toward the top band of boundsHeight
	 * pixels. The shift is half the visible latitude span times (mapHeight − boundsHeight) /
	 * mapHeight; a 0.2 degree span with heights 1680 and 360 moves the center 0.0786 degrees. A
	 * zero edge latitude means the projection is not ready, so the method retries every 500 ms
	 * until it is.
	 */
	private void mapMoveCenter(final int mapHeight, final int boundsHeight, final double centerLng) {
		if (!m_mapListView.isMapOpened()) {
			LatLngBounds visibleBounds = m_map.getProjection().getVisibleRegion().latLngBounds;
			int delay;
			if (visibleBounds.northeast.latitude != 0 && visibleBounds.southwest.latitude != 0) 
				delay = 1;
			else
				delay = 500;
			Tasks.execUIDelayed(new Runnable() {
				@Override
				public void run() {
					LatLngBounds bigBounds = m_map.getProjection().getVisibleRegion().latLngBounds;
					if (bigBounds.northeast.latitude != 0 && bigBounds.southwest.latitude != 0) {
						double bigCenterLat = (bigBounds.northeast.latitude + bigBounds.southwest.latitude) / 2;
						double deltaLat = (bigBounds.northeast.latitude - bigBounds.southwest.latitude) * (mapHeight - boundsHeight) / (mapHeight * 2.0);
						LatLng center = new LatLng(bigCenterLat - deltaLat, centerLng);
						m_map.moveCamera(CameraUpdateFactory.newLatLng(center));
					} else
						mapMoveCenter(mapHeight, boundsHeight, centerLng);
				}
			}, delay);
		}
	}
	
	/**
	 * Adds a small marker for a mappable business row and keys it by position. MPL ads are left
	 * out of the framing bounds unless adsInBounds is true, which callers pass outside snippet
	 * mode.
	 */
	private Marker addMarkerForPosition(int position, LatLngBounds.Builder boundsBuilder, boolean adsInBounds) {
		Marker marker = null;
		
		Business biz = null;
		int viewType = m_listAdapter.getItemViewType(position);
		if (viewType == VIEW_TYPE_AD_MPL
				|| viewType == VIEW_TYPE_BUSINESS) {
			int listIdx = getListIdxByPosition(position);
			biz = (Business) m_listItems.get(listIdx);
			if (!biz.mappable)
				biz = null;
		}

		if (biz != null) {
			LatLng markerLatLng = new LatLng(biz.latitude, biz.longitude);
			if (!(biz instanceof AdMPL) || adsInBounds)
				boundsBuilder.include(markerLatLng);
			marker = m_map.addMarker(new MarkerOptions()
					.position(markerLatLng)
					.icon(BitmapDescriptorFactory
							.fromResource(R.drawable.marker_small))
					.visible(true));
			m_markersHash.put(marker, position);
		}
		return marker;
	}
	
	private void showBusinessAsTopmostInList(int position) {
		m_listView.setSelection(position);
	}

	/**
	 * Shows the info window on the large marker again; marker clicks that do not select a new
	 * business end here.
	 */
	private void ensureBigMarkerZOrder() {
		m_selectedMarker.setTitle("");
		m_selectedMarker.showInfoWindow();
	}

	/**
	 * Clicks on the large marker, on unknown markers or on rows that can no longer be mapped only
	 * refresh the large marker. A small marker scrolls its row to the top and, with the map open,
	 * becomes the large marker; with the map closed, the map is opened instead. Returning true
	 * stops the map's default click behavior.
	 */
	@Override
	public boolean onMarkerClick(Marker marker) {
		if (!m_markersHash.containsKey(marker))
			ensureBigMarkerZOrder();
		else {
			int mkPos = m_markersHash.get(marker).intValue();
			if (mkPos < 0)
				ensureBigMarkerZOrder();
			else {
				Business selectedBiz = getMappableBusinessFromPosition(mkPos);
				if (selectedBiz == null)
					ensureBigMarkerZOrder();
				else {
					showBusinessAsTopmostInList(mkPos);
					if (m_mapListView.isMapOpened()) {
						selectMapMarker(marker, mkPos, selectedBiz);
						loggingMapPinClick();
					}
					else {
						m_mapListView.setMapOpen(true);
						loggingMapOpenClick();
					}
				}
			}
		}
		return true;
	}
	
	@Override
	public void onMapClick(LatLng point) {
		if (!m_mapListView.isMapOpened()) {
			m_mapListView.setMapOpen(true);
			loggingMapOpenClick();
		}
	}
	
	@Override
	public void onCameraChange(CameraPosition camPos) {
		checkRedoSearch(camPos.target);
	}
	
	/**
	 * Offers a redo search when the camera center has moved more than 40 percent of the starting
	 * span on either axis. With start bounds from latitude 30.0 to 30.2, a new center at 30.19 is
	 * 0.09 from 30.1, and 9 exceeds 40 × 0.2 = 8, so it triggers. MyBook chain screens search
	 * again at once around the new visible region; other screens slide in the redo button, except
	 * in the top-rated variant.
	 */
	private void checkRedoSearch(LatLng newPos) {
		if (m_cameraStartPos != null && m_mapListView.isMapOpened() &&
			(!isChainSearch() || isChainFromMyBook())) {
			double startLat = (m_cameraStartPos.northeast.latitude + m_cameraStartPos.southwest.latitude) / 2;
			double startLng = (m_cameraStartPos.northeast.longitude + m_cameraStartPos.southwest.longitude) / 2;
			double origLatSpan = Math.abs(m_cameraStartPos.northeast.latitude - m_cameraStartPos.southwest.latitude);
			double origLngSpan = Math.abs(m_cameraStartPos.northeast.longitude - m_cameraStartPos.southwest.longitude);
			double latDelta = Math.abs(newPos.latitude - startLat);
			double lngDelta = Math.abs(newPos.longitude - startLng);

			if (100 * latDelta > MAP_REDO_SEARCH_PERCENT * origLatSpan || 100 * lngDelta > MAP_REDO_SEARCH_PERCENT * origLngSpan) {	
                if (isChainFromMyBook()) {
                    m_cameraStartPos = m_map.getProjection().getVisibleRegion().latLngBounds;
					LatLng newCenter = new LatLng((m_cameraStartPos.northeast.latitude + m_cameraStartPos.southwest.latitude) / 2, (m_cameraStartPos.northeast.longitude + m_cameraStartPos.southwest.longitude) / 2);
    				getIntent().putExtra("chainMyBookLocation", newCenter);
    				doNewSearch();
                } else {
                    View redoButton = findViewById(R.id.map_redo_search);
                    if (redoButton.getVisibility() != View.VISIBLE && !m_isPTATopBusinessSRP) {	
                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) redoButton.getLayoutParams();
                        lp.bottomMargin = m_listItemHeight + ViewUtil.convertDp(99, this);
                        Animation a = showHideFromRightAnimation(redoButton, true);
                        redoButton.startAnimation(a);
                        redoButton.setVisibility(View.VISIBLE);
                    }
                }
			}
		}

	}

	/**
	 * Opens the business detail screen with the current term.
	 */
	private void startBusinessMIP(Business business)
	{
		BusinessMIPIntent intent = new BusinessMIPIntent(this);
		intent.setBusiness(business);
		intent.setSearchTerm(m_what);
		startActivity(intent);
	}

	/**
	 * Handles taps on list rows. The top-rated header is a list header, so the position is lowered
	 * by one to match the adapter. Loading, legal and add-business rows are handled first; PPC ads
	 * dial, PMP ads open a web page, and other rows go to onBusinessClicked.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (m_listItems == null || m_listItems.size() == 0)
			return;

		if (m_ptaTopRatedBar != null)
			--position; //header offset
		
		int viewType = m_listAdapter.getItemViewType(position);
		if (viewType == -1) // Loading view end of list
			return;

		if (viewType == VIEW_TYPE_HEADER)
			return;
		else if (viewType == VIEW_TYPE_ADD_BUSINESS) {
			processAddBusiness();
			return;
		}

		int listIdx = getListIdxByPosition(position);
		DataBlob data = m_listItems.get(listIdx);
		if (data instanceof AddBusiness) {
			processAddBusiness();
		} else if (data instanceof AdPPC) {
			// The call is placed only on devices with telephony, but the tracking upload and the
			// user action are recorded in either case.
			if(AppUtil.isTelephonyServiceEnabled(getApplicationContext()))
				startActivity(AppUtil.getPhoneCallIntent(((AdPPC) data).phone));
			execBG(BCTX_RUNTASK_TrackSwipeToCall, ((AdPPC) data).phone, ((AdPPC) data).impression.ypId);
			Data.ypUserAction().addUserAction(YPUserAction.ACTION_ID.YPUserActionCalledBusiness, true, false);
			loggingPPCBusinessClick((AdPPC)data, position);
		} else if (data instanceof AdPMP) {
			WebViewIntent intent = new WebViewIntent(this);
			intent.setTitle(((AdPMP) data).name);
			intent.setUrl(((AdPMP) data).getDestinationUrl());
			startActivity(intent);
			loggingPMPBusinessClick((AdPMP)data, position);
		} else {
			onBusinessClicked(position);
		}
	}
	
	/**
	 * Returns null for positions outside the adapter or with a negative list index.
	 */
	private DataBlob getDataObjFromPosition(int pos) {
		DataBlob blob = null;
		if(pos >=0 && pos < m_listAdapter.getCount()) {
			int listIdx = getListIdxByPosition(pos);
			if (listIdx >= 0 && listIdx <= m_listItems.size())
				blob = m_listItems.get(listIdx);
		}
		return blob;
	}

	/**
	 * Businesses with an external link open it in a web view; others open the detail screen.
	 */
	private void onBusinessClicked(int pos) {
		DataBlob data = getDataObjFromPosition(pos);

		if (data instanceof Business) {
			Business business = (Business) data;
			if (business.externalUrl != null) {
				WebViewIntent intent = new WebViewIntent(this);
				intent.setTitle(business.name);
				intent.setUrl(business.externalUrl);
				startActivity(intent);
				loggingBusinessNameClick(business, pos, false);
			} else {
				startBusinessMIP(business);
				loggingBusinessNameClick(business, pos, false);
			}
		}
	}

	/**
	 * A swipe call dials, reports the call, closes other rows and sets the counter to 4 so no more
	 * swipe-to-call demos run.
	 */
	@Override
	public void onSwipeCall(View view) {
		DataBlob data = getDataObjFromPosition((Integer)view.getTag());
		if(data instanceof Business) {
		        Business business = (Business) data;
                startActivity(AppUtil.getPhoneCallIntent(business.phone));
                execBG(BCTX_RUNTASK_TrackSwipeToCall, business.phone, business.impression.ypId);
                closeOtherSwipeViews(view);
                loggingSwipeToCall(business);
                Data.appSettings().srpSwipeToCallCounter().set(4);
		}
	}

	@Override
	public void onSwipeOptions(View view, boolean open) {
		if (open)
			closeOtherSwipeViews(view);
	}

	@Override
	public void onSwipeDismiss(View view) {
		// Nothing
	}

    /**
     * When the MyBook coach screen was already seen and the business has a primary collection, the
     * business is added directly in the background; otherwise the organizer screen opens. The
     * button's grandparent is the swipe row, whose options are then closed.
     */
    private void onClickOptionsButtonAdd2MyBook(View view)
    {
        Business business = (Business) view.getTag();
        boolean businessSRPAdd2MyBookUI = Data.appSettings().coachscreenMyBookSRP().get();
        if (!businessSRPAdd2MyBookUI && business.primaryCollection != null) {
            execBG(BCTX_RUNTASK_MyBookDirectAdd, business);
			View parent = (View) view.getParent().getParent();
			((SwipeOptionsView) parent).setOptionsOpen(false, true);
        } else
        	onClickOptionsButtonOrganize(view);
        
        Data.ypUserAction().addUserAction(YPUserAction.ACTION_ID.YPUserActionAddedBusinessToMyBook, true, false);
        if (RateMeDialogUtil.showRateMeDialog())
            execBG(BCTX_RUNTASK_RateMePopup);
    }
 	
	/**
	 * Opens the organizer with the primary collection preselected; the result comes back as
	 * REQUEST_ORGANIZE_MYBOOK.
	 */
	private void onClickOptionsButtonOrganize(View view) {
		Business business = (Business) view.getTag();
		View v = (View) view.getParent().getParent();
		((SwipeOptionsView) v).setOptionsOpen(false, true);
		MyBookOrganizeIntent intent = new MyBookOrganizeIntent(this);
		intent.setBusiness(business);
		intent.selectPrimary(true);
		startActivityForResult(intent, REQUEST_ORGANIZE_MYBOOK);
	}
	
	private void onClickDeleteButton(View view) {
		Business business = (Business) view.getTag();
		execBG(BCTX_RUNTASK_BUSINESS_DELETE_REQUEST, business);
		View v = (View) view.getParent().getParent();
		((SwipeOptionsView) v).setOptionsOpen(false, true);
	}

	/**
	 * Opens the screen for the current actionType: 1 the booking page, 2 the ordering page, 3
	 * showtimes with ticketing when the business supports it, 4 the appointment page.
	 */
	private void onClickActionBaseButton(Business biz)
	{
		switch (this.actionType) {
		case 1:
			WebViewIntent intent = new WebViewIntent(this);
			intent.setTitle(getString(R.string.book_table_one_line));
			intent.setUrl(biz.features.actions.reservationURL);
			startActivity(intent);
			Data.ypUserAction().addUserAction(YPUserAction.ACTION_ID.YPUserActionBookedTable, true, false);
			break;
			
		case 2:
			WebViewIntent orderOnlineIntent = new WebViewIntent(this);
			orderOnlineIntent.setTitle(getString(R.string.order_online_one_line));
			orderOnlineIntent.setUrl(biz.features.actions.orderOnlineURL);
			startActivity(orderOnlineIntent);
			break;
			
		case 3:
			ShowtimesIntent showtimesIntent = new ShowtimesIntent(this);
			showtimesIntent.setBusiness(biz);
			showtimesIntent.setTicketingEnabled(biz.features == null ? false : biz.features.actions.isMovieTicketing);
			startActivity(showtimesIntent);
			break;
			
		case 4:
			WebViewIntent appointmentIntent = new WebViewIntent(this);
			appointmentIntent.setTitle(getString(R.string.book_appointment_one_line));
			appointmentIntent.setUrl(biz.features.actions.schedulingURL);
			startActivity(appointmentIntent);
			break;
			
		default:
			break;
		}
	}

	/**
	 * Closes the options and any call demo on every visible swipe row except the given one; null
	 * closes them all.
	 */
	private void closeOtherSwipeViews(View view) {
		int size = m_listView.getChildCount();
		for (int i = 0; i < size; ++i) {
			View child = m_listView.getChildAt(i);
			if (child != view && child instanceof SwipeOptionsView) {
				SwipeOptionsView item = (SwipeOptionsView) child;
				if (item.isOptionsOpen())
					item.setOptionsOpen(false, true);
				if (item.isCallOpenForDemo())
					item.setCallDemoOpen(false);
			}
		}
	}

	/**
	 * Adapter over m_listItems plus an optional legal header and trailing add-business row.
	 * Positions are mapped to list indexes with getListIdxByPosition, and the view built for a
	 * list row is chosen by the item's class.
	 */
	private class BusinessListAdapter implements ListAdapter {
		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}

		@Override
		public int getCount() {
			// An empty list gives 0 even when a header is set; otherwise the count is the items
			// plus the header plus the trailing row, e.g. 21 items with a header and a trailing
			// row give 23.
			int count = 0;
			if (m_listItems.size() > 0) {
				count = m_listItems.size();
				if (m_headerLegal != null)
					++count;
				if (showTailingAddBusinessItem())
					++count;
			}
			return count;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public int getItemViewType(int position) {
			// Positions past the end while the list is still loading report -1, the loading
			// footer.
			int count = getCount();
			if (position >= count && !m_listView.finishedLoading())
				return -1;
			
			if (position == 0 && m_headerLegal != null)
				return VIEW_TYPE_HEADER;
			else if (showTailingAddBusinessItem() && position >= count - 1)
				return VIEW_TYPE_ADD_BUSINESS;

			// The walk starts one past the header slot and advances ten positions per page. An ad
			// type is returned only when the item at the running index is an ad sitting exactly at
			// the requested position; any position the walk has passed is reported as a business.
			int i = (m_headerLegal == null) ? 0 : 1;
			int listItemIdx = 0;
			DataBlob data;

			i = i + 1;
			do {
				if (i > position)
					return VIEW_TYPE_BUSINESS;
				data = m_listItems.get(listItemIdx);
				if (data instanceof AdPPC || data instanceof AdMPL || data instanceof AdPMP) {
					if (i == position) {
						if (data instanceof AdPPC)
							return VIEW_TYPE_AD_PPC;
						else if (data instanceof AdPMP)
							return VIEW_TYPE_AD_PMP;
						else
							return VIEW_TYPE_AD_MPL;
					}
					++i;
					++listItemIdx;
				}
				i += SRP_SEARCH_LIMIT;
			} while (i < position);
			return VIEW_TYPE_BUSINESS;
		}

		@Override
		public int getViewTypeCount() {
			return 6;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isEmpty() {
			return (getCount() == 0);
		}

		@Override
		public boolean isEnabled(int position) {
			// The first row is disabled for chain searches.
			return (position != 0 || !isChainSearch());
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			// Only one observer is kept: registering replaces it, and unregistering clears it
			// whatever is passed.
			m_listObserver = observer;
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			m_listObserver = null;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = null;
			int viewType = getItemViewType(position);
			if (viewType == VIEW_TYPE_HEADER) {
				v = m_headerLegal;
			} else if (viewType == VIEW_TYPE_ADD_BUSINESS) {
				// Recycled views are reused only when they are of the needed class.
				if (convertView != null && convertView instanceof AddBusinessListItem)
					v = convertView;
				else
					v = new AddBusinessListItem(BusinessSRPActivity.this, null);
			} else {
				int listIdx = getListIdxByPosition(position);
				DataBlob data = m_listItems.get(listIdx);
				if(data instanceof AddBusiness) {
					v = new AddBusinessListItem(BusinessSRPActivity.this, null);
				} else if (data instanceof AdPPC) {
					if (convertView != null && convertView instanceof PPCListItem)
						v = convertView;
					else
						v = new PPCListItem(BusinessSRPActivity.this, null);
					((PPCListItem) v).setData((AdPPC) data, position);
					v.setTag(position);
				} else if(data instanceof AdPMP){
					if (convertView != null && convertView instanceof PMPListItem)
						v = convertView;
					else
						v = new PMPListItem(BusinessSRPActivity.this, null);
					((PMPListItem) v).setData((AdPMP) data);
					v.setTag(position);
				} else {
					Business biz = (Business) data;
					BusinessSwipeListItem item;

					// New business rows get the swipe listener, click listener and listing id
					// once; recycled rows keep them.
					if (convertView != null && convertView instanceof BusinessSwipeListItem)
						item = (BusinessSwipeListItem) convertView;
					else {
						item = new BusinessSwipeListItem(BusinessSRPActivity.this, false);
						item.setOnSwipeListener(BusinessSRPActivity.this);
						item.getSwipeView().setOnClickListener(BusinessSRPActivity.this);
						item.getSwipeView().setId(R.id.business_listing);
					}
					item.setOptionsEnabled(!(data instanceof AdMPL));
					item.setData(biz, m_cache, BusinessSRPActivity.this.actionType);
					// Both the row and its swipe view carry the position, which onClick,
					// onSwipeCall and the coach screens read back.
					item.setTag(position);
					item.getSwipeView().setTag(position);
					item.resetSwipedOpen();

					if (biz.chainedValue != null) {
						View view = item.findViewById(R.id.business_srp_chain_more_location);
						view.setOnClickListener(BusinessSRPActivity.this);
						view.setTag(position);
					} else
						item.findViewById(R.id.business_srp_chain_more_location).setVisibility(View.GONE);
					if (biz.externalUrl != null) {
						View view = item.findViewById(R.id.business_website);
						view.setOnClickListener(BusinessSRPActivity.this);
						view.setTag(position);
					}
					// All four action features use the same action button, tagged with the
					// business for onClickActionBaseButton.
					if (biz.features != null && biz.features.actions.hasScheduling) {
						View view = item.findViewById(R.id.business_scheduling);
						view.setOnClickListener(BusinessSRPActivity.this);
						view.setTag(biz);
					}
					if (biz.features != null && biz.features.actions.reservations) {
						View view = item.findViewById(R.id.business_scheduling);
						view.setOnClickListener(BusinessSRPActivity.this);
						view.setTag(biz);
					}
					if (biz.features != null && biz.features.actions.orderOnline) {
						View view = item.findViewById(R.id.business_scheduling);
						view.setOnClickListener(BusinessSRPActivity.this);
						view.setTag(biz);
					}
					if (biz.features != null && biz.features.actions.isMovieTicketing) {
						View view = item.findViewById(R.id.business_scheduling);
						view.setOnClickListener(BusinessSRPActivity.this);
						view.setTag(biz);
					}
					item.setCallEnabled(biz.phone != null && AppUtil.isTelephonyServiceEnabled(getApplicationContext()));

					// Organize and delete are shown for businesses already in MyBook; add is shown
					// for the rest.
					View button = item.findViewById(R.id.option_menu_organize_my_book);
					button.setOnClickListener(BusinessSRPActivity.this);
					button.setTag(biz);
					button.setVisibility(biz.inMyBook ? View.VISIBLE : View.GONE);
					button = item.findViewById(R.id.option_menu_add_my_book);
					button.setOnClickListener(BusinessSRPActivity.this);
					button.setTag(biz);
					button.setVisibility(biz.inMyBook ? View.GONE : View.VISIBLE);
					button = item.findViewById(R.id.option_menu_delete_from_my_book);
					button.setOnClickListener(BusinessSRPActivity.this);
					button.setTag(biz);
					button.setVisibility(biz.inMyBook ? View.VISIBLE : View.GONE);
					v = item;
				}
			}
			return v;
		}
	}

	/**
	 * Converts an adapter position into an index in m_listItems, or -1 for the legal header. The
	 * walk assumes each page is an optional ad followed by ten organic businesses, with one
	 * add-business placeholder after every 40. With a leading ad and no header, position 0 is the
	 * ad at index 0, position 5 is index 5 (the fifth business), position 11 is the second ad at
	 * index 11, and position 12 is index 12.
	 */
	private int getListIdxByPosition(int position) {
		if (position == 0 && m_headerLegal != null)
			return -1;

		int i = (m_headerLegal == null) ? 0 : 1;
		int numOrganic = 0;
		int listItemIdx = 0;
		DataBlob data;

		// An empty list maps every position to 0.
		if (m_listItems.size() != 0) {
			while (i <= position) {
				data = m_listItems.get(listItemIdx);
				if (data instanceof AdPPC || data instanceof AdMPL || data instanceof AdPMP) {
					if (i == position)
						return listItemIdx;
					++i;
					++listItemIdx;
				}
				int next = i + SRP_SEARCH_LIMIT;
				if (next >= position) {
					listItemIdx += position - i;
					return listItemIdx;
				}
				i += SRP_SEARCH_LIMIT;
				listItemIdx += SRP_SEARCH_LIMIT;
				numOrganic += SRP_SEARCH_LIMIT;
				// Add one for the add business item.
				if (numOrganic % SRP_ADD_BUSINESS_INTERVAL == 0) {
					++listItemIdx;
					++i;
				}
			}
			return listItemIdx;
		}
		return 0;
	}

	/**
	 * The trailing add-business row appears once everything is downloaded and the total is not a
	 * multiple of 40, because a multiple of 40 already got an inline row: 25 of 25 shows it, 40 of
	 * 40 does not.
	 */
	private boolean showTailingAddBusinessItem() {
		return !m_isPTATopBusinessSRP && m_listItems.size() > 0
				&& m_syndicationExtra.totalDownloaded == m_syndicationExtra.totalAvailable
				&& m_syndicationExtra.totalDownloaded % SRP_ADD_BUSINESS_INTERVAL > 0;
	}
	
	/**
	 * Counts full pages and adds one for a short last page: 20 of 50 downloaded is page 2, 25 of
	 * 25 is page 3, and an empty list is 0.
	 */
	private int getCurrentPageNumber(){
	    int pageNumber = 0;
	    if(m_listItems.size()>0){
	        pageNumber = m_syndicationExtra.totalDownloaded / SRP_SEARCH_LIMIT;
	        if(m_syndicationExtra.totalDownloaded == m_syndicationExtra.totalAvailable && 
	                        m_syndicationExtra.totalDownloaded % SRP_SEARCH_LIMIT >0 )
	            pageNumber++;
	    }
	   return pageNumber;
	}

	private void notifyListChanged() {
		if (m_listObserver != null)
			m_listObserver.onChanged();
	}

	private void notifyListInvalidated() {
		if (m_listObserver != null)
			m_listObserver.onInvalidated();
	}

	// ADMS/YPCST logging ///////////////////////////////////////////////////////////////////////////

	private String loggingGetAMDSPageName() {
	    // Chooses the analytics page name in order: MyBook chains (with no-result and map
	    // variants), chain, menu, open map, top-rated, then plain results.
	    return isChainFromMyBook() ? ((m_listItems == null || m_listItems.size() == 0) ? "search_results_mybook_chains_nearby_no_result"
                                          :  (m_mapListView.isMapOpened() ? "search_results_mybook_chains_nearby_map"
                                                                : "search_results_mybook_chains_nearby")) 
                              : (isChainSearch() ? "search_results_chain" 
                                     : (m_isMenuSearch ? "search_results_menu"
                                           : (m_mapListView.isMapOpened() ? "search_results_map" 
                                                  :(m_isPTATopBusinessSRP? "search_results_toprated" : "search_results"))));
	}
	
	private String loggingGetYPCSTPageId() {
	    
		// Returns "1" when nothing was downloaded; otherwise "3" for category searches, "2" for
		// name searches and "4" for any other search type.
		return (m_syndicationExtra != null && m_syndicationExtra.totalDownloaded != 0) ? 
		   (m_syndicationExtra.searchType.compareToIgnoreCase("CATEGORY_SEARCH") == 0 ? "3" : m_syndicationExtra.searchType.compareToIgnoreCase("NAME_SEARCH") == 0 ? "2" : "4") : "1";
	}

	/**
	 * Lists a row's features as a comma list without a trailing comma, e.g. a business with a
	 * coupon and a phone gives "coupon,phone"; returns null when there are none.
	 */
	private String loggingGetADMSBusinessFeature(Business biz) {
		StringBuilder sb = new StringBuilder();
		int idx;

		if (biz.couponFlag) 
			sb.append("coupon,");
		if(UIUtil.hasRestaurantMenu(biz))
			sb.append("menu,");
		if (biz.theaterId != null)
			sb.append("showtimes,");
		if (biz.photos != null)
			sb.append("photo,");
		if (biz.displayCategories != null)
			sb.append("category,");
		if(biz.rateable && biz.ratingCount > 0)
			sb.append("ratings,");
		if(biz.restaurantPrice > 0)
			sb.append("cost,");
		if(biz.chainedValue != null)
			sb.append("chain,");
		if(biz.externalUrl != null)
			sb.append("more_info_link,");
		if(biz.phone != null)
			sb.append("phone,");
		idx = sb.lastIndexOf(",");
		if(idx > 0)
			sb.deleteCharAt(idx);
		
		return (sb.length() == 0) ? null : sb.toString();
	}
	
	/**
	 * Collects the features found on any row into one comma list for page-view logging. It also
	 * queues the tracking pixel the first time a search shows a row with a rating above 0, records
	 * one action source per row while an action is selected, and adds "pmp" and "pta-toprated"
	 * when the SRP session and the promo call for them.
	 */
	private String loggingGetSRPUniqueFeatures() {	
		boolean coupon = false;
		boolean menu = false;
		boolean showtimes = false;
		boolean photo = false;
		boolean category = false;
		boolean ratings = false;
	    boolean chain = false;
	    boolean cost = false;
	    boolean more_info_link = false;
	    boolean phone = false;
	    boolean actionButton = false;
	    boolean tripAdvisor = false;
	    boolean bbb = false;
        Set<String> sources = new HashSet<String>();
        
		for (int i = 0; i < m_listItems.size(); ++i) {
			DataBlob data = (DataBlob) m_listItems.get(i);
			if (data instanceof Business) {
		        Business biz = (Business) data;
		        if(!coupon && biz.couponFlag)
		        	coupon = true;
		        if(!menu && UIUtil.hasRestaurantMenu(biz))
		        	menu = true;
				if (!showtimes && biz.theaterId != null)
					showtimes = true;
				if (!photo && biz.photos != null)
					photo = true;
				if (!category && biz.displayCategories != null)
					category = true;
				if(!ratings && biz.rateable && biz.ratingCount > 0)
					ratings = true;
				if(!chain && biz.chainedValue != null)
					chain = true;
				if(!cost && biz.restaurantPrice > 0)
					cost = true;
				if(!more_info_link && biz.externalUrl != null)
					more_info_link = true;
				if(!phone && biz.phone != null)
					phone = true;
				// A row with a rating above 0 marks tripadvisor; other rows are checked for a BBB
				// grade, and once both are found only the BBB check remains.
				if((tripAdvisor && bbb) || biz.tripAdvisor == null || !(biz.tripAdvisor.rating > 0)) {
					if(!bbb && biz.features != null && biz.features.bbb_grade != null)
						bbb = true;
				} else
					tripAdvisor = true; 
				if(this.actionType != 0 && !TextUtils.isEmpty(LogUtil.INSTANCE.getSourceCode(biz))) {
					actionButton = true;
		            sources.add(LogUtil.INSTANCE.getSourceCode(biz));
				}
			}
		}
		
		String clickSource = "";
		StringBuilder sb = new StringBuilder();
		if (coupon) sb.append("coupon,");
		if (menu) sb.append("menu,");
		if (showtimes) sb.append("showtimes,");
		if (photo) sb.append("photo,");
		if (category) sb.append("category,");
		if (ratings) sb.append("ratings,");
		if (cost) sb.append("cost,");
		if (chain) sb.append("chain,");
		if (more_info_link) sb.append("more_info_link,");
		if (phone) sb.append("phone,");
		if (tripAdvisor) sb.append("tripadvisor,");
		if (bbb) sb.append("bbb,");
		if (actionButton) {          
            switch (this.actionType) {
                case 1:
                	clickSource = "booktable";
                	break;
                case 2:
            	    clickSource = "orderonline";
            	    break;
                case 3:
            	    clickSource = "showtime-tickets";
            	    break;
                case 4:
            	    clickSource = "scheduling"; 
            	    break;
                default:
           	        break;
             }
            for(String source : sources)
                sb.append(clickSource).append("-").append(source).append(", ");
		}
		// The static flag limits the pixel to one per search across screens.
		if (tripAdvisor && !m_taTrackingPixelSent) {
			execBG(BCTX_RUNTASK_TripAdvisorPixel);
			m_taTrackingPixelSent = true;
		}
		if(Data.srpSession().getPmpAdAvailablity()&& !m_isPTATopBusinessSRP) 
		    sb.append("pmp,");
        if(getPTATopReviewBusinessPromoId()>=0&&!m_isPTATopBusinessSRP)
		    sb.append("pta-toprated,");
		int idx = sb.lastIndexOf(",");
		if(idx > 0)
			sb.deleteCharAt(idx);

		return (sb.length() == 0) ? null : sb.toString();
	}

    /**
     * Logs a page view for every page, and the analytics page view only on a new search. The
     * analytics bundle carries the page name, features, term, city and state, search kind, and
     * location source (0 current, 1 entered).
     */
    private void loggingPageViews(String requestId, boolean isNewSearch) {
    	if (isNewSearch) {
    	    Bundle adms = new Bundle();
    	    String pageName = loggingGetAMDSPageName();
            // The plain MyBook chain page name is reported as its map variant.
            if (pageName.equals("search_results_mybook_chains_nearby")) {
                pageName = "search_results_mybook_chains_nearby_map";
            }
    	    adms.putString("pageName", pageName);
    
    	    if (loggingGetSRPUniqueFeatures() != null) {
    	        adms.putString("prop60", loggingGetSRPUniqueFeatures());
    	    }
    	    
            if(m_isPTATopBusinessSRP){
                adms.putString("events", "event53");
                adms.putString("prop27", "promo_rating");                
            }
    	    else
                adms.putString("events", "event1");
            Promo promo = Data.appSession().getPromo();
            if(promo != null)
                adms.putString("prop69", String.valueOf(promo.id));
    	    Location loc = Data.appSession().getLocation();
    	    if (loc != null) {
    	        if (loc.source == 0)
    	            adms.putString("prop3", "current_location");
    	        else if (loc.source== 1)
    	            adms.putString("prop3", "entered_location");
    	        
    	        StringBuilder sb = new StringBuilder();
    	        if (!TextUtils.isEmpty(loc.city)) {
    	            sb.append(loc.city);
    	            sb.append(", ");
    	        }
    	        if (!TextUtils.isEmpty(loc.state))
    	            sb.append(loc.state);
    
    	        // Falls back to the full location name when both the city and the state are empty.
    	        if (sb.length() > 0)
    	            adms.putString("prop2", sb.toString());
    	        else
    	            adms.putString("prop2", loc.fullName);
    	    }
    	    if (m_what != null) {
    	        adms.putString("prop1", m_what);
    	    }
    	    if (m_isMenuSearch) {
    	        adms.putString("prop7", "menu_wizard_search_term");
    	    } else if (isRestaurantSearch()) {
    	        adms.putString("prop7", "restaurant_wizard_search_term");
    	    } else {
                String loggingProp7 = getIntent().getStringExtra("loggingProp7");
                if (loggingProp7 != null)
                    adms.putString("prop7", loggingProp7);
                else if (m_syndicationExtra != null && m_syndicationExtra.searchType != null)
                    adms.putString("prop7", m_syndicationExtra.searchType.compareToIgnoreCase("CATEGORY_SEARCH") == 0 ? "category_search_term"
                            : "name_search_term");
    	    }
    	    if (m_syndicationExtra != null && m_syndicationExtra.headingsCode != null) {
    	        adms.putString("prop20", m_syndicationExtra.headingsCode);
    	    }
    	    if (m_syndicationExtra != null && m_syndicationExtra.searchType != null) {
    	        adms.putString("prop50",m_syndicationExtra.searchType.compareToIgnoreCase("CATEGORY_SEARCH") == 0 ? "category" : "name");
    	    }
    	    
    	    Log.admsPageView(this, adms);
    	}
    	
        // The page number and request id are logged for every page, including later ones.
        int pageNumber = getCurrentPageNumber();
        String ypcstPageId = loggingGetYPCSTPageId();
        Log.INSTANCE.ypcstSetRequestId(this, ypcstPageId, requestId);
        Bundle ypcst = new Bundle();
        ypcst.putString("pageId", ypcstPageId);
        ypcst.putString("requestId", requestId);
        ypcst.putInt("page_number", pageNumber);
        Log.ypcstPageView(this, ypcst);
    }

    /**
     * Logs impressions for the rows added by the last page, with its page number and request id.
     */
    private void loggingImpression(ArrayList<DataBlob> newlistItems, String requestId) {   
        if(newlistItems == null ||  newlistItems.size() == 0)
            return;
        int pageNumber = getCurrentPageNumber();
        
        Bundle ypcst = new Bundle();
        ypcst.putString("moi", "116");
        ypcst.putInt("page_number", pageNumber);
        ypcst.putString("requestId", requestId);
        LogUtil.INSTANCE.logBusinessSRPYpcstImpression(ypcst, newlistItems, pageNumber);
        Log.ypcstImpression(this, ypcst);
    }

    private void loggingGasPricesClick() {
        Bundle adms = getADMSBundle("1814", loggingGetAMDSPageName());
        Log.admsClick(this, adms);

        Bundle ypcst = getYPCSTBundle("1814");
        Log.ypcstClick(this, ypcst);
    }
    
    /**
     * Picks the click id from whether the website link or the row was tapped, whether the row is
     * an MPL ad and whether it has an external link. The event is then tagged by tier 70 to 79 or
     * 90, by a "free" listing type, or by neither.
     */
    private void loggingBusinessNameClick(Business business, int position, boolean moreInfoClick) {
    	StringBuilder eb = new StringBuilder();
    	eb.append("event3");
    	String CLICK_ID;
    	if (moreInfoClick)
    	{
    		if (business instanceof AdMPL)
    			CLICK_ID = "1633";
    		else
    			CLICK_ID = "1600";
    	}
    	else
    	{
    		if (business instanceof AdMPL)
    			if (business.externalUrl != null)
    				CLICK_ID = "467";
    			else
    				CLICK_ID = "1633";
    		else
    		{
    			if (business.externalUrl != null)
    	            CLICK_ID = "1601";
    			else
    	            CLICK_ID = "1600";
    		}
    	}
    	
        Bundle adms = getADMSBundle(CLICK_ID, loggingGetAMDSPageName());
        if (business instanceof AdMPL)
        	adms.putString("prop26", "srp_ad_spot");
        
    	if (business instanceof AdMPL)
			eb.append(",event66");
    	else {
			if ((70 <= business.tier && business.tier <= 79) || (business.tier == 90))
				eb.append(",event68");
			else if ("free".equals(business.listingType))
				eb.append(",event67");
			else
				eb.append(",event66");
		}

        if (business.impression != null && business.impression.headingCode != null)
            adms.putString("prop65", business.impression.headingCode);
        adms.putString("prop63", Integer.toString(position));
        adms.putString("prop66", loggingGetADMSBusinessFeature(business));
      
        adms.putString("events", eb.toString());
        Log.admsClick(this, adms);

        Bundle ypcst = getYPCSTBundle(CLICK_ID);
        ypcst.putParcelable("business", business);
        ypcst.putBoolean("srp_business_clicked", true);
        Log.ypcstClick(this, ypcst);
    }

    private void loggingPPCBusinessClick(AdPPC adPPC, int position) {
        Bundle adms = getADMSBundle("1314", loggingGetAMDSPageName());
        adms.putString("events", "event3,event66");
        adms.putString("prop26", "srp_ad_spot");
        adms.putString("prop63", Integer.toString(position));
        Log.admsClick(this, adms);

        Bundle ypcst = getYPCSTBundle("1314");
        ypcst.putParcelable("adPPC", adPPC); 
        Log.ypcstClick(this, ypcst);
    }
    
    private void loggingPMPBusinessClick(AdPMP adPMP, int position) {
        Bundle adms = getADMSBundle("1600", "search_result");
        adms.putString("pagename", "search_result");
        adms.putString("prop26", "106");
        adms.putString("prop66", "pmp");
        adms.putString("events", "event3,event66");

        Log.admsClick(this, adms);

        Bundle ypcst = getYPCSTBundle("1600");
        ypcst.putParcelable("adPMP", adPMP);
        Log.ypcstClick(this, ypcst);
    }

    private void loggingFirstInfiniteScrollClick() {
        Bundle adms = getADMSBundle("132", loggingGetAMDSPageName());
        adms.putString("events", "event69");
        Log.admsClick(this, adms);

        Bundle ypcst = getYPCSTBundle("132");
        Log.ypcstClick(this, ypcst);
    }

    private void loggingChainMoreLocation() {
        Bundle adms = getADMSBundle("1815", loggingGetAMDSPageName());
        Log.admsClick(this, adms);

        Bundle ypcst = getYPCSTBundle("1815");
        Log.ypcstClick(this, ypcst);
    }

    private void loggingSwipeToCall( Business business) {
        Bundle adms = getADMSBundle("394", loggingGetAMDSPageName());
        adms.putString("events", "event3,event20,event66");
        Log.admsClick(this, adms);

        Bundle ypcst = getYPCSTBundle("394");
        ypcst.putParcelable("business", business);
        Log.ypcstClick(this, ypcst);
    }

    private void loggingAddToMybookClick(View view) {
        Business business = (Business) view.getTag();
        Bundle adms = getADMSBundle("471", loggingGetAMDSPageName());
        adms.putString("events", LogUtil.getClickEvents(business));
        Log.admsClick(this, adms);

        Bundle ypcst = getYPCSTBundle("471");
        ypcst.putParcelable("business", business);
        Log.ypcstClick(this, ypcst);
    }

    private void loggingOrganizeMybookClick(View view) {
        Business business = (Business) view.getTag();
        
        Bundle adms = getADMSBundle("513", loggingGetAMDSPageName());
        Log.admsClick(this, adms);

        Bundle ypcst = getYPCSTBundle("513");
        ypcst.putParcelable("business", business);
        Log.ypcstClick(this, ypcst);
    }
    
    private void loggingRemoveMybookClick(View view) {
        Business business = (Business) view.getTag();
        
        Bundle adms = getADMSBundle("1774", loggingGetAMDSPageName());
        Log.admsClick(this, adms);

        Bundle ypcst = getYPCSTBundle("1774");
        ypcst.putParcelable("business", business);
        Log.ypcstClick(this, ypcst);
    }
    
    /**
     * Logs only when actionType names an action; the business's source code and the action name go
     * into the bundle.
     */
    private void loggingActionBaseButtonClick(Business biz) {
    	String clickSource = "";
    	String CLICK_ID = "523";
        switch (this.actionType) {
            case 1:
        	    clickSource = "booktable";
        	    break;
            case 2:
        	    clickSource = "orderonline";
        	    break;
            case 3:
        	    clickSource = "showtime-tickets";
        	    break;
            case 4:
        	    clickSource = "scheduling"; 
        	    break;
            default:
       	        break;
         }
		
        if (!TextUtils.isEmpty(clickSource)) {
    		 Bundle adms = getADMSBundle(CLICK_ID, loggingGetAMDSPageName());
	        adms.putString("pagename", loggingGetAMDSPageName());
	        adms.putString("prop65", LogUtil.getCategoryCode(biz));
	        adms.putString("prop66", clickSource);  
	        adms.putString("prop11", LogUtil.INSTANCE.getSourceCode(biz));
	        adms.putString("events", LogUtil.getClickEvents(biz));
	        Log.admsClick(this, adms);

	        Bundle ypcst = getYPCSTBundle(CLICK_ID);
	        ypcst.putParcelable("business", biz);
	        ypcst.putBoolean("srp_business_clicked", true);
	        Log.ypcstClick(this, ypcst);
    	}
    }
    
    private void loggingMapOpenClick() {
        Bundle adms = getADMSBundle("472", "search_results");
        Log.admsClick(this, adms);

        Bundle ypcst = getYPCSTBundle("472");
        Log.ypcstClick(this, ypcst);
    }
    
    private void loggingMapPinClick() {
        Bundle adms = getADMSBundle("81", loggingGetAMDSPageName());
        Log.admsClick(this, adms);

        Bundle ypcst = getYPCSTBundle("81");
        Log.ypcstClick(this, ypcst);
    }
    
    private void loggingAddBusinessClick() {
        Bundle adms = getADMSBundle("1786", loggingGetAMDSPageName());
        Log.admsClick(this, adms);

        Bundle ypcst = getYPCSTBundle("1786");
        Log.ypcstClick(this, ypcst);
    }
    
    private void loggingFilterIconClick() {
        Bundle adms = getADMSBundle("1839", loggingGetAMDSPageName());
        Log.admsClick(this, adms);

        Bundle ypcst = getYPCSTBundle("1839");
        Log.ypcstClick(this, ypcst);
    }
    
    
    private void loggingChainNoResultsOtherTerm() {
        Bundle adms = getADMSBundle("1789", loggingGetAMDSPageName());
        Log.admsClick(this, adms);
        Bundle ypcst = getYPCSTBundle("1789");
        Log.ypcstClick(this, ypcst);
    }
    
    private void loggingPTATopBuinsessFilterClick() {
        Bundle adms = getADMSBundle("2313", loggingGetAMDSPageName());
        Log.admsClick(this, adms);
        Bundle ypcst = getYPCSTBundle("2313");
        Log.ypcstClick(this, ypcst);
    }

    private void loggingPTACategory() {
        Bundle adms = getADMSBundle("1839", "search_results_toprated");
        adms.putString("prop27", "promo_rating");
        adms.putString("events", "event53");
        Log.admsClick(this, adms);
        Bundle ypcst = getYPCSTBundle("1839");
        Log.ypcstClick(this, ypcst);
    }

    
    /**
     * Puts the value and the page name into both fields of each pair.
     */
    private Bundle getADMSBundle(String value, String pageName) {
        Bundle admsBundle = new Bundle();
        admsBundle.putString("prop6", value);
        admsBundle.putString("eVar6", value);
        admsBundle.putString("prop8", pageName);
        admsBundle.putString("eVar8", pageName);
        return admsBundle;
    }
    
    private Bundle getYPCSTBundle(String value) {
        Bundle ypcstBundle = new Bundle();
        ypcstBundle.putString("linkType", value);
        return ypcstBundle;
    }
}
