/*
 * Lets the user pick a business, or in coupon mode a coupon, from a list driven by editable what
 * and where fields placed in the toolbar. Edits to either field submit suggestion requests to a
 * single-thread executor; their results come back through runTask ids, refill m_whatList,
 * m_whereList, m_businessList or m_couponSearchResult, and notify the one observer each
 * hand-written adapter keeps. The single ListView swaps adapters depending on which field has
 * focus or which search just ran. A search first settles a location (device fix, m_location, or a
 * geocode of the where text), stores it in the app session, then runs a business or coupon search.
 * Tapping a result opens a confirm dialog and, on OK, finishes with the chosen item in the result
 * intent.
 */
package com.pelnonix.android.ypmobile.mybook;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.os.Bundle;
import androidx.appcompat.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.api.Status;
import com.pelnonix.android.libhelper.google.GoogleHelper;
import com.pelnonix.android.libhelper.google.IGoogleLocationListener;
import com.pelnonix.android.task.DialogTask;
import com.pelnonix.android.task.LastLocationTask;
import com.pelnonix.android.task.SelfTask;
import com.pelnonix.android.util.AppUtil;
import com.pelnonix.android.util.ViewUtil;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.YPMenuActivity;
import com.pelnonix.android.ypmobile.data.AutoSuggestBusiness;
import com.pelnonix.android.ypmobile.data.AutoSuggestLocation;
import com.pelnonix.android.ypmobile.data.Business;
import com.pelnonix.android.ypmobile.data.BusinessCoupon;
import com.pelnonix.android.ypmobile.data.BusinessSearchResult;
import com.pelnonix.android.ypmobile.data.CouponsSearchResult;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.Location;
import com.pelnonix.android.ypmobile.data.FavoriteCategory;
import com.pelnonix.android.ypmobile.data.MyBookQuestion;
import com.pelnonix.android.ypmobile.data.Session;
import com.pelnonix.android.ypmobile.data.User;
import com.pelnonix.android.ypmobile.data.session.AppSession;
import com.pelnonix.android.ypmobile.dialog.MyBookAddBusinessDialog;
import com.pelnonix.android.ypmobile.dialog.MyBookAddCouponDialog;
import com.pelnonix.android.ypmobile.enums.ToolbarLogScreen;
import com.pelnonix.android.ypmobile.log.Log;
import com.pelnonix.android.ypmobile.log.LogClickListener;
import com.pelnonix.android.ypmobile.task.AutoSuggestLocationsTask;
import com.pelnonix.android.ypmobile.task.AutoSuggestMyBookTask;
import com.pelnonix.android.ypmobile.task.BusinessSearchTask;
import com.pelnonix.android.ypmobile.task.CouponsSearchTask;
import com.pelnonix.android.ypmobile.task.GoogleGeoTask;
import com.pelnonix.android.ypmobile.util.AndroidPermissionManager;
import com.pelnonix.android.ypmobile.util.GoogleUtil;
import com.pelnonix.android.ypmobile.util.LogUtil;
import com.pelnonix.android.ypmobile.util.UIUtil;
import com.pelnonix.android.ypmobile.util.Utilities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Acts as its own listener for clicks, focus changes, list taps, editor actions, location-helper
 * callbacks and session changes, so UI events and task results all meet in the fields below;
 * runTask is where each RC id is turned into a handler call.
 */
