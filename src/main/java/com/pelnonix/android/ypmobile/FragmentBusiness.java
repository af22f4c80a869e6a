/*
 * Shows one page of business search results and the controls around it. Arguments, or a later
 * reLoad bundle, set the search state. onResume then either parses a result string that was handed
 * in or asks Tasks for a new page. The JSON reply becomes BusinessDetails rows in
 * BusinessListAdapter. Header rows carry a did-you-mean hint, a gas-prices button, a shortcut
 * offer and an ad. Shared fields (m_what, m_pageNumber, m_sort, m_dealSwitch,
 * m_nBusinessSearchType and the restaurant filter) are read by the request builder, the parser,
 * the footer paging logic and the analytics maps. m_isDirty decides in refreshData whether a
 * resume repeats the search or only redraws. Most user actions also send analytics through the
 * application's logger and the YPCST object.
 */
package com.pelnonix.android.ypmobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelnonix.android.ypmobile.common.BusinessDetails;
import com.pelnonix.android.ypmobile.common.BusinessItemViewFiller;
import com.pelnonix.android.ypmobile.common.CommonShareSupport;
import com.pelnonix.android.ypmobile.geolocation.LocationUtil;
import com.pelnonix.android.ypmobile.geolocation.YPLocation;
import com.pelnonix.android.ypmobile.geolocation.YPLocationListener;
import com.pelnonix.android.ypmobile.instant_rating.InstantRatingBar;
import com.pelnonix.android.ypmobile.mip.MIPActivity;
import com.pelnonix.android.ypmobile.restaurant.RestaurantCuisine;
import com.pelnonix.android.ypmobile.restaurant.RestaurantFilterView;
import com.pelnonix.android.ypmobile.restaurant.RestaurantWizardActivity;
import com.pelnonix.android.ypmobile.syndication.Tasks;
import com.pelnonix.android.ypmobile.ui.ErrorDialogs;
import com.pelnonix.android.ypmobile.ui.YPAd;
import com.pelnonix.android.ypmobile.ui.YPKeyDownListener;
import com.pelnonix.android.ypmobile.util.RecordKeeper;
import com.pelnonix.android.ypmobile.util.SequentialUUID;
import com.pelnonix.android.ypmobile.util.TaskListener;
import com.pelnonix.android.ypmobile.ypcst.YPCST;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that acts as its own listener for location, list clicks and long clicks, view clicks,
 * keys, ad events, instant ratings and background task results, so each callback works directly on
 * the fields below.
 */
