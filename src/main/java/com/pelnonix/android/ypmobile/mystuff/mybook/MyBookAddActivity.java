/*
 * Lets the user find a business or coupon and hand it back to the calling screen through setResult
 * and finish. One toolbar text box serves as both a 'What' field and a 'Where' field, and the
 * search box animation switches between them. A non-empty edit cancels the previous lookup and
 * submits a new numbered step to a single-thread executor. Those steps post results through
 * runTask into shared lists and flags, which four hand-written ListAdapters read, and each adapter
 * keeps its one DataSetObserver in a field that the update steps notify. The location comes from
 * the MyBook session, the app session, Google location callbacks or geocoding of the typed text,
 * and a business or coupon pick passes a confirmation dialog first.
 */
package com.pelnonix.android.ypmobile.mystuff.mybook;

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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.api.Status;
import com.pelnonix.android.libhelper.google.AndroidPermissionManager;
import com.pelnonix.android.libhelper.google.IAndroidPermissionListener;
import com.pelnonix.android.libhelper.google.IGoogleLocationListener;
import com.pelnonix.android.task.DialogTask;
import com.pelnonix.android.task.LastLocationTask;
import com.pelnonix.android.task.SelfTask;
import com.pelnonix.android.util.AppUtil;
import com.pelnonix.android.util.ViewUtil;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.YPContainerActivity;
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
import com.pelnonix.android.ypmobile.util.GoogleUtil;
import com.pelnonix.android.ypmobile.util.LogUtil;
import com.pelnonix.android.ypmobile.util.SearchBoxAnimationHelper;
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
 * Lets the user search for a business or coupon to add to MyBook
 */
