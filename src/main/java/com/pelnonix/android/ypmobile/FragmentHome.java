/*
 * Runs the home screen: a header showing the current location and the user's rating count, a
 * nearby-search bar with voice input and category buttons, and a list of shortcut widgets built
 * from a stored JSON configuration. onCreate registers a rating broadcast receiver and publishes
 * the tracker, onCreateView inflates and wires listeners, and onResume asks the application for a
 * location. When the location arrives, onLocationObtained fills the header and rebuilds the
 * shortcut list. Business shortcuts that need data are fetched together by background task 9,
 * whose result or error fills them before the page view is logged. Nearly every method reads
 * m_view, so onCreateView must run before location, task or click callbacks.
 */
package com.pelnonix.android.ypmobile;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.RecognizerIntent;
import android.text.Html;
import android.text.Spannable;
import android.text.style.StyleSpan;
import android.view.Display;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pelnonix.android.ypmobile.common.BusinessDetails;
import com.pelnonix.android.ypmobile.gas.EPLGasWidget;
import com.pelnonix.android.ypmobile.geolocation.LocationUtil;
import com.pelnonix.android.ypmobile.geolocation.YPLocation;
import com.pelnonix.android.ypmobile.geolocation.YPLocationListener;
import com.pelnonix.android.ypmobile.instant_rating.MyRatingsStats;
import com.pelnonix.android.ypmobile.restaurant.RestaurantMenuSearchActivity;
import com.pelnonix.android.ypmobile.restaurant.RestaurantWizardActivity;
import com.pelnonix.android.ypmobile.syndication.Tasks;
import com.pelnonix.android.ypmobile.tracking.OmniLogger;
import com.pelnonix.android.ypmobile.ui.EPLDOTDWidget;
import com.pelnonix.android.ypmobile.ui.HomeBusinessWidget;
import com.pelnonix.android.ypmobile.ui.HomeCouponWidget;
import com.pelnonix.android.ypmobile.ui.HomeEventsWidget;
import com.pelnonix.android.ypmobile.ui.HomeWeatherWidget;
import com.pelnonix.android.ypmobile.ui.PopupScreenBase;
import com.pelnonix.android.ypmobile.ui.YPKeyDownListener;
import com.pelnonix.android.ypmobile.util.RecordKeeper;
import com.pelnonix.android.ypmobile.util.TaskListener;
import com.pelnonix.android.ypmobile.ypcst.YPCST;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentHome extends YPFragment implements YPLocationListener, View.OnClickListener, YPKeyDownListener, Handler.Callback, View.OnLongClickListener, TaskListener {
	/**
	 * Request code for the speech recognition activity; onActivityResult matches it to pick out
	 * the recognizer's result.
	 */
	private static final int VOICE_RECOGNITION_REQUEST = 0xCAFE;
	/**
	 * Created and registered in onCreate and unregistered in onDestroy; the two calls must stay
	 * paired on the same context.
	 */
	private BroadcastReceiver m_instantRatingsReceiver;
	/**
	 * The hosting activity, captured in onCreate; used for receiver registration, package queries,
	 * widget construction and intents.
	 */
	private Context m_context;
	/**
	 * Bound to this fragment's handleMessage; onResume also uses it to post the delayed popup
	 * setup.
	 */
	private Handler m_handler;
	/**
	 * Last orientation applied by updateLayoutOrientation. It starts at 0, which matches neither
	 * the portrait nor the landscape constant, so the first configuration change always reloads
	 * the category layout.
	 */
	private int m_orientation;
	/**
	 * Root view returned by onCreateView; most methods look up child views through it and need it
	 * set first.
	 */
	private View m_view;
	/**
	 * When true, log skips the home page-view record; all other event types are still sent.
	 */
	private boolean m_suppressPageViewLogs;
	private View m_popupView;
	/**
	 * Tracker for this screen. It is handed to the shortcut widgets through setYPCST and supplies
	 * the request id for the batched business search.
	 */
	private YPCST ypcst = new YPCST();
	
	//Analytics
	private static final int LOG_HOME_PAGEVIEW = 0;
	/**
	 * Event codes passed to log(); each must be distinct so its switch picks the matching tracking
	 * record.
	 */
	private static final int LOG_HEADER_YPICON_CLICKED = 10;
	private static final int LOG_HEADER_LOCATION_CLICKED = 11;
	private static final int LOG_HEADER_MYRATINGS_CLICKED = 12;
	private static final int LOG_NEARBYSEARCH_SEARCHBAR_CLICKED = 13;
	private static final int LOG_NEARBYSEARCH_VOICEICON_CLICKED = 14;
	private static final int LOG_NEARBYSEARCH_CATEGORY_GAS_CLICKED = 15;
	private static final int LOG_NEARBYSEARCH_CATEGORY_DEALS_CLICKED = 16;
	private static final int LOG_NEARBYSEARCH_CATEGORY_THEATERS_CLICKED = 17;
	private static final int LOG_NEARBYSEARCH_CATEGORY_RESTAURANT_CLICKED = 18;
	private static final int LOG_NEARBYSEARCH_CATEGORY_PIZZA_CLICKED = 19;
	private static final int LOG_NEARBYSEARCH_CATEGORY_BANKS_CLICKED = 20;
	private static final int LOG_NEARBYSEARCH_CATEGORY_HOTELS_CLICKED = 21;
	private static final int LOG_NEARBYSEARCH_CATEGORY_MORE_CLICKED = 22;
	private static final int LOG_CUSTOMSEARCH_ADDBANNER_CLICKED = 23;
	private static final int LOG_CUSTOMSEARCH_ADDBUTTON_CLICKED = 24;
	private static final int LOG_CUSTOMSEARCH_SHORTCUT_LONGCLICKED = 25;
	private static final int LOG_KEY_SEARCH_PRESSED = 100;
	private static final int LOG_MENU_NEARBY_CLICKED = 101;

	/**
	 * Creates the handler and the rating receiver before any callback can need them. The receiver
	 * listens on the activity context, so onDestroy must unregister it from that same context. The
	 * tracker is also stored under the key "main".
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_context = getActivity();
		m_handler = new Handler(this);
		m_instantRatingsReceiver = new InstantRatingsBroadcastReceiver();
		IntentFilter ratingFilter = new IntentFilter("com.pelnonix.android.ypmobile.instant_rating.actionRate");
		m_context.registerReceiver(m_instantRatingsReceiver, ratingFilter);
		YPCST.put("main", ypcst);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.fragment_home, container, false);
		View header = view.findViewById(R.id.home_header);
		View scrollView = view.findViewById(R.id.home_scrollview);
		View nearbySearch = view.findViewById(R.id.home_nearbysearch);
		View customSearch = view.findViewById(R.id.home_customsearch);
		// Each setup method only wires listeners or styling on its own section; none of them reads
		// m_view, which is assigned only after they finish.
		setupHeaderBar(header);
		setupScrollView(scrollView);
		setupNearbySearch(nearbySearch);
		setupCustomSearch(customSearch);
		m_view = view;	
        return m_view;
    }
	
	@Override
	public void onStart() {
	    // The request id is cleared before sendRequest; loadShortcuts later reads getRequestId()
	    // into the "set_request_id" argument of the business search.
	    ypcst.setRequestId(null);
		ypcst.sendRequest("100");
		super.onStart();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		((YPApplication) getActivity().getApplication()).requestYPLocation(this, getActivity());
		ScrollView scrollView = ((ScrollView) m_view.findViewById(R.id.home_scrollview));
		// Each return to the screen starts at the top of the scroll view.
		scrollView.scrollTo(0, 0);
		// A counter of 0 means the menu-search popup has not been shown yet. setupPopup sets it to
		// 1, so later resumes skip this branch. The 1000 ms delay lets layout finish first,
		// because setupPopup places the popup using on-screen coordinates of the restaurant label.
		if (RecordKeeper.getInstance().getPopupCounter(RecordKeeper.RESTAURANT_MENUSEARCH_POPUP_HOME) == 0) {
			Runnable r = new Runnable() {
				@Override
				public void run() {
					setupPopup(m_view);
				}
			};
			m_handler.postDelayed(r, 1000);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregisters the receiver from onCreate, then stops the work running in any shortcut
		// widgets.
		m_context.unregisterReceiver(m_instantRatingsReceiver);
		shutdownAllShortcutLoading();
	}
	
	/**
	 * Only the LOG_HOME_PAGEVIEW branch of log checks this flag.
	 */
	public void suppressPageView(boolean isSuppressed) {
		m_suppressPageViewLogs = isSuppressed;
	}

	/**
	 * All three header views share onClick, which tells them apart by view id.
	 */
	private void setupHeaderBar(View header) {
		header.findViewById(R.id.id_headerbar_ypicon).setOnClickListener(this);
		header.findViewById(R.id.home_header_location).setOnClickListener(this);
		header.findViewById(R.id.home_header_myratings).setOnClickListener(this);
	}
	
	private void setupScrollView(View scrollView) {
		// Nothing to do
	}
	
	/**
	 * The search field opens SearchActivity, and the voice icon starts speech recognition.
	 */
	private void setupNearbySearch(View nearbySearch) {
		nearbySearch.findViewById(R.id.home_nearbysearch_field).setOnClickListener(this);
		View voice = nearbySearch.findViewById(R.id.home_nearbysearch_voice);
		// The voice icon is hidden when no activity handles ACTION_RECOGNIZE_SPEECH.
		if (hasSpeechRecognizer()) {
			voice.setOnClickListener(this);
		} else {
			voice.setVisibility(View.GONE);
		}
		// Categories are wired in a separate method so updateLayoutOrientation can rewire them
		// after the categories layout is re-inflated.
		setupNearbySearchCategories(nearbySearch);
	}
	
	/**
	 * Called on the first inflation and again on each reloaded categories view, because a freshly
	 * inflated view has no listeners. Banks and hotels may be absent from the inflated layout, so
	 * they are wired only when found.
	 */
	private void setupNearbySearchCategories(View nearbySearch) {
		nearbySearch.findViewById(R.id.category_gas).setOnClickListener(this);
		nearbySearch.findViewById(R.id.category_deals).setOnClickListener(this);
		nearbySearch.findViewById(R.id.category_theaters).setOnClickListener(this);
		nearbySearch.findViewById(R.id.category_restaurants).setOnClickListener(this);
		nearbySearch.findViewById(R.id.category_pizza).setOnClickListener(this);
		nearbySearch.findViewById(R.id.category_more).setOnClickListener(this);
		
		View categoryBanks = nearbySearch.findViewById(R.id.category_banks);
		if (categoryBanks != null) {
			categoryBanks.setOnClickListener(this);
		}
		View categoryHotels = nearbySearch.findViewById(R.id.category_hotels);
		if (categoryHotels != null) {
			categoryHotels.setOnClickListener(this);
		}
	}
	
	/**
	 * Bolds the word "shortcuts" in the banner text when it occurs. For example, in "Add
	 * shortcuts" indexOf returns 4, and the span covers characters 4 up to but not including 13.
	 * If the word is missing, the text is left unstyled.
	 */
	private void setupCustomSearch(View customSearch) {
		TextView addBanner = (TextView) customSearch.findViewById(R.id.home_customsearch_addbanner_button);
		addBanner.setOnClickListener(this);
		int indexOf = addBanner.getText().toString().indexOf("shortcuts");
		if (indexOf != -1) {
			Spannable.Factory spanFactory = Spannable.Factory.getInstance();
		    Spannable s = spanFactory.newSpannable(addBanner.getText());
		    s.setSpan(new StyleSpan(Typeface.BOLD), indexOf, indexOf + "shortcuts".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		    addBanner.setText(s);
		}
	}
	
	/**
	 * Builds and places the one-time "Hungry?" popup near the restaurants category. It returns
	 * early if the view is gone or the activity is missing or finishing, since this runs from a
	 * delayed post that can fire after the user has left the screen.
	 */
	private void setupPopup(View fragment) {
		if (fragment == null) {
			return;
		}
		Activity a = getActivity();
		if (a == null || a.isFinishing()) {
			return;
		}
		TextView popup = (TextView) fragment.findViewById(R.id.menusearch_popup_text);
		if (popup == null) {
			// The popup text lives in a ViewStub that is inflated on the first call; later lookups
			// find the text view it created.
			ViewStub stub = (ViewStub) fragment.findViewById(R.id.menusearch_popup_stub);
			stub.inflate();
			popup = (TextView) fragment.findViewById(R.id.menusearch_popup_text);
		}
		
		String strText = "<b>Hungry?</b><br>" +
				"Tap here to find your<br>" +
				"favorite food or restaurant.";
		popup.setText(Html.fromHtml(strText));
		
		//Find where we should attach the popup view to
		ViewGroup.MarginLayoutParams lpPopupText = (ViewGroup.MarginLayoutParams) popup.getLayoutParams(); 
		// When the restaurants label exists, the popup is centred horizontally under the label's
		// screen position. Otherwise the fixed margins below are used.
		View textViewRestaurant = fragment.findViewById(R.id.category_restaurants_text);
		if (textViewRestaurant != null) {
			// Measured with UNSPECIFIED specs, so the measured width is the text's natural width,
			// not one limited by its parent.
			popup.measure(
					View.MeasureSpec.makeMeasureSpec(-1, View.MeasureSpec.UNSPECIFIED),
					View.MeasureSpec.makeMeasureSpec(-1, View.MeasureSpec.UNSPECIFIED));
			//Width of the popup text including its padding
			int nDesiredWidth = popup.getMeasuredWidth() + popup.getPaddingLeft() + popup.getPaddingRight();
			int[] workingArray = new int[2];
			textViewRestaurant.getLocationOnScreen(workingArray);
			// The top margin puts the popup 5 px below the top of the restaurant label on screen.
			lpPopupText.topMargin = workingArray[1] + 5;
			
			Display disp = getActivity().getWindowManager().getDefaultDisplay();
			// A popup as wide as the display or wider is pinned to the left edge. Otherwise it is
			// centred on the label's x plus 10 px. For example, a label at x=300 gives 310; with a
			// desired width of 200, the left margin is 310-100=210, and on a 480 px display the
			// right margin is 480-310-100=70. Negative margins are clamped to 0.
			if (nDesiredWidth >= disp.getWidth()) {
				lpPopupText.leftMargin = 0;
			} else {
				workingArray[0] += 10;
				lpPopupText.leftMargin = workingArray[0] - nDesiredWidth / 2;
				if (lpPopupText.leftMargin < 0) {
					lpPopupText.leftMargin = 0;
				}
				lpPopupText.rightMargin = disp.getWidth() - workingArray[0] - nDesiredWidth / 2;
				if (lpPopupText.rightMargin < 0) {
					lpPopupText.rightMargin = 0;
				}
			}
		} else {
			lpPopupText.topMargin = 470;
			lpPopupText.leftMargin = 150;
		}	
		
		// The root layout takes over showing the popup. The counter is then set to 1, which makes
		// onResume skip the popup from then on.
		PopupScreenBase popupRoot = (PopupScreenBase) fragment.findViewById(R.id.home_root_id);
		popupRoot.setPopup(popup);
		RecordKeeper.getInstance().setPopupCounter(RecordKeeper.RESTAURANT_MENUSEARCH_POPUP_HOME, 1);
	}
	
	/**
	 * True when at least one installed activity resolves ACTION_RECOGNIZE_SPEECH.
	 */
	private boolean hasSpeechRecognizer() {
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
	    PackageManager pm = m_context.getPackageManager();
	    List<ResolveInfo> activities = pm.queryIntentActivities(intent, 0);
		return !activities.isEmpty();
	}
	
	/**
	 * Rebuilds the shortcut list in the order of the stored JSON widget list and returns how many
	 * views it now holds. Existing widget views are reused rather than recreated. If anything
	 * throws while allowRetry is true, the stored list is reset and the method recurses once with
	 * allowRetry false. A second failure keeps whatever views were added before it and returns
	 * their count.
	 */
	private int loadShortcuts(YPLocation ypLocation, boolean allowRetry) {
		View customList = m_view.findViewById(R.id.home_customsearch_shortcuts_list);
		ViewGroup viewGroup = (ViewGroup) customList;
		HomeCouponWidget couponWidget = null;
		EPLDOTDWidget dotdWidget = null;
		HomeEventsWidget eventsWidget = null;
		EPLGasWidget gasWidget = null;
		HomeWeatherWidget weatherWidget = null;
		List<HomeBusinessWidget> availableBusinessWidgets = new ArrayList<HomeBusinessWidget>();
		// Collects the current children before clearing. For each single-instance kind the last
		// one found wins, and business widgets go into a pool to be matched later by search term.
		for (int i = 0, n = viewGroup.getChildCount(); i < n; i++) {
			View child = viewGroup.getChildAt(i);
			if (child instanceof HomeCouponWidget) {
				couponWidget = (HomeCouponWidget) child;
			} else if (child instanceof EPLDOTDWidget) {
				dotdWidget = (EPLDOTDWidget) child;
			} else if (child instanceof HomeEventsWidget) {
				eventsWidget = (HomeEventsWidget) child;
			} else if (child instanceof EPLGasWidget) {
				gasWidget = (EPLGasWidget) child;
			} else if (child instanceof HomeBusinessWidget) {
				availableBusinessWidgets.add((HomeBusinessWidget) child);
			} else if (child instanceof HomeWeatherWidget) {
				weatherWidget = (HomeWeatherWidget) child;
			}
		}
		
		// Every child is detached before being added back, since addView throws if the view still
		// has a parent.
		viewGroup.removeAllViews();
		try {
			JSONArray widgetList = new JSONArray(RecordKeeper.getInstance().getEPLMinWidgetList());
			for (int i = 0, n = widgetList.length(); i < n; i++) {
				JSONObject widgetData = widgetList.getJSONObject(i);
				// Entries without "show" count as shown. A missing "type" throws and takes the
				// reset-and-retry path, while an unknown type is skipped by the continue below.
				if (widgetData.optBoolean("show", true)) {
					String widgetType = widgetData.getString("type");
					View newView;
					if ("Coupons".equals(widgetType)) {
						newView = loadCouponShortcut(couponWidget, ypLocation, widgetData);
					} else if ("Deals".equals(widgetType)) {
						newView = loadDOTDShortcut(dotdWidget, ypLocation, widgetData);
					} else if ("Events".equals(widgetType)) {
						newView = loadEventsShortcut(eventsWidget, ypLocation, widgetData);
					} else if ("Gas".equals(widgetType)) {
						newView = loadGasShortcut(gasWidget, ypLocation, widgetData);
					} else if ("Search".equals(widgetType)) {
						String searchTerm = widgetData.getString("value");
						HomeBusinessWidget businessWidget = null;
						// The first case-insensitive term match is taken out of the pool, so two
						// entries with the same term get separate widgets. The break must follow
						// the removal right away, because continuing to iterate an ArrayList after
						// remove would throw ConcurrentModificationException.
						for (HomeBusinessWidget candidateWidget: availableBusinessWidgets) {
							String triedSearchTerm = candidateWidget.getSearchTerm();
							if (searchTerm.equalsIgnoreCase(triedSearchTerm)) {
								availableBusinessWidgets.remove(candidateWidget);
								businessWidget = candidateWidget;
								break;
							}
						}
						newView = loadBusinessShortcut(businessWidget, ypLocation, widgetData);
					} else if ("Weather".equals(widgetType)) {
						newView = loadWeatherShortcut(weatherWidget, ypLocation, widgetData);
					} else {
						continue;
					}
					// A long press on any shortcut opens the shortcut editor through onLongClick.
					newView.setOnLongClickListener(this);
					viewGroup.addView(newView);
				}
			}
			// Business widgets still needing data are batched into one background search, asking
			// for one result per term, sorted by distance. The search terms go in as an array, and
			// location goes in as an address or as coordinates through putLocationInfo.
			List<String> businessSearches = new ArrayList<String>();
			for (int i = 0, n = viewGroup.getChildCount(); i < n; i++) {
				View view = viewGroup.getChildAt(i);
				if (view instanceof HomeBusinessWidget) {
					HomeBusinessWidget widget = (HomeBusinessWidget) view;
					if (widget.needsUpdate()) {
						businessSearches.add(widget.getSearchTerm());
					}
				}
			}
			if (!businessSearches.isEmpty()) {
				String[] searches = new String[businessSearches.size()];
				businessSearches.toArray(searches);
				Bundle args = new Bundle();
				args.putStringArray("searchTerms", searches);
				args.putInt("offset", 0);
				args.putInt("limit", 1);
				args.putString("sort", "distance");
				args.putString("set_request_id", ypcst.getRequestId());
				args.putString("search_type_id", "32");
				args.putString("page_id", "371");
				
				putLocationInfo(args, ypLocation);
				// The result comes back through onTaskFinished or onTaskError with task id 9, and
				// both of those log the page view. The page view is logged right away only when no
				// search is needed, so the record reflects the business ratings once they are
				// filled in.
				Tasks.execute(9, args, this);
			} else {
				log(LOG_HOME_PAGEVIEW);
			}
			viewGroup.requestLayout();
		} catch (Exception e) {
			e.printStackTrace();
			if (allowRetry) {
				// The stored list is reset before the single retry, and the views added by the
				// failed pass are cleared.
				RecordKeeper.getInstance().resetEPLMinWidgetList();
				viewGroup.removeAllViews();
				return loadShortcuts(ypLocation, false);
			}
		}
		return viewGroup.getChildCount();
	}

	/**
	 * Reuses the harvested coupon widget or creates one. A missing "value" gives category 0.
	 */
	private View loadCouponShortcut(HomeCouponWidget widget, YPLocation ypLocation, JSONObject widgetData) throws JSONException {
		if (widget == null) {
			widget = new HomeCouponWidget(m_context);
		}
		widget.setYPCST(ypcst);
		int category = widgetData.optInt("value", 0);
		widget.setCategoryAndLocation(category, ypLocation);
		return widget;
	}
	
	/**
	 * Reuses or creates the deal widget and gives it the location; the widget data is not read.
	 */
	private View loadDOTDShortcut(EPLDOTDWidget widget, YPLocation ypLocation, JSONObject widgetData) throws JSONException {
		if (widget == null) {
			widget = new EPLDOTDWidget(m_context);
		}
		widget.setLocation(ypLocation);
		return widget;
	}
	
	/**
	 * optString gives an empty string when "value" is missing, and that string is passed on as the
	 * category.
	 */
	private View loadEventsShortcut(HomeEventsWidget widget, YPLocation ypLocation, JSONObject widgetData) throws JSONException, IOException {
		if (widget == null) {
			widget = new HomeEventsWidget(m_context);
		}
		widget.setYPCST(ypcst);
		String category = widgetData.optString("value");
		widget.setCategoryAndLocation(category, ypLocation);
		return widget;
	}
	
	/**
	 * The location check compares object references. A different YPLocation object is set on the
	 * widget; when the same object is passed again, pickStation is called instead of setLocation.
	 */
	private View loadGasShortcut(EPLGasWidget widget, YPLocation ypLocation, JSONObject widgetData) throws JSONException {
		if (widget == null) {
			widget = new EPLGasWidget(m_context);
		}
		if (widget.getLocation() != ypLocation) {
			widget.setLocation(ypLocation);
		} else {
			widget.pickStation();
		}
		widget.setYPCST(ypcst);
		return widget;
	}
	
	private View loadWeatherShortcut(HomeWeatherWidget widget, YPLocation ypLocation, JSONObject widgetData) throws JSONException {
		if (widget == null) {
			widget = new HomeWeatherWidget(m_context);
		}
		widget.setLocation(ypLocation);
		return widget;
	}
	
	/**
	 * A location whose source and accuracy are both 1 is sent as its address string; any other
	 * location is sent as latitude and longitude.
	 */
	private void putLocationInfo(Bundle args, YPLocation ypLocation) {
		if (ypLocation.getSource() == 1 && ypLocation.getYPAccuracy() == 1) {
			args.putString("location", ypLocation.getAddress());
		} else {
			args.putDouble("latitude", ypLocation.getLatitude());
			args.putDouble("longitude", ypLocation.getLongitude());
		}
	}
	
	/**
	 * Reuses the pooled widget for this term or creates one. Only a newly created widget reads
	 * "homepageicon": its extension is stripped, so "pizza.png" becomes "pizza", and the result is
	 * looked up as a drawable in this package. If no drawable is found (id 0), the widget's
	 * default icon stays, and a reused widget keeps the icon it already has.
	 */
	private View loadBusinessShortcut(HomeBusinessWidget widget, YPLocation ypLocation, JSONObject widgetData) throws JSONException {
		if (widget == null) {
			widget = new HomeBusinessWidget(m_context);
			String searchIcon = widgetData.optString("homepageicon", null);
			if (searchIcon != null) {
				int dot = searchIcon.indexOf(".");
				if (dot != -1) {
					searchIcon = searchIcon.substring(0, dot);
				}
				int resourceId = getResources().getIdentifier(searchIcon, "drawable", m_context.getPackageName());
				if (resourceId > 0) {
					widget.setSearchIconResourceId(resourceId);
				}
			}
		}
		widget.setYPCST(ypcst);
		
		// getString throws JSONException when "value" is missing, which sends loadShortcuts into
		// its retry path.
		String searchTerm = widgetData.getString("value");
		widget.setSearchTermAndLocation(searchTerm, ypLocation);
		return widget;
	}
	
	/**
	 * Marks only pending business widgets (needsUpdate) as failed, so widgets that already hold
	 * results keep them.
	 */
	private void cancelBusinessShortcutData() {
		View customList = m_view.findViewById(R.id.home_customsearch_shortcuts_list);
		ViewGroup viewGroup = (ViewGroup) customList;
		for (int i = 0, n = viewGroup.getChildCount(); i < n; i++) {
			View view = viewGroup.getChildAt(i);
			if (view instanceof HomeBusinessWidget) {
				HomeBusinessWidget widget = (HomeBusinessWidget) view;
				if (widget.needsUpdate()) {
					widget.processError();
				}
			}
		}
	}
	
	/**
	 * Expects a response shaped like {"searches":{"Pizza":{"businesses":[...]}}}, where each
	 * pending widget looks up its own search term with an exact key match. A missing top-level
	 * "searches" throws to onTaskFinished, which then fails all pending widgets. A missing term
	 * throws only inside the per-widget try, so that widget fails and the rest continue.
	 */
	private void parseBusinessShortcutData(String data) throws JSONException {
		View customList = m_view.findViewById(R.id.home_customsearch_shortcuts_list);
		ViewGroup viewGroup = (ViewGroup) customList;
		JSONObject dataJSON = new JSONObject(data);
		dataJSON = dataJSON.getJSONObject("searches");
		for (int i = 0, n = viewGroup.getChildCount(); i < n; i++) {
			View view = viewGroup.getChildAt(i);
			if (view instanceof HomeBusinessWidget) {
				HomeBusinessWidget widget = (HomeBusinessWidget) view;
				if (widget.needsUpdate()) {
					try {
						String search = widget.getSearchTerm();
						JSONArray businessArray = dataJSON.getJSONObject(search).optJSONArray("businesses");
						// Only the first business is used, matching the limit of 1 in the request.
						// An empty or missing array gives the widget null results.
						if (businessArray != null && businessArray.length() > 0) {
							JSONObject businessJSON = businessArray.getJSONObject(0);
							BusinessDetails businessDetails = new BusinessDetails(businessJSON);
							widget.processResults(businessDetails);
							// An impression is sent for each widget that received a business,
							// built from that business's identifiers.
							YPCST.Listing listing = new YPCST.Listing();
							listing.impressionId = businessDetails.getImpressionID();
							listing.listingId = businessDetails.getListingID();
							listing.ypId = businessDetails.getYpID();
							listing.srid = businessDetails.getSearchResultId();
							listing.contentProvider = businessDetails.getLoggingContentProvider(null);
							listing.type = "listing";
							ypcst.sendImpression(new YPCST.Listing[] { listing });
						} else {
							widget.processResults(null);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						widget.processError();
					}
				}
			}
		}
	}
	
	/**
	 * Applies a rating broadcast to every business widget whose shown business has the given id,
	 * then redraws it. The float is truncated, so 3.7 becomes 3. A null id matches nothing,
	 * because equals(null) is false.
	 */
	private void updateBusinessShortcutRatings(String id, float rating) {
		View customList = m_view.findViewById(R.id.home_customsearch_shortcuts_list);
		ViewGroup viewGroup = (ViewGroup) customList;
		for (int i = 0, n = viewGroup.getChildCount(); i < n; i++) {
			View view = viewGroup.getChildAt(i);
			if (view instanceof HomeBusinessWidget) {
				HomeBusinessWidget widget = (HomeBusinessWidget) view;
				BusinessDetails details = widget.getBusinessDetails();
				if (details != null && details.getID().equals(id)) {
					details.setMyRating((int) rating);
					widget.processResults(details);
				}
			}
		}
	}
	
	/**
	 * Stops the work of each shortcut kind; gas widgets use cleanup, the others shutdown. It
	 * returns early when no view was ever created.
	 */
	private void shutdownAllShortcutLoading() {
		if (m_view == null) {
			return;
		}
		View customList = m_view.findViewById(R.id.home_customsearch_shortcuts_list);
		ViewGroup viewGroup = (ViewGroup) customList;
		for (int i = 0, n = viewGroup.getChildCount(); i < n; i++) {
			View view = viewGroup.getChildAt(i);
			if (view instanceof HomeCouponWidget) {
				HomeCouponWidget widget = (HomeCouponWidget) view;
				widget.shutdown();
			} else if (view instanceof EPLDOTDWidget) {
				EPLDOTDWidget widget = (EPLDOTDWidget) view;
				widget.shutdown();
			} else if (view instanceof HomeEventsWidget) {
				HomeEventsWidget widget = (HomeEventsWidget) view;
				widget.shutdown();
			} else if (view instanceof EPLGasWidget) {
				EPLGasWidget widget = (EPLGasWidget) view;
				widget.cleanup();
			} else if (view instanceof HomeBusinessWidget) {
				HomeBusinessWidget widget = (HomeBusinessWidget) view;
				widget.shutdown();
			} else if (view instanceof HomeWeatherWidget) {
				HomeWeatherWidget widget = (HomeWeatherWidget) view;
				widget.shutdown();
			}
		}
	}
	
	/**
	 * The categories layout is reloaded only on an actual change, since re-inflating discards the
	 * old views and their listeners.
	 */
	private void updateLayoutOrientation(int orientation) {
		if (m_orientation != orientation) {
			m_orientation = orientation;
			View reloadedLayout = reloadLayout(R.id.home_nearbysearch_categories, R.layout.home_nearbysearch_categories);
			if (reloadedLayout != null) {
				setupNearbySearchCategories(reloadedLayout);
			}
		}
	}
	
	/**
	 * Replaces the child with the given id by a fresh inflation of the given layout, at the same
	 * index. Layout params, tag and id are copied over so the new view fills the same slot and can
	 * still be found by id. It inflates with a null root because the params come from the old
	 * child. If no sibling has that id, it returns null and nothing changes.
	 */
	private View reloadLayout(int id, int layout) {
		Activity a = getActivity();
		LayoutInflater inflater = a.getLayoutInflater();
		View oldView = m_view.findViewById(id);
		ViewGroup viewGroup = (ViewGroup) oldView.getParent();
		for (int i = 0, n = viewGroup.getChildCount(); i < n; i++) {
			View child = viewGroup.getChildAt(i);
			if (child.getId() != id) {
				continue;
			}
			View newView = inflater.inflate(layout, null);
			newView.setLayoutParams(child.getLayoutParams());
			newView.setTag(child.getTag());
			newView.setId(child.getId());
			viewGroup.removeViewAt(i);
			viewGroup.addView(newView, i);
			viewGroup.requestLayout();
			return newView;
		}
		return null;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Orientation comes from the display size: width greater than height counts as landscape,
		// and a square display counts as portrait.
		Display disp = getActivity().getWindowManager().getDefaultDisplay();
		if (disp.getWidth() > disp.getHeight()) {
			updateLayoutOrientation(Configuration.ORIENTATION_LANDSCAPE);
		} else {
			updateLayoutOrientation(Configuration.ORIENTATION_PORTRAIT);
		}
	}
	
	//Callback method
	@Override
	public boolean handleMessage(Message msg) {
		// Ignores messages once the fragment is detached or being removed. A message with what
		// 57005 carries a String in obj that becomes the header location text. Any other message
		// is still reported as handled.
		if (getActivity() == null || isRemoving()) {
			return false;
		}
		switch (msg.what) {
		case 57005:
			View homeHeaderLocationLabel = m_view.findViewById(R.id.home_header_location);
			((TextView)homeHeaderLocationLabel).setText((String)msg.obj);
			break;
		}
		return true;
	}

	//YPLocationListener listener
	@Override
	public void onLocationObtained(YPLocation ypLocation) {
		// Called after each location request. It fills the header, the rating count and the
		// shortcut list, then shows the add banner when the list is empty and the add button
		// otherwise. It returns early when detached or when there is no view or location yet.
		if (getActivity() == null || isRemoving()) {
			return;
		}
		if (m_view == null || ypLocation == null) {
			return;
		}
		// For a source-0 location, the current fix from LocationUtil is preferred when there is
		// one, and it is also stored on the application.
		if (ypLocation.getSource() == 0) {
			YPApplication app = (YPApplication)getActivity().getApplication();
			LocationUtil locUtil = app.getLocationUtil();
			YPLocation currentLocation = locUtil.getCurrentLocation();
			if (currentLocation != null) {
				ypLocation = currentLocation;
				app.setYPLocation(ypLocation);
			}
		}
		View homeHeaderLocationLabel = m_view.findViewById(R.id.home_header_location);
		((TextView)homeHeaderLocationLabel).setText(ypLocation.getAddress());
		
		// The coloured marker shows for source 0 and the black-and-white marker for every other
		// source.
		homeHeaderLocationLabel = m_view.findViewById(R.id.home_header_location);
		((TextView)homeHeaderLocationLabel).setCompoundDrawablesWithIntrinsicBounds(
				ypLocation.getSource() == 0 ? 
						R.drawable.current_location_marker : R.drawable.current_location_marker_bw, 0, 0, 0);
		
		int c = MyRatingsStats.getRatingCount(m_context);
		View myRatingsCount = m_view.findViewById(R.id.home_header_myratings_count);
		((TextView)myRatingsCount).setText(String.valueOf(c));
		// Retry is allowed, so a corrupt stored widget list is reset and rebuilt once.
		int nShortcuts = loadShortcuts(ypLocation, true);
		View addButton = m_view.findViewById(R.id.home_customsearch_addbutton);
		View addBanner = m_view.findViewById(R.id.home_customsearch_addbanner);
		if (nShortcuts == 0) {
			addButton.setVisibility(View.GONE);
			addBanner.setVisibility(View.VISIBLE);
		} else {
			addButton.setOnClickListener(this);
			addButton.setVisibility(View.VISIBLE);
			addBanner.setVisibility(View.GONE);
		}
		YPApplication.getApplication();
		// Clears the application-wide gas station list after the shortcuts are rebuilt.
		YPApplication.m_gasStations = null;
	}
	
	//Task Listener
	@Override
	public void onTaskFinished(int taskId, Bundle args) {
		// After a finished search, any parse failure fails all pending business widgets. The page
		// view is logged in both cases, once the widgets have their final state.
		if (getActivity() == null || isRemoving()) {
			return;
		}
		switch (taskId) {
		case 9:
			try {
				String data = args.getString("response");
				parseBusinessShortcutData(data);
			} catch (Exception e) { //On a processing error, mark the pending business widgets as failed
				e.printStackTrace();
				cancelBusinessShortcutData();
			}
			log(LOG_HOME_PAGEVIEW);
			break;
		}
	}
	
	@Override
	public void onTaskError(int taskId, Bundle args) {
		// A failed search marks every pending business widget as failed and still logs the page
		// view.
		if (getActivity() == null || isRemoving()) {
			return;
		}
		switch (taskId) {
		case 9:
			cancelBusinessShortcutData();
			log(LOG_HOME_PAGEVIEW);
			break;
		}
	}

	//OnClickListener listener
	@Override
	public void onClick(View v) {
		// Each case records its analytics event before starting navigation, and ids not listed are
		// ignored. The ratings header opens the instant-ratings screen when the user has no
		// ratings yet, and the my-ratings list otherwise.
		switch (v.getId()) {
		case R.id.id_headerbar_ypicon:
			log(LOG_HEADER_YPICON_CLICKED);
			View scrollView = m_view.findViewById(R.id.home_scrollview);
			((ScrollView)scrollView).smoothScrollTo(0, 0);
			break;
		case R.id.home_header_location:
			log(LOG_HEADER_LOCATION_CLICKED);
			startLocationActivity();
			break;
		case R.id.home_header_myratings:
			log(LOG_HEADER_MYRATINGS_CLICKED);
			int c = MyRatingsStats.getRatingCount(m_context);
			if (c == 0) {
				startInstantRatingsActivity();
			} else {
				startMyRatingsActivity();
			}
			break;
		case R.id.home_customsearch_addbutton:
			log(LOG_CUSTOMSEARCH_ADDBUTTON_CLICKED);
			startEditShortcutsActivity();
			break;
		case R.id.home_customsearch_addbanner_button:
			log(LOG_CUSTOMSEARCH_ADDBANNER_CLICKED);
			startEditShortcutsActivity();
			break;
		case R.id.home_nearbysearch_field:
			log(LOG_NEARBYSEARCH_SEARCHBAR_CLICKED);
			startSearchActivity();
			break;
		case R.id.home_nearbysearch_voice:
			log(LOG_NEARBYSEARCH_VOICEICON_CLICKED);
			startVoiceActivity();
			break;
		case R.id.category_gas:
			log(LOG_NEARBYSEARCH_CATEGORY_GAS_CLICKED);
			startGasActivity();
			break;
		case R.id.category_deals:
			log(LOG_NEARBYSEARCH_CATEGORY_DEALS_CLICKED);
			startCouponsActivity();
			break;
		case R.id.category_theaters:
			log(LOG_NEARBYSEARCH_CATEGORY_THEATERS_CLICKED);
			startCategorySearchActivity("Movie Theaters");
			break;
		case R.id.category_restaurants:
			log(LOG_NEARBYSEARCH_CATEGORY_RESTAURANT_CLICKED);
			startRestaurantActivity();
			break;
		case R.id.category_pizza:
			log(LOG_NEARBYSEARCH_CATEGORY_PIZZA_CLICKED);
			startCategorySearchActivity("Pizza");
			break;
		case R.id.category_more:
			log(LOG_NEARBYSEARCH_CATEGORY_MORE_CLICKED);
			startBrowseCategoriesActivity();
			break;
		case R.id.category_banks:
			log(LOG_NEARBYSEARCH_CATEGORY_BANKS_CLICKED);
			startCategorySearchActivity("Banks");
			break;
		case R.id.category_hotels:
			log(LOG_NEARBYSEARCH_CATEGORY_HOTELS_CLICKED);
			startCategorySearchActivity("Hotels");
			break;
		}
	}
	

	@Override
	public boolean onLongClick(View v) {
		// Returns true to consume the long press, so no click follows it; haptic feedback plays
		// only when the view allows it.
		if (v.isHapticFeedbackEnabled()) {
	          v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
		}
		log(LOG_CUSTOMSEARCH_SHORTCUT_LONGCLICKED);
		startEditShortcutsActivity();
		return true;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the search key is consumed; any other key returns false so the caller can handle
		// it.
		boolean processed = false;
		if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			log(LOG_KEY_SEARCH_PRESSED);
			startSearchActivity();
			processed = true;
		}
		return processed;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home menu item scrolls to the top, and any other item is passed to the superclass.
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.menu_button_home:
			log(LOG_MENU_NEARBY_CLICKED);
			View scrollView = m_view.findViewById(R.id.home_scrollview);
			((ScrollView)scrollView).smoothScrollTo(0, 0);
			handled = true;
		    break;
		default:
		    handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}
	
	private void startLocationActivity() {
		// The location screen is told which page it was opened from through "page_logging_name".
		Intent intent = new Intent(m_context, LocationSetter.class);
		intent.putExtra("page_logging_name", "home_main");
		startActivity(intent);
	}
	
	private void startInstantRatingsActivity() {
		Intent intent = new Intent(m_context, InstantRatingsActivity.class);
		startActivity(intent);
	}
	
	private void startMyRatingsActivity() {
		// The listing screen is opened on tab 4 with the category "MyRatings".
		// FLAG_ACTIVITY_CLEAR_TOP reuses an existing instance of that activity and finishes the
		// activities above it.
		Bundle b = new Bundle();
		b.putString("Category", "MyRatings");
		Intent intent = new Intent(getActivity(), YPListingActivity.class);
		intent.putExtra("nav_tab", 4);
		intent.putExtra("args", b);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
	
	private void startEditShortcutsActivity() {
		Intent intent = new Intent(m_context, EPLEdit.class);
		startActivity(intent);
	}
	
	private void startSearchActivity() {
		Intent intent = new Intent(m_context, SearchActivity.class);
		startActivity(intent);
	}
	
	private void startVoiceActivity() {
		// The web-search language model and a business prompt are passed to the recognizer. The
		// result comes back to onActivityResult under VOICE_RECOGNITION_REQUEST.
		String languageModel = RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH;
		String prompt = getResources().getString(R.string.voice_prompt_business);
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, languageModel);
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT, prompt);
		startActivityForResult(intent, VOICE_RECOGNITION_REQUEST);
	}
	
	private void startVoiceSearchActivity(String query) {
		// Spoken queries recognized as gas-price terms go straight to gas results. Any other query
		// opens a listing search on tab 1, flagged as voice with search type "61".
		if (SearchActivity.isGasPricesTerm(query)) {
			BrowseCategories.startGasResultsActivity(m_context, -1, query, null);
		} else {
			Bundle args = new Bundle();
			args.putString("biz_serp_what", query);
			args.putBoolean("biz_serp_homegallery", true);
			args.putString("search_type_id", "61");
			args.putBoolean("voice", true);
			Intent intent = new Intent(getActivity(), YPListingActivity.class);
			intent.putExtra("nav_tab", 1);
			intent.putExtra("args", args);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
	}
	
	private void startCategorySearchActivity(String category) {
		// Category names pass the same gas-price check before falling back to a listing search on
		// tab 1.
		if (SearchActivity.isGasPricesTerm(category)) {
			BrowseCategories.startGasResultsActivity(m_context, -1, category, null);
		} else {
			Bundle b = new Bundle();
			b.putString("biz_serp_what", category);
			b.putBoolean("biz_serp_homegallery", true);
			Intent intent = new Intent(getActivity(), YPListingActivity.class);
			intent.putExtra("nav_tab", 1);
			intent.putExtra("args", b);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
	}
	
	private void startRestaurantActivity() {
		// A stored flag decides whether the restaurants button opens menu search or the restaurant
		// wizard.
		boolean isMenuSearch = RecordKeeper.getInstance().isRestaurantMenuViewEnabled();
		Intent intent;
		if (isMenuSearch) {
			intent = new Intent(m_context, RestaurantMenuSearchActivity.class);
		} else {
			intent = new Intent(m_context, RestaurantWizardActivity.class);
		}
		startActivity(intent);
	}
	
	private void startGasActivity() {
		// Gas results are opened with -1 and no query, unlike the voice and category paths, which
		// pass their term.
		BrowseCategories.startGasResultsActivity(m_context, -1, null, null);
	}
	
	private void startCouponsActivity() {
		Intent intent = new Intent(getActivity(), YPListingActivity.class);
		// The coupons tab is opened with no extra arguments.
		intent.putExtra("nav_tab", 2);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
	
	private void startBrowseCategoriesActivity() {
		Intent intent = new Intent(m_context, BrowseCategories.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful voice result is used; its first match, the recognizer's top candidate,
		// becomes the query. Other request codes go to the superclass.
		switch (requestCode) {
		case VOICE_RECOGNITION_REQUEST:
			if (resultCode == Activity.RESULT_OK) {
				ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				if (matches != null && !matches.isEmpty()) {
					String query = matches.get(0);
					startVoiceSearchActivity(query);
				}
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * Sends the tracking record for one event type and does nothing when detached. The page view
	 * lists every shortcut cell. For example, a "Pizza" business widget followed by a weather
	 * widget gives prop29 "business,weather", prop32 "businesses_Pizza_0,weather_1" and prop36
	 * "2". The trailing commas are trimmed, and prop41 is sent only when some business widget has
	 * details.
	 */
	private void log(int type) {
		if (getActivity() == null) {
			return;
		}
		YPApplication app = (YPApplication)getActivity().getApplication();
		OmniLogger omnilog = app.getOmniLogger();
		Map<String, String> data;
		
		switch (type) {
		case LOG_HOME_PAGEVIEW:
			if (!m_suppressPageViewLogs) {
				ViewGroup viewGroup = (ViewGroup) m_view.findViewById(R.id.home_customsearch_shortcuts_list);
				StringBuilder prop29 = new StringBuilder(); //Cells displayed
				StringBuilder prop32 = new StringBuilder(); //List of categories displayed
				StringBuilder prop41 = new StringBuilder();
				String prop36 = "" + viewGroup.getChildCount(); //Total number of cells
		
				for (int i = 0, n = viewGroup.getChildCount(); i < n; i++) {
					View child = viewGroup.getChildAt(i);
					if (child instanceof HomeBusinessWidget) {
						HomeBusinessWidget widget = (HomeBusinessWidget) child;
						BusinessDetails details = widget.getBusinessDetails();
						prop29.append("business,");
						prop32.append("businesses_").append(widget.getSearchTerm()).append("_").append(i).append(",");
						if (details != null) {
							// A business counts as "user" when the user rated it, "total" when
							// others rated it, and "unrated" otherwise.
							if (details.getMyRating() > 0) {
								prop41.append("user,");
							} else if (details.getRatingCount() > 0) {
								prop41.append("total,");
							} else {
								prop41.append("unrated,");
							}
						}
					} else if (child instanceof HomeCouponWidget) {
						HomeCouponWidget widget = (HomeCouponWidget) child;
						prop29.append("coupons,");
						prop32.append("coupons").append(widget.getCategoryLabel()).append("_").append(i).append(",");
					} else if (child instanceof EPLDOTDWidget) {
						prop29.append("dotd,");
						prop32.append("dotd").append(i).append(",");
					} else if (child instanceof HomeEventsWidget) {
						HomeEventsWidget widget = (HomeEventsWidget) child;
						prop29.append("events,");
						prop32.append("events_").append(widget.getCategoryLabel()).append("_").append(i).append(",");
					} else if (child instanceof EPLGasWidget) {
						prop29.append("gas prices,");
						prop32.append("gas prices_").append(i).append(",");
					} else if (child instanceof HomeWeatherWidget) {
						prop29.append("weather,");
						prop32.append("weather_").append(i).append(",");
					}
				}
				if (prop29.length() > 0) {
					prop29.deleteCharAt(prop29.length() - 1);
				}
				if (prop32.length() > 0) {
					prop32.deleteCharAt(prop32.length() - 1);
				}
				if (prop41.length() > 0) {
					prop41.deleteCharAt(prop41.length() - 1);
				}
				
				data = new HashMap<String, String>();
				data.put("pageName", "home_main");
				data.put("eVar17", "home_main");
				data.put("prop29", prop29.toString());
				data.put("eVar29", prop29.toString());
				data.put("prop32", prop32.toString());
				data.put("eVar32", prop32.toString());
				data.put("prop36", prop36);
				data.put("eVar36", prop36);
				if (prop41.length() > 0) {
					data.put("prop41", prop41.toString());
					data.put("eVar41", prop41.toString());
				}
				omnilog.track(data);
			}
			break;
		case LOG_HEADER_YPICON_CLICKED:
			ypcst.sendLinkClick("291");
			break;
		case LOG_HEADER_LOCATION_CLICKED:
			ypcst.sendLinkClick("1532");
			break;
		case LOG_HEADER_MYRATINGS_CLICKED:
			data = new HashMap<String, String>();
			data.put("prop6", "1862");
			data.put("eVar6", "1862");
			data.put("prop8", "home_main");
			data.put("eVar8", "home_main");
			omnilog.track(data);
			ypcst.sendLinkClick("1862");
			break;
		case LOG_NEARBYSEARCH_SEARCHBAR_CLICKED:
			// Tapping the search bar sends two records: the click itself and then a "search" page
			// view, reusing the cleared map.
			data = new HashMap<String, String>();
			data.put("prop6", "1694");
			data.put("eVar6", "1694");
			data.put("prop8", "home_main");
			data.put("eVar8", "home_main");
			omnilog.track(data);
			data.clear();
			data.put("pageName", "search");
			data.put("eVar17", "search");
			omnilog.track(data);
			ypcst.sendLinkClick("1694");
			break;
		case LOG_KEY_SEARCH_PRESSED:
			// The search key sends the same records as tapping the search bar.
			data = new HashMap<String, String>();
			data.put("prop6", "1694");
			data.put("eVar6", "1694");
			data.put("prop8", "home_main");
			data.put("eVar8", "home_main");
			omnilog.track(data);
			data.clear();
			data.put("pageName", "search");
			data.put("eVar17", "search");
			omnilog.track(data);
			ypcst.sendLinkClick("1694");
			break;
		case LOG_NEARBYSEARCH_VOICEICON_CLICKED:
			data = new HashMap<String, String>();
			data.put("prop6", "1693");
			data.put("eVar6", "1693");
			data.put("prop8", "home_main");
			data.put("eVar8", "home_main");
			omnilog.track(data);
			ypcst.sendLinkClick("1693");
			break;
		case LOG_NEARBYSEARCH_CATEGORY_GAS_CLICKED:
			data = new HashMap<String, String>();
			data.put("prop6", "1798");
			data.put("eVar6", "1798");
			data.put("prop8", "home_main");
			data.put("eVar8", "home_main");
			omnilog.track(data);
			ypcst.sendLinkClick("1798");
			break;
		case LOG_NEARBYSEARCH_CATEGORY_DEALS_CLICKED:
			// Unlike the other clicks, the deals record sends pageName and an events field in
			// place of prop8.
			data = new HashMap<String, String>();
			data.put("pageName", "home_main");
			data.put("events", "events35");
			data.put("prop6", "1924");
			data.put("eVar6", "1924");
			omnilog.track(data);
			ypcst.sendLinkClick("1924");
			break;
		case LOG_NEARBYSEARCH_CATEGORY_THEATERS_CLICKED:
			// Theaters, pizza, banks and hotels all send the same link id, so this log does not
			// tell those categories apart.
			data = new HashMap<String, String>();
			data.put("prop6", "1171");
			data.put("eVar6", "1171");
			data.put("prop8", "home_main");
			data.put("eVar8", "home_main");
			omnilog.track(data);
			ypcst.sendLinkClick("1171");
			break;
		case LOG_NEARBYSEARCH_CATEGORY_RESTAURANT_CLICKED:
			data = new HashMap<String, String>();
			data.put("prop6", "1891");
			data.put("eVar6", "1891");
			data.put("prop8", "home_main");
			data.put("eVar8", "home_main");
			omnilog.track(data);
			ypcst.sendLinkClick("1891");
			break;
		case LOG_NEARBYSEARCH_CATEGORY_PIZZA_CLICKED:
			data = new HashMap<String, String>();
			data.put("prop6", "1171");
			data.put("eVar6", "1171");
			data.put("prop8", "home_main");
			data.put("eVar8", "home_main");
			omnilog.track(data);
			ypcst.sendLinkClick("1171");
			break;
		case LOG_NEARBYSEARCH_CATEGORY_BANKS_CLICKED:
			data = new HashMap<String, String>();
			data.put("prop6", "1171");
			data.put("eVar6", "1171");
			data.put("prop8", "home_main");
			data.put("eVar8", "home_main");
			omnilog.track(data);
			ypcst.sendLinkClick("1171");
			break;
		case LOG_NEARBYSEARCH_CATEGORY_HOTELS_CLICKED:
			data = new HashMap<String, String>();
			data.put("prop6", "1171");
			data.put("eVar6", "1171");
			data.put("prop8", "home_main");
			data.put("eVar8", "home_main");
			omnilog.track(data);
			ypcst.sendLinkClick("1171");
			break;
		case LOG_NEARBYSEARCH_CATEGORY_MORE_CLICKED:
			data = new HashMap<String, String>();
			data.put("prop6", "1228");
			data.put("eVar6", "1228");
			data.put("prop8", "home_main");
			data.put("eVar8", "home_main");
			data.put("event1", "browse category");
			data.put("event7", "browse category");
			omnilog.track(data);
			ypcst.sendLinkClick("1228");
			break;
		case LOG_CUSTOMSEARCH_ADDBANNER_CLICKED:
			data = new HashMap<String, String>();
			data.put("prop6", "1696");
			data.put("eVar6", "1696");
			data.put("prop8", "home_main");
			data.put("eVar8", "home_main");
			omnilog.track(data);
			ypcst.sendLinkClick("1696");
			break;
		case LOG_CUSTOMSEARCH_ADDBUTTON_CLICKED:
			data = new HashMap<String, String>();
			data.put("prop6", "1697");
			data.put("eVar6", "1697");
			data.put("prop8", "home_main");
			data.put("eVar8", "home_main");
			omnilog.track(data);
			ypcst.sendLinkClick("1697");
			break;
		case LOG_CUSTOMSEARCH_SHORTCUT_LONGCLICKED:
			data = new HashMap<String, String>();
			data.put("prop6", "1696");
			data.put("eVar6", "1696");
			data.put("prop8", "home_main");
			data.put("eVar8", "home_main");
			omnilog.track(data);
			ypcst.sendLinkClick("1696");
			break;
		case LOG_MENU_NEARBY_CLICKED:
			// The menu home item reports "menu_popup" as its origin, not "home_main".
			data = new HashMap<String, String>();
			data.put("prop6", "291");
			data.put("prop8", "menu_popup");
			data.put("eVar6", "291");
			data.put("eVar8", "menu_popup");
			omnilog.track(data);
			ypcst.sendLinkClick("291");
			break;
		}
	}
	
	/**
	 * Registered in onCreate for the rate action, and runs on the main thread, where the widget
	 * views can be updated. A missing rating extra becomes -1, which still reaches any widget
	 * whose business id matches.
	 */
	private class InstantRatingsBroadcastReceiver extends BroadcastReceiver {
		@Override
	    public void onReceive(Context c, Intent intent) {
	    	String id = intent.getStringExtra("id");
	    	float rating = intent.getFloatExtra("rating", -1f);
	    	updateBusinessShortcutRatings(id, rating);
	    }
	}
}