public class FragmentBusiness extends YPFragment implements YPLocationListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, View.OnClickListener, YPKeyDownListener,
		YPAd.YPAdListener, YPAd.YPClickListener, InstantRatingBar.onInstantRatingChangeListener, TaskListener {
	/**
	 * Argument key for a JSON result string; when it is present, the first refreshData parses it
	 * instead of sending a request.
	 */
	public static final String RESULTS = "biz_serp_results";
	public static final String WHAT = "biz_serp_what";
	public static final String SORT = "biz_serp_sort";
	public static final String CHAIN_COLLAPSE_VALUE = "chain_collapse_value";
	public static final String CHAIN_FAKE_TOTAL_VALUE = "chain_fake_total_value";
	public static final String IS_CAT = "biz_serp_is_cat";
	public static final String IS_CHAIN = "biz_serp_is_chain";
	public static final String IS_DEALS = "biz_serp_is_deals";
	public static final String IS_FROM_HOMEGALLERY = "biz_serp_homegallery";
	public static final String IS_FROM_LAUNCHERBAR = "biz_serp_launcherbar";
	public static final String IS_FROM_BROWSE = "biz_serp_browse";
	/**
	 * Argument key for the zero-based page index; page 0 holds results 1 to 10.
	 */
	public static final String PAGE_NUMBER = "biz_serp_page_number";
	public static final String LOGGING_PROP7 = "prop7";
	public static final String VOICE = "voice";
	public static final String LAST_SEARCH_WHAT = "biz_last_search_what";
	public static final String SEARCH_TYPE = "search_type_id";
	public static final String PAGE_ID = "page_id";
	public static final String OMNITURE_PAGENAME = "omniture_pagename";

	private boolean m_fromBrowse;
	private boolean m_fromEPLGallery;
	private boolean m_fromLauncherBar;

	/**
	 * Page size used for the request offset, the chain limit and the footer's result numbering.
	 */
	private static final int NUM_ITEMS_PER_PAGE = 10;
	/**
	 * The shortcut offer appears only when a term's search count is a multiple of this value, so
	 * on the 5th, 10th, 15th search of it.
	 */
	private static final int SEARCHTERM_SHORCUT_MIN_FREQUENCY = 5;
	/**
	 * Request code that lets onActivityResult pick out the reply from SerpFilterActivity.
	 */
	private static final int SET_FILTER_REQUEST = 900;

	private YPApplication m_app;
	private Context m_context;
	private Handler m_handler;
	private YPLocation m_location;
	/**
	 * True when the shown rows no longer match the search state; refreshData then searches again
	 * or parses passed results, and clears the flag.
	 */
	private boolean m_isDirty;
	protected String m_cuisineCode;
	private int m_pageNumber;
	private BusinessListAdapter m_listAdapter;
	private View m_listFooter;
	private ListView m_listView;

	private View m_view;
	private YPAd m_ypAd;
	private RelativeLayout m_ypDidYouMean;
	private String m_strNewWhat;
	private RelativeLayout m_getGasPrices;
	private Button m_gasPricesBtn;
	private RelativeLayout m_ypSearchShortcut;
	private Button m_searchShortcutBtn;
	/**
	 * Static, so the per-term search counts are shared by every instance and last until freeMemory
	 * clears them.
	 */
	private static List<SearchTermForShortcut> m_searchTermList;

	private boolean m_isVoiceSearch;

	private BroadcastReceiver m_mipRatingReceiver;

	private final String BUSINESS_SERP_FIRST_LAUNCH = "business_serp_first_launch";

	/**
	 * When true, every row shows its expanded restaurant view; a pinch gesture toggles it and a
	 * non-restaurant result resets it.
	 */
	private boolean m_bListItemExpanded = false;
	private boolean m_bPinchStarted = false;
	private float m_OrigSeparation;
	/**
	 * Minimum change in vertical finger separation, in MotionEvent coordinates, that counts as a
	 * pinch in onTouch.
	 */
	private final float PINCH_DELTA = 60;

	private PopupWindow m_pPopupWindow;

	private String m_sort = "relevance";
	/**
	 * Set while results are being parsed or cleared, so onAdsReceived does not redraw the list
	 * halfway through an update.
	 */
	private boolean m_listResultsProcessing;
	/**
	 * True until the first parsed result is logged; only that first log gets the eVar16/prop16
	 * "yes" values.
	 */
	private boolean searchFlag;
	private boolean m_isCatSearch;
	private boolean m_isChainSearch;
	/**
	 * Row count taken from the chain row that was tapped; chain searches use it as the total, for
	 * the footer and the request limit, in place of the server's total.
	 */
	private int m_fakeChainResultTotal;
	
	private String m_chainCollapsedValue;
	/**
	 * Results handed in through RESULTS; consumed once by refreshData and then set to null.
	 */
	private String m_passedResults = null;
	private String m_what = null;
	private int m_totalResults;
	private JSONArray m_pageData;
	private JSONObject m_boundingBox = null;
	private boolean m_destroyed = false;
	private String m_specialSearchType = null;
	private boolean m_dealSwitch;
	private String m_pageId = null;
	private String m_omniturePageName = null;
	private String m_strProp7;
	/**
	 * Set when a rating broadcast changes a row, so the next refreshData redraws the list.
	 */
	private boolean m_needsReload;
	/**
	 * Search kind as the code uses it: 1 is set when a restaurant filter is present or the heading
	 * is a known cuisine, 2 sends menu_search and menu page names, 0 is the plain business search.
	 */
	private int m_nBusinessSearchType;
	RestaurantWizardActivity.RadiusDetails m_restaurantRadiusDetails;
	RestaurantFilterView.RestaurantFilterParcel m_restaurantFilterParcel;

	// Dialogs to display errors in
	private AlertDialog m_alertDialog = null;
	private ProgressDialog m_progressDialog = null;

	public static String isFromSearchActivity = "from_search_act";
	private boolean fromSearchAct = false;

	/**
	 * Counts how often a term was searched in this process; a new entry starts at 1 and
	 * showAddShortcutButtonAsNeeded increments it.
	 */
	class SearchTermForShortcut {
		public SearchTermForShortcut(String what) {
			m_swhat = what;
			m_nFrequency = 1;
		}

		public void frequencyInc() {
			m_nFrequency++;
		}

		public String m_swhat;
		public int m_nFrequency;
	};

	private YPCST ypcst = new YPCST();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// m_context holds the activity itself; the receiver registered on it must be unregistered
		// on the same context, which onDestroy does.
		m_context = getActivity();
		m_app = (YPApplication) getActivity().getApplication();
		m_handler = new Handler();

		m_mipRatingReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String id = intent.getStringExtra("id");
				// -1 stands for a missing rating extra; updateRatingFromBroadcast drops such
				// broadcasts.
				float rating = intent.getFloatExtra("rating", -1);
				updateRatingFromBroadcast(id, rating);
			}
		};
		// Instant ratings given on a detail screen reach this list through this broadcast, so the
		// row shows the new rating without a new search.
		IntentFilter filter = new IntentFilter("com.pelnonix.android.ypmobile.instant_rating.actionRate");
		m_context.registerReceiver(m_mipRatingReceiver, filter);

		m_pageNumber = 0;
		// The adapter exists before any view is made, so reLoad and rating broadcasts can use it
		// even while the view is gone.
		m_listAdapter = new BusinessListAdapter(m_context, 0);
		processArguments(getArguments());
		// Forces the first onResume to load data, either from passed results or by a new search.
		m_isDirty = true;
		searchFlag = true;
		m_location = (YPLocation) m_app.getYPLocation();

		YPApplication.m_bFirstBusinessSearch = false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated on every view creation; the adapter and the search state fields survive in the
		// fragment, so rows can be shown again without a request.
		m_view = inflater.inflate(R.layout.fragment_business, container, false);
		setupHeaderbar();

		m_listView = (ListView) m_view.findViewById(R.id.list_results_listview);
		m_listView.setOnItemClickListener(this);
		m_listView.setOnItemLongClickListener(this);
		m_listView.setItemsCanFocus(false);
		// The footer holds the results count, View more, Prev/Next and Try again controls that
		// __updateListView and the error path show and hide.
		m_listFooter = (LinearLayout) inflater.inflate(R.layout.list_results_footer, null);

		// Add footer before adapter. Required for older versions of Android
		m_listView.addFooterView(m_listFooter);

		// Four header rows are added in this order: did-you-mean, gas prices, shortcut offer, ad.
		// They start empty and are filled per response. Click positions are shifted by
		// getHeaderViewsCount to skip them.
		m_ypDidYouMean = new RelativeLayout(m_context);
		m_listView.addHeaderView(m_ypDidYouMean);

		m_getGasPrices = new RelativeLayout(m_context);
		m_listView.addHeaderView(m_getGasPrices);

		m_ypSearchShortcut = new RelativeLayout(m_context);
		m_listView.addHeaderView(m_ypSearchShortcut);

		m_ypAd = new YPAd(m_context);
		m_ypAd.setCallback(this);
		m_ypAd.setClickCallback(this);
		m_listView.addHeaderView(m_ypAd);

		// Add adapter
		m_listView.setAdapter(m_listAdapter);
		// With auto-notify off, add and clear do not redraw the list; each batch of changes ends
		// with an explicit notifyDataSetChanged.
		m_listAdapter.setNotifyOnChange(false);

		m_view.findViewById(R.id.list_results_next).setOnClickListener(this);
		m_view.findViewById(R.id.list_results_prev).setOnClickListener(this);
		m_view.findViewById(R.id.list_results_view_more).setOnClickListener(this);
		m_view.findViewById(R.id.list_results_try_again).setOnClickListener(this);

		return m_view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onPause() {
		// Closes any dialog or popup before the fragment leaves the foreground; each helper nulls
		// its field, so repeated calls do nothing.
		__dismissAlertDialog();
		__dismissPopupWindow();
		__dismissProgressDialog();
		m_ypAd.cleanup();
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		// The ad view is torn down with the view; a new YPAd is made in the next onCreateView.
		m_ypAd.destroy();
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		m_destroyed = true;
		// Unregisters the receiver that onCreate registered.
		m_context.unregisterReceiver(m_mipRatingReceiver);
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Request the current location
		m_app.requestYPLocation(this, getActivity());

		// Chain searches have no filter screen: the button loses its background here and onClick
		// ignores it.
		if (m_isChainSearch) {
			m_view.findViewById(R.id.serp_headerbar_filter).setBackgroundDrawable(null);
		}

		m_ypAd.setYPCST(ypcst);
		// Registers this fragment's YPCST object under "main" and hands it to the ad view, so ad
		// events and listing events use the same object.
		YPCST.put("main", ypcst);
		refreshData();
	}
	
	/**
	 * Does nothing until both the view and a search term exist. A dirty state either parses the
	 * passed results once (with fresh impression ids) or starts a search for the current page. A
	 * clean state only redraws rows and the footer from the adapter.
	 */
	private void refreshData() {
		if (m_view != null && m_what != null) {
			((TextView) m_view.findViewById(R.id.serp_headerbar_title_what)).setText(m_what);
			updateFilterBtnText(m_dealSwitch);
			
			if (m_isDirty) {
				m_isDirty = false;
				if (m_passedResults != null) {
					__processResultsString(m_passedResults);
					sendImpressions(true);
					m_passedResults = null;
				} else {
					__doBusinessSearch(m_what, m_pageNumber, m_sort);
				}
			} else {
				__updateListView();
			}
			if (m_needsReload) {
				m_needsReload = false;
				m_listAdapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Drops the shared term counts, so shortcut offers count from 1 again.
	 */
	public static void freeMemory() {
		if(m_searchTermList != null) {
			m_searchTermList.clear();
			m_searchTermList = null;
		}
	}

	/**
	 * Every key is read on each call, so a key missing from a new bundle resets its field to null,
	 * false or 0. The exception is sort, which falls back to "relevance". A restaurant filter
	 * parcel forces search type 1 whatever "business_search" held.
	 */
	private void processArguments(Bundle args) {
		if (args != null) {
			m_what = args.getString(WHAT);
			m_sort = args.getString(SORT);
			m_passedResults = args.getString(RESULTS);
			m_specialSearchType = args.getString(SEARCH_TYPE);
			m_chainCollapsedValue = args.getString(CHAIN_COLLAPSE_VALUE);
			m_fakeChainResultTotal = args.getInt(CHAIN_FAKE_TOTAL_VALUE, 0);
			m_dealSwitch = args.getBoolean(IS_DEALS, false);

			if (m_sort == null) {
				m_sort = "relevance";
			}

			m_isCatSearch = args.getBoolean(IS_CAT, false);
			m_isChainSearch = args.getBoolean(IS_CHAIN, false);
			m_fromEPLGallery = args.getBoolean(IS_FROM_HOMEGALLERY, false);
			m_fromLauncherBar = args.getBoolean(IS_FROM_LAUNCHERBAR, false);
			m_fromBrowse = args.getBoolean(IS_FROM_BROWSE, false);
			m_pageNumber = args.getInt(PAGE_NUMBER, 0);
			m_isVoiceSearch = args.getBoolean(VOICE, false);
			fromSearchAct = args.getBoolean(isFromSearchActivity, false);
			m_pageId = args.getString(PAGE_ID);
			m_omniturePageName = args.getString(OMNITURE_PAGENAME);
			m_nBusinessSearchType = args.getInt("business_search", 0);
			m_restaurantFilterParcel = args.getParcelable(RestaurantFilterView.RestaurantFilterParcel.class.getName());
            m_restaurantRadiusDetails = args.getParcelable(RestaurantWizardActivity.RadiusDetails.class.getName());
			if (m_restaurantFilterParcel != null) {
				m_nBusinessSearchType = 1;
			}
			m_strProp7 = args.getString(LOGGING_PROP7);
		}
	}

	@Override
	public void reLoad(Bundle newArg, boolean bDelayReload) {
		if (newArg != null) {
			super.reLoad(newArg, bDelayReload);
			processArguments(m_newArgument);
			m_isDirty = true;
			if (m_listAdapter != null) {
				m_listAdapter.clear();
			}
			if (!bDelayReload) {
				refreshData();
			}
		}
	}

	private void setupHeaderbar() {
		// Setup YP icon
		Activity act = getActivity();
		if (act instanceof YPActivity) {
			// The header icon's clicks go to the hosting activity, not to this fragment.
			m_view.findViewById(R.id.id_headerbar_ypicon).setOnClickListener((YPListingActivity) getActivity());
		}

		// Setup filter button
		View v = m_view.findViewById(R.id.serp_headerbar_filter);
		v.setOnClickListener(this);

		// Setup search button
		v = m_view.findViewById(R.id.serp_headerbar_search);
		v.setOnClickListener(this);

		// Setup map button
		v = m_view.findViewById(R.id.serp_headerbar_map);
		v.setOnClickListener(this);
	}

	private void updateRatingFromBroadcast(String businessId, float rating) {
		// Both extras are required. A broadcast without an id, or with the -1 default rating,
		// is ignored.
		if (TextUtils.isEmpty(businessId) || rating == -1) {
			return;
		}

		// Only the first row with a matching id is updated. The float rating is cast to int, so
		// 3.7 is stored as 3. The redraw is deferred through m_needsReload.
		int count = m_listAdapter.getCount();
		for (int i = 0; i < count; i++) {
			BusinessDetails details = m_listAdapter.getItem(i);
			if (details.getID().equals(businessId)) {
				details.setMyRating((int) rating);
				m_needsReload = true;
				break;
			}
		}
	}

	/**
	 * Returns true when the key was used. Menu and back close a showing rating popup. Search opens
	 * the search screen without a logging type. Back with no popup returns false, so the host
	 * handles it.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bPopupVisible = false;
		if (m_pPopupWindow != null) {
			bPopupVisible = m_pPopupWindow.isShowing();
		}
		if (keyCode == KeyEvent.KEYCODE_MENU && bPopupVisible) {
			// pressing menu key to dismiss the popup window
			__dismissPopupWindow();
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// pressing back key to dismiss the popup window
			if (bPopupVisible) {
				__dismissPopupWindow();
				return true;
			}
		} else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			// pressing search key to launch search activity
			startSearchActivity(null);
			return true;
		}
		return false;
	}

	/**
	 * Sends the current sort, deals switch, cuisine and restaurant filter to the filter screen.
	 * The choice comes back to onActivityResult under SET_FILTER_REQUEST. The restaurant extras
	 * are added only when a search term exists.
	 */
	private void showSerpFilterActivity() {
		Intent intent = new Intent(m_context, SerpFilterActivity.class);
		intent.putExtra("Sort", m_sort);
		intent.putExtra("IsDealOn", m_dealSwitch);
		if (m_cuisineCode != null && m_cuisineCode.length() > 0) {
			intent.putExtra("CuisineFilter", m_cuisineCode);
		}
		if (m_what != null && m_what.length() > 0) {
			intent.putExtra("IsRestaurant", (m_nBusinessSearchType == 1) ? true : false);
			if (m_restaurantFilterParcel != null) {
				intent.putExtra(RestaurantFilterView.RestaurantFilterParcel.class.getName(), m_restaurantFilterParcel);
			}
			if (m_restaurantRadiusDetails != null) {
				intent.putExtra(RestaurantWizardActivity.RadiusDetails.class.getName(), m_restaurantRadiusDetails);
			}
		}
		HashMap<String, String> hashmap = new HashMap<String, String>();
		hashmap.put("prop6", "1839");
		hashmap.put("eVar6", "1839");
		hashmap.put("prop8", "search_results");
		hashmap.put("eVar8", "search_results");
		m_app.getOmniLogger().track(hashmap);
		ypcst.sendLinkClick("1839");
		startActivityForResult(intent, SET_FILTER_REQUEST);
	}

	/**
	 * Builds the filter line as HTML. getSortDisplay opens a bold tag, so the closing tag is
	 * appended last. Plain example: sort "distance" with deals on gives "Current Filter:
	 * <b>Distance | Deals</b>". The restaurant branch lists cuisine, radius, price, service and
	 * ambiance flags, and only then the sort part.
	 */
	private void updateFilterBtnText(boolean bShowDeals) {
		StringBuilder sb = new StringBuilder();
		if (m_nBusinessSearchType != 0 && m_restaurantFilterParcel != null) {
			String strCuisineDisplay = m_restaurantFilterParcel.getCuisineDisplay(m_what);
			if (null != strCuisineDisplay) {
				sb.append(strCuisineDisplay);
			}
			// A radius below 0.1 truncates to 0 after multiplying by 10 and is left out; 2.5 is
			// shown as "2.5 miles", with at most one decimal.
			if ((int)(m_restaurantFilterParcel.m_dRadius * 10) != 0) {
				NumberFormat numFmt = NumberFormat.getInstance();
				numFmt.setMaximumFractionDigits(1);
				sb.append(" | ");
				sb.append(numFmt.format(m_restaurantFilterParcel.m_dRadius));
				sb.append(" miles");
			}
			String strPriceDisplay = m_restaurantFilterParcel.getPriceDisplay();
			if (null != strPriceDisplay) {
				sb.append(" | ");
				sb.append(strPriceDisplay);
			}
			// Bits 1, 2 and 4 of m_nServices and bits 1, 2, 4 and 8 of m_nAmbiance map to labels
			// here; executeRestaurantSearchRequest uses the same bits for the request.
			if ((m_restaurantFilterParcel.m_nServices & 1) != 0) {
				sb.append(" | Highest Rated");
			}
			if ((m_restaurantFilterParcel.m_nServices & 2) != 0) {
				sb.append(" | Has Menu");
			}
			if ((m_restaurantFilterParcel.m_nServices & 4) != 0) {
				sb.append(" | Deals");
			}
			if ((m_restaurantFilterParcel.m_nAmbiance & 1) != 0) {
				sb.append(" | Casual");
			}
			if ((m_restaurantFilterParcel.m_nAmbiance & 2) != 0) {
				sb.append(" | Family");
			}
			if ((m_restaurantFilterParcel.m_nAmbiance & 4) != 0) {
				sb.append(" | Groups");
			}
			if ((m_restaurantFilterParcel.m_nAmbiance & 8) != 0) {
				sb.append(" | Romantic");
			}
			sb.append(" | ");
			sb.append(getSortDisplay());
		} else {
			sb.append(getSortDisplay());
			if (bShowDeals) {
				sb.append(" | Deals");
			}
		}
		sb.append("</b>");

		TextView title = (TextView) m_view.findViewById(R.id.serp_headerbar_title_filter);
		title.setText(Html.fromHtml(sb.toString()));
	}

	/**
	 * Chain searches always read "Distance". An unknown sort value leaves only the prefix and the
	 * open bold tag, so the caller's appended text becomes the bold part.
	 */
	private String getSortDisplay() {
		String strText = "Current Filter: <b>";
		if (m_isChainSearch) {
			strText += "Distance";
		} else if (m_sort == null || "relevance".equals(m_sort)) {
			strText += "Best Match";
		} else if ("distance".equals(m_sort)) {
			strText += "Distance";
		} else if ("name".equals(m_sort)) {
			strText += "Name";
		}
		return strText;
	}

	private void __dismissAlertDialog() {
		if (m_alertDialog != null) {
			m_alertDialog.dismiss();
			m_alertDialog = null;
		}
	}

	private void __dismissPopupWindow() {
		if (m_pPopupWindow != null) {
			m_pPopupWindow.dismiss();
			m_pPopupWindow = null;
		}
	}

	private void __dismissProgressDialog() {
		if (m_progressDialog != null) {
			m_progressDialog.dismiss();
			m_progressDialog = null;
		}
	}

	/**
	 * Only one dialog or popup is shown at a time. The rating popup is placed just under the row's
	 * business name: with the name at screen y 300 and 40 tall, y is 345, measured from the top
	 * because of Gravity.TOP.
	 */
	private void __showPopupWindow(final BusinessDetails biz, View v) {
		__dismissAlertDialog();
		__dismissPopupWindow();
		__dismissProgressDialog();
		m_pPopupWindow = CommonShareSupport.createInstantRatingPopup(biz, m_context, this, "search_results", ypcst);
		final View nameView = v.findViewById(R.id.list_result_business_name);
		int position[] = new int[2];
		nameView.getLocationOnScreen(position);
		int y = (position[1] + nameView.getHeight()) + 5;

		m_pPopupWindow.showAtLocation(v, Gravity.TOP, 0, y);
	}

	/**
	 * Rows are redrawn only while the popup is up, so a rating set in the popup shows at once in
	 * the list.
	 */
	@Override
	public void onInstantRatingChange(InstantRatingBar instantRatingBar) {
		if (m_pPopupWindow != null && m_pPopupWindow.isShowing()) {
			m_listAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Replaces any open dialog; the single button just closes the alert and clears the field.
	 */
	private void __showSearchErrorAlert(int statusCode, String responseText) {
		__dismissAlertDialog();
		__dismissPopupWindow();
		__dismissProgressDialog();
		m_alertDialog = ErrorDialogs.createDialog(m_context, statusCode, responseText);
		m_alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.error_dialog_button_text),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						__dismissAlertDialog();
					}
				});
		m_alertDialog.show();
	}

	private void __showProgressDialog() {
		__dismissAlertDialog();
		__dismissPopupWindow();
		__dismissProgressDialog();
		m_progressDialog = new ProgressDialog(m_context);
		m_progressDialog.setIndeterminate(true);
		m_progressDialog.setMessage(getString(R.string.throbber_msg));
		m_progressDialog.show();
	}

	/**
	 * Without a location it returns before showing progress or sending anything. Term, page and
	 * sort are stored before buildBundleAndSearch, which reads m_pageNumber for the offset. An
	 * empty list is hidden so only the progress dialog shows. The ad search runs alongside the
	 * business search.
	 */
	private void __doBusinessSearch(String what, int pageNumber, String sortBy) {
		if (m_location == null) {
			return;
		}

		__showProgressDialog();
		m_what = what;
		m_pageNumber = pageNumber;
		m_sort = sortBy;

		// A non-empty list stays visible, so the old page remains under the progress dialog until
		// the new results replace it.
		if (m_listAdapter.getCount() == 0) {
			m_listView.setVisibility(View.GONE);
		}

		TextView resultsView = (TextView) m_view.findViewById(R.id.list_results_text);
		resultsView.setVisibility(View.GONE);

		buildBundleAndSearch(pageNumber);

		m_ypAd.doSearch(m_what, m_location);
		m_listAdapter.notifyDataSetChanged();
	}

	/**
	 * Packs the rows of the current page, plus the ad's data when the ad has any, into a
	 * "businesses" array for the map screen. The bounding box from the last response is added when
	 * known.
	 */
	private void __loadMapForBusinessResults() {
		HashMap<String, String> hashmap = new HashMap<String, String>();
		hashmap.put("prop6", "281");
		hashmap.put("prop8", "search_results");
		hashmap.put("eVar6", "281");
		hashmap.put("eVar8", "search_results");
		m_app.getOmniLogger().track(hashmap);
		ypcst.sendLinkClick("281");

		JSONObject json = new JSONObject();
		JSONArray array = new JSONArray();
		int numItems = m_listAdapter.getCount();

		for (int i = 0; i < numItems; ++i) {
			BusinessDetails d = m_listAdapter.getItem(i);
			array.put(d.getJSONObject());
		}

		if (m_ypAd != null) {
			JSONObject adInfo = m_ypAd.getJSONdata();
			if (adInfo != null) {
				array.put(adInfo);
			}
		}

		// put with a non-null key and an array value has no failing case here, so the catch is
		// empty.
		try {
			json.put("businesses", array);
		} catch (JSONException e) {
		}

		final Intent intent = new Intent(m_context, YPMMapActivity.class);
		intent.putExtra("search_result", json.toString());
		intent.putExtra("type", "serp");
		intent.putExtra("what", m_what);
		intent.putExtra("sort", m_sort);
		intent.putExtra("business_list", true);
		if (m_boundingBox != null) {
			intent.putExtra("bounding_box", m_boundingBox.toString());
		}

		// The intent is started only while the fragment is attached; the progress dialog shown by
		// onClick is closed by onPause when the map activity covers this one.
		Activity act = getActivity();
		if (act != null) {
			act.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					startActivity(intent);
				}
			});
		}
	}
	
	/**
	 * Routes a task outcome. A network or 500-type failure clears the page, shows Try again and an
	 * alert. A plain error only shows an alert. Success parses the reply and sends impressions
	 * with the ids from the response. onTaskError takes the network branch and onTaskFinished the
	 * success branch.
	 */
	private void __processResultsNetworkError(boolean isNetworkError, boolean is500Error, boolean isError, int statusCode, String result, boolean updateListView) {
		if (isNetworkError || is500Error) {
			__dismissProgressDialog();

			// The flag is raised while the list is cleared, so ads arriving now do not trigger a
			// redraw.
			m_listResultsProcessing = true;
			m_listAdapter.clear();
			m_pageData = null;

			View btns = m_view.findViewById(R.id.list_results_button_container);
			View more = m_view.findViewById(R.id.list_results_view_more);
			View tryAgain = m_view.findViewById(R.id.list_results_try_again);

			btns.setVisibility(View.GONE);
			more.setVisibility(View.GONE);
			tryAgain.setVisibility(View.VISIBLE);

			if (isNetworkError) {
				String htmlString = getString(R.string.serp_no_network);
				__showSearchErrorAlert(1000, "Network Error: " + htmlString);
			} else if (is500Error) {
				// Example message: "No search results for pizza near <address>. Please try another
				// search." The address part is left out when there is no location.
				String error = "No search results for " + m_what;
				if (m_location != null) {
					error += " near " + m_location.getAddress();
				}
				error += ". Please try another search.";
				__showSearchErrorAlert(1000, error);
				RecordKeeper.getInstance().store("rate_me_positive_flag", false);
			}
			m_listView.setVisibility(View.VISIBLE);
			m_listAdapter.notifyDataSetChanged();
			m_listResultsProcessing = false;
			m_view.findViewById(R.id.serp_headerbar_map).setVisibility(View.VISIBLE);
		} else if (isError) {
			__showSearchErrorAlert(statusCode, result);
			m_view.findViewById(R.id.serp_headerbar_map).setVisibility(View.VISIBLE);
		} else if (updateListView) {
			m_view.findViewById(R.id.serp_headerbar_map).setVisibility(View.VISIBLE);
			__processResultsString(result);
			sendImpressions(false);
		}
	}

	/**
	 * Parses a search reply into rows, then logs it. In order: the first heading picks the search
	 * kind; for voice searches the location and term are updated; rows, did-you-mean, gas button,
	 * totals and bounding box are refreshed; one analytics map is built and sent; the footer is
	 * redrawn; and a shortcut offer may be scheduled.
	 */
	private void __processResultsString(String result) {
		boolean didYouMeanExists = false;
		m_listResultsProcessing = true;
		JSONObject headings = null;
		m_cuisineCode = null;
		ArrayList<String> impressionLog = new ArrayList<String>();

		try {
			JSONObject result_obj = new JSONObject(result);

			if (result_obj.has("headings")) {
				JSONArray headingsArray = result_obj.optJSONArray("headings");
				if (null != headingsArray) {
					headings = headingsArray.optJSONObject(0);
				}
			}
			// A heading code that RestaurantCuisine knows turns a plain search (type 0) into a
			// restaurant one (type 1). Any other code resets type 1 to 0, but a menu search (type
			// 2) keeps its type. With no heading, the type is left as it was.
			if (null != headings && headings.has("Code")) {
				String headingsCode = headings.optString("Code");
				if (RestaurantCuisine.getCuisineIndex(headingsCode) >= 0) {
					m_cuisineCode = headingsCode;
					if (m_nBusinessSearchType == 0) {
						m_nBusinessSearchType = 1;
					}
				} else if (m_nBusinessSearchType != 2) {
					m_nBusinessSearchType = 0;
				}
			}

			if (m_nBusinessSearchType == 0) {
				m_bListItemExpanded = false;
			}

			updateFilterBtnText(m_dealSwitch);

			// For voice searches the server decides the place and term. Its geo_info becomes the
			// application's location at once, and the zip code is added later from a background
			// reverse geocode. The header title and the ad search are then refreshed with the term
			// the server used.
			if (m_isVoiceSearch) {
				if (result_obj.has("geo_info")) {
					JSONObject geo_info = result_obj.optJSONObject("geo_info");
					if (geo_info.has("canonical_description")) {
						// get full zip for this location
						final YPLocation loc = new YPLocation(new android.location.Location("VOICE"));

						loc.setLatitude(geo_info.optDouble("latitude", 0));
						loc.setLongitude(geo_info.optDouble("longitude", 0));
						loc.setAddress(geo_info.optString("canonical_description"));
						m_app.setYPLocation(loc);
						m_location = loc;

						// The geocode works on a copy and only the zip is written back to loc, so
						// the latitude, longitude and address set above keep the server's values.
						new Thread(new Runnable() {
							@Override
							public void run() {
								
								YPLocation locCopy = new YPLocation(loc);
								LocationUtil.reverseGeocodeAndUpdateYPLocation(locCopy, true);
								loc.setZip(locCopy.getZip());
							}
						}).start();
					}
				}

				if (result_obj.has("searched_term")) {
					m_what = result_obj.optString("searched_term");
				} else if (null != headings && headings.has("Name")) {
					m_what = headings.optString("Name");
				}

				((TextView) m_view.findViewById(R.id.serp_headerbar_title_what)).setText(m_what);
				if (m_location != null) {
					m_ypAd.doSearch(m_what, m_location);
				}
				m_listAdapter.notifyDataSetChanged();
			}

			// Old rows are dropped before the new ones are added; because the adapter does not
			// auto-notify, the list redraws only in __updateListView.
			m_listAdapter.clear();
			m_pageData = null;

			JSONObject resultSet = new JSONObject(result);
			// Add "Did You Mean" correction to header of ListView
			// e.g. Did you mean: Pizza Hut?
			didYouMeanExists = processDidYouMean(resultSet);
			// Add 'Get Gas Prices' button
			processGetGasPrices(resultSet);
			JSONArray allItems = resultSet.optJSONArray("businesses");

			if (allItems != null) {
				int length = allItems.length();
				// construct BusinessDetails for each business

				m_pageData = allItems;

				for (int i = 0; i < length; ++i) {
					JSONObject biz = allItems.getJSONObject(i);
					BusinessDetails details = new BusinessDetails(biz);
					// Businesses whose name has one character or less are skipped, so they are
					// neither shown nor counted in the impression features.
					if (details.getName().length() > 1) {
						m_listAdapter.add(details);
						if (details.hasMenu()) {
							impressionLog.add("menu");
						}
						if (details.hasVideo()) {
							impressionLog.add("video");
						}
						if (details.getCoupon(0) != null && details.getCoupon(0).length() > 0) {
							impressionLog.add("coupon");
						}
						if (details.hasShownTime()) {
							impressionLog.add("movie");
						}
						if (details.hasDealOfTheDay()) {
							impressionLog.add("DOTD");
						}
					}
				}

				// The server's total_available drives the footer. If the "businesses" array is
				// missing, the total is 0 and the empty-results message appears.
				m_totalResults = resultSet.optInt("total_available", 0);
			} else {
				m_totalResults = 0;
			}

			// Get bounding box coordinates
			m_boundingBox = YPMMapActivity.getBoundingBox(resultSet);

		} catch (JSONException e) {
			// A parse failure keeps whatever rows were added before it, and the analytics and
			// footer steps below still run on them.
			e.printStackTrace();
		}
		// Later puts overwrite earlier ones for the same key. For example, the did-you-mean
		// pageName is replaced by the chain or search_results page name, and "events" becomes
		// "event1,event37" for menu searches.
		HashMap<String, String> hashmap = new HashMap<String, String>();
		hashmap.put("events", "event1");
		if (m_fromBrowse) {
			hashmap.put("events", "event1,event7");
		}
		if (didYouMeanExists) {
			hashmap.put("pageName", "search_results");
			hashmap.put("eVar17", "search_results");
			hashmap.put("prop6", "2");
			hashmap.put("eVar6", "2");
			hashmap.put("prop31", "did_you_mean");
			hashmap.put("eVar31", "did_you_mean");
		}  
		if (m_isChainSearch) {
			// The chain impression count is capped at 10, so 14 rows log "10".
			String logNumImpressions = String.valueOf(Math.min(m_listAdapter.getCount(), 10));
			hashmap.put("pageName", "chain_collapse");
			hashmap.put("prop39", logNumImpressions);
			hashmap.put("eVar39", logNumImpressions);
		} else {
			if (m_nBusinessSearchType == 2) {
				hashmap.put("pageName", "search_results_menu");
				hashmap.put("eVar17", "search_results_menu");
				hashmap.put("events", "event1,event37");
			} else {
				hashmap.put("pageName", (m_omniturePageName==null)? "search_results" : m_omniturePageName);
				hashmap.put("eVar17", "search_results");
				if (null != headings && headings.has("Code")) {
					hashmap.put("eVar20", headings.optString("Code"));
					hashmap.put("prop20", headings.optString("Code"));
				}
			}
			if (m_nBusinessSearchType != 0 && null != headings) { // 0 - None 1- Restaurant 2- menu
				hashmap.put("prop20", headings.optString("Code"));
				hashmap.put("eVar20", headings.optString("Code"));
			}
			if(m_strProp7 != null){
				hashmap.put("prop7", m_strProp7);
				hashmap.put("eVar7", m_strProp7);
			}
			hashmap.put("prop1", m_what);
			hashmap.put("eVar1", m_what);
			hashmap.put("prop2", m_location.getAddress());
			hashmap.put("eVar2", m_location.getAddress());
			hashmap.put("prop15", "" + m_pageNumber);
			hashmap.put("eVar15", "" + m_pageNumber);
			if (m_location.isMap()) {
				hashmap.put("prop3", "viewable_map");
				hashmap.put("eVar3", "viewable_map");
			} else if (m_location.isUserInput()) {
				hashmap.put("prop3", "direct_input");
				hashmap.put("eVar3", "direct_input");
			} else if (m_location.isCurrentAndGPS()) {
				hashmap.put("prop3", "current_location");
				hashmap.put("eVar3", "current_location");
			}
			// searchFlag is cleared here, so only the first parsed reply in this fragment's life
			// sends "yes".
			if (searchFlag == true) {
				hashmap.put("eVar16", "yes");
				hashmap.put("prop16", "yes");
				searchFlag = false;
			}
			if (m_ypAd.hasMPLAds()) {
				hashmap.put("prop30", "search_results_mpl");
				hashmap.put("eVar30", "search_results_mpl");
			}
			boolean bChainCollapseChecked = false;
			StringBuilder sbRatingLog = new StringBuilder();
			// prop38 gets the term once if any row is a collapsed chain. The rating log holds one
			// entry per row, for example "user,total,unrated" for a row the user rated, one rated
			// by others and one with no ratings.
			for (int i = 0, size = m_listAdapter.getCount(); i < size; i++) {
				BusinessDetails bd = m_listAdapter.getItem(i);
				if (!bChainCollapseChecked && bd.isCollapsed()) {
					hashmap.put("prop38", m_what);
					hashmap.put("eVar38", m_what);
					bChainCollapseChecked = true;
				}
				if (i > 0) {
					sbRatingLog.append(",");
				}
				if (bd.getMyRating() > 0)
					sbRatingLog.append("user");	// rated by the user
				else 
					if (bd.getRatingCount() > 0)
						sbRatingLog.append("total");				// rated by others
					else
						sbRatingLog.append("unrated");
			}
			
			String strRatingLog = sbRatingLog.toString();
			hashmap.put("prop41", strRatingLog);
			hashmap.put("eVar41", strRatingLog);
		}
		// Features of all rows are joined in row order, for example "menu,coupon,menu,DOTD".
		if (impressionLog.size() > 0) {
			StringBuilder logData = new StringBuilder();
			for (int i = 0; i < impressionLog.size(); i++) {
				if (i > 0)
					logData.append(",");
				logData.append(impressionLog.get(i));
			}
			hashmap.put("prop29", logData.toString());
			hashmap.put("eVar29", logData.toString());
		}

		m_app.getOmniLogger().track(hashmap);
		m_listResultsProcessing = false;
		__dismissProgressDialog();
		__updateListView();

		// The shortcut offer is for the first page of a name search with rows, excluding menu
		// searches. It runs 100 ms later, after the header and footer updates; in every other case
		// any earlier offer is removed.
		if (getActivity() != null) {
			// offer a shortcut for the first page of a name search
			if (m_pageNumber == 0 && isNameSearch() && m_nBusinessSearchType != 2 && m_listAdapter.getCount() > 0) {
				m_handler.postDelayed(new Runnable() {
					public void run() {
						showAddShortcutButtonAsNeeded();
					}
				}, 100);
			} else {
				m_ypSearchShortcut.removeAllViews();
			}
		}
	}

	/**
	 * Shows the offer only when all of these hold: the stored widget list has under 15 entries, it
	 * has no Search entry for this term, this term's count is a multiple of 5, and no did-you-mean
	 * hint is showing. A stored list that fails to parse leaves the result decided up to that
	 * point.
	 */
	private void showAddShortcutButtonAsNeeded() {
		boolean bShowShortcut = true;
		try {
			JSONArray listJson = new JSONArray(RecordKeeper.getInstance().getEPLMinWidgetList());
			if (listJson.length() >= 15)
				bShowShortcut = false; // do not show the button if reach to the
										// max num of shortcuts

			for (int i = 0; i < listJson.length(); i++) {
				JSONObject objWidget = listJson.getJSONObject(i);
				if (objWidget.getString("type").equals("Search") && objWidget.getString("value").equals(m_what)) {
					bShowShortcut = false;
					break;
				}
			}
		} catch (Exception e) {
		}
		if (bShowShortcut) {
			SearchTermForShortcut stObj = null;
			if (m_searchTermList == null)
				m_searchTermList = new ArrayList<SearchTermForShortcut>();

			for (SearchTermForShortcut st : m_searchTermList) {
				if (st.m_swhat.equals(m_what)) {
					st.frequencyInc();
					stObj = st;
					break;
				}
			}
			// A new term starts at count 1 and is put at the front of the list. It passes the
			// modulo test first on its 5th search (5 % 5 == 0) and again on its 10th. Counts only
			// grow while the widget-list checks allow the offer.
			if (stObj == null) {
				stObj = new SearchTermForShortcut(m_what);
				m_searchTermList.add(0, stObj); // add at the 1st place for
												// quicker retrieval later
			}
			if (stObj.m_nFrequency % SEARCHTERM_SHORCUT_MIN_FREQUENCY != 0) {
				bShowShortcut = false;
			}
		}
		if (m_ypDidYouMean.getChildCount() > 0)
			bShowShortcut = false; // do not show the button if Did you mean is
									// present
		if (bShowShortcut == false)
			m_ypSearchShortcut.removeAllViews();
		else {
			m_searchShortcutBtn = (Button) ((LayoutInflater) m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.searchterm_shortcut, null);
			m_searchShortcutBtn.setOnClickListener(this);
			m_searchShortcutBtn.setText(Html.fromHtml("<u>Add a shortcut to \"" + m_what + "\"?</u>"));
			// The button is attached only when the shortcut header is empty, so repeated calls do
			// not stack buttons.
			if (m_ypSearchShortcut.getChildCount() <= 0) {
				RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				m_ypSearchShortcut.setBackgroundResource(R.drawable.bg_listing_business_item_even);
				m_ypSearchShortcut.addView(m_searchShortcutBtn, lParams);
			}
		}
	}

	/**
	 * Appends {"type":"Search","value":term} to the stored widget list unless an equal entry
	 * exists, and saves it. Any JSON or storage exception is swallowed, but the confirmation is
	 * still shown.
	 */
	private void addSearchShortcuts() {
		try {
			JSONArray listJson = new JSONArray(RecordKeeper.getInstance().getEPLMinWidgetList());
			boolean bFound = false;

			for (int i = 0; i < listJson.length(); i++) {
				JSONObject objWidget = listJson.getJSONObject(i);
				if (objWidget.getString("type").equals("Search") && objWidget.getString("value").equals(m_what)) {
					bFound = true;
					break;
				}
			}

			if (bFound == false) {
				JSONObject item = new JSONObject();
				item.put("type", "Search");
				item.put("value", m_what);
				listJson.put(item);
			}

			RecordKeeper.getInstance().storeEPLMiniWidgetList(listJson.toString());
		} catch (Exception e) {
		}
		// The term's counter is removed once it is saved as a shortcut; the break right after
		// remove stops the loop before it goes on over the changed list.
		if (m_searchTermList != null && !m_searchTermList.isEmpty()) {
			for (SearchTermForShortcut st : m_searchTermList) {
				if (st.m_swhat.equals(m_what)) {
					m_searchTermList.remove(st);
					break;
				}
			}
		}
		m_ypSearchShortcut.setBackgroundColor(0xff88ae13);
		m_searchShortcutBtn.setBackgroundResource(0);
		m_searchShortcutBtn.setTextColor(0xff000000);
		m_searchShortcutBtn.setText("\"" + m_what + "\" search added to shortcuts.");
		// The green confirmation stays for 3 seconds; then the header is emptied and the button
		// reference released.
		m_handler.postDelayed(new Runnable() {
			public void run() {
				m_ypSearchShortcut.removeAllViews();
				m_searchShortcutBtn.setOnClickListener(null);
				m_searchShortcutBtn = null;
			}
		}, 3000);
	}

	/**
	 * Redraws rows and rebuilds the footer from the adapter count, the total and m_pageNumber. It
	 * also saves the term as the last search. Voice mode is turned off here, so later calls treat
	 * the term as typed.
	 */
	private void __updateListView() {
		m_listAdapter.notifyDataSetChanged();
		m_listView.setVisibility(View.VISIBLE);
		RecordKeeper.getInstance().store(LAST_SEARCH_WHAT, m_what);

		// Update the list footer
		final int numItems = m_listAdapter.getCount();
		TextView results = (TextView) m_view.findViewById(R.id.list_results_text);

		Button more = (Button) m_view.findViewById(R.id.list_results_view_more);
		View btns = m_view.findViewById(R.id.list_results_button_container);
		m_view.findViewById(R.id.list_results_try_again).setVisibility(View.GONE);

		if (numItems == 0) {
			m_ypAd.removeAd();

			// The no-results text fills four format slots: the term, the address (empty without a
			// location), " with coupons" when deals are on, and a retry hint chosen by whether a
			// restaurant filter is set.
			String strTryAgain = getString(m_restaurantFilterParcel != null ? R.string.no_results_restaurant_try_again : R.string.no_results_business_try_again); 

			String htmlString = String.format(getString(R.string.no_results_business_format), 
					m_what, 
					m_location == null ? "" : m_location.getAddress(), 
					m_dealSwitch ? " with coupons" : "",
					strTryAgain
					);
			results.setText(Html.fromHtml("<h2>No Search Results</h2><br/>" + htmlString));

			results.setVisibility(View.VISIBLE);
			more.setVisibility(View.GONE);
			btns.setVisibility(View.GONE);
			m_isVoiceSearch = false;
			RecordKeeper.getInstance().store("rate_me_positive_flag", false);
		} else {
			// Posted so the jump to the top happens after the list has processed the data change.
			m_handler.post(new Runnable() {
				@Override
				public void run() {
					m_listView.setSelection(0);
				}
			});
			m_isVoiceSearch = false;
			final int totalResults;

			if (m_isChainSearch) {
				totalResults = m_fakeChainResultTotal;
			} else {
				totalResults = m_totalResults;
			}
			// Example with 23 results on page 1: left is 11 and right is 20, so the text reads
			// "Results 11 - 20 of 23". On page 2 right would be 30 and is capped to 23.
			int leftIndex = (m_pageNumber * NUM_ITEMS_PER_PAGE) + 1;
			int rightIndex = (m_pageNumber * NUM_ITEMS_PER_PAGE) + NUM_ITEMS_PER_PAGE;

			// Do not show larger numbers than total
			if (rightIndex > totalResults) {
				rightIndex = totalResults;
			}

			results.setText("Results " + leftIndex + " - " + rightIndex + " of " + totalResults);
			results.setVisibility(View.VISIBLE);

			// Totals of 10 or fewer have no paging. The first page of a longer list gets a single
			// View more button. Later pages get Prev and Next.
			if (totalResults <= NUM_ITEMS_PER_PAGE) {
				// Hide footer if only 1 page
				btns.setVisibility(View.GONE);
				more.setVisibility(View.GONE);
			} else if (totalResults > NUM_ITEMS_PER_PAGE && m_pageNumber == 0) {
				// 1st page of results => "View more" button
				btns.setVisibility(View.GONE);
				more.setVisibility(View.VISIBLE);
			} else {
				// later pages of results => "Previous" "Next" buttons
				Button prev = (Button) m_view.findViewById(R.id.list_results_prev);
				Button next = (Button) m_view.findViewById(R.id.list_results_next);
				more.setVisibility(View.GONE);
				btns.setVisibility(View.VISIBLE);
				prev.setVisibility(View.VISIBLE);
				prev.setText("Prev " + NUM_ITEMS_PER_PAGE);

				next.setVisibility(View.VISIBLE);
				// Next shows the size of the next page. With 23 total and right at 20 it reads
				// "Next 3". When right equals the total, the button is made invisible but keeps
				// its space.
				if ((totalResults - rightIndex) > NUM_ITEMS_PER_PAGE) {
					next.setText("Next " + NUM_ITEMS_PER_PAGE);
				} else if (totalResults != rightIndex) {
					next.setText("Next " + (totalResults - rightIndex));
				} else {
					next.setVisibility(View.INVISIBLE);
				}
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Android includes the header row in its position count.
		// Subtract header rows in order to get the true position.
		position -= m_listView.getHeaderViewsCount();

		// After the header shift, clicks on the footer land at positions at or past the row count
		// and are ignored; with 4 headers, raw position 4 becomes row 0.
		if (m_listAdapter == null || m_listAdapter.getCount() == 0) {
			return;
		} else if (m_listAdapter.getCount() <= position) {
			return;
		}

		try {
			BusinessDetails biz = m_listAdapter.getItem(position);

			HashMap<String, String> hashmap = new HashMap<String, String>();
			hashmap.put("prop6", "1600");
			hashmap.put("eVar6", "1600");
			// prop49 records whether the tapped business has a menu; it is set for restaurant or
			// menu searches, and in chain searches only for restaurant rows.
			if (m_nBusinessSearchType != 0) {
				if (biz.hasMenu())
					hashmap.put("prop49", "yes");
				else
					hashmap.put("prop49", "no");
			}
			// check if item clicked is from chain collapse SERP
			if (m_isChainSearch) {
				if (biz.isRestaurant()) {
					if (biz.hasMenu()) 
						hashmap.put("prop49", "yes");
					else
						hashmap.put("prop49", "no");
				}
				hashmap.put("prop8", "chain_collapse");
				hashmap.put("eVar8", "chain_collapse");
			} else if (m_nBusinessSearchType == 2)
			{
				hashmap.put("prop8", "search_results_menu");
				hashmap.put("eVar8", "search_results_menu");
			} else {
				hashmap.put("prop8", "search_results");
				hashmap.put("eVar8", "search_results");
			}
			hashmap.put("prop24", biz.getName());
			hashmap.put("eVar24", biz.getName());
			hashmap.put("events", "event1,event3");

			m_app.getOmniLogger().track(hashmap);
			YPCST.Listing listing = new YPCST.Listing();
			listing.impressionId = biz.getImpressionID();
			listing.ypId = biz.getYpID();
			listing.listingId = biz.getListingID();
			listing.contentProvider = biz.getLoggingContentProvider(null);
			listing.type = "listing";
			ypcst.sendAdClick("1600", listing);
			
			// The detail screen gets the whole current page as JSON plus the tapped index, not
			// just the tapped business.
			JSONArray allItems = new JSONArray();
			for (int i = 0, size = m_listAdapter.getCount(); i < size; ++i) {
				BusinessDetails d = m_listAdapter.getItem(i);
				allItems.put(d.getJSONObject());
			}

			Intent intent = new Intent(m_context, MIPActivity.class);
			if (m_nBusinessSearchType == 2) {
				intent.putExtra("menu_search_terms", m_what);
			}
			intent.putExtra("type", 0);
			intent.putExtra("data", allItems.toString());
			intent.putExtra("index", position);
			startActivity(intent);

		} catch (ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Same header shift and bounds checks as onItemClick. Returning true consumes the long
		// press even for non-rateable rows, so no normal click follows.
		position -= m_listView.getHeaderViewsCount();

		if (m_listAdapter == null || m_listAdapter.getCount() == 0) {
			return false;
		} else if (m_listAdapter.getCount() <= position) {
			return false;
		}

		try {
			BusinessDetails biz = m_listAdapter.getItem(position);
			if (!biz.isRateable()) {
				return true;
			}

			ypcst.sendLinkClick("1632");

			String[][] logs = { { "prop6", "1632" }, { "eVar6", "1632" }, { "prop8", "search_results" },
					{ "eVar8", "search_results" } };
			m_app.getOmniLogger().track(logs);
			
			__showPopupWindow(biz, view);
		} catch (ArrayIndexOutOfBoundsException e) {
			 e.printStackTrace();
		}
		return true;
	}

	@Override
	public void onClick(View v) {
		// One handler for the header buttons, footer buttons, header rows made per response and
		// controls inside list rows; ids not listed fall through to default.
		switch (v.getId()) {

		case R.id.serp_headerbar_filter: {

			if (m_isChainSearch) {
				break;
			}
			showSerpFilterActivity();
			break;
		}

		case R.id.serp_headerbar_search: {

			HashMap<String, String> hashmap = new HashMap<String, String>();
			hashmap.put("prop6", "1694");
			hashmap.put("prop8", "search_results");
			hashmap.put("eVar6", "1694");
			hashmap.put("eVar8", "search_results");
			m_app.getOmniLogger().track(hashmap);
			ypcst.sendLinkClick("1694");

			String[][] logs = { { "pageName", "search" }, { "eVar17", "search" } };
			m_app.getOmniLogger().track(logs);

			startSearchActivity("63");
			break;
		}

		case R.id.serp_headerbar_map: {

			__showProgressDialog();
			// Load the map
			__loadMapForBusinessResults();
			break;
		}

		// View more (first page) and Next (later pages) both move one page forward; the request
		// reads the page from m_pageNumber.
		case R.id.list_results_next:
		case R.id.list_results_view_more: {
			// Get the next page of data and jump back to top of list
			HashMap<String, String> hashmap = new HashMap<String, String>();
			hashmap.put("prop6", "132");
			hashmap.put("prop8", "search_results");
			hashmap.put("eVar6", "132");
			hashmap.put("eVar8", "search_results");
			m_app.getOmniLogger().track(hashmap);
			ypcst.sendLinkClick("132");

			m_pageNumber += 1;
			__doBusinessSearch(m_what, m_pageNumber, m_sort);

			break;
		}

		// Prev is only visible on pages after the first, so the page index does not go below 0
		// from here.
		case R.id.list_results_prev: {
			// Get the Prev page of data and jump back to top of list
			HashMap<String, String> hashmap = new HashMap<String, String>();
			hashmap.put("prop6", "1640");
			hashmap.put("prop8", "search_results");
			hashmap.put("eVar6", "1640");
			hashmap.put("eVar8", "search_results");
			m_app.getOmniLogger().track(hashmap);
			ypcst.sendLinkClick("1640");

			m_pageNumber -= 1;
			__doBusinessSearch(m_what, m_pageNumber, m_sort);

			break;
		}

		// Repeats the request for the same term, page and sort after a failure.
		case R.id.list_results_try_again: {
			__doBusinessSearch(m_what, m_pageNumber, m_sort);
			break;
		}
		case R.id.list_results_shortcut_btn:
			HashMap<String, String> hashmap = new HashMap<String, String>();
			hashmap.put("prop6", "1911");
			hashmap.put("prop8", "search_results");
			hashmap.put("eVar6", "1911");
			hashmap.put("eVar8", "search_results");
			m_app.getOmniLogger().track(hashmap);
			ypcst.sendLinkClick("1911");
			addSearchShortcuts();
			break;
		case R.id.gas_prices_button:
			// The application's cached gas stations are cleared before the gas results screen
			// opens.
			YPApplication.getApplication().m_gasStations = null;
			BrowseCategories.startGasResultsActivity(m_context, -1, m_what, m_sort);

			hashmap = new HashMap<String, String>();
			hashmap.put("prop6", "1814");
			hashmap.put("prop8", "search_results");
			hashmap.put("eVar6", "1814");
			hashmap.put("eVar8", "search_results");
			m_app.getOmniLogger().track(hashmap);
			ypcst.sendLinkClick("1814");
			break;
		case R.id.dym_body:
			// Takes the suggested term saved by processDidYouMean and restarts from the first
			// page.
			m_what = m_strNewWhat;
			m_pageNumber = 0;
			__doBusinessSearch(m_what, m_pageNumber, m_sort);

			hashmap = new HashMap<String, String>();
			hashmap.put("prop6", "1716");
			hashmap.put("prop8", "search_results");
			hashmap.put("eVar6", "1716");
			hashmap.put("eVar8", "search_results");
			m_app.getOmniLogger().track(hashmap);
			ypcst.sendLinkClick("1716");
			break;
		case R.id.view_all_collapsed_chain: {
			ypcst.sendLinkClick("1815");
			// The tag is the BusinessDetails set by setupChainCollapseButton. A new results screen
			// opens in chain mode with the chain's collapsed value as the search term and its
			// collapsed count as the total. CLEAR_TOP removes the activities above it.
			BusinessDetails biz = (BusinessDetails)v.getTag();
			String businessName = biz.getName();
			String collapsedValue = biz.getCollapsedValue();
			int numCollapsed = biz.getNumCollapsed();

			hashmap = new HashMap<String, String>();
			hashmap.put("prop6", "1815");
			hashmap.put("prop8", "search_results");
			hashmap.put("eVar6", "1815");
			hashmap.put("eVar8", "search_results");
			m_app.getOmniLogger().track(hashmap);

			Bundle args = new Bundle();
			args.putBoolean(IS_CHAIN, true);
			args.putString(WHAT, businessName);
			args.putString(CHAIN_COLLAPSE_VALUE, collapsedValue);
			args.putInt(CHAIN_FAKE_TOTAL_VALUE, numCollapsed);

			Intent intent = new Intent(m_context, BusinessSERPActivity.class);
			intent.putExtra("args", args);

			// clears the activities above the target
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;
		}
		case R.id.gas_srp_popup_cover:
			m_view.findViewById(R.id.gas_firstexp_grade).setVisibility(View.GONE);
			m_view.findViewById(R.id.gas_srp_popup_cover).setVisibility(View.GONE);
			break;
		case R.id.list_result_expand_services_orderonline:
			Log.i("onTouch:", "clicked list_result_expand_services_orderonline");
			break;
		case R.id.list_result_expand_services_menu:
			Log.i("onTouch:", "clicked list_result_expand_services_menu");
			break;
		case R.id.list_result_expand_services_delivery:
			Log.i("onTouch:", "clicked list_result_expand_services_delivery");
			break;
		case R.id.list_result_expand_services_takeout:
			Log.i("onTouch:", "clicked list_result_expand_services_takeout");
			break;
		case R.id.list_result_expand_right_call:
			Log.i("onTouch:", "clicked list_result_expand_right_call");
			break;
		case R.id.list_result_expand_right_directions:
			Log.i("onTouch:", "clicked list_result_expand_right_directions");
			break;
		default:
			break;
		}
	}

	/**
	 * Passes the logging search type only when given. A menu search also sends its type and asks
	 * the search screen for its restaurant tab.
	 */
	private void startSearchActivity(String strLoggingSearchType) {
		Intent intent = new Intent(m_context, SearchActivity.class);
		if (strLoggingSearchType != null) {
			intent.putExtra(SEARCH_TYPE, strLoggingSearchType);
		}
		if (m_nBusinessSearchType == 2) {
			intent.putExtra("business_search", m_nBusinessSearchType);
			intent.putExtra("restaurant_tab", true);
		}
		startActivity(intent);
	}

	/**
	 * Rebuilds the did-you-mean header on every reply, so it disappears when a reply has no
	 * suggestion. The suggestion goes into m_strNewWhat for the dym_body click. Returns true only
	 * when a suggestion was shown.
	 */
	private boolean processDidYouMean(JSONObject jsResults) {
		boolean bResult = true;
		m_ypDidYouMean.removeAllViews();

		if (!jsResults.has("did_you_mean")) {
			bResult = false;
			m_strNewWhat = null;
		} else {
			m_strNewWhat = jsResults.optString("did_you_mean");
			View childView = ((LayoutInflater) m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
					R.layout.did_you_mean, null);

			String strFormattedWhat = "<u>" + m_strNewWhat + "</u>";
			((TextView) childView.findViewById(R.id.dym_what)).setText(Html.fromHtml(strFormattedWhat));
			childView.findViewById(R.id.dym_body).setOnClickListener(this);

			RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			m_ypDidYouMean.addView(childView, lParams);
		}

		return bResult;
	}

	/**
	 * Clears the gas header, then scans every heading for one fixed code. Only a match adds the
	 * gas-prices button.
	 */
	private void processGetGasPrices(JSONObject jsResult) {

		m_getGasPrices.removeAllViews();
		JSONArray headings;
		headings = jsResult.optJSONArray("headings");

		if (null != headings) {
			boolean bGasPricesCode = false;
			for (int i = 0; i < headings.length(); i++) {
				JSONObject jsCode = headings.optJSONObject(i);
				if (jsCode != null) {
					String strCode = jsCode.optString("Code");
					if (strCode != null && strCode.equals("8006937")) {
						bGasPricesCode = true;
						break;
					}
				}
			}
			if (bGasPricesCode == false)
				return;

			m_gasPricesBtn = (Button) ((LayoutInflater) m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.get_gas_prices, null);
			m_gasPricesBtn.setOnClickListener(this);
			RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

			m_getGasPrices.setBackgroundResource(R.drawable.bg_listing_business_item_even);
			m_getGasPrices.addView(m_gasPricesBtn, lParams);

			// getLayoutParams returns the params given to addView, so the margins and centering
			// set after adding still apply to the button.
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) m_gasPricesBtn.getLayoutParams();
			params.setMargins(8, 8, 8, 8);
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
		}
	}

	@Override
	public void onAdsReceived(int numAds) {
		// Ads that arrive while results are being parsed or cleared are drawn with the next redraw
		// instead.
		if (!m_listResultsProcessing) {
			m_listAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case SET_FILTER_REQUEST:
			if (resultCode == Activity.RESULT_OK) {
				boolean doBusinessSearch = false;
				HashMap<String, String> hashmap = new HashMap<String, String>();
				String sort = data.getStringExtra("Sort");
				String cf = data.getStringExtra("CuisineFilter");
				boolean dealSwitch = data.getBooleanExtra("IsDealOn", false);
				String clickId = null;
				// Each part of the filter result is compared with the current state. A new sort
				// also sends a click id: 1629, 1630 or 1631 for relevance, distance or name.
				if (!sort.equalsIgnoreCase(m_sort)) {
					m_sort = sort;
					if (m_sort.equalsIgnoreCase("relevance")) {
						clickId = "1629";
					} else if (m_sort.equalsIgnoreCase("distance")) {
						clickId = "1630";
					} else if (m_sort.equalsIgnoreCase("name")) {
						clickId = "1631";
					}

					hashmap.put("prop6", clickId);
					hashmap.put("prop8", "search_results_filter");
					hashmap.put("eVar6", clickId);
					hashmap.put("eVar8", "search_results_filter");
					m_app.getOmniLogger().track(hashmap);
					ypcst.sendLinkClick(clickId);
					doBusinessSearch = true;
				}
				// A cuisine change counts only when a cuisine is already known. It replaces the
				// term with that cuisine's search term.
				if (cf != null && m_cuisineCode != null && !m_cuisineCode.equalsIgnoreCase(cf)) {
					m_what = RestaurantCuisine.getSearchTermByCuisineCode(cf);
					m_cuisineCode = cf;
					doBusinessSearch = true;
				}
				RestaurantFilterView.RestaurantFilterParcel newRestaurantFilter = data.getParcelableExtra(RestaurantFilterView.RestaurantFilterParcel.class.getName());
				// A different restaurant filter replaces the current one and forces deals off,
				// whatever the screen returned.
				if (newRestaurantFilter != null && !newRestaurantFilter.equals(m_restaurantFilterParcel)) {
					doBusinessSearch = true;
					dealSwitch = false;
					m_restaurantFilterParcel = newRestaurantFilter;
				}

				if (dealSwitch != m_dealSwitch) {
					doBusinessSearch = true;
				}

				m_dealSwitch = dealSwitch;
				// Any change searches again from page 0 with the new state and rewrites the filter
				// line.
				if (doBusinessSearch) {
					__doBusinessSearch(m_what, 0, m_sort);
					updateFilterBtnText(dealSwitch);
				}
			}
			break;
		default:
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClicked() {
		String[][] logs = { { "prop6", "1633" }, { "prop8", "search_results" }, { "eVar8", "search_results" },
				{ "eVar6", "1633" } };
		m_app.getOmniLogger().track(logs);
	}

	/**
	 * Adapter of BusinessDetails that reports a single view type, so a recycled view always comes
	 * from the list_result_business layout.
	 */
	private class BusinessListAdapter extends ArrayAdapter<BusinessDetails> {
		public BusinessListAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
		}

		@Override
		public int getItemViewType(int pos) {
			return 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;

			// Listeners are set once, when the row is inflated; recycled rows keep them. The
			// button is made non-focusable so a tap on the row body still reaches onItemClick.
			if (v == null) {
				v = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_result_business,
						null);
				View button = v.findViewById(R.id.view_all_collapsed_chain);
				button.setOnClickListener(FragmentBusiness.this);
				button.setFocusable(false);
			}

			BusinessDetails biz = getItem(position);
			BusinessItemViewFiller.fillBusinessItemView(v, biz);

			// do not display the type of restaurant for search by name
			if (m_isChainSearch || isNameSearch()) {
				v.findViewById(R.id.list_result_restaurant_type).setVisibility(View.GONE);
			}

			// After the stub is inflated once, its content carries the restaurant_stub_inflate id,
			// so recycled rows later just toggle its visibility. The service buttons are hooked up
			// only at that first inflation.
			View vExpanded = v.findViewById(R.id.restaurant_stub_inflate);
			if (m_bListItemExpanded) {
				if (vExpanded != null) {
					// The service view is already inflated
					vExpanded.setVisibility(View.VISIBLE);
				} else {
					// The service view may not be inflated.
					ViewStub stub = (ViewStub) v.findViewById(R.id.restaurant_stub);
					if (stub != null) {
						// Inflate the expanded service view and hook up its buttons.
						stub.inflate();
						
						v.findViewById(R.id.list_result_expand_services_orderonline).setOnClickListener(FragmentBusiness.this);
						v.findViewById(R.id.list_result_expand_services_menu).setOnClickListener(FragmentBusiness.this);
						v.findViewById(R.id.list_result_expand_services_delivery).setOnClickListener(FragmentBusiness.this);
						v.findViewById(R.id.list_result_expand_services_takeout).setOnClickListener(FragmentBusiness.this);
						v.findViewById(R.id.list_result_expand_right_call).setOnClickListener(FragmentBusiness.this);
						v.findViewById(R.id.list_result_expand_right_directions).setOnClickListener(FragmentBusiness.this);
					}
				}
			} else {
				if (vExpanded != null) {
					vExpanded.setVisibility(View.GONE);
				}
			}
			setupChainCollapseButton(v, biz);
			return v;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}
		
		/**
		 * Fills the "View N nearest <name> locations" control for collapsed chain rows and hides
		 * it for others. N is capped at 10.
		 */
		private void setupChainCollapseButton(View v, BusinessDetails biz) {
			ViewGroup viewAll = ((ViewGroup) v.findViewById(R.id.view_all_collapsed_chain));
			viewAll.removeAllViews();
			if (biz.isCollapsed()) {
				// build the string that displays how many things are in here
				StringBuilder builder = new StringBuilder();
				builder.append("View ");
				builder.append(Math.min(biz.getNumCollapsed(), 10));
				builder.append(" nearest ");
				builder.append(biz.getName());
				builder.append(" locations");
				
				// make the name of the business bold
				Spannable.Factory factory = Spannable.Factory.getInstance();
				Spannable text = factory.newSpannable(builder.toString());
				// Bold runs from index 5 (after "View ") to 10 before the end (before "
				// locations"). For the name "Cafe" with 3 collapsed, the bold part is "3 nearest
				// Cafe".
				text.setSpan(new StyleSpan(Typeface.BOLD), 5, text.length() - 10, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				
				// add a new test view so we can calculate how large the string is
				TextView testView = new TextView(m_context);
				testView.setText(text);
				
				// measure the size of the view
				testView.measure(View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.MATCH_PARENT, View.MeasureSpec.UNSPECIFIED), 
						View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.MATCH_PARENT, View.MeasureSpec.UNSPECIFIED));
				
				// pick the layout depending on the available space
				ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)viewAll.getLayoutParams();
				Display display = getActivity().getWindowManager().getDefaultDisplay();
				// Available width is the display width minus the control's margins and padding;
				// wider text uses the ellipsized layout.
				int availableWidth = display.getWidth() - mlp.leftMargin - mlp.rightMargin - viewAll.getPaddingLeft() - viewAll.getPaddingRight(); 
				if (testView.getMeasuredWidth() <= availableWidth) {
					// if it will fit unaltered, just do it
					View.inflate(m_context, R.layout.viewallcollapsedtext, viewAll);
				} else {
					// otherwise use the ellipsized layout so the text will
					// not get clipped
					View.inflate(m_context, R.layout.viewallcollapsedtext_ellipsized, viewAll);
				}
				
				// remove the preceding "View " and trailing " locations"
				builder.delete(0, 5);
				builder.delete(builder.length() - 10, builder.length());
				TextView textView = (TextView)v.findViewById(R.id.collapsed_chain_text);
				textView.setText(builder.toString());
				
				// stores the business details in the view so we can start the correct SERP if we get clicked
				viewAll.setTag(biz);
				viewAll.setVisibility(View.VISIBLE);
			} else {
				viewAll.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onLocationObtained(YPLocation location) {
		// The data counts as stale on the first fix, or when both latitude and longitude differ
		// from the stored ones. Then the page goes back to 0 and the restaurant radius settings
		// are cleared. The search itself waits for refreshData.
		if (m_location == null || (m_location.getLatitude() != location.getLatitude() && m_location.getLongitude() != location.getLongitude())) {
			m_isDirty = true;
			m_pageNumber = 0;
			m_restaurantRadiusDetails = null;
			if (null != m_restaurantFilterParcel) {
				m_restaurantFilterParcel.m_dMaxRadius = 0;
				m_restaurantFilterParcel.m_dRadius = 0;
			}
		}
		m_location = location;

		if (!m_isVoiceSearch) {
		}
	}

	/**
	 * A search counts as by name when it came from the search screen or by voice; this hides
	 * restaurant types in rows and allows the shortcut offer.
	 */
	private boolean isNameSearch() {
		return fromSearchAct || m_isVoiceSearch;
	}

	/**
	 * Builds the request for the current state. The offset comes from m_pageNumber (page 2 gives
	 * offset 20), which __doBusinessSearch sets equal to pageNumber first. A restaurant filter
	 * sends a different request; otherwise a search type, term, deals, menu and request id are
	 * added and the plain search task is started.
	 */
	private void buildBundleAndSearch(int pageNumber) {
		Bundle bundle = new Bundle();
		bundle.putString("sort", m_sort);
		bundle.putInt("offset", m_pageNumber * NUM_ITEMS_PER_PAGE);
		// The special search type is one-shot: it is added to the first request and then cleared.
		if (null != m_specialSearchType) {
			bundle.putString("search_type_id", m_specialSearchType);
			m_specialSearchType = null;
		}
		bundle.putBoolean("should_cache", false);

		YPLocation ypLocation = m_app.getYPLocation();
		// When the location's source and accuracy are both 1, the address text is sent; otherwise
		// the coordinates are sent.
		if (ypLocation.getSource() == 1 && ypLocation.getYPAccuracy() == 1) {
			bundle.putString("location", ypLocation.getAddress());
		} else {
			bundle.putDouble("latitude", ypLocation.getLatitude());
			bundle.putDouble("longitude", ypLocation.getLongitude());
		}

		if (m_isVoiceSearch) {
			bundle.putBoolean("voice_search", true);
		}

		if (m_isChainSearch) {
			bundle.putBoolean("chain_search", true);
			
			// fake "pagination"
			int limit = Math.min(NUM_ITEMS_PER_PAGE, m_fakeChainResultTotal - pageNumber * NUM_ITEMS_PER_PAGE);
			bundle.putInt("limit", limit);
			bundle.putString("page_id", "648");
		}

		if (null != m_restaurantFilterParcel) {
			executeRestaurantSearchRequest(bundle);
		} else {
			if (m_specialSearchType != null) {
				bundle.putString("search_type_id", m_specialSearchType);
				m_specialSearchType = null;
			}
			// Only one search type is kept, in this order of precedence: launcher bar, home
			// gallery, a widget launch source, menu search, and the plain business type for
			// non-chain searches.
			if (m_fromLauncherBar) {
				bundle.putString("search_type_id", "51"); // LauncherBar
			} else if (m_fromEPLGallery) {
				bundle.putString("search_type_id", "78");
			} else if (m_app.m_launchSource != null) {
				boolean fromSmallWidget = YPWidgetSmallProvider.class.getName().equals(m_app.m_launchSource);
				boolean fromLargeWidget = YPWidgetLargeProvider.class.getName().equals(m_app.m_launchSource);

				if (fromSmallWidget) {
					// Small widget
					bundle.putString("search_type_id", "69");
				} else if (fromLargeWidget) {
					// Large widget
					bundle.putString("search_type_id", "70");
				}

				// The launch source is cleared after its first use, so later pages and searches do
				// not report the widget again.
				m_app.m_launchSource = null;
			} else if (m_nBusinessSearchType == 2) {
				
				bundle.putString("search_type_id", "82");// menu search
				m_pageId = "686";
			} else if (!m_isChainSearch) {
				bundle.putString("search_type_id", "12"); // business
			}

			if (m_isCatSearch) {
				bundle.putString("category", m_what);
			} else if (m_isChainSearch) {
				bundle.putString("search_term", m_chainCollapsedValue);
			} else {
				bundle.putString("search_term", m_what);
			}

			if (m_dealSwitch) {
				bundle.putBoolean("deals", m_dealSwitch);
			}

			if (m_nBusinessSearchType == 2) {
				bundle.putBoolean("menu_search", true);
			}
			// The request id is cleared before it is read into the bundle, so each plain search
			// sends the id that getRequestId returns after the reset.
			if (ypcst == null) {
				ypcst = new YPCST();
			} else {
				ypcst.setRequestId(null);
			}
			bundle.putString("set_request_id", ypcst.getRequestId());
			
			if (null != m_pageId) {
				bundle.putString("page_id", m_pageId);
			}
			
			// The reply comes back through onTaskFinished or onTaskError.
			Tasks.execute(6, bundle, this);
		}

	}

	/**
	 * Turns the filter's bit masks into boolean flags; a price range of 5 sets price1 and price3.
	 * Text fields are sent only when non-empty. The reply uses the same onTaskFinished path as the
	 * plain search.
	 */
	private void executeRestaurantSearchRequest(Bundle bundle){
		bundle.putDouble("radius", m_restaurantFilterParcel.m_dRadius);
		bundle.putDouble("maxradius", m_restaurantFilterParcel.m_dMaxRadius);
		bundle.putBoolean("price1", (m_restaurantFilterParcel.m_nPriceRange & 1) != 0);
		bundle.putBoolean("price2", (m_restaurantFilterParcel.m_nPriceRange & 2) != 0);
		bundle.putBoolean("price3", (m_restaurantFilterParcel.m_nPriceRange & 4) != 0);
		bundle.putBoolean("price4", (m_restaurantFilterParcel.m_nPriceRange & 8) != 0);

		bundle.putBoolean("toprated", (m_restaurantFilterParcel.m_nServices & 1) != 0);
		bundle.putBoolean("hasmenu", (m_restaurantFilterParcel.m_nServices & 2) != 0);
		bundle.putBoolean("deals", (m_restaurantFilterParcel.m_nServices & 4) != 0);
		bundle.putBoolean("delivery", (m_restaurantFilterParcel.m_nServices & 8) != 0);
		bundle.putBoolean("orderonline", (m_restaurantFilterParcel.m_nServices & 0x10) != 0);
		
		bundle.putBoolean("casual", (m_restaurantFilterParcel.m_nAmbiance & 1) != 0);
		bundle.putBoolean("family", (m_restaurantFilterParcel.m_nAmbiance & 2) != 0);
		bundle.putBoolean("groups", (m_restaurantFilterParcel.m_nAmbiance & 4) != 0);
		bundle.putBoolean("romantic", (m_restaurantFilterParcel.m_nAmbiance & 8) != 0);

		if (null != m_restaurantFilterParcel.m_strSearchTerm && !m_restaurantFilterParcel.m_strSearchTerm.isEmpty()) {
			bundle.putString("search_term", m_restaurantFilterParcel.m_strSearchTerm);
		}
		if (m_restaurantFilterParcel.m_nCouponFlag == 1) {
			bundle.putString("coupon_flag", "Y");
		}
		if (null != m_restaurantFilterParcel.m_strCategory && !m_restaurantFilterParcel.m_strCategory.isEmpty()) {
			bundle.putString("category", m_restaurantFilterParcel.m_strCategory);
		}
		if (null != m_restaurantFilterParcel.m_strHeadingText && !m_restaurantFilterParcel.m_strHeadingText.isEmpty()) {
			bundle.putString("headingtext", m_restaurantFilterParcel.m_strHeadingText);
		}
		
		bundle.putString("set_request_id", ypcst.getRequestId());
		Tasks.execute(2, bundle, this);
	}

	/**
	 * Pinch detection for restaurant and menu results. The vertical separation of the first two
	 * fingers is saved when the second touches. On a move, a growth of 60 or more expands every
	 * row and a shrink of 60 or more collapses them; for example, 100 growing to 170 expands.
	 * Returns true only when it toggled.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		Log.i("onTouch: ", "event action=" + event.getAction() + ", fingers=" + event.getPointerCount());
		if (m_nBusinessSearchType==0) { // 0 - None 1- Restaurant 2- menu
			return false;
		}
		int action = event.getAction();
		if ((action == MotionEvent.ACTION_DOWN)
				|| (action == MotionEvent.ACTION_POINTER_2_DOWN)) { // second finger pressed
			if (event.getPointerCount() >= 2) {
				m_OrigSeparation = calculateSeparation(event);
				Log.i("onTouch: ", "pinch started=" + m_OrigSeparation);
				m_bPinchStarted = true;
			}
		} else if (event.getAction() == MotionEvent.ACTION_MOVE
				&& m_bPinchStarted && event.getPointerCount() >= 2) {
			float fPinchDelta = calculateSeparation(event) - m_OrigSeparation;
			Log.i("onTouch: ", "pinch delta=" + fPinchDelta);
			if (fPinchDelta >= PINCH_DELTA) {
				expandListItem(event);
				m_bPinchStarted = false;
				return true;
			} else if (fPinchDelta <= -PINCH_DELTA) {
				collapseListItem(event);
				m_bPinchStarted = false;
				return true;
			}
		}
		return false;
	}

	/**
	 * Uses only the vertical distance between pointers 0 and 1, so a sideways pinch does not
	 * count.
	 */
	private float calculateSeparation(MotionEvent e) {
		float y = e.getY(0) - e.getY(1);
		return (y >= 0) ? y : -y;
	}

	/**
	 * The expanded state is one flag for all rows; the redraw lets getView show or inflate each
	 * row's restaurant view.
	 */
	private void expandListItem(MotionEvent e) {
		if (m_bListItemExpanded) {
			Log.i("onTouch: ", "list item already expanded");
			return;
		}
		Log.i("onTouch: ", "expand list item = ");
		m_bListItemExpanded = true;
		m_listAdapter.notifyDataSetChanged();
	}

	private void collapseListItem(MotionEvent e) {
		if (m_bListItemExpanded) {
			Log.i("onTouch: ", "collapse list item = ");
			m_bListItemExpanded = false;
			m_listAdapter.notifyDataSetChanged();
		} else {
			Log.i("onTouch: ", "list item already collapsed");
		}
	}

	/**
	 * Task ids are not checked, so plain and restaurant search replies are handled alike. Replies
	 * that arrive after the fragment is detached or while it is being removed are ignored.
	 */
	public void onTaskFinished(int id, Bundle bundle) {
		if (getActivity() != null && !isRemoving()) {
			String response = bundle.getString("response");			
			__processResultsNetworkError(false, false, false, -1, response, true);
		}
	}

	public void onTaskError(int id, Bundle bundle) {
		if (getActivity() != null && !isRemoving()) {
			__processResultsNetworkError(true, false, false, -1, null, true);
		}
	}

	/**
	 * Sends one impression per row, with 1-based positions. With newiid true (results passed in),
	 * each row gets a fresh sequential UUID; otherwise the impression ids from the response are
	 * reused.
	 */
	public void sendImpressions(boolean newiid) {
		if (m_listAdapter != null && m_listAdapter.getCount() > 0) {
			YPCST.Listing[] listings = new YPCST.Listing[m_listAdapter.getCount()];

			SequentialUUID suid = new SequentialUUID();
			for (int i = 0; i < listings.length; ++i) {
				BusinessDetails biz = m_listAdapter.getItem(i);
				listings[i] = new YPCST.Listing();
				listings[i].impressionId = newiid ? suid.nextUUID().toString() : biz.getImpressionID();
				listings[i].listingId = biz.getListingID();
				listings[i].srid = biz.getSearchResultId();
				listings[i].ypId = biz.getYpID();
				listings[i].contentProvider = biz.getLoggingContentProvider(null);
				listings[i].position = i + 1;
				listings[i].type = "listing";
			}
			ypcst.sendImpression(listings);
		}
	}

}