public class MyBookAddActivity extends YPContainerActivity implements View.OnClickListener,
                                                                     AdapterView.OnItemClickListener,
                                                                     TextView.OnEditorActionListener,
                                                                     IAndroidPermissionListener,
                                                                     IGoogleLocationListener,
                                                                     Session.Listener,
																	 SearchBoxAnimationHelper.SearchBoxAnimationListener {

    /**
     * current search term when `What' field is active
     */
    private String m_currentWhatText = "";
    /**
     * current location term when `Where' field is active
     */
    private String m_currentWhereText = "";
    /**
     * hint text for `What' field
     */
    private String mWhatHint = "";
    /**
     * list of auto-suggestions for `What' field
     */
    private final List<AutoSuggestBusiness> m_whatList = new ArrayList<>();
    /**
     * list of auto-suggestions for `Where' field
     */
    private final List<AutoSuggestLocation> m_whereList = new ArrayList<>();
    /**
     * list of business search result
     */
    private final List<Business> m_businessList = new ArrayList<>();
    /**
     * auto-suggestion adapter for `What' field
     */
    private final ListAdapter m_whatAdapter = new WhatAdapter();
    /**
     * auto-suggestion adapter for `Where' field
     */
    private final ListAdapter m_whereAdapter = new WhereAdapter();
    /**
     * business search result adapter
     */
    private final ListAdapter m_businessAdapter = new BusinessAdapter();
    /**
     * true when the search returned no results and a "no results" message is shown
     */
    private boolean m_showNoResultsMessage;
    /**
     * true when the "Search all possible businesses" item is shown in the `What' list
     */
    private boolean m_showTrySearching;
    /**
     * true when the device is offline and the offline message is shown
     */
    private boolean m_showUnavailableOffline;
    /**
     * coupon search result adapter
     */
	private final ListAdapter m_couponAdapter = new CouponAdapter();
	/**
	 * coupon search result
	 */
	private CouponsSearchResult m_couponSearchResult;
	/**
	 * These are the observers handed to the adapters. Each adapter keeps only the latest one, and
	 * the update steps call onChanged on it when it is not null. m_searchResultObserver is shared
	 * by BusinessAdapter and CouponAdapter, so it holds whichever of the two registered last.
	 */
	private DataSetObserver m_whatObserver;
    private DataSetObserver m_whereObserver;
    private DataSetObserver m_searchResultObserver;
    private ImageView mClearText;
    private EditText mSearchTextField;
    /**
     * The chosen search location, or null when none is fixed, in which case the typed 'Where' text
     * or the app or device location is used. Its source value matters to the result rows, which
     * show the distance line only for source 0.
     */
    private Location m_location;
    /**
     * Pending background geocode of the typed 'Where' text (step 14). It is cancelled and replaced
     * together with m_whereTask on each non-empty 'Where' edit.
     */
    private Future<?> m_locationGeoTask;
    /**
     * Search type reported by the last business search; logSearchResultsPage sends it as prop50.
     */
    private String m_category;
    /**
     * Topic of the intent's question, set in setUpToolbarUI. When not null, it is quoted inside
     * the 'No exact matches' row.
     */
    private String m_topic;
    /**
     * The confirmation dialog that is currently open, if any. While it is non-null, further
     * selections return early in runTaskConfirmSelection.
     */
    private DialogTask m_dialogTask;
    /**
     * Pending 'What' suggestion lookup (step 0). It is cancelled before a new one is submitted, so
     * only the newest term's lookup keeps running.
     */
    private Future<?> m_whatTask;
    private Future<?> m_whereTask;
    /**
     * Set on every 'Where' edit. When 'What' becomes active again, updateAutoSuggestAdapter clears
     * it and reruns the 'What' lookup once, so the suggestions follow the new place.
     */
    private boolean m_whereTextChanged;
    /**
     * A single-thread executor, so submitted lookups run one at a time in submission order.
     * onDestroy shuts it down and nulls it, and every submit checks it for null first.
     */
    private ExecutorService m_executor;
    /**
     * The custom view inflated into the toolbar. It holds the shared text field, the
     * 'What'/'Where' tabs and the clear icon.
     */
    private View toolbarSearchBox;
    private Toolbar mToolbar;
    /**
     * Intent extra "couponSearch". When true, 'What' text gets no suggestions, the hint changes,
     * and a search queries coupons instead of businesses.
     */
    private boolean m_couponSearch;
	/**
	 * Which field the single text box is editing: true means 'Where' and false means 'What'.
	 * callAnimatorHelper sets it at the start of each box animation, and the adapters and text
	 * handling branch on it.
	 */
	private boolean m_isWhereFieldActive;
	/**
	 * True from the start of a box animation until onAnimationFinished. While it is set,
	 * WhatTextWatcher ignores every text change.
	 */
	private boolean m_isAnimatingTextBox;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Portrait is locked only when AppUtil reports the telephony service enabled.
		if (AppUtil.isTelephonyServiceEnabled(this)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		Intent intent = getIntent();
		MyBookQuestion question = intent.getParcelableExtra("question");

		m_couponSearch = intent.getBooleanExtra("couponSearch", false);

		setContentView(R.layout.activity_mybook_add);

		final View view = getWindow().getDecorView();

		// log click event
		ViewUtil.addOnClickListeners(view, LogClickListener.get(this));

		// The executor is created here, before onResume, because setUpToolbarUI may restore 'What'
		// text whose text watcher submits a lookup.
		m_executor = Executors.newSingleThreadExecutor();

		// With no location in either session, location permission is requested. The activity also
		// listens to the app session, so onSessionChanged can fill m_location when a location
		// arrives.
		if (Data.appSession().getLocation() == null && Data.myBookSession().getAddLocation() == null) {
			AndroidPermissionManager.requestLocationPermission(this);
			Data.appSession().addListener(this);
		}

		// The MyBook session's add location overrides the app session location when both exist, so
		// a place picked on an earlier visit is reused.
		m_location = Data.appSession().getLocation();
		if (Data.myBookSession().getAddLocation() != null) {
			m_location = Data.myBookSession().getAddLocation();
		}

		ListView listView = (ListView) findViewById(R.id.syndicationSearchResultsListView);
		listView.setOnItemClickListener(LogClickListener.get(this));

		//set up listener to check when location services are ready
		getGoogleHelper().setGoogleLocationListener(this);

		setupToolbar();
	}

	@Override
	protected void onResume() {
		super.onResume();
		setUpToolbarUI();
	}

	private void setupToolbar() {
		// On a repeat call, the views added last time are removed first, so the search box is
		// never added twice.
		if (mToolbar != null && mToolbar.getChildCount() > 0) {
			mToolbar.removeAllViews();
		}
		mToolbar = getActionBarToolbar();
		mToolbar.setTag(R.id.toolbar_analyticsID, ToolbarLogScreen.SEARCH_INTERFACE);

		enableToolbarBackButton();
		getSupportActionBar().setDisplayShowTitleEnabled(false);

		Toolbar.LayoutParams params =
				new Toolbar.LayoutParams(Toolbar.LayoutParams.MATCH_PARENT, Toolbar.LayoutParams.WRAP_CONTENT);

		//custom layout inflated for toolbar.
		toolbarSearchBox = getLayoutInflater().inflate(R.layout.search_box, null);

		//get handle to the editText field
		mSearchTextField = (EditText) toolbarSearchBox.findViewById(R.id.search_textbox);

		//get set the clickListeners
		toolbarSearchBox.findViewById(R.id.toolbar_text_what).setOnClickListener(this);
		toolbarSearchBox.findViewById(R.id.toolbar_text_where).setOnClickListener(this);

		//hide the mic icon
		(toolbarSearchBox.findViewById(R.id.micIcon)).setVisibility(View.GONE);

		//get handle for clearText icon and set useful parameters
		mClearText = (ImageView) toolbarSearchBox.findViewById(R.id.clear);
		mClearText.setOnClickListener(this);
		mClearText.setVisibility(View.GONE);
		// Gives the clear icon an end margin taken from a dimension resource. The icon starts
		// hidden until text is typed.
		RelativeLayout.LayoutParams clearParams = (RelativeLayout.LayoutParams) mClearText.getLayoutParams();
		clearParams.setMarginEnd((int) getResources().getDimension(R.dimen.carousal_card_vertical_margin));
		mClearText.setLayoutParams(clearParams);

		params.setMarginEnd(ViewUtil.convertDp(12, this));
		toolbarSearchBox.setLayoutParams(params);
		mToolbar.addView(toolbarSearchBox);
	}

	private void setUpToolbarUI() {

		enableToolbarBackButton(true);

		MyBookQuestion question = getIntent().getParcelableExtra("question");

		// The hint starts as the default text. A question in the intent replaces it and sets
		// m_topic, and setupCouponSearch finally overrides it in coupon mode.
		mWhatHint = getString(R.string.mybook_default_what_hint);
		mSearchTextField.setOnEditorActionListener(this);
		mSearchTextField.addTextChangedListener(new WhatTextWatcher());

		// Restores the last 'What' term. Because the watcher is already attached, this setText
		// runs afterSearchTextChanged and resubmits the lookup, unless the box is animating.
		if (!TextUtils.isEmpty(m_currentWhatText)) {
			mSearchTextField.setText(m_currentWhatText);
		}

		if (question != null) {
			mWhatHint = question.question;
			m_topic = question.topic;
		}

		// With no chosen location, the app session location is taken. Then, if permission is
		// granted and location is on, 'Where' reads "Current Location" and step 4 runs, which
		// queries the device only if m_location is still null.
		if (m_location == null) {
			m_location = Data.appSession().getLocation();

			if (AndroidPermissionManager.isLocationPermissionGranted(this) && AppUtil.isLocationEnabled(this)) {
				m_currentWhereText = "Current Location";
				execBG(4);
			}
		} else if (!m_currentWhereText.equals(m_location.fullName)) {
			m_currentWhereText = m_location.fullName;
		}

		setupCouponSearch();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Data.appSession().removeListener(this);

		// shutdownNow interrupts a running lookup. The background steps check Thread.interrupted
		// before posting, so an interrupted lookup posts nothing. Nulling the field makes later
		// submits skip.
		if (m_executor != null) {
			m_executor.shutdownNow();
			m_executor = null;
		}
	}

	private void setupCouponSearch() {
		if (!m_couponSearch) {
			if (!m_isWhereFieldActive) {
				// The hint is put on the shared box only while 'What' is active, since the same
				// box also shows 'Where'.
				mSearchTextField.setHint(mWhatHint);
			}
		} else {
			mWhatHint = getString(R.string.mybook_make_a_wish);
			if (!m_isWhereFieldActive) {
				mSearchTextField.setHint(mWhatHint);
			}
			// Coupon mode shows the "Results" subheader straight away, before any search.
			setSubheader("Results", View.VISIBLE);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.clear:
				// Clearing the text fires the text watcher, which runs afterSearchTextChanged with
				// an empty string and clears the active field's list.
				mSearchTextField.setText("");
				mSearchTextField.requestFocus();
				mClearText.setVisibility(View.GONE);
				break;
			case R.id.toolbar_text_what:
				// Each tab animates the box to its field. The adapter swap happens later, in
				// onAnimationFinished.
				callAnimatorHelper(false);
				break;
			case R.id.toolbar_text_where:
				callAnimatorHelper(true);
				break;
		}
	}

	private void callAnimatorHelper(boolean whereClicked) {
		// Both flags are set before the animation starts. The helper gets both current texts so it
		// can show the other field's value, and it calls back onAnimationFinished.
		m_isWhereFieldActive = whereClicked;
		m_isAnimatingTextBox = true;
		SearchBoxAnimationHelper animHelper = new SearchBoxAnimationHelper();
		animHelper.animateSearchBox(
				this, this, toolbarSearchBox, whereClicked,
				m_currentWhereText, m_currentWhatText,
				3);
	}

	/**
	 * This callback is invoked when the animation on the SearchBox ends. Select all search box text on 'What'/'Where' click and update the Autosuggest drop down adapter.
	 */
	@Override
	public void onAnimationFinished() {
		// The adapter swap waits for the end of the animation. selectAll lets the next keystroke
		// replace the whole term.
		updateAutoSuggestAdapter();
		m_isAnimatingTextBox = false;
		if (!m_isWhereFieldActive) {
			mSearchTextField.setHint(mWhatHint);
		}
		mSearchTextField.selectAll();
	}

    /**
     * show/hide subheader message
     */
	private void setSubheader(String text, int visibility) {
		TextView subheaderTextView = (TextView) findViewById(R.id.subheaderTextView);
		subheaderTextView.setVisibility(visibility);
		// The text is set only when showing the subheader; hiding it keeps the old text.
		if (visibility == View.VISIBLE) {
			subheaderTextView.setText(text);
		}
	}

    /**
     * convert auto-suggestion result to location object
     */
    private Location convertAutosuggestToLocation(AutoSuggestLocation loc) {
        // Expects centroid as "lat,lng". The last two comma-separated parts of the address become
        // city and state, and split does not trim them; one part gives an empty city. For example,
        // centroid "34.1,-118.3" gives latitude 34.1 and longitude -118.3. Address "Main St,
        // Springfield, IL" gives city " Springfield" and state " IL".
        String[] cl = loc.centroid.split(",");
        String[] p = loc.address.split(",");

        // If the centroid has fewer than two parts, cl[1] throws ArrayIndexOutOfBoundsException,
        // and a non-numeric part throws NumberFormatException. Either exception reaches the
        // caller.
        double latitude = Double.valueOf(cl[0]);
        double longitude = Double.valueOf(cl[1]);
        String city = p.length > 1 ? p[p.length - 2] : "";
        String state = p[p.length - 1];

        Location location = new Location();
        location.accurate = false;
        location.city = city;
        location.fullName = loc.address;
        location.latitude = latitude;
        location.longitude = longitude;
        // Source is set to 3 here, so result rows hide the distance line, which they show only for
        // source 0.
        location.source = 3;
        location.state = state;

        return location;
    }

    /**
     * convert geo-coded location result to auto-suggestion object
     */
    private AutoSuggestLocation convertLocationToAutosuggest(Location loc) {
        AutoSuggestLocation item = new AutoSuggestLocation();
        // Builds the same "lat,lng" centroid form that convertAutosuggestToLocation parses, so a
        // geocoded candidate can be listed and picked like a suggestion. For example, latitude
        // 34.1 and longitude -118.3 give "34.1,-118.3".
        item.centroid = loc.latitude + "," + loc.longitude;
        item.address = loc.fullName;
        return item;
    }

    private void showAmbiguousGeocodeError(final String where) {
        // The typed 'Where' text is formatted into the detail line, so the user sees which entry
        // was ambiguous.
        showMessageDialog(getString(R.string.syndication_geocode_suggest_selection),
                String.format(getString(R.string.syndication_geocode_suggest_selection_detail), where));
    }

    private void showGenericGeocodeError() {
        showMessageDialog(getString(R.string.syndication_geocode_generic_error));
    }

    /**
     * Each id is one step of the search flow. Ids 0, 2, 4, 6, 7, 8, 11 and 14 are started with
     * execBG or submitted as a SelfTask. Ids 1, 3, 5, 9, 10, 12 and 13 are posted with execUI, and
     * id 10 in turn starts step 11. Any other id, such as 1000 from onAndroidPermissionGranted,
     * goes to the superclass.
     */
    @Override
    public void runTask(int id, Object... args) {
        switch (id) {
            case 0 : {
                runTaskBusinessRequest(args);
                break;
            }

            case 1 : {
                runTaskBusinessUpdate(args);
                break;
            }

            case 2 : {
                runTaskLocationRequest(args);
                break;
            }

            case 3 : {
                runTaskLocationUpdate(args);
                break;
            }

            case 4 : {
                runTaskCurrentLocation();
                break;
            }

            case 5 : {
                runTaskCurrentLocationUpdate();
                break;
            }

            case 6: {
                runTaskConfirmSelection(args);
                break;
            }

            case 7: {
                runTaskTrySearchingCurrent();
                break;
            }

            case 8: {
                runTaskTrySearchingGeocode();
                break;
            }

            case 9: {
                runTaskTrySearchingAmbiguous(args);
                break;
            }

            case 10: {
                runTaskTrySearchingFinish(args);
                break;
            }

			case 11: {
				runTaskSyndicationSearch(args);
				break;
			}

			case 12: {
				runTaskBusinessSearchUpdate(args);
				break;
			}

			case 13: {
				runTaskCouponSearchUpdate(args);
				break;
			}

			case 14: {
				runTaskGoogleGeoLocation();
				break;
			}

            default : {
                super.runTask(id, args);
            }
        }
    }

	private void runTaskGoogleGeoLocation() {
		// Geocodes the typed 'Where' text and stores only the first match as the MyBook session's
		// add location, each match first getting source 1. m_location and the lists are left
		// alone, and any exception is printed and dropped.
		GoogleGeoTask task = new GoogleGeoTask(this);
		task.setAddress(m_currentWhereText);
		try {
			Location[] result = task.execute();

			for (Location loc : result) {
				loc.source = 1;
			}

			if (result != null && result.length > 0) {
				Data.myBookSession().setAddLocation(result[0]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void runTaskBusinessRequest(Object... args) {
        try {
            String s = (String) args[0];
            final Location appLocation = Data.appSession().getLocation();
			final LastLocationTask llt = new LastLocationTask(this);
			final android.location.Location deviceLocation = llt.execute();

			// Suggestions for the term may be served first from a cache file derived from the
			// term, under the app's external cache directory.
			AutoSuggestMyBookTask ast = new AutoSuggestMyBookTask(this);
			ast.setConstraint(s);
			ast.setCacheFile(Utilities.cacheFile(getExternalCacheDir(), s));
			ast.loadFromCachedDataFirst(true);

            final Intent intent = getIntent();
            final FavoriteCategory category = intent.getParcelableExtra("category");
            final MyBookQuestion question = intent.getParcelableExtra("question");
			// A category from the intent limits the suggestions to that collection code and type.
			// A question id is sent only when the question has one.
			if (category != null) {
				ast.setCollection(category.code);
				ast.setCollectionType(category.type);
			}

            if (question != null && question.id != null) {
                ast.setQuestionId(question.id);
            }
			// The location for the query is chosen in priority order: the chosen m_location, the
			// typed 'Where' text, the app session location, then the device's last location. With
			// none of them the step returns without posting, and the list stays as
			// afterSearchTextChanged cleared it.
			if (m_location != null) {
				ast.setLatitude(m_location.latitude);
				ast.setLongitude(m_location.longitude);
			} else if (!TextUtils.isEmpty(m_currentWhereText)) {
				ast.setLocation(m_currentWhereText);
			} else if (appLocation != null) {
				ast.setLatitude(appLocation.latitude);
				ast.setLongitude(appLocation.longitude);
			} else if (deviceLocation != null) {
				ast.setLatitude(deviceLocation.getLatitude());
				ast.setLongitude(deviceLocation.getLongitude());
			} else {
				return;
			}
            AutoSuggestBusiness[] businesses = ast.execute();
            // The flag is true when a newer keystroke cancelled this Future or shutdownNow ran,
            // and the stale answer is then dropped. Thread.interrupted also clears the flag.
            if (!Thread.interrupted()) {
                execUI(1, s, businesses);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void runTaskBusinessUpdate(Object... args) {
		ListView listView = (ListView) findViewById(R.id.syndicationSearchResultsListView);
		// The list is switched to the 'What' adapter before the stale check, so the swap happens
		// even when the answer is discarded.
		listView.setAdapter(m_whatAdapter);

        String constraint = (String) args[0];
        // An answer for an older term is ignored. For example, after a fast type of "pi" then
        // "piz", a late answer for "pi" is dropped because m_currentWhatText is now "piz".
        if (constraint.equals(m_currentWhatText)) {
            AutoSuggestBusiness[] businesses = (AutoSuggestBusiness[]) args[1];

            m_whatList.clear();
            if (businesses != null) {
                Collections.addAll(m_whatList, businesses);
            }

			// An empty answer adds the 'Search all possible businesses' row. Any fresh answer also
			// clears the offline row.
			m_showTrySearching = m_whatList.isEmpty();
            m_showUnavailableOffline = false;

            if (m_whatObserver != null) {
                m_whatObserver.onChanged();
            }
        }
    }

    private void runTaskLocationRequest(Object... args) {
        try {
            String s = (String) args[0];

            final Location appLocation = Data.appSession().getLocation();

			AutoSuggestLocationsTask ast = new AutoSuggestLocationsTask(this);
			ast.setConstraint(s);
			ast.setCacheFile(Utilities.cacheFile(getExternalCacheDir(), s));
			ast.loadFromCachedDataFirst(true);
			// Suggestions lean toward the app session location; without one, the query covers the
			// whole United States.
			if (appLocation != null) {
				ast.setLatitude(appLocation.latitude);
				ast.setLongitude(appLocation.longitude);
			} else {
				// default to whole US
				ast.setLocation("united+states");
			}

			AutoSuggestLocation[] locations = ast.execute();
			// A cancelled lookup (interrupt flag set) posts nothing; otherwise step 3 gets the
			// answer together with the term it was for.
			if(!Thread.interrupted()) {
				execUI(3, s, locations);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    private void runTaskLocationUpdate(Object... args) {
        String constraint = (String) args[0];
        // As with 'What', an answer whose term no longer matches the current 'Where' text is
        // ignored.
        if (constraint.equals(m_currentWhereText)) {
            AutoSuggestLocation[] locations = (AutoSuggestLocation[]) args[1];

            m_whereList.clear();
            if (locations != null) {
                Collections.addAll(m_whereList, locations);
            }

            m_showUnavailableOffline = false;

            if (m_whereObserver != null) {
                m_whereObserver.onChanged();
            }
        }
    }

    private void runTaskCurrentLocation() {
        // An existing m_location is kept. Otherwise Google's last location is read. If that is
        // null, a settings check starts and the step ends, and parseGoogleLocation later reruns
        // step 4 when a Google location callback delivers a fix.
        if (m_location == null) {
            android.location.Location loc = getGoogleHelper().getLastLocation();
            if (loc == null) {
                getGoogleHelper().checkLocationSettings(this);
                return;
            }
            m_location = GoogleUtil.parseGoogleLocation(this, loc);
        }
        // Hides any loading dialog, such as the one onActivityResult shows while location updates
        // start, then posts step 5 to refresh the box.
        hideLoadingDialog();
        execUI(5);
    }

    private void runTaskCurrentLocationUpdate() {
		if (!m_isWhereFieldActive && m_currentWhatText != null) {
			// refresh the 'What' suggestions for the current text
			afterSearchTextChanged(m_currentWhatText);
		}
		// 'Where' shows the current location label, and the box animates back to 'What' with its
		// text selected.
		m_currentWhereText = getString(R.string.current_location);
		callAnimatorHelper(false);
		mSearchTextField.selectAll();
	}

    private void runTaskConfirmSelection(Object... args) {
        // arg is the tag of the clicked row: an AutoSuggestBusiness, a Business, or an Integer
        // index into the coupon result.
        Object arg = args[0];
        final DialogTask openedBefore = m_dialogTask;
        try {
            String cat;
            AutoSuggestBusiness selected;
            if (arg instanceof AutoSuggestBusiness) {
                selected = (AutoSuggestBusiness) args[0];
                // The category label is the capitalized collection of the suggestion. The intent
                // category's name replaces it when one was passed.
                cat = UIUtil.capitalize(selected.collection);

				FavoriteCategory category = getIntent().getParcelableExtra("category");
				if (category != null) {
					cat = category.name;
				}

                Bundle arguments = new Bundle();
                arguments.putString("business", selected.suggestion);
                arguments.putString("category", cat);

                // Only one confirmation dialog at a time. A second selection while one is open is
                // ignored. The finally block clears the field only when no dialog was open as this
                // call began.
                if (m_dialogTask != null) {
                    return;
                }

                m_dialogTask = new DialogTask(this);
                m_dialogTask.setDialog(MyBookAddBusinessDialog.class);
                m_dialogTask.setArguments(arguments);
                // Only a return value of -1 from the dialog leads on to setResult and finish. Any
                // other value returns, and finally clears m_dialogTask so the user can choose
                // again.
                if (m_dialogTask.execute() != -1) {
                    return;
                }

                Intent data = new Intent();
                // The caller receives the chosen suggestion under the "business" extra.
                data.putExtra("business", selected);
                setResult(RESULT_OK, data);
                finish();
            } else if (arg instanceof Business) {
                Business business = (Business) args[0];
                // For a full search result, the label comes from the business's primary
                // collection, with the same override by the intent category.
                cat = UIUtil.capitalize(business.primaryCollection);

				FavoriteCategory category = getIntent().getParcelableExtra("category");
				if (category != null) {
					cat = category.name;
				}

                Bundle arguments = new Bundle();
                arguments.putString("business", business.name);
                arguments.putString("category", cat);

                if (m_dialogTask != null) {
                    return;
                }

                m_dialogTask = new DialogTask(this);
                m_dialogTask.setDialog(MyBookAddBusinessDialog.class);
                m_dialogTask.setArguments(arguments);
                if (m_dialogTask.execute() != -1) {
                    return;
                }

                Intent data = new Intent();
                data.putExtra("business", business);
                setResult(RESULT_OK, data);
                finish();
            } else if (arg instanceof Integer) {
                Integer selectedIndex = (Integer) arg;
                // The index comes from the coupon row's tag, so it refers to the coupon list that
                // was current when the row was built.
                BusinessCoupon coupon = m_couponSearchResult.coupons.get(selectedIndex);

                Bundle arguments = new Bundle();
                arguments.putString("business", coupon.name);
                arguments.putString("coupon", coupon.title);

                if (m_dialogTask != null) {
                    return;
                }

                m_dialogTask = new DialogTask(this);
                m_dialogTask.setDialog(MyBookAddCouponDialog.class);
                m_dialogTask.setArguments(arguments);
                if (m_dialogTask.execute() != -1) {
                    return;
                }

                // A coupon is returned as a minimal Business made from the coupon's name,
                // impression, address and distance, with the coupon itself under "coupon".
                Business business = new Business();
                business.name = coupon.name;
                business.impression = coupon.impression;
                business.address = coupon.address;
                business.distance = coupon.distance;

				logAddCouponConfirm(business);

                Intent data = new Intent();
                data.putExtra("business", business);
                data.putExtra("coupon", m_couponSearchResult.coupons.get(selectedIndex));
                setResult(RESULT_OK, data);
                finish();
            }
        } catch (Exception e) {
            // A failure here, such as an index outside the coupon list, is printed and the
            // activity stays open. finally still releases the dialog slot.
            e.printStackTrace();
        } finally {
            // Reset unless a dialog was already open when this call began, so a later selection
            // can open a new dialog.
            if (openedBefore == null) {
                m_dialogTask = null;
            }
        }
    }

    private void runTaskTrySearchingCurrent() {
        try {
            // Searches near the device. Google's last location is parsed and handed to step 10,
            // and finally hides the loading dialog whether or not parsing worked.
            showLoadingDialog();

            android.location.Location lastLocation = getGoogleHelper().getLastLocation();
            Location location = GoogleUtil.parseGoogleLocation(this, lastLocation);

            execUI(10, location);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            hideLoadingDialog();
        }
    }

    /**
     * Geocodes the typed 'Where' text, then passes one location to id 10, the candidates to id 9,
     * or shows an error.
     */
    private void runTaskTrySearchingGeocode() {
        try {
            showLoadingDialog();

			// run geocoding
			GoogleGeoTask bgt = new GoogleGeoTask(this);
			bgt.setAddress(m_currentWhereText);
			// If execute throws, or returns null so that locations.length throws, the catch prints
			// it and shows the generic geocode error.
			Location[] locations = bgt.execute();

            // handle multiple matching locations
            if (locations.length > 1) {
                // With several geocode matches, the user's text and each match's full name are
                // compared with commas and whitespace removed, ignoring case. "Springfield, IL"
                // and "springfield,il" both become "SpringfieldIL" and match. When no entry
                // matches, the candidates are passed on to id 9.
                Location location = null;
                // try to strip whitespace and commas from text entered on where field and search results
                // so we can infer the correct match
                String userEnteredLocationText = m_currentWhereText.replaceAll("[,\\s]","");

                for (Location loc : locations) {
                    String locationText = loc.fullName.replaceAll("[,\\s]","");
                    if (userEnteredLocationText.equalsIgnoreCase(locationText)) {
                        location = loc;
                        break;
                    }
                }
                
                if (location == null) {
                    execUI(9, m_currentWhereText, locations);
                } else {
                    execUI(10, location);
                }
            } else if (locations.length == 1) {
                // A single match is used directly.
                execUI(10, locations[0]);
            } else {
                // An empty array of matches shows the generic error and starts no search.
                showGenericGeocodeError();
            }
        } catch (Exception e) {
            e.printStackTrace();
            showGenericGeocodeError();
        } finally {
            hideLoadingDialog();
        }
    }

    private void runTaskTrySearchingAmbiguous(Object... args) {
        String where = (String) args[0];
        Location[] locations = (Location[]) args[1];

        // The geocode candidates replace the 'Where' suggestions. The box then switches to 'Where'
        // so the user can pick one, which goes through onItemClick's AutoSuggestLocation branch. A
        // dialog explains why.
        m_whereList.clear();
        for (int i = 0; i < locations.length; i++) {
            m_whereList.add(convertLocationToAutosuggest(locations[i]));
        }

        callAnimatorHelper(true);

        if (m_whereObserver != null) {
            m_whereObserver.onChanged();
        }

        showAmbiguousGeocodeError(where);
    }

    private void runTaskTrySearchingFinish(Object... args) {
        final Location location = (Location) args[0];
        // Stores the location in the app session, then runs the search as step 11, which stores it
        // again before searching.
        Data.appSession().setLocation(location);
        execBG(11, location);
    }

	private void runTaskSyndicationSearch(Object... args) {
		final Location location = (Location) args[0];
		Data.appSession().setLocation(location);

		// Coupon mode runs the coupon search on this same thread instead of the business search.
		if (m_couponSearch) {
			runTaskCouponSearch(m_currentWhatText, location);
			return;
		}

		// Only the first page is fetched: offset 0, up to 30 businesses, with a fresh random
		// request id for each search.
		BusinessSearchTask bst = new BusinessSearchTask(this, false, false, false, true);
		bst.setRequestId(UUID.randomUUID().toString());
		bst.setSearchTerm(m_currentWhatText);
		bst.setLocation(location);
		bst.setOffset(0);
		bst.setLimit(30);

		User user = Data.appSession().getUser();
		// The access token is attached only for a user signed in to YP.
		if (user != null && user.isSignedInToYP()) {
			bst.setAccessToken(user.accessToken);
		}

		try {
			BusinessSearchResult result = bst.execute();

			if (!Thread.interrupted()) {
				execUI(12, result);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void runTaskCouponSearch(String term, Location location) {
		// Coupons are searched by the location's coordinates only, at offset 0 with a limit of 10.
		// The result goes to step 13 unless the thread was interrupted.
		CouponsSearchTask cst = new CouponsSearchTask(this);
		cst.setRequestId(UUID.randomUUID().toString());
		cst.setSearchTerm(term, false);
		cst.setLatitude(location.latitude);
		cst.setLongitude(location.longitude);
		cst.setOffset(0);
		cst.setLimit(10);

		try {
			CouponsSearchResult result = cst.execute();

			if (!Thread.interrupted()) {
				execUI(13, result);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void runTaskBusinessSearchUpdate(Object... args) {
		ListView listView = (ListView) findViewById(R.id.syndicationSearchResultsListView);
		// The list switches to the business adapter before its data changes. The observer it
		// registers is the one notified at the end.
		listView.setAdapter(m_businessAdapter);

		BusinessSearchResult result = (BusinessSearchResult) args[0];
		Business[] businesses = result.businesses;

		m_businessList.clear();
		if (businesses != null) {
			Collections.addAll(m_businessList, businesses);
		}
		// An empty result turns on the no-results row. For example, 0 businesses gives
		// BusinessAdapter a count of 1, a single message row.
		m_showNoResultsMessage = m_businessList.isEmpty();

		m_showUnavailableOffline = false;

		// Expects the result to carry syndicationExtra. Its searchType becomes the category that
		// the following page-view log sends.
		m_category = result.syndicationExtra.searchType;

		// log mybook collection results page
		logSearchResultsPage();

		int numSearchResults = m_businessList.size();
		// The subheader shows the recommended label with the count; for example, 12 results give
		// "<label> (12)".
		String resultsTitle = String.format("%s (%d)", getString(R.string.syndication_recommended), numSearchResults);
		setSubheader(resultsTitle, View.VISIBLE);

		if (m_searchResultObserver != null) {
			m_searchResultObserver.onChanged();
		}
	}

	/**
	 * The flag is set when the result or its coupon list is null or empty.
	 */
	private void runTaskCouponSearchUpdate(Object... args) {
		ListView listView = (ListView) findViewById(R.id.syndicationSearchResultsListView);
		listView.setAdapter(m_couponAdapter);

		m_couponSearchResult = (CouponsSearchResult) args[0];

		// show the 'No Results' message when no coupons were returned
		m_showNoResultsMessage = (m_couponSearchResult == null || m_couponSearchResult.coupons == null
				|| m_couponSearchResult.coupons.isEmpty());

		// log mybook collection coupon results page
		logCouponSearchResultsPage();

		int numSearchResults = 0;
		if (m_couponSearchResult != null && m_couponSearchResult.coupons != null) {
			numSearchResults = m_couponSearchResult.coupons.size();
		}
		// Zero coupons give plain "Results"; for example, 4 coupons give "Search Results (4)".
		String resultsTitle = (numSearchResults > 0)
				? String.format("Search Results (%d)", numSearchResults)
				: "Results";
		setSubheader(resultsTitle, View.VISIBLE);

		if (m_searchResultObserver != null) {
			m_searchResultObserver.onChanged();
		}
	}

    @Override
    public void onItemClick(AdapterView<?> list, View v, int pos, long id) {
        // Dispatches on the clicked row's tag, not its position. A business suggestion, a business
        // or a coupon index goes to confirmation step 6. A location suggestion becomes m_location,
        // and marker strings handle the try-searching and current location rows.
        Object obj = v.getTag();
        if (obj instanceof AutoSuggestBusiness) {
            AutoSuggestBusiness selected = (AutoSuggestBusiness) obj;
            execBG(6, selected);
        } else if (obj instanceof Business) {
            Business business = (Business) obj;
            execBG(6, business);
        } else if (obj instanceof Integer) {
            execBG(6, obj);
        } else if (obj instanceof AutoSuggestLocation) {
            AutoSuggestLocation selected = (AutoSuggestLocation) obj;
            // Picking a suggested place fixes m_location and the 'Where' text and animates back to
            // 'What'. It is also saved in the MyBook session, which onCreate prefers on the next
            // visit.
            m_location = convertAutosuggestToLocation(selected);
            m_currentWhereText = m_location.fullName;
            callAnimatorHelper(false);
            mSearchTextField.selectAll();

            //store the location in MyBookSession
            Data.myBookSession().setAddLocation(m_location);

        } else if ("Return to Suggestions".equals(obj)) {
			// log return to suggestions link click
			logReturnToSuggestionsClick();

            // Ends with result code 2 instead of RESULT_OK, after logging the click.
            setResult(2);
            finish();
        } else if ("Try Searching".equals(obj)) {
			// log Search button click
			logSearchClick();

			ListView listView = (ListView) findViewById(R.id.syndicationSearchResultsListView);
			listView.setAdapter(m_businessAdapter);

			// Same location choice as performSearch: the current location label runs step 7, a
			// chosen location goes straight to step 10, and typed text is geocoded by step 8. With
			// none of these, no search runs.
			if (getString(R.string.current_location).equals(m_currentWhereText)) {
                //currentLocation
                execBG(7);
            } else if (m_location != null) {
                //chosen from 'where' list or 'near my immediate location' selected earlier
                execUI(10, m_location);
            } else if (!TextUtils.isEmpty(m_currentWhereText)) {
                //some text was typed in 'where' text field
                execBG(8);
            }
        } else if (getString(R.string.current_location).equals(obj)) {
            // For current location, permission is requested when missing, and otherwise step 4
            // resolves the device. The MyBook add location is cleared, so a later visit does not
            // reuse a place picked earlier.
            m_location = Data.appSession().getLocation();

            if (!AndroidPermissionManager.isLocationPermissionGranted(this)) {
                AndroidPermissionManager.requestLocationPermission(this);
            } else {
                execBG(4);
            }

            m_currentWhereText = getString(R.string.current_location);
            callAnimatorHelper(false);
            mSearchTextField.selectAll();

            //reset location in MyBookSession
            Data.myBookSession().setAddLocation(null);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // reset permission dialog flag
        AndroidPermissionManager.isPermissionDialogInForeground = false;

        switch (requestCode) {
            case 4: {
                // Request code 4 is handled here. An empty grantResults, which Android delivers
                // when the request is interrupted, counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    execBG(4);
                    // After a grant, step 4 fetches the location and 'Where' shows the current
                    // location label.
                    m_currentWhereText = getString(R.string.current_location);
                } else {
                    Toast.makeText(this, getString(R.string.permission_location_denied),Toast.LENGTH_SHORT).show();
                    // After a denial, the box returns to 'What' only if a location was already
                    // chosen. Otherwise it stays where it is, apart from the toast.
                    if (m_location != null) {
                        callAnimatorHelper(false);
                        mSearchTextField.selectAll();
                    }
                }
                break;
            }

            default :
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

	/**
	 * set the adapter matching the active 'What'/'Where' field
	 */
    private void updateAutoSuggestAdapter() {

        // The offline state is rechecked on every field switch, so the adapters show the offline
        // row at once.
        m_showUnavailableOffline = !AppUtil.isNetworkEnabled(this);

        ListView listView = (ListView) findViewById(R.id.syndicationSearchResultsListView);

		if (!m_isWhereFieldActive) {
			listView.setAdapter(m_whatAdapter);

			// Returning to 'What' after editing 'Where' reruns the 'What' lookup once. For
			// example, with "pizza" typed and 'Where' changed to "Boston", "pizza" is queried
			// again.
			if(m_whereTextChanged) {
				m_whereTextChanged = false;
				if (m_currentWhatText.length() > 0) {
					afterSearchTextChanged(m_currentWhatText);
				}
			}
		} else {
			listView.setAdapter(m_whereAdapter);
		}
    }

	@Override
	public boolean onEditorAction(TextView tv, int actionId, KeyEvent event) {
		switch (tv.getId()) {
			case R.id.search_textbox:
				// Any editor action on a non-empty box starts a search. Returning true consumes
				// the action even when the box is empty.
				if (tv.getText().length() != 0) {
					performSearch();
				}
				break;
		}
		return true;
	}

	private void performSearch() {
		// log Search button click
		logSearchClick();

		ListView listView = (ListView) findViewById(R.id.syndicationSearchResultsListView);
        // The result adapter is installed before the search, so the list shows results as soon as
        // step 12 or 13 posts them.
        ListAdapter adapter = m_couponSearch ? m_couponAdapter : m_businessAdapter;
        listView.setAdapter(adapter);

		if (getString(R.string.current_location).equals(m_currentWhereText)) {
            //currentLocation
            execBG(7);
        } else if (m_location != null) {
            //chosen from 'where' list or 'near my immediate location' selected earlier
            execUI(10, m_location);
        } else if (!TextUtils.isEmpty(m_currentWhereText)) {
            //some text was typed in 'where' text field
            execBG(8);
        }
	}

	private void afterSearchTextChanged(String s) {
		// Receives the trimmed text from the watcher, or the current 'What' term when called after
		// a location change.
		mClearText.setVisibility((s.length() > 0) ? View.VISIBLE : View.GONE);

		if (!m_isWhereFieldActive) {
			m_currentWhatText = (s.length() > 0) ? s : "";

			// Only a non-empty term cancels the previous lookup and submits a new step 0. Coupon
			// mode never asks for suggestions.
			if (!TextUtils.isEmpty(m_currentWhatText)) {
				// stop additional queries
				if (m_whatTask != null) {
					m_whatTask.cancel(true);
					m_whatTask = null;
				}

				if (m_executor != null && !m_couponSearch) {
					m_whatTask = m_executor.submit((Callable) new SelfTask(this, 0, m_currentWhatText));
				}
			}

			// clear business list while typing
			m_whatList.clear();
			// The list is cleared and the observer notified at once, so old suggestions disappear
			// before the new answer arrives.
			m_showTrySearching = false;

			// if the device is offline, display suggestions not available view
			m_showUnavailableOffline = AppUtil.isNetworkEnabled(this) ? false : true;

			if (m_whatObserver != null) {
				m_whatObserver.onChanged();
			}
		} else {
			m_currentWhereText = (s.length() > 0) ? s : "";
			// Makes the 'What' lookup rerun the next time 'What' becomes active.
			m_whereTextChanged = true;

			// Typing 'Where' text other than the chosen location's name or the current location
			// label drops m_location, so searches fall back to the typed text.
			if (m_location != null && !s.equals(m_location.fullName) && !s.equals(getString(R.string.current_location))) {
				// manual entered immediate location text do not equal to existing location
				// ignore existing location
				m_location = null;
			}

			if (getString(R.string.current_location).equals(m_currentWhereText)) {
				// the 'Where' field shows the current location label, not a typed location,
				// so there is nothing to look up
				m_currentWhereText = "";
			}

			// A typed place starts two tasks on the executor, after the previous two are
			// cancelled. One fetches suggestions (step 2); the other is a geocode (step 14) that
			// stores the first match in the MyBook session.
			if (!TextUtils.isEmpty(m_currentWhereText)) {
				// stop additional queries
				if (m_whereTask != null) {
					m_whereTask.cancel(true);
					m_whereTask = null;
				}

				if (m_locationGeoTask != null) {
					m_locationGeoTask.cancel(true);
					m_locationGeoTask = null;
				}

				if (m_executor != null) {
					m_whereTask = m_executor.submit(
							(Callable) new SelfTask(this, 2, m_currentWhereText));

					m_locationGeoTask = m_executor.submit((Callable) new SelfTask(this, 14));
				}
			}

			// The old 'Where' suggestions are cleared right away. Step 3 fills the list again only
			// if the text has not changed since.
			m_whereList.clear();

			// if the device is offline, display suggestions not available view
			m_showUnavailableOffline = AppUtil.isNetworkEnabled(this) ? false : true;

			if (m_whereObserver != null) {
				m_whereObserver.onChanged();
			}
		}
	}

    private void parseGoogleLocation(android.location.Location loc) {
        // Only the first fix is used; once m_location is set, later fixes are ignored. It runs
        // step 4, which with m_location set goes on to step 5, and fills the app session location
        // if that is still empty.
        if (m_location == null) {
            m_location = GoogleUtil.parseGoogleLocation(this, loc);
            execBG(4);
            if (Data.appSession().getLocation() == null) {
                Data.appSession().setLocation(m_location);
            }
        }
    }

    @Override
    public void onSessionChanged(Session session, String property) {
        // This listener acts once. Either a location change or an invalid-location notice removes
        // it, and a new app location fills m_location only when none is chosen yet.
        if (session instanceof AppSession) {
            if (AppSession.LOCATION.equals(property)) {
                session.removeListener(this);
                if (m_location == null) {
                    m_location = Data.appSession().getLocation();
                }
            } else if (AppSession.LOCATION_INVALID.equals(property)) {
                session.removeListener(this);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            // Request code 9003 matches startResolutionForResult below. When the user resolves the
            // location settings, a loading dialog is shown and Google location updates start.
            case 9003: {
                if (resultCode == RESULT_OK) {
                    showLoadingDialog();

                    getGoogleHelper().startLocationUpdates();
                }
                break;
            }

            default: {

            }
        }
    }

	public void onGoogleLocationResolutionRequired(Status status) {
		try {
			// A SendIntentException is swallowed, so no resolution starts and no message is shown.
			status.startResolutionForResult(this, 9003);
		} catch (IntentSender.SendIntentException e) { }
	}

	/**
	 * Callback invoked when the location services are ready; parses the last known location.
	 */
	public void onGoogleLocationResolutionSuccess(Status status) {
		android.location.Location loc = getGoogleHelper().getLastLocation();
		// Uses the last known location once the settings check succeeds. parseGoogleLocation
		// ignores it if a location is already chosen.
		parseGoogleLocation(loc);
	}

	@Override
	public void onGoogleLocationUpdate(android.location.Location loc) {
		parseGoogleLocation(loc);
	}

	/**
	 * Callback to handle the location/geo permissions grant. This is invoked when
	 * user  accepts location permissions
	 */
	@Override
	public void onAndroidPermissionGranted() {
		// Id 1000 is not handled by runTask here, so it is passed to the superclass.
		execBG(1000);
	}

	/**
	 * Callback to handle the location/geo permissions denied. This is invoked when
	 * user deny location/geo permissions
	 */
	@Override
	public void onAndroidPermissionDenied() { }

    private class WhatTextWatcher implements TextWatcher {

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void afterTextChanged(Editable s) {
	        // Text changes during the box animation are ignored. Otherwise, if business results
	        // are shown while 'What' is active, they are dropped and the list goes back to
	        // suggestions. The subheader is hidden whenever results existed, and the trimmed text
	        // then goes to afterSearchTextChanged.
	        if (!m_isAnimatingTextBox) {
		        boolean hadResults = !m_businessList.isEmpty();
		        if(!m_isWhereFieldActive && !m_businessList.isEmpty()) {
			        m_businessList.clear();

			        ListView listView = (ListView) findViewById(R.id.syndicationSearchResultsListView);
			        listView.setAdapter(m_whatAdapter);
		        }

		        if (hadResults) {
			        setSubheader("Suggestions", View.GONE);
		        }

		        String s1 = s.toString().trim();
		        afterSearchTextChanged(s1);
	        }
        }
    }

    /**
     * Lists the 'What' suggestions first, then one extra try-searching row when m_showTrySearching
     * is set. Offline mode replaces everything with one row.
     */
    private class WhatAdapter implements ListAdapter {

	    @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public boolean isEnabled(int i) {
            return true;
        }

        @Override
        public int getCount() {
            // Offline gives a count of 1. Otherwise the count is the number of suggestions plus
            // the try-searching row; for example, 0 suggestions with the flag set gives 1, which
            // getItemViewType maps to type 2.
            int count = m_showUnavailableOffline ? 1 : m_whatList.size();

			if (m_showTrySearching && !m_showUnavailableOffline) {
				count++;
			}

			return count;
		}

		@Override
        public Object getItem(int i) {
            // Returns null past the suggestions, for the extra rows.
            return (i < m_whatList.size()) ? m_whatList.get(i) : null;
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
        public View getView(int position, View view, ViewGroup viewGroup) {
            final int viewType = getItemViewType(position);

            final View v;
            switch (viewType) {
                case 0: {
                    v = getViewOffline(position, view, viewGroup);
                    break;
                }

                case 1: {
                    v = getViewSuggestion(position, view, viewGroup);
                    break;
                }

                case 2: {
                    v = getViewTrySearch(position, view, viewGroup);
                    break;
                }

                case 3: {
                    v = getEmptyView(position, view, viewGroup);
                    break;
                }

                default : {
                    v = null;
                }
            }

            return v;
        }

        @Override
        public int getViewTypeCount() {
            return 4;
        }

        @Override
        public int getItemViewType(int position) {
            int viewType;
            // Offline takes priority over every other state. For example, 3 suggestions while
            // offline still produce a single type-0 row.
            if (m_showUnavailableOffline) {
                viewType = 0;
            } else if (position < m_whatList.size()) {
                viewType = 1;
			} else if (m_showTrySearching) {
				viewType = 2;
			} else {
				viewType = 3;
			}
			return viewType;
		}

		private View getEmptyView(int position, View convertView, ViewGroup parent) {
			// Type 3 is a blank TextView, used for rows past the suggestions when try-searching is
			// off.
			return new TextView(MyBookAddActivity.this);
		}

        @Override
        public boolean isEmpty() {
            // Looks only at the suggestion list, so it reports empty even while the offline or
            // try-searching row is shown.
            return m_whatList.isEmpty();
        }

        @Override
        public void registerDataSetObserver(DataSetObserver dataSetObserver) {
            // Keeps only the latest observer; runTaskBusinessUpdate and afterSearchTextChanged
            // notify it.
            m_whatObserver = dataSetObserver;
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {
            m_whatObserver = null;
        }

        private View getViewOffline(int position, View convertView, ViewGroup viewGroup) {
            // ListView recycles views only within the same view type, so a recycled view already
            // holds the offline text and is returned unchanged.
            TextView textView = (TextView) convertView;
            if (textView == null) {
                int pad = ViewUtil.convertDp(24, MyBookAddActivity.this);

                textView = new TextView(MyBookAddActivity.this);
                textView.setGravity(Gravity.CENTER);
                textView.setPadding(0, pad, 0, pad);
                textView.setText("Suggestions not available while device is offline.");
                textView.setTextColor(0xff545350);
                textView.setTextSize(14);
            }

            return textView;
        }

        private View getViewTrySearch(int position, View convertView, ViewGroup viewGroup) {
            TextView textView = (TextView) convertView;
            if (textView == null) {
                // The text is built only for a new view. The topic is baked in then, so a later
                // change of m_topic shows only in views built afterwards.
                SpannableStringBuilder sb = new SpannableStringBuilder();

                Object span;
                sb.append("No exact matches found");
                span = new ForegroundColorSpan(0xff545350);
                sb.setSpan(span, 0, sb.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

				if (m_topic != null) {
					sb.append(" in \"").append(m_topic).append("\" ");
				}

                sb.append("\n");
                sb.append("for the business name you entered. ");
                span = new ForegroundColorSpan(0xff545350);
                sb.setSpan(span, 0, sb.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

                sb.append("\n");

                int start = sb.length();
                sb.append("Search all possible businesses \u00bb");
                span = new ForegroundColorSpan(0xff067ab4);
                sb.setSpan(span, start, sb.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                span = new StyleSpan(Typeface.BOLD);
                sb.setSpan(span, start, sb.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

                int pad = ViewUtil.convertDp(24, MyBookAddActivity.this);

                textView = new TextView(MyBookAddActivity.this);
                textView.setGravity(Gravity.CENTER);
                textView.setPadding(pad, pad, pad, pad);
                textView.setText(sb);
                textView.setTextSize(14);
                // The tag sends a click on this row to the 'Try Searching' branch of onItemClick.
                textView.setTag("Try Searching");
            }

            return textView;
        }

        private View getViewSuggestion(int position, View convertView, ViewGroup viewGroup) {
            final View view;
            if (convertView == null) {
                view = createListItemView();
            } else {
                view = convertView;
            }

            // Type 1 is used only for positions inside the suggestion list, so getItem returns a
            // suggestion here.
            AutoSuggestBusiness b = (AutoSuggestBusiness) getItem(position);

            String name = b.suggestion;
            String addressCity = UIUtil.formatAddress(b.addressText, b.postalCity, null, null);
            String distance = UIUtil.formatDistance(b.distance);
            boolean isImmediateLocation;
            // The distance line shows only when the chosen location has source 0. Suggested and
            // geocoded places set other sources.
            if (m_location != null && m_location.source == 0) {
                isImmediateLocation = true;
            } else {
                isImmediateLocation = false;
            }

            View v;
            v = view.findViewById(R.id.textLine1);
            ((TextView) v).setText(name);

            // display mybook icon when result from mybook
            if ("mybook".equalsIgnoreCase(b.source)) {
                ((TextView) v).setCompoundDrawablesWithIntrinsicBounds(R.drawable.mybook, 0, 0, 0);
                ((TextView) v).setCompoundDrawablePadding(ViewUtil.convertDp(8, MyBookAddActivity.this));
            } else {
                ((TextView) v).setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }

            v = view.findViewById(R.id.textLine2);
            ((TextView) v).setText(addressCity);

            v = view.findViewById(R.id.textLine3);
            ((TextView) v).setText(distance);
            v.setVisibility(isImmediateLocation ? View.VISIBLE : View.GONE);

            // Tagged with the suggestion, so onItemClick can send it to confirmation.
            view.setTag(b);
            return view;
        }

        private View createListItemView() {
            // The inflated row is wrapped in a FrameLayout with a fixed 60 dp height and centered
            // vertically inside it. The frame carries the AbsListView params that the list needs.
            View view = getLayoutInflater().inflate(R.layout.yp_listitem_businesscl, null);

            FrameLayout fl = new FrameLayout(MyBookAddActivity.this);
            fl.addView(view);

            FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) view.getLayoutParams();
            flp.height = FrameLayout.LayoutParams.WRAP_CONTENT;
            flp.gravity = Gravity.CENTER_VERTICAL;

            int height = ViewUtil.convertDp(60, MyBookAddActivity.this);
            AbsListView.LayoutParams p = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height);
            fl.setLayoutParams(p);

            return fl;
        }
    }

    /**
     * Row 0 is always the current location entry, followed by the 'Where' suggestions, which is
     * why getItem shifts the index by one. Offline mode shows a single row.
     */
    private class WhereAdapter implements ListAdapter {

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public boolean isEnabled(int i) {
            return true;
        }

        @Override
        public int getCount() {
            if (m_showUnavailableOffline) {
                // show offline view only
                return 1;
            }
            // show "Use my current location" AND all collected whereList items
            return 1 + m_whereList.size();
        }

        @Override
        public Object getItem(int i) {
            if (m_showUnavailableOffline) {
                return "Suggestions not available while device is offline.";
            }

            if (i == 0) {
                return getString(R.string.current_location);
            }

            // return address using index of i -1 to accommodate for the "Use current location text view"
            return (i-1 < m_whereList.size()) ? m_whereList.get(i-1) : null;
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
        public View getView(int position, View view, ViewGroup viewGroup) {
            final int viewType = getItemViewType(position);

            final View v;
            // Type 1 is the current location row and type 2 a suggestion. The case order here does
            // not follow the type numbers.
            switch (viewType) {
                case 0: {
                    v = getViewOffline(position, view, viewGroup);
                    break;
                }

                case 2: {
                    v = getViewLocation(position, view, viewGroup);
                    break;
                }

                case 1: {
                    v = getViewCurrentLocation(view, viewGroup);
                    break;
                }

                default : {
                    v = null;
                }
            }

            return v;
        }

        @Override
        public int getViewTypeCount() {
            return 3;
        }

        @Override
        public int getItemViewType(int position) {
            int viewType;
            if (m_showUnavailableOffline) {
                viewType = 0;
            } else {
                if (position == 0) {
                    viewType = 1;
                } else if (position-1 < m_whereList.size()) {
                    viewType = 2;
                } else {
                    // should never get there, increase getViewTypeCount if return another view
                    viewType = 0;
                }
            }

            return viewType;
        }

        @Override
        public boolean isEmpty() {
            // Never reports empty, because the current location row is always present.
            return false;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver dataSetObserver) {
            m_whereObserver = dataSetObserver;
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {
            m_whereObserver = null;
        }

        private View getViewOffline(int position, View convertView, ViewGroup viewGroup) {
            TextView textView = (TextView) convertView;
            if (textView == null) {
                int pad = ViewUtil.convertDp(24, MyBookAddActivity.this);

                textView = new TextView(MyBookAddActivity.this);
                textView.setGravity(Gravity.CENTER);
                textView.setPadding(0, pad, 0, pad);
                textView.setText("Suggestions not available while device is offline.");
                textView.setTextColor(0xff545350);
                textView.setTextSize(14);
            }

            return textView;
        }

        private View getViewCurrentLocation(View convertView, ViewGroup viewGroup) {
            TextView textView = (TextView) convertView;
            if (textView == null) {
                textView = createListItemView();
                textView.setText(R.string.current_location);
                textView.setTypeface(Typeface.DEFAULT_BOLD);
                textView.setTextColor(0xff067ab4);

                // The tag equals the current location string, which onItemClick compares against
                // to start the current location flow.
                textView.setTag(getString(R.string.current_location));
            }

            return textView;
        }

        private View getViewLocation(int position, View convertView, ViewGroup viewGroup) {
            TextView textView = (TextView) convertView;
            if (textView == null) {
                textView = createListItemView();
            }

            AutoSuggestLocation loc = (AutoSuggestLocation) getItem(position);
            String addr = loc.address;
            if (m_currentWhereText != null) {
                // The address and the typed 'Where' text go to UIUtil.bold, so each row shows the
                // typed part marked within the address.
                textView.setText(UIUtil.bold(addr, m_currentWhereText));
            } else {
                textView.setText(addr);
            }

            // Tagged with the suggestion, which onItemClick turns into a Location.
            textView.setTag(loc);

            return textView;
        }

        private TextView createListItemView() {
            // A single-line row 42 dp high, ellipsized at the end, with 12 dp side padding.
            TextView textView = new TextView(MyBookAddActivity.this);
            textView.setTextColor(0xff404040);
            textView.setTextSize(15);
            textView.setSingleLine(true);
            textView.setEllipsize(TextUtils.TruncateAt.END);
            textView.setGravity(Gravity.CENTER_VERTICAL);

            int pad = ViewUtil.convertDp(12, MyBookAddActivity.this);
            textView.setPadding(pad, 0, pad, 0);

            int height = ViewUtil.convertDp(42, MyBookAddActivity.this);
            AbsListView.LayoutParams p = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height);
            textView.setLayoutParams(p);

            return textView;
        }
    }

    /**
     * Shows the business search results, plus a no-results row when m_showNoResultsMessage is set.
     * Offline mode shows one row.
     */
    private class BusinessAdapter implements ListAdapter {

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public boolean isEnabled(int i) {
            return true;
        }

        @Override
        public int getCount() {
            int count;
            if (m_showUnavailableOffline) {
                // show offline view only
                count = 1;
			} else {
                // For example, 0 businesses with the flag set gives a count of 1, a single type-2
                // no-results row.
                count = m_businessList.size();
				if (m_showNoResultsMessage) {
					count++;
				}
            }

            return count;
        }

        @Override
        public Object getItem(int i) {
            return (i < m_businessList.size()) ? m_businessList.get(i) : null;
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
        public int getViewTypeCount() {
            return 3;
        }

        @Override
        public int getItemViewType(int position) {
            int viewType;
            if (m_showUnavailableOffline) {
                viewType = 0;
            } else {
                if (position < m_businessList.size()) {
                    viewType = 1;
				} else if (m_showNoResultsMessage) {
                    viewType = 2;
                } else {
                    // should never get here, increase getViewTypeCount if return another view
                    viewType = 0;
                }
            }

            return viewType;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            final int viewType = getItemViewType(position);

            final View v;
            switch (viewType) {
                case 0: {
                    v = getViewUnavailableOffline(position, view, viewGroup);
                    break;
                }

                case 1: {
                    v = getViewBusiness(position, view, viewGroup);
                    break;
                }

                case 2: {
                    v = getViewShowNoResults(position, view, viewGroup);
                    break;
                }

                default: {
                    v = null;
                }
            }

            return v;
        }

        @Override
        public boolean isEmpty() {
            return m_businessList.isEmpty();
        }

        @Override
        public void registerDataSetObserver(DataSetObserver dataSetObserver) {
            // Shares m_searchResultObserver with CouponAdapter. Both search update steps notify
            // whichever observer is stored there.
            m_searchResultObserver = dataSetObserver;
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {
            m_searchResultObserver = null;
        }

        private View getViewUnavailableOffline(int position, View convertView, ViewGroup viewGroup) {
            TextView textView = (TextView) convertView;
            if (textView == null) {
                int pad = ViewUtil.convertDp(24, MyBookAddActivity.this);

                textView = new TextView(MyBookAddActivity.this);
                textView.setGravity(Gravity.CENTER);
                textView.setPadding(0, pad, 0, pad);
                textView.setText("Suggestions not available while device is offline.");
                textView.setTextColor(0xff545350);
                textView.setTextSize(14);
            }

            return textView;
        }

        private View getViewBusiness(int position, View convertView, ViewGroup viewGroup) {
            final View view;
            if (convertView == null) {
                view = createListItemView();
            } else {
                view = convertView;
            }

            Business b = (Business) getItem(position);

            String name = b.name;
            String addressCity = UIUtil.formatAddress(b.address, b.city, null, null);
            String distance = UIUtil.formatDistance(b.distance);
            boolean isImmediateLocation;
            if (m_location != null && m_location.source == 0) {
                isImmediateLocation = true;
            } else {
                isImmediateLocation = false;
            }

            View v;
            v = view.findViewById(R.id.textLine1);
            ((TextView) v).setText(name);

            v = view.findViewById(R.id.textLine2);
            ((TextView) v).setText(addressCity);

            v = view.findViewById(R.id.textLine3);
            ((TextView) v).setText(distance);
            v.setVisibility(isImmediateLocation ? View.VISIBLE : View.GONE);

            // Tagged with the business, so onItemClick sends it to confirmation.
            view.setTag(b);
            return view;
        }

        private View createListItemView() {
            View view = getLayoutInflater().inflate(R.layout.yp_listitem_businesscl, null);

            FrameLayout fl = new FrameLayout(MyBookAddActivity.this);
            fl.addView(view);

            FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) view.getLayoutParams();
            flp.height = FrameLayout.LayoutParams.WRAP_CONTENT;
            flp.gravity = Gravity.CENTER_VERTICAL;

            int height = ViewUtil.convertDp(60, MyBookAddActivity.this);
            AbsListView.LayoutParams p = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height);
            fl.setLayoutParams(p);

            return fl;
        }

		private View getViewShowNoResults(int position, View convertView, ViewGroup viewGroup) {
			TextView textView = (TextView) convertView;
			if (textView == null) {

				// The current 'What' term is baked in only when the view is first built; a
				// recycled view keeps its earlier text.
				String noResultMsg = "No results found for \"" + m_currentWhatText + "\"" + ".";

				SpannableStringBuilder sbSearchResultInfo = new SpannableStringBuilder();

				sbSearchResultInfo.append(noResultMsg);
				sbSearchResultInfo.setSpan(new ForegroundColorSpan(0xff545350), 0, sbSearchResultInfo.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

				int pad = ViewUtil.convertDp(24, MyBookAddActivity.this);

				textView = new TextView(MyBookAddActivity.this);
				textView.setGravity(Gravity.CENTER);
				textView.setPadding(pad, pad, pad, pad);
				textView.setText(sbSearchResultInfo);
				textView.setTextSize(14);
			}

			return textView;
		}
	}

	/**
	 * Shows coupon results from m_couponSearchResult. Each row is tagged with its index rather
	 * than the coupon, and confirmation looks the coupon up again.
	 */
	private class CouponAdapter implements ListAdapter {

		@Override
		public void registerDataSetObserver(DataSetObserver dso) {
			m_searchResultObserver = dso;
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver dso) {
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

		/**
		 * The no-results flag shows a single message row. A non-null but empty coupon list sets
		 * the flag, so the message row is shown.
		 */
		@Override
		public int getCount() {
			return m_showNoResultsMessage ? 1
					: (m_couponSearchResult == null || m_couponSearchResult.coupons == null)
							? 0 : m_couponSearchResult.coupons.size();
		}

		@Override
		public Object getItem(int i) {
			return (m_couponSearchResult != null &&
					m_couponSearchResult.coupons != null &&
					i < m_couponSearchResult.coupons.size())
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
		public View getView(int i, View convertView, ViewGroup parent) {
			final View v;

			final int viewType = getItemViewType(i);
			switch (viewType) {
				case 0: {
					v = getViewCoupon(i, convertView, parent);
					break;
				}

				case 1: {
					v = getViewShowNoResults(i, convertView, parent);
					break;
				}

				default: {
					v = null;
				}
			}

			return v;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			// Type 1 applies only when the flag is on and the position lies past the coupon list.
			// With no coupons, row 0 is therefore the message.
			int viewType = (m_couponSearchResult == null
					|| m_couponSearchResult.coupons == null
					|| position >= m_couponSearchResult.coupons.size())
					&& m_showNoResultsMessage ? 1 : 0;
			return viewType;
		}

		@Override
		public boolean isEmpty() {
			// True when there is no result, no coupon list or an empty one.
			return  m_couponSearchResult == null || (m_couponSearchResult.coupons == null || m_couponSearchResult.coupons.size() == 0);
		}

		private View getViewCoupon(int position, View convertView, ViewGroup parent) {
			final View view;
			if (convertView == null) {
				view = createListItemView();
			} else {
				view = convertView;
			}

			// Reached only for positions inside the coupon list, because count and view type keep
			// out-of-range rows on type 1.
			BusinessCoupon coupon = m_couponSearchResult.coupons.get(position);

			String name = coupon.name;
			String distance = UIUtil.formatDistance(coupon.distance);
			CharSequence title;
			if (coupon.title != null) {
				// Titles may hold HTML. UIUtil.handleHtml prepares it and Html.fromHtml renders it
				// as styled text, and a null title shows as empty.
				title = Html.fromHtml(UIUtil.handleHtml(coupon.title));
			} else {
				title = "";
			}

			((TextView)view.findViewById(R.id.textLine1)).setText(name);
			((TextView)view.findViewById(R.id.textLine3)).setText(distance);
			((TextView)view.findViewById(R.id.textLine2)).setText(title);

			// The index tag lets runTaskConfirmSelection read the coupon from
			// m_couponSearchResult.
			view.setTag(position);
			return view;
		}

		private View createListItemView() {
			View view = MyBookAddActivity.this.getLayoutInflater().inflate(R.layout.yp_listitem_businesscl, null);

			FrameLayout fl = new FrameLayout(MyBookAddActivity.this);
			fl.addView(view);

			FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) view.getLayoutParams();
			flp.height = FrameLayout.LayoutParams.WRAP_CONTENT;
			flp.gravity = Gravity.CENTER_VERTICAL;

			int height = ViewUtil.convertDp(60, MyBookAddActivity.this);
			AbsListView.LayoutParams p = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height);
			fl.setLayoutParams(p);

			return fl;
		}

		private View getViewShowNoResults(int position, View convertView, ViewGroup viewGroup) {
			TextView textView = (TextView) convertView;
			if (textView == null) {

				String noResults = "No coupons found for \"" + m_currentWhatText + "\"" + ".";

				SpannableStringBuilder sbSearchResultMsg = new SpannableStringBuilder();

				sbSearchResultMsg.append(noResults);
				sbSearchResultMsg.setSpan(new ForegroundColorSpan(0xff404040), 0, sbSearchResultMsg.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

				int pad = ViewUtil.convertDp(24, MyBookAddActivity.this);

				textView = new TextView(MyBookAddActivity.this);
				textView.setGravity(Gravity.CENTER);
				textView.setPadding(pad, pad, pad, pad);
				textView.setText(sbSearchResultMsg);
				textView.setTextSize(14);
			}

			return textView;
		}
	}

	/**************************LOGGING**************************/

	/**
	 * Method to the log the return to suggestions link click
	 */
	private void logReturnToSuggestionsClick() {
		// omni click
		Bundle adms = new Bundle();

		// linkType 550
		adms.putString("prop6", "550");
		// Sends the click twice: through admsClick with link type 550 in prop6/eVar6 and the page
		// name in prop8/eVar8, then through ypcstClick with the same linkType.
		adms.putString("eVar6", "550");

		// maintain current page view event
		adms.putString("prop8", "mybook_collection_search_interface");
		adms.putString("eVar8", "mybook_collection_search_interface");

		Log.admsClick(this, adms);

		Bundle sb = new Bundle();
		sb.putString("linkType", "550");
		Log.ypcstClick(this, sb);
	}

	/**
	 * Method to log the Search button link click
	 */
	private void logSearchClick() {
		// omni click
		Bundle adms = new Bundle();

		// linkType 2088
		adms.putString("prop6", "2088");
		// Same pair of logs as above, with link type 2088. Both performSearch and the
		// try-searching row call it before searching.
		adms.putString("eVar6", "2088");

		// maintain current page view event
		adms.putString("prop8", "mybook_collection_search_interface");
		adms.putString("eVar8", "mybook_collection_search_interface");

		Log.admsClick(this, adms);

		Bundle sb = new Bundle();
		sb.putString("linkType", "2088");
		Log.ypcstClick(this, sb);
	}

	/**
	 * Method to log the search results page load
	 */
	private void logSearchResultsPage() {
		// omni page view
		Bundle adms = new Bundle();
		// A page-view log carrying event1 and the category from the last business search as
		// prop50.
		adms.putString("pageName", "mybook_collection_search_interface");
		adms.putString("prop50", m_category);
		adms.putString("events","event1");
		Log.admsPageView(this, adms);
	}

	/**
	 * Method to log the coupon search results page load
	 */
	private void logCouponSearchResultsPage() {
		Bundle adms = new Bundle();
		// The coupon results page is logged under its own page name, with a fixed "Coupons"
		// category.
		adms.putString("pageName", "mybook_coupons_collections");
		adms.putString("prop50", "Coupons");
		adms.putString("events","event1");
		Log.admsPageView(this, adms);
	}

	private void logAddCouponConfirm(Business business) {
		//Coupon omni click
		Bundle adms = new Bundle();
		adms.putString("prop6", "1533");
		adms.putString("eVar6", "1533");
		// maintain current page view event
		adms.putString("prop8", "mybook_coupons_collections");
		adms.putString("eVar8", "mybook_coupons_collections");
		// Click events come from LogUtil for this business. prop65 reads
		// business.impression.headingCode, so the coupon's impression must not be null.
		adms.putString("events", LogUtil.getClickEvents(business));
		adms.putString("prop65",business.impression.headingCode);

		Log.admsClick(this, adms);

		Bundle sb = new Bundle();
		sb.putString("linkType", "1533");
		// The ypcst click also carries the business built from the coupon.
		sb.putParcelable("business", business);
		Log.ypcstClick(this, sb);
	}
}