public class MyBookAddActivity extends YPMenuActivity implements View.OnClickListener, View.OnFocusChangeListener, AdapterView.OnItemClickListener,
															TextView.OnEditorActionListener, IGoogleLocationListener, Session.Listener {
	// Task ids for execBG / execUI
	private interface RC {
		/**
		 * runTask checks these ids before falling back to the superclass, so an id here that the
		 * superclass also uses would hide the superclass task.
		 */
		int TaskBusinessRequest = 0;
		int TaskBusinessUpdate = 1;
		int TaskLocationRequest = 2;
		int TaskLocationUpdate = 3;
		int TaskGetCurrentLocation = 4;
		int TaskGetCurrentLocationUpdate = 5;
		int TaskConfirmSelection = 6;
		int TaskTrySearchingCurrent = 7;
		int TaskTrySearchingGeocode = 8;
		int TaskTrySearchingAmbiguous = 9;
		int TaskTrySearchingFinish = 10;
		int TaskBGSyndicationSearch = 11;
		int TaskBusinessSearchUpdate = 12;
		int TaskCouponSearchUpdate = 13;
		int TaskGoogleGeoLocation = 14;
	}

	/**
	 * Location used for suggestions and searches. It starts from the app session, is replaced by
	 * the MyBook session's add location when one exists, and is set to null by
	 * afterTextChangedWhere once the where text matches neither its fullName nor the
	 * current-location label; list rows show distance only when its source is 0.
	 */
	private Location m_location;
	/**
	 * Backing data for the list adapters; each list is cleared and refilled in place, then the
	 * matching observer's onChanged is called so the ListView redraws.
	 */
	private final List<AutoSuggestBusiness> m_whatList = new ArrayList<>();
	private final List<AutoSuggestLocation> m_whereList = new ArrayList<>();
	private final List<Business> m_businessList = new ArrayList<>();
	/**
	 * Each adapter is created once and swapped onto the add_list ListView; the adapters read the
	 * activity's fields directly instead of holding their own data.
	 */
	private final ListAdapter m_whatAdapter = new WhatAdapter();
	private final ListAdapter m_whereAdapter = new WhereAdapter();
	private final ListAdapter m_businessAdapter = new BusinessAdapter();
	private final ListAdapter m_couponAdapter = new CouponAdapter();
	/**
	 * Latest coupon search result; CouponAdapter and runTaskConfirmSelection use one row position
	 * both for the coupons list and for getBusiness, so the two must stay aligned.
	 */
	private CouponsSearchResult m_couponSearchResult;
	private EditText m_whatField;
	private EditText m_whereField;
	/**
	 * Trimmed what text as of the last edit, or null when empty; update handlers compare a reply's
	 * query with it to drop stale results. The search paths overwrite it with the field text, raw
	 * or trimmed.
	 */
	private String m_currentWhatText;
	/**
	 * Where text as of the last edit; null when empty or when it equals the current-location
	 * label, so afterTextChangedWhere starts no location request for that label.
	 */
	private String m_currentWhereText;
	/**
	 * Flags read by the adapters' getCount and getItemViewType: an extra "No exact matches" row, a
	 * single offline row that replaces every other row, and an extra "no results" row.
	 */
	private boolean m_showTrySearching;
	private boolean m_showUnavailableOffline;
	private boolean m_showNoResultsMessage;
	/**
	 * Each adapter keeps only the most recently registered observer, and unregistering clears the
	 * slot whatever observer is passed. m_searchResultObserver is shared by BusinessAdapter and
	 * CouponAdapter, which works because the ListView unregisters the old adapter before
	 * registering the new one.
	 */
	private DataSetObserver m_whatObserver;
	private DataSetObserver m_whereObserver;
	private DataSetObserver m_searchResultObserver;
	/**
	 * Pending suggestion requests, cancelled with interruption when the next edit arrives so an
	 * older request that is still running skips posting its results.
	 */
	private Future<?> m_whatTask;
	private Future<?> m_whereTask;
	/**
	 * Set by every where edit and consumed when the what field next gains focus, which re-runs
	 * what suggestions against the changed location.
	 */
	private boolean m_whereTextChanged;
	/**
	 * One worker thread, so suggestion and geocode requests run one at a time in submission order;
	 * afterTextChangedWhat and afterTextChangedWhere submit nothing once it is null.
	 */
	private ExecutorService m_executor;
	/**
	 * Non-null while a confirm dialog is in progress; runTaskConfirmSelection returns early
	 * instead of opening a second one.
	 */
	private DialogTask m_dialogTask;
	/**
	 * Topic of the intent's question, shown in the "No exact matches" row.
	 */
	private String m_topic;
	/**
	 * Taken from the intent's couponSearch extra; switches the what hint, the search path and the
	 * result adapter to coupons and turns off live business suggestions.
	 */
	private boolean m_couponSearch;
	/**
	 * searchType of the last business search, sent with the search-results page view.
	 */
	private String m_category;

	/**
	 * Its callbacks come back to this activity through the IGoogleLocationListener methods.
	 */
	private GoogleHelper mGoogleHelper;
	/**
	 * Background geocode of the where text, cancelled and resubmitted with each where edit just
	 * like m_whereTask.
	 */
	private Future<?> m_locationGeoTask;
	private Toolbar mToolbar;

	//Clear button added to toolbar
	private ImageView mClearText;
	/**
	 * Clear buttons inside the toolbar search box; their visibility follows whether the matching
	 * field has text.
	 */
	private ImageView mClearLocationText;

	/**
	 * Reads the couponSearch extra, creates the worker thread and works out the starting location;
	 * the toolbar fields themselves are built later, in onResume.
	 */
	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		if (AppUtil.isTelephonyServiceEnabled(this)) {
			// Portrait is forced only when AppUtil reports the telephony service enabled;
			// otherwise orientation is left to the system.
			super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		Intent intent = getIntent();
		MyBookQuestion question = intent.getParcelableExtra("question");
		m_couponSearch = intent.getBooleanExtra("couponSearch", false);

		setContentView(R.layout.mybook_add);

		View decor = getWindow().getDecorView();
		ViewUtil.addOnClickListeners(decor, LogClickListener.get(this));

		// Must exist before onResume, whose restored what text fires the what watcher that submits
		// to it.
		m_executor = Executors.newSingleThreadExecutor();

		//Need to request user location permission
		if (Data.appSession().getLocation() == null && Data.myBookSession().getAddLocation() == null) {

			// Reached only when neither the app session nor the MyBook session has a location: the
			// permission helper is consulted and this activity listens for a session location,
			// which onSessionChanged copies into m_location.
			AndroidPermissionManager.isLocationPermissionEnabled(this);

			Data.appSession().addListener(this);

		}

		// The add location stored in the MyBook session, set by picks and geocodes on this screen,
		// takes priority over the app session's location.
		m_location = Data.appSession().getLocation();

		if (Data.myBookSession().getAddLocation() != null) {
			m_location = Data.myBookSession().getAddLocation();
		}


		//Listener
		ListView lv = (ListView)findViewById(R.id.add_list);
		// List taps go through LogClickListener.get(this) rather than straight to this activity.
		lv.setOnItemClickListener(LogClickListener.get(this));

		//Setup Google Helper
		mGoogleHelper = new GoogleHelper(this);
		mGoogleHelper.setGoogleLocationListener(this);

	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		// Location updates started for a resolved settings request end with the screen.
		mGoogleHelper.removeLocationUpdates();
		super.onStop();
	}

	/**
	 * Rebuilds the toolbar search box on every resume, then wires its fields.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// setupToolbar must come first, because setUpToolbarUI uses the EditText and clear-button
		// fields it assigns.
		setupToolbar();

		setUpToolbarUI();
	}

	/**
	 * Builds a fresh search box on each call; views added to the toolbar earlier are removed
	 * first, so the what and where fields and both clear buttons refer to the newly inflated
	 * views.
	 */
	private void setupToolbar() {

		if (mToolbar != null && mToolbar.getChildCount() > 0) mToolbar.removeAllViews();
		mToolbar = getActionBarToolbar();
		mToolbar.setTag(R.id.tag_screen, ToolbarLogScreen.SEARCH_INTERFACE);
		enableToolbarBackButton();
		getSupportActionBar().setDisplayShowTitleEnabled(false);

		// MATCH_PARENT width lets the search box span the toolbar.
		Toolbar.LayoutParams layoutParams = new Toolbar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		//Search Box
		View searchBox = getLayoutInflater().inflate(R.layout.toolbar_search_box, null);

		//Need to enable what & where fields
		m_whatField = (EditText)searchBox.findViewById(R.id.toolbar_what);
		m_whatField.setVisibility(View.VISIBLE);

		m_whereField = (EditText)searchBox.findViewById(R.id.toolbar_where);
		m_whereField.setVisibility(View.VISIBLE);

		//Enable clear X
		mClearText = (ImageView) searchBox.findViewById(R.id.toolbar_edit_text_clear);
		mClearText.setOnClickListener(this);

		mClearLocationText = (ImageView) searchBox.findViewById(R.id.toolbar_edit_text_clear_location);
		mClearLocationText.setOnClickListener(this);
		mClearLocationText.setVisibility(View.VISIBLE);

		//Set the view
		searchBox.setLayoutParams(layoutParams);
		mToolbar.addView(searchBox);

	}

	/**
	 * Attaches listeners, restores the last typed texts and fills the where field from the known
	 * location or from the device.
	 */
	private void setUpToolbarUI() {
		Intent intent = getIntent();
		MyBookQuestion question = intent.getParcelableExtra("question");

		int what = R.string.mybook_add_what;
		m_whatField.setHint(what);
		m_whatField.setOnEditorActionListener(this);
		m_whatField.setOnFocusChangeListener(this);
		// The what watcher is added before the restored text is set, so restoring a non-empty
		// m_currentWhatText goes through afterTextChangedWhat and submits a fresh suggestion
		// request.
		m_whatField.addTextChangedListener(new WhatTextWatcher());

		if (m_currentWhatText != null && !m_currentWhatText.isEmpty()) {

			m_whatField.setText(m_currentWhatText);

		}

		// A question from the intent replaces the default hint and supplies the topic for the "No
		// exact matches" row.
		if (question != null) {
			m_whatField.setHint(question.question);
			m_topic = question.topic;
		}

		m_whereField.setOnEditorActionListener(this);
		m_whereField.setOnFocusChangeListener(this);

		if (m_currentWhereText != null && !m_currentWhereText.isEmpty()) {

			m_whereField.setText(m_currentWhereText);

		}

		// With no known location the session location is tried again; if permission is granted and
		// location services are on, the field shows the current-location text and a device fix is
		// requested through execBG.
		if (m_location == null) {
			m_location = Data.appSession().getLocation();
			if (AndroidPermissionManager.isLocationPermissionGranted(this) && AppUtil.isLocationEnabled(this)) {
				m_whereField.setText("Current Location");
				execBG(RC.TaskGetCurrentLocation);
			}
		} else {
			// The text is rewritten only when it differs, leaving a field with identical text
			// untouched.
			if (!m_whereField.getText().toString().equals(m_location.fullName)) {
				m_whereField.setText(m_location.fullName);
			}
		}

		// Added after the where text is set, so the text set above does not run
		// afterTextChangedWhere and therefore neither clears m_location nor starts location
		// requests.
		m_whereField.addTextChangedListener(new WhereTextWatcher());
		// Runs last so the coupon hint overrides both the default hint and the question hint.
		setupCouponSearch();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters in case the one-shot session listener from onCreate never fired.
		Data.appSession().removeListener(this);
		if (m_executor != null) {
			// shutdownNow interrupts a running suggestion request, which then finds
			// Thread.interrupted true and posts nothing.
			m_executor.shutdownNow();
			m_executor = null;
		}
	}

	private void setupCouponSearch() {
		if (m_couponSearch) {
			// Only coupon mode changes the hint and shows the "Results" subheader before any
			// search has run.
			m_whatField.setHint("e.g. \"free\", \"pizza\", or a business name");
			setSubheader("Results", View.VISIBLE);
		}
	}

	/**
	 * Only the two clear buttons are handled; any other id falls through.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
			case R.id.toolbar_edit_text_clear:
				onClickClearWhat(v);
				break;
			case R.id.toolbar_edit_text_clear_location:
				onClickClearWhere(v);
				break;
			default:
				break;
		}
	}

	/**
	 * The text is replaced only when showing; hiding keeps the old text in the view.
	 */
	private void setSubheader(String text, int visibility) {
		TextView subheader = (TextView)findViewById(R.id.add_subheader);
		subheader.setVisibility(visibility);
		if (visibility == View.VISIBLE) {
			subheader.setText(text);
		}
	}

	/**
	 * The empty text reaches the what watcher, which hides the clear button and empties the
	 * suggestion list; focus returns to the field for retyping.
	 */
	private void onClickClearWhat(View v) {
		m_whatField.setText("");
		m_whatField.requestFocus();
	}

	/**
	 * The empty text reaches the where watcher, which hides the location clear button and sets
	 * m_location to null unless its fullName is itself empty.
	 */
	private void onClickClearWhere(View v) {
		m_whereField.setText("");
		m_whereField.requestFocus();
	}

	/**
	 * Expects centroid as "lat,lng". Example: "Springfield, IL" gives city "Springfield" and state
	 * " IL"; split does not trim, so the leading space stays. An address with no comma gives an
	 * empty city.
	 */
	private Location convertAutosuggestToLocation(AutoSuggestLocation item) {
		String[] centroid = item.centroid.split(",");
		String[] address = item.address.split(",");
		// Both centroid parts must be numbers; Double.valueOf throws NumberFormatException
		// otherwise.
		double latitude = Double.valueOf(centroid[0]);
		double longitude = Double.valueOf(centroid[1]);
		String city = address.length > 1 ? address[address.length - 2] : "";
		String state = address[address.length - 1];
		Location location = new Location();
		// Source 3 is not 0, so result rows hide their distance while a location built here is
		// selected.
		location.accurate = false;
		location.city = city;
		location.fullName = item.address;
		location.latitude = latitude;
		location.longitude = longitude;
		location.source = 3;
		location.state = state;
		return location;
	}

	/**
	 * Turns geocode candidates into where rows. The centroid is written as "lat,lng" by string
	 * concatenation, e.g. 39.8 and -89.6 give "39.8,-89.6", which convertAutosuggestToLocation
	 * splits back; only coordinates and fullName survive the round trip, and city and state are
	 * re-derived from fullName.
	 */
	private AutoSuggestLocation convertLocationToAutosuggest(Location loc) {
		AutoSuggestLocation item = new AutoSuggestLocation();
		item.centroid = loc.latitude + "," + loc.longitude;
		item.address = loc.fullName;
		return item;
	}

	/**
	 * The typed location text is formatted into the message resource before the dialog shows it
	 * under its title.
	 */
	private void showAmbiguousGeocodeError(String location) {
		String error = getString(R.string.error_ambiguous_location_title);
		String message = getString(R.string.error_ambiguous_location_message);
		message = String.format(message, location);
		showMessageDialog(error, message);
	}

	private void showGenericGeocodeError() {
		String message = getString(R.string.error_generic_bad_location_message);
		showMessageDialog(message);
	}

	/**
	 * Maps each RC id to its handler; ids not listed go to the superclass runTask.
	 */
	@Override
	public void runTask(int task, Object... args) {
		switch (task) {
			case RC.TaskBusinessRequest:
				runTaskBusinessRequest(args);
				break;
			case RC.TaskBusinessUpdate:
				runTaskBusinessUpdate(args);
				break;
			case RC.TaskLocationRequest:
				runTaskLocationRequest(args);
				break;
			case RC.TaskLocationUpdate:
				runTaskLocationUpdate(args);
				break;
			case RC.TaskGetCurrentLocation:
				runTaskCurrentLocation();
				break;
			case RC.TaskGetCurrentLocationUpdate:
				runTaskCurrentLocationUpdate();
				break;
			case RC.TaskConfirmSelection:
				runTaskConfirmSelection(args);
				break;
			case RC.TaskTrySearchingCurrent:
				runTaskTrySearchingCurrent();
				break;
			case RC.TaskTrySearchingGeocode:
				runTaskTrySearchingGeocode();
				break;
			case RC.TaskTrySearchingAmbiguous:
				runTaskTrySearchingAmbiguous(args);
				break;
			case RC.TaskTrySearchingFinish:
				runTaskTrySearchingFinish(args);
				break;
			case RC.TaskBGSyndicationSearch:
				runTaskSyndicationSearch(args);
				break;
			case RC.TaskBusinessSearchUpdate:
				runTaskBusinessSearchUpdate(args);
				break;
			case RC.TaskCouponSearchUpdate:
				runTaskCouponSearchUpdate(args);
				break;
			case RC.TaskGoogleGeoLocation:
				runTaskGoogleGeoLocation();
				break;
			default:
				super.runTask(task, args);
				break;
		}
	}

	/**
	 * Geocodes the current where text and stores the first match as the MyBook session's add
	 * location, after setting every result's source to 1; m_location is left unchanged, so the
	 * stored location is picked up only when onCreate next reads it. Exceptions are printed and
	 * otherwise ignored.
	 */
	private void runTaskGoogleGeoLocation() {
		GoogleGeoTask task = new GoogleGeoTask(this);
		task.setAddress(m_currentWhereText);
		try {
			Location[] locations = task.execute();
			for (Location loc : locations) {
				loc.source = 1;
			}
			if (locations != null && locations.length > 0) {
				Data.myBookSession().setAddLocation(locations[0]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fetches business suggestions for one query. Location precedence: m_location's coordinates,
	 * then the typed where text, then the app session location, then the device's last location;
	 * with none of these it returns without posting, leaving the list as afterTextChangedWhat
	 * cleared it. Category code and type and the question id from the intent are passed along when
	 * present.
	 */
	private void runTaskBusinessRequest(Object... args) {
		try {
			final String query = (String)args[0];
			Location recentLocation = Data.appSession().getLocation();

			LastLocationTask llt = new LastLocationTask(this);
			android.location.Location deviceLocation = llt.execute();

			AutoSuggestMyBookTask task = new AutoSuggestMyBookTask(this);
			task.setConstraint(query);
			// The cache file name is derived from the query text.
			task.setCacheFile(Utilities.cacheFile(getExternalCacheDir(), query));
			task.loadFromCachedDataFirst(true);

			Intent intent = getIntent();
			FavoriteCategory category = intent.getParcelableExtra("category");
			MyBookQuestion question = intent.getParcelableExtra("question");
			if (category != null) {
				task.setCollection(category.code);
				task.setCollectionType(category.type);
			}
			if (question != null && question.id != null) {
				task.setQuestionId(question.id);
			}

			if (m_location != null) {
				task.setLatitude(m_location.latitude);
				task.setLongitude(m_location.longitude);
			} else if (m_currentWhereText != null) {
				task.setLocation(m_currentWhereText);
			} else if (recentLocation != null) {
				task.setLatitude(recentLocation.latitude);
				task.setLongitude(recentLocation.longitude);
			} else if (deviceLocation != null) {
				task.setLatitude(deviceLocation.getLatitude());
				task.setLongitude(deviceLocation.getLongitude());
			} else {
				return;
			}
			AutoSuggestBusiness[] results = task.execute();
			// cancel(true) from the next keystroke interrupts this thread; Thread.interrupted then
			// returns true and clears the flag, so superseded results are not posted.
			if (!Thread.interrupted()) {
				// The query travels with the results so runTaskBusinessUpdate can tell whether
				// they are still current.
				execUI(RC.TaskBusinessUpdate, query, results);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows suggestion results, switching the list to the what adapter before the staleness check.
	 * Typing "piz" then "pizza" leaves m_currentWhatText at "pizza", so a late "piz" reply fails
	 * equals and is dropped; once the field is emptied m_currentWhatText is null and every reply
	 * is dropped.
	 */
	private void runTaskBusinessUpdate(Object... args) {
		ListView lv = (ListView)findViewById(R.id.add_list);
		lv.setAdapter(m_whatAdapter);
		String constraint = (String)args[0];
		if (constraint.equals(m_currentWhatText)) {
			AutoSuggestBusiness[] results = (AutoSuggestBusiness[])args[1];
			m_whatList.clear();
			if (results != null) {
				Collections.addAll(m_whatList, results);
			}
			// An empty result turns on the "No exact matches" row, which leads to a full search.
			m_showTrySearching = m_whatList.isEmpty();
			m_showUnavailableOffline = false;
			if (m_whatObserver != null) {
				m_whatObserver.onChanged();
			}
		}
	}

	/**
	 * Location suggestions are requested only when the app session has a location whose
	 * coordinates go with the request; otherwise nothing is posted and the where list keeps only
	 * the current-location row.
	 */
	private void runTaskLocationRequest(Object... args) {
		try {
			String query = (String)args[0];
			Location location = Data.appSession().getLocation();
			if (location != null) {
				AutoSuggestLocationsTask task = new AutoSuggestLocationsTask(this);
				task.setConstraint(query);
				task.setCacheFile(Utilities.cacheFile(getExternalCacheDir(), query));
				task.loadFromCachedDataFirst(true);
				task.setLatitude(location.latitude);
				task.setLongitude(location.longitude);
				AutoSuggestLocation[] results = task.execute();
				if (!Thread.interrupted()) {
					execUI(RC.TaskLocationUpdate, query, results);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same staleness rule as runTaskBusinessUpdate, checked against m_currentWhereText.
	 */
	private void runTaskLocationUpdate(Object... args) {
		String constraint = (String)args[0];
		if (constraint.equals(m_currentWhereText)) {
			AutoSuggestLocation[] results = (AutoSuggestLocation[])args[1];
			m_whereList.clear();
			if (results != null) {
				Collections.addAll(m_whereList, results);
			}
			m_showUnavailableOffline = false;
			if (m_whereObserver != null) {
				m_whereObserver.onChanged();
			}
		}
	}

	/**
	 * Resolves the device location when none is known. Without a last fix it asks the helper to
	 * check location settings and returns; the settings flow runs through
	 * onGoogleLocationResolutionRequired and onActivityResult, and when onGoogleLocationUpdate
	 * later reports a fix it sets m_location and runs this task again, which then goes straight to
	 * the UI update.
	 */
	private void runTaskCurrentLocation() {
		if (m_location == null) {
			android.location.Location deviceLocation = mGoogleHelper.getLastLocation();
			if (deviceLocation == null) {
				mGoogleHelper.checkLocationSettings(this);
				return;
			}
			m_location = GoogleUtil.parseGoogleLocation(this, deviceLocation);
		}

		// Closes the loading dialog that onActivityResult shows while location updates start.
		hideLoadingDialog();
		execUI(RC.TaskGetCurrentLocationUpdate);
	}

	/**
	 * If the user is typing in the what field, suggestions are re-requested with the new location.
	 * Setting the label text runs the where watcher, which keeps m_location (the text equals the
	 * label) and nulls m_currentWhereText, so no location query starts; focus and selection then
	 * move back to the what field.
	 */
	private void runTaskCurrentLocationUpdate() {
		if (m_whatField.isFocused() && m_currentWhatText != null) {
			afterTextChangedWhat(m_currentWhatText);
		}
		int currentLocation = R.string.mybook_add_current_location;
		m_whereField.setText(getString(currentLocation));
		m_whatField.requestFocus();
		m_whatField.selectAll();
	}

	/**
	 * Confirms a tapped result in a dialog and finishes with it. The selection is an
	 * AutoSuggestBusiness, a Business, or an Integer row position into m_couponSearchResult. The
	 * intent's category name, when present, replaces the item's capitalized collection in the
	 * dialog. Any result other than RESULT_OK returns and leaves the screen open; otherwise the
	 * item, plus the coupon in coupon mode, goes into the result intent under "business" and
	 * "coupon".
	 */
	private void runTaskConfirmSelection(Object... args) {
		Object selection = args[0];
		final DialogTask openedBefore = m_dialogTask;
		try {
			if (selection instanceof AutoSuggestBusiness) {
				AutoSuggestBusiness item = (AutoSuggestBusiness) args[0];
				String category = UIUtil.capitalize(item.collection);
				Intent data;
				FavoriteCategory mbCat = getIntent().getParcelableExtra("category");
				if (mbCat != null) {
					category = mbCat.name;
				}
				Bundle bundle = new Bundle();
				bundle.putString("business", item.suggestion);
				bundle.putString("category", category);
				// A tap that arrives while an earlier dialog is still open is ignored here.
				if (m_dialogTask != null) {
					return;
				}
				m_dialogTask = new DialogTask(this);
				m_dialogTask.setDialog(MyBookAddBusinessDialog.class);
				m_dialogTask.setArguments(bundle);
				// execute yields the dialog's result code, which is compared with RESULT_OK.
				int which = m_dialogTask.execute();
				if (which != Activity.RESULT_OK) {
					return;
				}
				data = new Intent();
				data.putExtra("business", item);
				setResult(Activity.RESULT_OK, data);
				finish();
			} else if (selection instanceof Business) {
				Business item = (Business) args[0];
				String category = UIUtil.capitalize(item.primaryCollection);
				Intent data;
				FavoriteCategory mbCat = getIntent().getParcelableExtra("category");
				if (mbCat != null) {
					category = mbCat.name;
				}
				Bundle bundle = new Bundle();
				bundle.putString("business", item.name);
				bundle.putString("category", category);
				if (m_dialogTask != null) {
					return;
				}
				m_dialogTask = new DialogTask(this);
				m_dialogTask.setDialog(MyBookAddBusinessDialog.class);
				m_dialogTask.setArguments(bundle);
				int which = m_dialogTask.execute();
				if (which != Activity.RESULT_OK) {
					return;
				}
				data = new Intent();
				data.putExtra("business", item);
				setResult(Activity.RESULT_OK, data);
				finish();
			} else if (selection instanceof Integer) {
				// The row position indexes both the coupons list and getBusiness, relying on their
				// alignment.
				int position = (Integer)selection;
				Business business = m_couponSearchResult.getBusiness(position);
				BusinessCoupon coupon = m_couponSearchResult.coupons.get(position);
				Bundle bundle = new Bundle();
				bundle.putString("business", business.name);
				bundle.putString("coupon", coupon.title);
				if (m_dialogTask != null) {
					return;
				}
				m_dialogTask = new DialogTask(this);
				m_dialogTask.setDialog(MyBookAddCouponDialog.class);
				m_dialogTask.setArguments(bundle);
				int which = m_dialogTask.execute();
				if (which != Activity.RESULT_OK) {
					return;
				}
				// Logged only after the user confirms.
				logAddCouponConfirm(business);
				Intent data = new Intent();
				data.putExtra("business", business);
				data.putExtra("coupon", m_couponSearchResult.coupons.get(position));
				setResult(Activity.RESULT_OK, data);
				finish();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Reset unless a dialog was already open when this call began, so a later selection
			// can open a new dialog.
			if (openedBefore == null) {
				m_dialogTask = null;
			}
		}
	}

	/**
	 * Search with the current-location label: takes the device's last fix and posts it to
	 * runTaskTrySearchingFinish. The loading dialog is hidden in finally whether or not an
	 * exception occurs.
	 */
	private void runTaskTrySearchingCurrent() {
		try {
			showLoadingDialog();
			android.location.Location deviceLocation = mGoogleHelper.getLastLocation();
			Location location = GoogleUtil.parseGoogleLocation(this, deviceLocation);
			execUI(RC.TaskTrySearchingFinish, location);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			hideLoadingDialog();
		}
	}

	/**
	 * Geocodes the where text. Among several candidates, one whose fullName equals the typed text
	 * once commas and whitespace are removed and case is ignored is used directly, so "springfield
	 * il" matches "Springfield, IL" as "springfieldil" against "SpringfieldIL"; otherwise all
	 * candidates are offered as ambiguous. A single result is used as is; no result, or any
	 * exception, shows the generic error.
	 */
	private void runTaskTrySearchingGeocode() {
		try {
			showLoadingDialog();
			GoogleGeoTask task = new GoogleGeoTask(this);
			task.setAddress(m_currentWhereText);
			Location[] locations = task.execute();
			if (locations.length > 1) {
				Location matchingLocation = null;
				String userEnteredLocationText = m_currentWhereText.replaceAll("[,\\s]", "");
				for (Location loc : locations) {
					String locationText = loc.fullName.replaceAll("[,\\s]", "");
					if (userEnteredLocationText.equalsIgnoreCase(locationText)) {
						matchingLocation = loc;
						break;
					}
				}
				if (matchingLocation != null) {
					execUI(RC.TaskTrySearchingFinish, matchingLocation);
				} else {
					execUI(RC.TaskTrySearchingAmbiguous, m_currentWhereText, locations);
				}
			} else if (locations.length == 1) {
				execUI(RC.TaskTrySearchingFinish, locations[0]);
			} else {
				showGenericGeocodeError();
			}
		} catch (Exception e) {
			e.printStackTrace();
			showGenericGeocodeError();
		} finally {
			hideLoadingDialog();
		}
	}

	/**
	 * Lists the geocode candidates as where suggestions; requesting focus on the where field lets
	 * onFocusChange attach the where adapter so they appear beneath the current-location row, then
	 * the ambiguity dialog names the typed text.
	 */
	private void runTaskTrySearchingAmbiguous(Object...args) {
		String userQuery = (String)args[0];
		Location[] locations = (Location[])args[1];
		m_whereList.clear();
		for (int i = 0; i < locations.length; i++) {
			m_whereList.add(convertLocationToAutosuggest(locations[i]));
		}
		m_whereField.requestFocus();
		if (m_whereObserver != null) {
			m_whereObserver.onChanged();
		}
		showAmbiguousGeocodeError(userQuery);
	}

	/**
	 * Records the chosen location in the app session, then runs the search through execBG.
	 */
	private void runTaskTrySearchingFinish(Object... args) {
		Location location = (Location)args[0];
		Data.appSession().setLocation(location);
		execBG(RC.TaskBGSyndicationSearch, location);
	}

	/**
	 * Runs the search for the resolved location: coupons in coupon mode, otherwise a business
	 * search for the first 30 results with a fresh random request id, sending the user's access
	 * token only when signed in. Results are posted unless the thread was interrupted; exceptions
	 * are printed.
	 */
	private void runTaskSyndicationSearch(Object... args) {
		Location location = (Location)args[0];
		Data.appSession().setLocation(location);
		if (m_couponSearch) {
			runTaskCouponSearch(m_currentWhatText, location);
		} else {
			BusinessSearchTask task = new BusinessSearchTask(this, false, false, false, true);
			task.setRequestId(UUID.randomUUID().toString());
			task.setSearchTerm(m_currentWhatText);
			task.setLocation(location);
			task.setOffset(0);
			task.setLimit(30);
			User user = Data.appSession().getUser();
			if (user != null && user.isSignedInToYP()) {
				task.setAccessToken(user.accessToken);
			}
			try {
				BusinessSearchResult result = task.execute();
				if (!Thread.interrupted()) {
					execUI(RC.TaskBusinessSearchUpdate, result);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Coupon search for the first 10 coupons at the location's coordinates; on an exception
	 * nothing is posted, so the list keeps its previous contents.
	 */
	private void runTaskCouponSearch(String query, Location loc) {
		CouponsSearchTask dst = new CouponsSearchTask(this);
		dst.setRequestId(UUID.randomUUID().toString());
		dst.setSearchTerm(query, false);
		dst.setLatitude(loc.latitude);
		dst.setLongitude(loc.longitude);
		dst.setOffset(0);
		dst.setLimit(10);
		try {
			CouponsSearchResult couponsResult = dst.execute();
			if (!Thread.interrupted()) {
				execUI(RC.TaskCouponSearchUpdate, couponsResult);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows business search results: the list and no-results flag are refilled, the search type is
	 * logged, and the subheader shows the count, e.g. 12 businesses give the title string followed
	 * by " (12)". A null businesses array counts as no results.
	 */
	private void runTaskBusinessSearchUpdate(Object... args) {
		ListView lv = (ListView)findViewById(R.id.add_list);
		lv.setAdapter(m_businessAdapter);
		BusinessSearchResult bsr = (BusinessSearchResult)args[0];
		Business[] businesses = bsr.businesses;
		m_businessList.clear();
		if (businesses != null) {
			Collections.addAll(m_businessList, businesses);
		}
		m_showNoResultsMessage = m_businessList.isEmpty();
		m_showUnavailableOffline = false;

	    // syndicationExtra is read without a null check, so the result must carry it.
	    m_category = bsr.syndicationExtra.searchType;
		logSearchResultsPage();

		int total = m_businessList.size();
		String searchResults = String.format("%s (%d)", getString(R.string.search_results_title), total);
		setSubheader(searchResults, View.VISIBLE);

		if (m_searchResultObserver != null) {
			m_searchResultObserver.onChanged();
		}
	}

	/**
	 * Shows coupon results. The no-results row appears only when the result or its coupon list is
	 * null; a non-null empty list gives zero rows and the plain "Results" title, while four
	 * coupons give "Search Results (4)".
	 */
	private void runTaskCouponSearchUpdate(Object... args) {
		ListView lv = (ListView)findViewById(R.id.add_list);
		lv.setAdapter(m_couponAdapter);
		m_couponSearchResult = (CouponsSearchResult)args[0];
		m_showNoResultsMessage = m_couponSearchResult == null || m_couponSearchResult.coupons == null;
		logCouponSearchResultsPage();
		int numCoupons =
			m_couponSearchResult != null && m_couponSearchResult.coupons != null
				? m_couponSearchResult.coupons.size() : 0;
		String searchTitle = "Results";
		if (numCoupons > 0) {
			searchTitle = String.format("Search Results (%d)", numCoupons);
		}
		setSubheader(searchTitle, View.VISIBLE);
		if (m_searchResultObserver != null) {
			m_searchResultObserver.onChanged();
		}
	}

	/**
	 * Dispatches on the tag each adapter sets on its rows: suggestion and business objects and
	 * coupon row positions go to confirmation, an AutoSuggestLocation picks a location, and the
	 * label strings start a search or the current-location flow.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		final Object tag = view.getTag();
		// BusinessSearch results
		if (tag instanceof AutoSuggestBusiness) {
			AutoSuggestBusiness item = (AutoSuggestBusiness)tag;
			execBG(RC.TaskConfirmSelection, item);
		}
		else if (tag instanceof Business) {
			Business item = (Business)tag;
			execBG(RC.TaskConfirmSelection, item);
		}
		// Coupon result
		else if (tag instanceof Integer) {
			execBG(RC.TaskConfirmSelection, tag);
		}
		// Locations selected from top dropdown
		else if (tag instanceof AutoSuggestLocation) {
			// Setting the where text to the picked fullName runs the where watcher, which keeps
			// this new m_location because the texts match and submits fresh location and geocode
			// requests; the pick is also saved as the add location so onCreate starts from it.
			AutoSuggestLocation item = (AutoSuggestLocation)tag;
			m_location = convertAutosuggestToLocation(item);
			m_whereField.setText(m_location.fullName);
			m_whatField.requestFocus();
			m_whatField.selectAll();
			Data.myBookSession().setAddLocation(m_location);
		}
		//Network Links
		else if ("Return to Suggestions".equals(tag)) {
			logReturnToSuggestionsClick();
			setResult(2);
			finish();
		}
		else if ("Try Searching".equals(tag)) {
			logSearchClick();
			ListView lv = (ListView)findViewById(R.id.add_list);
			lv.setAdapter(m_businessAdapter);
			m_currentWhatText = m_whatField.getText().toString().trim();
			m_currentWhereText = m_whereField.getText().toString().trim();
			final int currentLocation = R.string.mybook_add_current_location;
			if (getString(currentLocation).equals(m_currentWhereText)) {
				execBG(RC.TaskTrySearchingCurrent);
			} else if (m_location != null) {
				execUI(RC.TaskTrySearchingFinish, m_location);
			} else if (m_currentWhereText != null) {
				execBG(RC.TaskTrySearchingGeocode);
			}
		}
		else if (getString(R.string.mybook_add_current_location).equals(tag)) {
			// Falls back to the session location; clearing the add location stops onCreate from
			// restoring a place picked earlier.
			m_location = Data.appSession().getLocation();
			if (AndroidPermissionManager.isLocationPermissionGranted(this)) {
				execBG(RC.TaskGetCurrentLocation);
			} else {
				AndroidPermissionManager.isLocationPermissionEnabled(this);
			}
			m_whereField.setText(R.string.mybook_add_current_location);
			m_whatField.requestFocus();
			m_whatField.selectAll();
			Data.myBookSession().setAddLocation(null);
		}
	}

	/**
	 * Clears the permission-dialog flag, then handles request code 4: a grant starts the
	 * device-location lookup and shows the current-location text, a refusal shows a toast and,
	 * when a location is already known, returns focus to the what field. Other codes go to the
	 * superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

		AndroidPermissionManager.isPermissionDialogInForeground = false;

		switch (requestCode) {

			case 4:

				if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					execBG(RC.TaskGetCurrentLocation);
					m_whereField.setText("Current Location");
				} else {

					Toast.makeText(this, getString(R.string.map_alert_show_nearby_message), Toast.LENGTH_SHORT).show();

					if (m_location != null) {
						m_whatField.requestFocus();
						m_whatField.selectAll();
					}

				}

				break;

				default:
					super.onRequestPermissionsResult(requestCode, permissions, grantResults);
					break;

		}

	}

	/**
	 * Only gaining focus matters: the offline flag is refreshed and the list switches to the
	 * focused field's adapter. For the what field, a where edit since the last visit re-runs
	 * suggestions for the current what text, because runTaskBusinessRequest reads m_location and
	 * m_currentWhereText when it runs.
	 */
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (hasFocus) {
			m_showUnavailableOffline = !AppUtil.isNetworkEnabled(this);
			ListView lv = (ListView)findViewById(R.id.add_list);
			int id = v.getId();
			switch (id) {
				case R.id.toolbar_what:
					lv.setAdapter(m_whatAdapter);
					if (m_whereTextChanged) {
						m_whereTextChanged = false;
						TextView tv = (TextView)v;
						String text = tv.getText().toString();
						if (text.length() > 0) {
							afterTextChangedWhat(text);
						}
					}
					break;
				case R.id.toolbar_where:
					lv.setAdapter(m_whereAdapter);
					break;
			}
		}
	}

	/**
	 * Any editor action on either field with non-empty text runs the search; true is returned even
	 * for empty text, so the action counts as handled.
	 */
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		int id = v.getId();
		switch (id) {
			case R.id.toolbar_what:
			case R.id.toolbar_where:
				if (v.getText().length() != 0) {
					performSearch();
				}
				break;
		}

		return true;
	}

	/**
	 * Starts a full search from the current field texts, untrimmed here. The where text picks the
	 * location: the current-location label uses the device fix, a known m_location is used
	 * directly, and any other non-empty text is geocoded; with no location and empty where text
	 * only the click is logged.
	 */
	private void performSearch() {
		logSearchClick();
		ListView lv = (ListView)findViewById(R.id.add_list);
		lv.setAdapter(m_couponSearch ? m_couponAdapter : m_businessAdapter);
		m_currentWhatText = m_whatField.getText().toString();
		m_currentWhereText = m_whereField.getText().toString();
		final int currentLocation = R.string.mybook_add_current_location;
		if (getString(currentLocation).equals(m_currentWhereText)) {
			execBG(RC.TaskTrySearchingCurrent);
		} else if (m_location != null) {
			execUI(RC.TaskTrySearchingFinish, m_location);
		} else if (!TextUtils.isEmpty(m_currentWhereText)) {
			execBG(RC.TaskTrySearchingGeocode);
		}
	}

	/**
	 * Handles a trimmed what edit: the clear button follows the text, the previous request is
	 * cancelled and, outside coupon mode, a new one is submitted; the list is emptied at once so
	 * old suggestions disappear until the reply arrives. Empty text nulls m_currentWhatText, so
	 * any pending reply is discarded.
	 */
	private void afterTextChangedWhat(String text) {
		mClearText.setVisibility(text.length() > 0 ? View.VISIBLE : View.GONE);
		m_currentWhatText = text.length() > 0 ? text : null;
		if (m_currentWhatText != null) {
			if (m_whatTask != null) {
				m_whatTask.cancel(true);
				m_whatTask = null;
			}
			if (m_executor != null && !m_couponSearch) {
				m_whatTask = m_executor.submit((Callable<?>) new SelfTask(this, RC.TaskBusinessRequest, m_currentWhatText));
			}
		}
		m_whatList.clear();
		m_showTrySearching = false;
		m_showUnavailableOffline = !AppUtil.isNetworkEnabled(this);
		if (m_whatObserver != null) {
			m_whatObserver.onChanged();
		}
	}

	/**
	 * Handles a trimmed where edit. m_location survives only when the text equals its fullName or
	 * the current-location label; with fullName "Springfield, IL", typing "Springfield, ILx" drops
	 * it, so the next search geocodes the text. Any non-empty text other than the label cancels
	 * both pending requests and submits a location-suggestion request and a geocode.
	 */
	private void afterTextChangedWhere(String text) {
		mClearLocationText.setVisibility(text.length() > 0 ? View.VISIBLE : View.GONE);
		m_currentWhereText = text.length() > 0 ? text : null;
		m_whereTextChanged = true;
		if (m_location != null) {
			final int currentLocation = R.string.mybook_add_current_location;
			if (!text.equals(m_location.fullName) && !text.equals(getString(currentLocation))) {
				m_location = null;
			}
		}
		if (getString(R.string.mybook_add_current_location).equals(m_currentWhereText)) {
			m_currentWhereText = null;
		}
		if (m_currentWhereText != null) {
			if (m_whereTask != null) {
				m_whereTask.cancel(true);
				m_whereTask = null;
			}
			if (m_locationGeoTask != null) {
				m_locationGeoTask.cancel(true);
				m_locationGeoTask = null;
			}
			if (m_executor != null) {
				m_whereTask = m_executor.submit((Callable<?>) new SelfTask(this, RC.TaskLocationRequest, m_currentWhereText));
				//Start task for google geo location
				m_locationGeoTask = m_executor.submit((Callable<?>) new SelfTask(this, RC.TaskGoogleGeoLocation));
			}
		}
		m_whereList.clear();
		m_showUnavailableOffline = !AppUtil.isNetworkEnabled(this);
		if (m_whereObserver != null) {
			m_whereObserver.onChanged();
		}
	}

	/**
	 * One-shot listener: the first LOCATION or LOCATION_INVALID change unregisters it, and a new
	 * location is copied only if m_location is still null, so a location already picked is kept.
	 */
	@Override
	public void onSessionChanged(Session session, String name) {
		//Check for location update from app session
		if (session instanceof AppSession) {
			if (AppSession.LOCATION.equals(name)) {
				session.removeListener(this);
				if (m_location == null) {
					m_location = Data.appSession().getLocation();
				}
			} else if (AppSession.LOCATION_INVALID.equals(name)) {
				session.removeListener(this);
			}
	  }
	}

	/**
	 * 9003 is the request code passed to startResolutionForResult below; when the user accepts,
	 * location updates start and the loading dialog shown here is hidden later by
	 * runTaskCurrentLocation.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		//Result of GooglePlay Services Resolution
		switch (requestCode) {
			case 9003:
				if (resultCode == RESULT_OK) {
					showLoadingDialog();
					mGoogleHelper.startLocationUpdates();
				}
				break;
		}
	}

	public void onGoogleLocationResolutionRequired(final Status locationSettingsResult) {
		// Shows the system dialog that resolves the location-settings status; its answer arrives
		// in onActivityResult, and a failure to send the intent is ignored.
		final Status status = locationSettingsResult;
		try {
			//Call startResolutionForResult(), and check result
			status.startResolutionForResult(this, 9003);
		} catch (IntentSender.SendIntentException e) {}
	}

	public void onGoogleLocationResolutionSuccess(Status status) {

	}

	/**
	 * Only an update that arrives while no location is known is used: it becomes m_location and
	 * the current-location task re-runs, now skipping its own lookup. Updates continue until
	 * onStop removes them.
	 */
	@Override
	public void onGoogleLocationUpdate(android.location.Location location) {
		if (m_location == null) {
			m_location = GoogleUtil.parseGoogleLocation(this, location);
			execBG(RC.TaskGetCurrentLocation);
		}
	}

	/**
	 * Sends the same fixed click code to both click logs along with this screen's name.
	 */
	private void logReturnToSuggestionsClick() {
		Bundle adms = new Bundle();
		adms.putString("prop6", "550");
		adms.putString("eVar6", "550");
		adms.putString("prop8", "mybook_collection_search_interface");
		adms.putString("eVar8", "mybook_collection_search_interface");
		Log.admsClick(this, adms);
		Bundle ypcst = new Bundle();
		ypcst.putString("linkType", "550");
		Log.ypcstClick(this, ypcst);
	}

	private void logSearchClick() {
		Bundle adms = new Bundle();
		adms.putString("prop6", "2088");
		adms.putString("eVar6", "2088");
		adms.putString("prop8", "mybook_collection_search_interface");
		adms.putString("eVar8", "mybook_collection_search_interface");
		Log.admsClick(this, adms);
		Bundle ypcst = new Bundle();
		ypcst.putString("linkType", "2088");
		Log.ypcstClick(this, ypcst);
	}

	/**
	 * Page view for business results, carrying the search type kept in m_category.
	 */
	private void logSearchResultsPage() {
		Bundle adms = new Bundle();
		adms.putString("pageName", "mybook_collection_search_interface");
		adms.putString("prop50", m_category);
		adms.putString("events", "event1");
		Log.admsPageView(this, adms);
	}

	private void logCouponSearchResultsPage() {
		Bundle adms = new Bundle();
		adms.putString("pageName", "mybook_coupons_collections");
		adms.putString("prop50", "Coupons");
		adms.putString("events", "event1");
		Log.admsPageView(this, adms);
	}

	/**
	 * Click event for a confirmed coupon, with events derived from the business and the business
	 * impression's heading code.
	 */
	private void logAddCouponConfirm(Business business) {
		Bundle adms = new Bundle();
		adms.putString("prop6", "1533");
		adms.putString("eVar6", "1533");
		adms.putString("prop8", "mybook_coupons_collections");
		adms.putString("eVar8", "mybook_coupons_collections");
		adms.putString("events", LogUtil.getClickEvents(business));
		adms.putString("prop65", business.impression.headingCode);
		Log.admsClick(this, adms);

		Bundle ypcst = new Bundle();
		ypcst.putString("linkType", "1533");
		ypcst.putParcelable("business", business);
		Log.ypcstClick(this, ypcst);
	}

	/**
	 * Rows for what suggestions. Offline gives a single notice row; otherwise one row per
	 * suggestion, plus the "No exact matches" row when m_showTrySearching is set, which happens
	 * only for an empty result, so zero suggestions give one row of type 2.
	 */
	private class WhatAdapter implements ListAdapter {
		@Override
		public int getCount() {
			int count;
			if (m_showUnavailableOffline) {
				count = 1;
			} else {
				count = m_whatList.size();
				if (m_showTrySearching) {
					++count;
				}
			}
			return count;
		}

		@Override
		public Object getItem(int i) {
			// Positions past the suggestions, such as the try-searching row, have no item.
			return i < m_whatList.size() ? m_whatList.get(i) : null;
		}

		@Override
		public long getItemId(int i) {
			// Every id is 0 and hasStableIds is false, so the ListView does not rely on ids.
			return 0;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			// The view type picks the builder, and since the ListView recycles views per type,
			// each builder's cast of convertView holds.
			switch (getItemViewType(position)) {
				case 0:
					view = getViewOffline(position, convertView, parent);
					break;
				case 1:
					view = getViewSuggestion(position, convertView, parent);
					break;
				case 2:
					view = getViewTrySearch(position, convertView, parent);
					break;
				case 3:
					view = getEmptyView(position, convertView, parent);
					break;
			}
			return view;
		}

		private View getViewOffline(int position, View convertView, ViewGroup parent) {
			TextView text = (TextView)convertView;
			if (text == null) {
				int padding = ViewUtil.convertDp(24, MyBookAddActivity.this);
				text = new TextView(MyBookAddActivity.this);
				text.setGravity(Gravity.CENTER);
				text.setPadding(0, padding, 0, padding);
				text.setText("Suggestions not available while device is offline.");
				text.setTextColor(0xFF545350);
				text.setTextSize(14);
			}
			return text;
		}

		private View getViewSuggestion(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = createListItemView();
			}
			AutoSuggestBusiness item = (AutoSuggestBusiness)getItem(position);
			String name = item.suggestion;
			String city = item.postalCity;
    		String address = UIUtil.formatAddress(item.addressText, city, null, null);
    		String distance = UIUtil.formatDistance(item.distance);
    		View v = view.findViewById(R.id.item_title);
    		((TextView)v).setText(name);
			// Suggestions whose source is "mybook" get the collection icon; other rows clear it
			// because a recycled row may still carry it.
			if ("mybook".equalsIgnoreCase(item.source)) {
				((TextView)v).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_collection_icon, 0, 0, 0);
				((TextView)v).setCompoundDrawablePadding(ViewUtil.convertDp(8, MyBookAddActivity.this));
			} else {
				((TextView)v).setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			}
    		v = view.findViewById(R.id.item_extra_info);
			((TextView)v).setText(address);
			v = view.findViewById(R.id.item_distance);
			((TextView)v).setText(distance);
			// Distance shows only while the location's source is 0; any other source hides it.
			boolean isGPS =
				m_location != null
					&& m_location.source == 0;
			v.setVisibility(isGPS ? View.VISIBLE : View.GONE);
			// onItemClick reads this tag to send the suggestion to confirmation.
			view.setTag(item);
			return view;
		}

		private View createListItemView() {
			// Item layout wrapped in a frame layout
			View v = getLayoutInflater().inflate(R.layout.search_list_item, null);
			// The row is wrapped so the list item can be fixed at 60dp while its content stays
			// vertically centered; addView gives the child FrameLayout params, which makes the
			// cast below valid.
			FrameLayout wrap = new FrameLayout(MyBookAddActivity.this);
			wrap.addView(v);
			FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams)v.getLayoutParams();
			flp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			flp.gravity = Gravity.CENTER_VERTICAL;
			int height = ViewUtil.convertDp(60, MyBookAddActivity.this);
			AbsListView.LayoutParams alp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
			wrap.setLayoutParams(alp);
			return wrap;
		}

		private View getEmptyView(int position, View convertView, ViewGroup parent) {
			// Always a new view, never recycled
			TextView text = new TextView(MyBookAddActivity.this);
			return text;
		}

		/**
		 * The text is built once per new view, so the topic at creation time is baked in. The
		 * first grey span covers the lead-in, the second covers everything so far, and the link
		 * line gets its own blue bold spans; the "Try Searching" tag is what onItemClick matches
		 * to start a full search.
		 */
		private View getViewTrySearch(int position, View convertView, ViewGroup parent) {
			TextView text = (TextView)convertView;
			if (text == null) {
				SpannableStringBuilder ssb = new SpannableStringBuilder();
				ssb.append("No exact matches found");
				ssb.setSpan(new ForegroundColorSpan(0xFF545350), 0, ssb.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
				if (m_topic != null) {
					ssb.append(" in \"").append(m_topic).append("\" ");
				}
				ssb.append("\n");
				ssb.append("for the business name you entered. ");
				ssb.setSpan(new ForegroundColorSpan(0xFF545350), 0, ssb.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
				ssb.append("\n");
				int colorStart = ssb.length();
				ssb.append("Search all possible businesses \u00BB");
				ssb.setSpan(new ForegroundColorSpan(0xFF067AB4), colorStart, ssb.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
				ssb.setSpan(new StyleSpan(Typeface.BOLD), colorStart, ssb.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
				int padding = ViewUtil.convertDp(24, MyBookAddActivity.this);
				text = new TextView(MyBookAddActivity.this);
				text.setGravity(Gravity.CENTER);
				text.setPadding(padding, padding, padding, padding);
				text.setText(ssb);
				text.setTextSize(14);
				text.setTag("Try Searching");
			}
			return text;
		}

		@Override
		public int getItemViewType(int position) {
			// Offline outranks everything; then suggestion rows, then the try-searching row, with
			// type 3, an empty view, for any other position.
			return m_showUnavailableOffline ? 0
				: position < m_whatList.size() ? 1
				: m_showTrySearching ? 2 : 3;
		}

		@Override
		public int getViewTypeCount() {
			return 4;
		}

		@Override
		public boolean isEmpty() {
			// Emptiness comes from suggestions alone, even while a notice row is showing.
			return m_whatList.isEmpty();
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			// runTaskBusinessUpdate and afterTextChangedWhat notify the observer stored here.
			m_whatObserver = observer;
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			m_whatObserver = null;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}

		@Override
		public boolean isEnabled(int position) {
			return true;
		}
	}

	/**
	 * Rows for business search results, laid out like WhatAdapter: one offline row, or one row per
	 * business plus the no-results row when the search returned none.
	 */
	private class BusinessAdapter implements ListAdapter {
		@Override
		public int getCount() {
			int count;
			if (m_showUnavailableOffline) {
				count = 1;
			} else {
				count = m_businessList.size();
				if (m_showNoResultsMessage) {
					++count;
				}
			}
			return count;
		}

		@Override
		public Object getItem(int i) {
			return i < m_businessList.size() ? m_businessList.get(i) : null;
		}

		@Override
		public long getItemId(int i) {
			return 0;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			switch (getItemViewType(position)) {
				case 0:
					view = getViewUnavailableOffline(position, convertView, parent);
					break;
				case 1:
					view = getViewBusiness(position, convertView, parent);
					break;
				case 2:
					view = getViewShowNoResults(position, convertView, parent);
					break;
			}
			return view;
		}

		private View getViewUnavailableOffline(int position, View convertView, ViewGroup parent) {
			TextView text = (TextView)convertView;
			if (text == null) {
				int padding = ViewUtil.convertDp(24, MyBookAddActivity.this);
				text = new TextView(MyBookAddActivity.this);
				text.setGravity(Gravity.CENTER);
				text.setPadding(0, padding, 0, padding);
				text.setText("Suggestions not available while device is offline.");
				text.setTextColor(0xFF545350);
				text.setTextSize(14);
			}
			return text;
		}

		private View getViewBusiness(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
            	view = createListItemView();
    		}
    		Business item = (Business)getItem(position);
    		String name = item.name;
    		String address = UIUtil.formatAddress(item.address, item.city, null, null);
    		String distance = UIUtil.formatDistance(item.distance);
    		View v = view.findViewById(R.id.item_title);
    		((TextView)v).setText(name);
			v = view.findViewById(R.id.item_extra_info);
			((TextView)v).setText(address);
			v = view.findViewById(R.id.item_distance);
			((TextView)v).setText(distance);
			// Same distance rule as the suggestion rows.
			boolean isGPS =
				m_location != null
					&& m_location.source == 0;
			v.setVisibility(isGPS ? View.VISIBLE : View.GONE);
			// The Business tag sends this row to confirmation in onItemClick.
			view.setTag(item);
			return view;
		}

		private View createListItemView() {
			// Item layout wrapped in a frame layout
			View v = getLayoutInflater().inflate(R.layout.search_list_item, null);
			// Same wrapping as WhatAdapter's rows: fixed 60dp list item with the inflated content
			// vertically centered.
			FrameLayout wrap = new FrameLayout(MyBookAddActivity.this);
			wrap.addView(v);
			FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams)v.getLayoutParams();
			flp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			flp.gravity = Gravity.CENTER_VERTICAL;
			int height = ViewUtil.convertDp(60, MyBookAddActivity.this);
			AbsListView.LayoutParams alp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
			wrap.setLayoutParams(alp);
			return wrap;
		}

		/**
		 * The query is read from the what field once, when the row is first built.
		 */
		private View getViewShowNoResults(int position, View convertView, ViewGroup parent) {
			TextView text = (TextView)convertView;
			if (text == null) {
				String search = m_whatField.getText().toString();
				SpannableStringBuilder ssb = new SpannableStringBuilder();
				ssb.append("No results found for \"").append(search).append("\"").append(".");
				ssb.setSpan(new ForegroundColorSpan(0xFF545350), 0, ssb.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
				int padding = ViewUtil.convertDp(24, MyBookAddActivity.this);
				text = new TextView(MyBookAddActivity.this);
				text.setGravity(Gravity.CENTER);
				text.setPadding(padding, padding, padding, padding);
				text.setText(ssb);
				text.setTextSize(14);
			}
			return text;
		}

		@Override
		public int getItemViewType(int position) {
			// A position past the list without the no-results flag falls back to the offline view
			// type.
			return m_showUnavailableOffline ? 0
				: position < m_businessList.size() ? 1
				: m_showNoResultsMessage ? 2 : 0;
		}

		@Override
		public int getViewTypeCount() {
			return 3;
		}

		@Override
		public boolean isEmpty() {
			return m_businessList.isEmpty();
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			// Shares m_searchResultObserver with CouponAdapter; only the adapter currently on the
			// ListView is registered.
			m_searchResultObserver = observer;
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			m_searchResultObserver = null;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}

		@Override
		public boolean isEnabled(int position) {
			return true;
		}
	}

	/**
	 * Rows for location suggestions: a current-location row at position 0, then one per suggestion
	 * shifted by one, so two suggestions give three rows with rows 1 and 2 reading m_whereList
	 * entries 0 and 1. Offline gives only the notice row.
	 */
	private class WhereAdapter implements ListAdapter {
		@Override
		public int getCount() {
			int count;
			if (m_showUnavailableOffline) {
				count = 1;
			} else {
				count = 1;
				count += m_whereList.size();
			}
			return count;
		}

		@Override
		public Object getItem(int i) {
			// Items mirror the rows, with the label string standing for row 0.
			return m_showUnavailableOffline
				? "Suggestions not available while device is offline."
				: i == 0 ? getString(R.string.mybook_add_current_location)
				: i - 1 < m_whereList.size() ? m_whereList.get(i - 1) : null;
		}

		@Override
		public long getItemId(int i) {
			return 0;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			switch (getItemViewType(position)) {
				case 0:
					view = getViewOffline(position, convertView, parent);
					break;
				case 1:
					view = getViewCurrentLocation(convertView, parent);
					break;
				case 2:
					view = getViewLocation(position, convertView, parent);
					break;
			}
			return view;
		}

		private View getViewOffline(int position, View convertView, ViewGroup parent) {
			TextView text = (TextView)convertView;
			if (text == null) {
				int padding = ViewUtil.convertDp(24, MyBookAddActivity.this);
				text = new TextView(MyBookAddActivity.this);
				text.setGravity(Gravity.CENTER);
				text.setPadding(0, padding, 0, padding);
				text.setText("Suggestions not available while device is offline.");
				text.setTextColor(0xFF545350);
				text.setTextSize(14);
			}
			return text;
		}

		/**
		 * Label text and tag are set once; onItemClick compares the tag with the same string
		 * resource.
		 */
		private View getViewCurrentLocation(View convertView, ViewGroup parent) {
			TextView text = (TextView)convertView;
			if (text == null) {
				text = createListItemView();
				text.setText(R.string.mybook_add_current_location);
				text.setTypeface(Typeface.DEFAULT_BOLD);
				text.setTextColor(0xFF067AB4);
				text.setTag(getString(R.string.mybook_add_current_location));
			}
			return text;
		}

		private View getViewLocation(int position, View convertView, ViewGroup parent) {
			TextView text = (TextView)convertView;
			if (text == null) {
				text = createListItemView();
			}
			AutoSuggestLocation item = (AutoSuggestLocation)getItem(position);
			String address = item.address;
			// With typed text present, UIUtil.bold marks it within the address.
			if (m_currentWhereText != null) {
				text.setText(UIUtil.bold(address, m_currentWhereText));
			} else {
				text.setText(address);
			}
			text.setTag(item);
			return text;
		}

    	/**
    	 * Plain single-line rows 42dp high, ellipsized at the end; every view type in this adapter
    	 * is a TextView, so the casts of convertView hold.
    	 */
    	private TextView createListItemView() {
        	TextView view = new TextView(MyBookAddActivity.this);
        	view.setTextColor(0xFF404040);
        	view.setTextSize(15);
        	view.setSingleLine(true);
        	view.setEllipsize(TextUtils.TruncateAt.END);
        	view.setGravity(Gravity.CENTER_VERTICAL);
        	int padding = ViewUtil.convertDp(12, MyBookAddActivity.this);
        	view.setPadding(padding, 0, padding, 0);
        	int height = ViewUtil.convertDp(42, MyBookAddActivity.this);
        	AbsListView.LayoutParams alp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
			view.setLayoutParams(alp);
        	return view;
    	}

		@Override
		public int getItemViewType(int position) {
			// Offline first, then the label row at 0, then suggestions; a position past the list
			// falls back to the offline type.
			return m_showUnavailableOffline ? 0
				: position == 0 ? 1
				: position - 1 < m_whereList.size() ? 2 : 0;
		}

		@Override
		public int getViewTypeCount() {
			return 3;
		}

		@Override
		public boolean isEmpty() {
			// isEmpty returns false in every case, matching the label row that getCount counts
			// whenever the device is online.
			return false;
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			m_whereObserver = observer;
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			m_whereObserver = null;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}

		@Override
		public boolean isEnabled(int position) {
			return true;
		}
	}

	/**
	 * Rows for coupon results; each row is tagged with its position so onItemClick can send it to
	 * confirmation.
	 */
	private class CouponAdapter implements ListAdapter {
		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			// Uses the same observer slot as BusinessAdapter.
			m_searchResultObserver = observer;
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			m_searchResultObserver = null;
		}

		@Override
		public int getCount() {
			// With the no-results flag set there is exactly one row, the message.
			return m_showNoResultsMessage ? 1
				: m_couponSearchResult != null && m_couponSearchResult.coupons != null
					? m_couponSearchResult.coupons.size() : 0;
		}

		@Override
		public Object getItem(int i) {
			return m_couponSearchResult != null
				&& m_couponSearchResult.coupons != null
				&& i < m_couponSearchResult.coupons.size()
					? m_couponSearchResult.coupons.get(i) : null;
		}

		@Override
		public long getItemId(int i) {
			return 0;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			View result = null;
			switch (getItemViewType(i)) {
				case 0:
					result = getViewCoupon(i, view, viewGroup);
					break;
				case 1:
					result = getViewShowNoResults(i, view, viewGroup);
					break;
			}
			return result;
		}

		/**
		 * Business name and distance come from getBusiness at the coupon's position; the title's
		 * HTML is prepared by UIUtil.handleHtml and rendered with Html.fromHtml, and a null title
		 * leaves the line empty.
		 */
		private View getViewCoupon(int i, View view, ViewGroup viewGroup) {
			if (view == null) {
				view = createListItemView();
			}
			BusinessCoupon bc = m_couponSearchResult.coupons.get(i);
			Business b = m_couponSearchResult.getBusiness(i);
			TextView nameView = (TextView)view.findViewById(R.id.item_title);
			nameView.setText(b.name);
			String dist = UIUtil.formatDistance(b.distance);
			TextView distView = (TextView)view.findViewById(R.id.item_distance);
			distView.setText(dist);
			CharSequence title = "";
			if (bc.title != null) {
				String sample = UIUtil.handleHtml(bc.title);
				title = Html.fromHtml(sample);
			}
			TextView sampleView = (TextView)view.findViewById(R.id.item_extra_info);
			sampleView.setText(title);
			// onItemClick passes this Integer position on to runTaskConfirmSelection.
			view.setTag(i);
			return view;
		}

		private View createListItemView() {
			View view = getLayoutInflater().inflate(R.layout.search_list_item, null);
			FrameLayout frame = new FrameLayout(MyBookAddActivity.this);
			frame.addView(view);
			FrameLayout.LayoutParams frameLayoutParams =
				(FrameLayout.LayoutParams)view.getLayoutParams();
			frameLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			frameLayoutParams.gravity = Gravity.CENTER_VERTICAL;
			int height = ViewUtil.convertDp(60, MyBookAddActivity.this);
			AbsListView.LayoutParams layoutParams =
				new AbsListView.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					height);
			frame.setLayoutParams(layoutParams);
			return frame;
		}

		/**
		 * The query is read once, when the row is first built, like the business no-results row.
		 */
		private View getViewShowNoResults(int position, View view, ViewGroup viewGroup) {
			TextView text = (TextView)view;
			if (text == null) {
				String search = m_whatField.getText().toString();
				SpannableStringBuilder ssb = new SpannableStringBuilder();
				ssb.append("No coupons found for \"").append(search).append("\"").append(".");
				ssb.setSpan(new ForegroundColorSpan(0xFF404040), 0, ssb.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
				int padding = ViewUtil.convertDp(24, MyBookAddActivity.this);
				text = new TextView(MyBookAddActivity.this);
				text.setGravity(Gravity.CENTER);
				text.setPadding(padding, padding, padding, padding);
				text.setText(ssb);
				text.setTextSize(14);
			}
			return text;
		}

		@Override
		public int getItemViewType(int i) {
			// Type 1 only for positions beyond the coupons while the no-results flag is set; every
			// other row is a coupon.
			return (m_couponSearchResult == null || m_couponSearchResult.coupons == null || i >= m_couponSearchResult.coupons.size())
				&& m_showNoResultsMessage
				? 1 : 0;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public boolean isEmpty() {
			return m_couponSearchResult == null
				|| m_couponSearchResult.coupons == null
				|| m_couponSearchResult.coupons.size() == 0;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}

		@Override
		public boolean isEnabled(int i) {
			return true;
		}
	}

	private class WhatTextWatcher implements TextWatcher {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}

		@Override
		public void afterTextChanged(Editable s) {
			// Editing while business results are shown drops them, returns the list to suggestions
			// and hides the subheader.
			if (!m_businessList.isEmpty()) {
				m_businessList.clear();
				ListView lv = (ListView)findViewById(R.id.add_list);
				lv.setAdapter(m_whatAdapter);
				setSubheader("Suggestions", View.GONE);
			}
			// Surrounding spaces are trimmed before the text is stored or queried.
			String text = s.toString().trim();
			afterTextChangedWhat(text);
		}
	}

	private class WhereTextWatcher implements TextWatcher {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}

		@Override
		public void afterTextChanged(Editable s) {
			// Only the subheader is hidden; the list keeps its current adapter.
			if (!m_businessList.isEmpty()) {
				setSubheader("Suggestions", View.GONE);
			}
			String text = s.toString().trim();
			afterTextChangedWhere(text);
		}
	}
}
