/*
 * Drives a search screen where the user picks a business to review, or to add a photo to, by
 * typing a business query in a what field and a place in a where field. Text watchers on the two
 * fields submit suggestion tasks to a single-thread executor. Their results come back through
 * runTask to update handlers, which drop stale results by comparing the searched text with the
 * current text, then refresh one of three list adapters over shared lists. Focus changes decide
 * which adapter and footer the one list view shows. A chosen business is fetched in full and
 * handed to a review or photo-upload screen. The place searched is kept in m_location and the PTA
 * session, and comes from the app session, a pick, the device's last fix or Google location
 * updates after permission and settings checks.
 */
package com.pelnonix.android.ypmobile.pta;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.appcompat.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.pelnonix.android.ypmobile.data.Image;
import com.pelnonix.android.ypmobile.exception.NoLocationException;
import com.pelnonix.android.libhelper.google.GoogleHelper;
import com.pelnonix.android.libhelper.google.IGoogleLocationListener;
import com.pelnonix.android.task.LastLocationTask;
import com.pelnonix.android.task.SelfTask;
import com.pelnonix.android.util.AppUtil;
import com.pelnonix.android.util.ViewUtil;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.YPMenuActivity;
import com.pelnonix.android.ypmobile.data.AutoSuggestBusiness;
import com.pelnonix.android.ypmobile.data.AutoSuggestLocation;
import com.pelnonix.android.ypmobile.data.Business;
import com.pelnonix.android.ypmobile.data.BusinessSearchResult;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.Location;
import com.pelnonix.android.ypmobile.data.Promo;
import com.pelnonix.android.ypmobile.data.RatingAttribute;
import com.pelnonix.android.ypmobile.data.Review;
import com.pelnonix.android.ypmobile.data.Session;
import com.pelnonix.android.ypmobile.data.User;
import com.pelnonix.android.ypmobile.data.session.AppSession;
import com.pelnonix.android.ypmobile.enums.ToolbarLogScreen;
import com.pelnonix.android.ypmobile.intent.AddBusinessIntent;
import com.pelnonix.android.ypmobile.intent.PTACategoryContributionIntent;
import com.pelnonix.android.ypmobile.intent.PhotoUploadSelectIntent;
import com.pelnonix.android.ypmobile.intent.WriteReviewIntent;
import com.pelnonix.android.ypmobile.log.Log;
import com.pelnonix.android.ypmobile.log.LogClickListener;
import com.pelnonix.android.ypmobile.task.AutoSuggestLocationsTask;
import com.pelnonix.android.ypmobile.task.AutoSuggestMyBookTask;
import com.pelnonix.android.ypmobile.task.BusinessDetailsTask;
import com.pelnonix.android.ypmobile.task.BusinessSearchTask;
import com.pelnonix.android.ypmobile.task.GoogleGeoTask;
import com.pelnonix.android.ypmobile.task.NearByBusinessesTask;
import com.pelnonix.android.ypmobile.task.login.JoinLandingActivityTask;
import com.pelnonix.android.ypmobile.util.AndroidPermissionManager;
import com.pelnonix.android.ypmobile.util.GoogleUtil;
import com.pelnonix.android.ypmobile.util.IAndroidPermissionListener;
import com.pelnonix.android.ypmobile.util.LocalStorageUtil;
import com.pelnonix.android.ypmobile.util.ReviewRatingUtils;
import com.pelnonix.android.ypmobile.util.UIUtil;
import com.pelnonix.android.ypmobile.util.Utilities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Two launch extras change behaviour throughout the class: "ugcFlow" starts with a nearby-business
 * list and lets any business reach the review page, and "ugcFlowAddPhoto" sends every business
 * pick to photo upload instead of review.
 */
public class PTASearchActivity extends YPMenuActivity implements View.OnClickListener, View.OnFocusChangeListener, AdapterView.OnItemClickListener, IGoogleLocationListener, Session.Listener {

    // task ids
    private static final int TASK_AUTOSUGGEST_BUSINESS_REQUEST = 0;
    /**
     * Task ids are the first argument given to execBG, execUI and SelfTask and are matched in
     * runTask, so each value must stay distinct. The request handlers post their results back
     * under the matching *_UPDATE id with execUI.
     */
    private static final int TASK_AUTOSUGGEST_BUSINESS_UPDATE = 1;
    private static final int TASK_LOCATION_REQUEST = 2;
    private static final int TASK_LOCATION_UPDATE = 3;
    private static final int TASK_CURRENT_LOCATION_REQUEST = 4;
    private static final int TASK_CURRENT_LOCATION_UPDATE = 5;
    private static final int TASK_TRY_SEARCHING_AMBIGUOUS_LOCATION = 6;
    private static final int TASK_DIRECT_TO_REVIEW = 7;
    private static final int TASK_BUSINESS = 8;
    private static final int TASK_BUSINESS_UPDATE = 9;
    private static final int TASK_DIRECT_TO_ADD_PHOTO = 10;
    private static final int TASK_GOOGLE_GET_LOCATION = 11;
    private static final int TASK_GET_NEAR_BY_BUSINESSES = 12;
    private static final int TASK_JOIN_LANDING_ACTIVITY = 13;
    private static final int TASK_SHOW_TOAST = 14;

    // request codes
    private static final int REQUEST_FOR_WRITE_REVIEW = 0;
    /**
     * On RESULT_OK, onActivityResult finishes this screen for REQUEST_FOR_ADD_BUSINESS,
     * REQUEST_FOR_WRITE_REVIEW and REQUEST_FOR_UPDATED_REVIEW. REQUEST_FOR_PHOTO_UPLOAD has no
     * branch there; in the UGC flow the photo broadcast closes the screen instead.
     */
    private static final int REQUEST_FOR_ADD_BUSINESS = 1;
    private static final int REQUEST_FOR_PHOTO_UPLOAD = 2;
    private static final int REQUEST_FOR_UPDATED_REVIEW = 3;
    /**
     * Passed to startResolutionForResult when Google asks for a settings change; an OK result for
     * it restarts location updates in onActivityResult.
     */
    private static final int REQUEST_CHECK_SETTINGS = 9003;

    // toast types
    private static final int TOAST_POINT_POPUP = 1;
    /**
     * runTaskShowToast compares its option with the literals 1, 2 and 3, so these values must keep
     * matching those branches.
     */
    private static final int TOAST_UNVERIFIED_ANSWERED = 2;
    private static final int TOAST_NO_PHOTO_UPLOAD_ALLOWED = 3;

    // UI elements
    private final Context mContext = this;
    /**
     * The what and where fields come from the search box inflated in setUpToolbar, not from
     * setContentView, so they stay null until onCreate has reached setUpToolbar.
     */
    private EditText m_whatField, m_whereField;
    private ImageView mClearLocationText;
    private ListView m_listview;
    /**
     * One footer view serves both footers; its tag, "ExpandSearchFooter" or "AddBusinessFooter",
     * tells onClick which action a tap on it means.
     */
    private View m_listFooterView;
    private TextView m_listFooterText, mCategoryContributionTextView;
    private ImageView mClearText;
    private Toolbar mToolbar;

    // search lists

    private final List<AutoSuggestBusiness> m_whatList = new ArrayList<>();
    /**
     * The adapters below read these lists, and the update handlers replace their contents whole.
     * m_ExpandedSearchResultList holds either expanded-search results or nearby businesses,
     * whichever was loaded last.
     */
    private final List<AutoSuggestLocation> m_whereList = new ArrayList<>();
    private final List<Business> m_ExpandedSearchResultList = new ArrayList<>();

    /**
     * Each adapter keeps a single registered observer in the matching m_*Observer field. Update
     * handlers call onChanged on it to redraw, and skip the redraw while that field is null
     * because the list shows another adapter.
     */
    private final ListAdapter m_whatAdapter = new WhatAdapter();
    private final ListAdapter m_whereAdapter = new WhereAdapter();
    private final ListAdapter m_expandedSearchResultAdapter = new ExpandedSearchResultAdapter();
    private DataSetObserver m_whatObserver, m_whereObserver, m_ExpandedSearchResultObserver;
    /**
     * The place every search tries first. A suggestion pick, a device fix or the session sets it.
     * afterTextChangedWhere clears it once the where text no longer matches its full name.
     */
    private Location m_location;

    // text tracking
    private boolean m_whereTextChanged;
    /**
     * m_whereTextChanged is set by every where edit and consumed when the what field regains
     * focus, which then refreshes the what suggestions for the new place. The two text fields hold
     * trimmed text, or null when blank, and are what the stale-result checks compare against.
     */
    private String m_currentWhatText, m_currentWhereText;

    // task management
    private ExecutorService m_executor;
    /**
     * Futures of the latest what, where and geocode submissions, kept so a newer edit can cancel
     * them; cancel(true) interrupts a task that is already running.
     */
    private Future<?> m_whatTask, m_whereTask, m_locationGeoTask;
    /**
     * m_isExpandedSearch makes the what list show the add-business footer instead of the
     * expand-search one, and any text edit clears it. m_showUnavailableOffline switches the what
     * and where adapters to a single offline row.
     */
    private boolean m_isExpandedSearch, m_showUnavailableOffline;
    /**
     * Set only when nearby businesses were searched from the stored session place while device
     * location or the permission is off; the business adapter then hides every distance.
     */
    private boolean mUsingLastKnownLocation;
    /**
     * True while the list shows nearby businesses under the nearby header. It starts equal to the
     * UGC flag, turns false on typing and becomes true again when the what field is emptied in the
     * UGC flow.
     */
    private boolean mNearByResultsAdapter;
    /**
     * Set by the expand-search footer, because the expanded results overwrite the nearby
     * businesses in the shared list. Emptying the what text in the UGC flow then reloads them once
     * and resets the flag.
     */
    private boolean mGetNearByResultsWhenSearchTermCleared;
    private ReviewPhotoBroadcastReceiver mReceiver;
    /**
     * Points text from the last review broadcast; toast option 1 shows it when a promo exists and
     * falls back to a thank-you message otherwise.
     */
    private String mPointsEarned;

    private boolean mActivityLaunchedThroughUGCFlow;
    private boolean mUGCAddPhotoFlow;

    private GoogleHelper mGoogleHelper;
    private Business mBusiness;
    /**
     * Read once in onCreate. While it is null the category page does not open, no promo id goes
     * with searches, and no what-suggestion row shows a points badge.
     */
    private Promo mPromo;

    /**
     * Order matters here: m_location must be settled before setUpToolbar, because setUpToolbarUI
     * fills the where field from it or starts a current-location lookup when it is still null.
     */
    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Both flags come from the same "ugcFlow" extra, so a UGC launch begins in nearby-results
        // mode.
        mNearByResultsAdapter = mActivityLaunchedThroughUGCFlow = getIntent().getBooleanExtra("ugcFlow", false);
        mUGCAddPhotoFlow = getIntent().getBooleanExtra("ugcFlowAddPhoto", false);
        setContentView(R.layout.pta_search);
        // A single-thread executor runs submitted tasks one at a time in submit order, so a where
        // suggestion request and the geocode task queued after it never overlap.
        m_executor = Executors.newSingleThreadExecutor();
        View rootView = this.getWindow().getDecorView();
        ViewUtil.addOnClickListeners(rootView, LogClickListener.get(this));

        // possibly start location request
        m_location = Data.appSession().getLocation();
        // With no place in either the app session or the PTA session, the permission check starts
        // and permissionListener receives the result.
        if (m_location == null && Data.ptaSession().getAddPTALocation() == null) {
            AndroidPermissionManager.isLocationPermissionEnabled(this);
            AndroidPermissionManager.permissionListener = permissionListener;
        }

        // A place chosen earlier on this screen, kept in the PTA session, takes precedence over
        // the app session location.
        if (Data.ptaSession().getAddPTALocation() != null) {
            m_location = Data.ptaSession().getAddPTALocation();
        }
        mPromo = Data.appSession().getPromo();
        // UI setup
        m_listview = (ListView) findViewById(R.id.auto_list);
        m_listview.setOnItemClickListener(LogClickListener.get(this));
        TextView titleContribution = (TextView) findViewById(R.id.contribution_category_text);
        titleContribution.setBackgroundColor(getResources().getColor(R.color.small_header_background_color));
        titleContribution.setTextColor(getResources().getColor(R.color.contribution_desc_text));
        mCategoryContributionTextView = (TextView) findViewById(R.id.category_contribution);
        mCategoryContributionTextView.setVisibility(View.VISIBLE);
        mCategoryContributionTextView.setOnClickListener(this);
        m_listFooterView = getLayoutInflater().inflate(R.layout.list_footer, null);
        m_listFooterText = (TextView) m_listFooterView.findViewById(R.id.list_footer_text);
        m_listFooterView.setOnClickListener(this);
        setUpToolbar();
        // Location fixes and settings-resolution requests reach this activity through the
        // IGoogleLocationListener methods at the end of the class.
        mGoogleHelper = getGoogleHelper();
        mGoogleHelper.setGoogleLocationListener(this);
        //If the activity is launched from User-generated content flow, load nearby businesses
        if (mActivityLaunchedThroughUGCFlow) {
            // Nearby businesses load right away in the UGC flow; runTaskBusinessUpdate shows them
            // under the nearby header because mNearByResultsAdapter is true.
            execBG(TASK_GET_NEAR_BY_BUSINESSES);
        }
        // Registered here and unregistered in onDestroy rather than in onStop, so broadcasts sent
        // while the review or photo screen is on top still reach this activity.
        mReceiver = new ReviewPhotoBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.pelnonix.android.REVIEW_WRITTEN");
        intentFilter.addAction("com.pelnonix.android.PHOTO_UPLOADED");
        LocalBroadcastManager.getInstance(this).registerReceiver
                (mReceiver, intentFilter);
    }

    /**
     * AndroidPermissionManager holds this listener in a static field, so each caller assigns it
     * when starting a check. On grant, the where field shows the find-me text and a
     * current-location lookup is queued. On denial, focus goes to the what field if a place is
     * known, otherwise to the where field.
     */
    IAndroidPermissionListener permissionListener = new IAndroidPermissionListener() {
        @Override
        public void permissionGrantedCallBack() {
            execBG(TASK_CURRENT_LOCATION_REQUEST);
            m_whereField.setText(getString(R.string.pta_find_me));
        }

        @Override
        public void permissionDeniedCallBack() {
            Toast.makeText(mContext, getString(R.string.permission_denied),
                    Toast.LENGTH_SHORT).show();
            if (m_location != null) {
                m_whatField.requestFocus();
                m_whatField.selectAll();
            } else {
                m_whereField.requestFocus();
                m_whereField.selectAll();
            }
        }
    };

    @Override
    protected void onStart() {
        // GoogleHelper's fused location client needs no connecting; onStop stops its updates.
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Location updates started from onActivityResult stop here; onStart does not restart them,
        // so a later lookup goes through the settings check again.
        mGoogleHelper.removeLocationUpdates();
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        enableToolbarBackButton();
    }

    // activity state

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys "SearchTerm" and "ExpandSearch" must match those read in
        // onRestoreInstanceState; the what text is saved already trimmed.
        outState.putString("SearchTerm",
                m_whatField.getText().toString().trim());
        outState.putBoolean("ExpandSearch", m_isExpandedSearch);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);

        if (state != null) {
            // Both values are read back only when a saved state exists; a fresh launch leaves
            // m_currentWhatText null and expanded search off.
            m_currentWhatText = state.getString("SearchTerm");
            m_isExpandedSearch = state.getBoolean("ExpandSearch");
        }
    }

    private void setUpToolbar() {
        // On a repeated call the old search box is removed first, so the toolbar never holds two
        // pairs of fields.
        if(mToolbar != null && mToolbar.getChildCount()>0){
            mToolbar.removeAllViews();
        }
        mToolbar = getActionBarToolbar();
        // The tag tells toolbar logging which screen the toolbar belongs to.
        mToolbar.setTag(R.id.toolbar_log_key, ToolbarLogScreen.SEARCH_INTERFACE);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        Toolbar.LayoutParams lLayoutParams = new Toolbar.LayoutParams(Toolbar.LayoutParams.MATCH_PARENT, Toolbar.LayoutParams.WRAP_CONTENT);
        View lSearchBox = getLayoutInflater().inflate(R.layout.searchview_actionview, null);
        m_whatField = (EditText) lSearchBox.findViewById(R.id.what);
        m_whatField.setVisibility(View.VISIBLE);
        m_whereField = (EditText) lSearchBox.findViewById(R.id.where);
        m_whereField.setVisibility(View.VISIBLE);

        mClearText = (ImageView) lSearchBox.findViewById(R.id.clear_what_text);
        mClearText.setOnClickListener(this);

        mClearLocationText = (ImageView) lSearchBox.findViewById(R.id.clear_where_text);
        mClearLocationText.setOnClickListener(this);
        mClearLocationText.setVisibility(View.VISIBLE);
        lSearchBox.setLayoutParams(lLayoutParams);
        mToolbar.addView(lSearchBox);

        setUpToolbarUI();
    }

    private void setUpToolbarUI() {
        // Setup what search field
        m_whatField.setHint(R.string.pta_what_search_hint);
        m_whatField.setOnFocusChangeListener(this);
        m_whatField.addTextChangedListener(new WhatTextWatcher());
        m_whatField.setImeOptions(1073741824);
        // The what watcher is attached before any restored text is set, so restoring text also
        // starts a suggestion search for it.
        if (m_currentWhatText != null && !m_currentWhatText.isEmpty()) {
            m_whatField.setText(m_currentWhatText);
        }

        // Setup where search field
        m_whereField.setHint(R.string.search_where_hint);
        m_whereField.setOnFocusChangeListener(this);
        m_whereField.setImeOptions(1073741824);
        if (m_currentWhereText != null && !m_currentWhereText.isEmpty()) {
            m_whereField.setText(m_currentWhereText);
        }

        // With no place yet, the session location is tried again. When the permission is granted
        // and device location is on, the where field shows the find-me text and a lookup starts. A
        // known place instead shows its full name if the field differs.
        if (m_location == null) {
            m_location = Data.appSession().getLocation();
            if (AndroidPermissionManager.isLocationPermissionGranted(this) && AppUtil.isLocationEnabled(mContext)) {
                m_whereField.setText(R.string.pta_find_me);
                execBG(TASK_CURRENT_LOCATION_REQUEST);
            }
        } else if (!m_whereField.getText().toString().equals(m_location.fullName)) {
            m_whereField.setText(m_location.fullName);
        }
        // The where watcher is attached last, so the text set above neither starts a location
        // search nor clears m_location.
        m_whereField.addTextChangedListener(new WhereTextWatcher());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK is ignored, so a cancelled review, add-business or
        // settings screen leaves this search as it was.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_FOR_ADD_BUSINESS || requestCode == REQUEST_FOR_WRITE_REVIEW || requestCode == REQUEST_FOR_UPDATED_REVIEW) {
                finish();
            } else if (requestCode == REQUEST_CHECK_SETTINGS) {
                // The loading dialog stays up until a fix arrives in onGoogleLocationUpdate and
                // runTaskCurrentLocationRequest hides it.
                showLoadingDialog();
                mGoogleHelper.startLocationUpdates();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdownNow interrupts a running task and drops queued ones. Setting the field to null
        // makes afterTextChangedWhat and afterTextChangedWhere skip submitting afterwards.
        if (m_executor != null) {
            m_executor.shutdownNow();
            m_executor = null;
        }
        LocalBroadcastManager.getInstance(this).
                unregisterReceiver(mReceiver);
    }

    // handlers

    @Override
    public void onClick(View view) {
        // Footer taps are told apart by the tag the add*Footer methods put on the shared footer
        // view; the other clickable views are matched by id.
        if ("ExpandSearchFooter".equals(view.getTag())) {
            // Expanded search runs a full business search for the current what text. Its result
            // replaces the shared business list, so nearby businesses have to be fetched again
            // once the what text is cleared.
            mGetNearByResultsWhenSearchTermCleared = true;
            m_isExpandedSearch = true;
            execBG(TASK_BUSINESS, m_currentWhatText);
        } else if ("AddBusinessFooter".equals(view.getTag())) {
            processAddBusinessClick();
        } else {
            switch (view.getId()) {
                //If the user intends to clear what field/where field's clear text buttons
                case R.id.clear_what_text:
                    onClickClearWhat();
                    break;
                case R.id.clear_where_text:
                    onClickClearWhere();
                    break;
                case R.id.category_contribution:
                    openCategoryContributionPage();
                    break;
            }
        }
    }

    public void openCategoryContributionPage() {
        if (mPromo == null) {
            return;
        }
        // The URL is the debug-settings host joined to a path resource that holds format
        // specifiers.
        String host = Data.debugSettings().PTAnInsiderWebUrl().get();
        String path = getResources().getString(R.string.pta_category_contribution);

        String urlFormat = host + path;
        // String.format fills the path's format specifiers with the promo id. Without a promo
        // nothing is opened.
        String url = String.format(urlFormat, mPromo.id);
        PTACategoryContributionIntent intent = new PTACategoryContributionIntent(this);
        intent.setTitle(getString(R.string.pta_category_contribution_title));
        intent.setPromoId(mPromo.id);
        intent.setUrl(url);
        intent.setUrlInternal(true);
        startActivity(intent);
        logCategoryContributionClick();
    }

    //method to handle clear action in what field
    private void onClickClearWhat() {
        // setText("") fires WhatTextWatcher, which sets m_currentWhatText back to null. Any
        // suggestion result still in flight then fails the stale check in
        // runTaskAutosuggestBusinessUpdate. The clears and flag reset below run after the watcher.
        removeListFooter();
        //Resetting the currentWhatText and the whatField and removing all entries in the WhatList
        m_currentWhatText = "";
        m_whatField.setText("");
        m_whatField.requestFocus();
        m_whatList.clear();
        m_isExpandedSearch = false;
    }

    //method to handle clear action in where field
    private void onClickClearWhere() {
        // clear current where
        m_whereField.setText("");
        // Emptying the where text fires WhereTextWatcher, which sets any m_location with a
        // non-empty full name to null and empties the suggestions. The next what-field focus sees
        // m_whereTextChanged and restarts the find-me lookup.
        m_whereField.requestFocus();
        m_isExpandedSearch = false;
    }

    // utils

    private Location convertAutosuggestToLocation(AutoSuggestLocation item) {
        // parse centroid string
        String[] coords = item.centroid.split(",");
        // parse address text
        String[] addr = item.address.split(",");
        // convert data
        double latitude = Double.valueOf(coords[0]);
        // The centroid is read as "latitude,longitude". For example, "40.5,-89.25" gives 40.5 and
        // -89.25. Double.valueOf trims surrounding spaces, and convertLocationToAutosuggest writes
        // the same form.
        double longitude = Double.valueOf(coords[1]);
        // The last two comma parts become city and state, untrimmed. For example, "12 Main St,
        // Springfield, IL" gives " Springfield" and " IL". An address with no comma gives an
        // empty city.
        String city = addr.length > 1 ? addr[addr.length - 2] : "";
        String state = addr[addr.length - 1];
        // create location object
        Location location = new Location();
        location.accurate = false;
        location.city = city;
        location.fullName = item.address;
        location.latitude = latitude;
        location.longitude = longitude;
        // Picked suggestions get source 3 and geocoded places get source 1; the adapters show
        // distances only for a place with source 0.
        location.source = 3;
        location.state = state;
        // done
        return location;
    }

    /**
     * City, state and accuracy are not carried over. Only the centroid and full name survive,
     * which is enough for the row text and for convertAutosuggestToLocation to rebuild a place
     * when the row is picked.
     */
    private AutoSuggestLocation convertLocationToAutosuggest(Location loc) {
        AutoSuggestLocation item = new AutoSuggestLocation();
        item.centroid = loc.latitude + "," + loc.longitude;
        item.address = loc.fullName;
        return item;
    }

    /**
     * The dialog message is a format string filled with the query the user typed.
     */
    private void showAmbiguousGeocodeError(String query) {
        showMessageDialog(getString(R.string.dialog_multiple_results_title),
                String.format(getString(R.string.dialog_multiple_results_message), query));
    }

    /**
     * Tiers 1, 2 and 3 map to bronze, silver and gold; any other value, such as 0 or 5, gets grey.
     * The badge code pairs tiers 1 to 3 with white text and other tiers with silver text.
     */
    public int getPTATierColor(int tier) {
        int color;
        switch (tier) {
            case 1:
                color = R.color.pta_badge_bronze;
                break;
            case 2:
                color = R.color.pta_badge_silver;
                break;
            case 3:
                color = R.color.pta_badge_gold;
                break;
            default:
                color = R.color.pta_badge_grey;
                break;
        }
        return color;
    }

    /**
     * Task Management
     */

    @Override
    public void runTask(int taskId, Object... args) {
        // The switch picks the handler for each task id; ids not listed here go to the superclass.
        switch (taskId) {
            case TASK_AUTOSUGGEST_BUSINESS_REQUEST:
                runTaskAutosuggestBusinessRequest(args);
                break;
            case TASK_AUTOSUGGEST_BUSINESS_UPDATE:
                runTaskAutosuggestBusinessUpdate(args);
                break;
            case TASK_LOCATION_REQUEST:
                runTaskLocationRequest(args);
                break;
            case TASK_LOCATION_UPDATE:
                runTaskLocationUpdate(args);
                break;
            case TASK_CURRENT_LOCATION_REQUEST:
                runTaskCurrentLocationRequest();
                break;
            case TASK_CURRENT_LOCATION_UPDATE:
                runTaskCurrentLocationUpdate(args);
                break;
            case TASK_TRY_SEARCHING_AMBIGUOUS_LOCATION:
                runTaskTrySearchingAmbiguous(args);
                break;
            case TASK_DIRECT_TO_REVIEW:
                runTaskDirectToReview(args);
                break;
            case TASK_BUSINESS:
                runTaskBusinessRequest(args);
                break;
            case TASK_BUSINESS_UPDATE:
                runTaskBusinessUpdate(args);
                break;
            case TASK_DIRECT_TO_ADD_PHOTO:
                runTaskDirectToAddPhoto(args);
                break;
            case TASK_GOOGLE_GET_LOCATION:
                runTaskGoogleGeoLocation();
                break;
            case TASK_GET_NEAR_BY_BUSINESSES:
                runTaskGetNearByBusinesses();
                break;
            case TASK_JOIN_LANDING_ACTIVITY:
                runTaskJoinLandingActivity();
                break;
            case TASK_SHOW_TOAST:
                runTaskShowToast(args);
                break;
            default:
                super.runTask(taskId, args);
                break;
        }
    }

    private void runTaskShowToast(Object... args) {
        String message = null;
        // args[0] must be an Integer matching a TOAST_* value; any other value leaves message
        // null.
        int option = (Integer) args[0];
        if (option == 1) {
            // The points message needs both a promo and points text from a review broadcast;
            // otherwise the thank-you message uses the user's display name.
            if (Data.appSession().getPromo() != null && mPointsEarned != null) {
                message = String.format(getString(R.string.pta_points_earned_reviews), mPointsEarned);
            } else {
                message = String.format(getString(R.string.thank_you), Data.appSession().getUser().profile.displayName);
            }
        } else if (option == 2) {
            message = String.format(getResources().getString(R.string.unverified_pta_msg),
                    Data.appSession().getUser().profile.email);
        } else if (option == 3) {
            message = getString(R.string.photo_upload_not_allowed_toast_message);
        }
        Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * A missing or signed-out user goes through JoinLandingActivityTask first. A signed-in,
     * verified user then gets the points toast and an unverified one gets the verification
     * message. A null user, or a verified one who is not signed in, gets none. Exceptions are
     * printed and dropped.
     */
    private void runTaskJoinLandingActivity() {
        User user;
        try {
            user =  Data.appSession().getUser();
            if (user == null || !user.isSignedInToYP()) {
                user = new JoinLandingActivityTask(this).execute();
            }
           if (user != null && user.isSignedInToYP() && user.profile.verified) {
                execUI(TASK_SHOW_TOAST, TOAST_POINT_POPUP);
            } else if(user != null && !user.profile.verified) {
                execUI(TASK_SHOW_TOAST, TOAST_UNVERIFIED_ANSWERED);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void runTaskGetNearByBusinesses() {
        NearByBusinessesTask task = new NearByBusinessesTask(this);
        // The app session place is used here, not m_location. The device's last fix is the
        // fallback, and when both are missing the task runs with no location set.
        Location location = Data.appSession().getLocation();

        if (location != null) {
            task.setLocation(location.latitude, location.longitude);
            //Without location access the stored location may be stale, so distances are hidden.
            if (!AppUtil.isLocationEnabled(mContext) || !AndroidPermissionManager.isLocationPermissionGranted(this)) {
                mUsingLastKnownLocation = true;
            }
        } else {
            //Fall back to the device's last known location.
            LastLocationTask llt = new LastLocationTask(this);
            android.location.Location deviceLastLocation = null;
            try {
                deviceLastLocation = llt.execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (deviceLastLocation != null) {
                task.setLocation(deviceLastLocation.getLatitude(), deviceLastLocation.getLongitude());
            }
        }
        try {
            BusinessSearchResult businessSearchResult = task.execute();
            // The null search term makes runTaskBusinessUpdate skip its stale check, so nearby
            // results are always applied.
            execUI(TASK_BUSINESS_UPDATE, null, businessSearchResult);
        } catch (Exception e) {
            // On failure the nearby header is hidden. The change goes through runOnUiThread
            // because Android views may only be changed on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    findViewById(R.id.near_by_businesses).setVisibility(View.GONE);
                }
            });
            e.printStackTrace();
        }
    }

    private void runTaskGoogleGeoLocation() {
        // Geocodes the where text as it is when this task runs. On the single-thread executor that
        // is after the suggestion request submitted just before it. Every result gets source 1,
        // and the first becomes the PTA session place that onCreate reads on the next launch.
        GoogleGeoTask task = new GoogleGeoTask(this);
        task.setAddress(this.m_currentWhereText);
        Location[] locations;
        try {
            locations = task.execute();

            for (Location loc : locations) {
                loc.source = 1;
            }

            if (locations != null && locations.length > 0) {
                Data.ptaSession().setAddPTALocation(locations[0]);
            }
        } catch (NoLocationException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void runTaskBusinessRequest(Object... params) {
        // params from execBG are: String search
        String search = (String) params[0];

        // attempt to search for businesses and list results
        BusinessSearchResult result = null;
        try {
            // get last know location
            Location location = Data.appSession().getLocation();

            //Getting current location
            LastLocationTask llt = new LastLocationTask(this);
            android.location.Location deviceLastLocation = llt.execute();

            // setup business search
            BusinessSearchTask task = new BusinessSearchTask(this, false, false, false,false);
            task.setSearchTerm(search);
            task.setAllowClosedBusiness(true);
            if (mPromo != null) {
                task.setPromoId(mPromo.id);
            }
            // At most 40 businesses are requested, and closed ones are included.
            task.setLimit(40);
            User user = Data.appSession().getUser();
            if (user != null && user.isSignedInToYP()) {
                task.setAccessToken(user.accessToken);
            }


            // Location precedence: the picked place, then the typed where text, then the session
            // place, then the device's last fix. With none, the return still runs the finally
            // block, which posts a null result and empties the business list if the term is still
            // current.
            if(m_location != null){
                task.setLocation(m_location);
            } else if (this.m_currentWhereText != null) {
                task.setLocation(this.m_currentWhereText);
            } else if (location != null) {
                task.setLocation(location);
            } else if(deviceLastLocation != null) {
                LatLng latLng = new LatLng(deviceLastLocation.getLatitude(), deviceLastLocation.getLongitude());
                task.setLocation(latLng);
            }else{
                return;
            }

            // attempt to do business result
            showLoadingDialog();
            // The loading dialog opens only once a location is found, and the finally block closes
            // it on every path.
            result = task.execute();
        } catch (Exception e) {
            // ignore
            e.printStackTrace();
        } finally {
            // The update is posted even when the search failed, so the list reflects the failure
            // as an empty result.
            execUI(TASK_BUSINESS_UPDATE, search, result);
            hideLoadingDialog();
        }
    }

    /**
     * params are the search term and the BusinessSearchResult. A null term, which nearby loads
     * use, is never treated as stale; any other term must equal the current what text.
     */
    private void runTaskBusinessUpdate(Object... params) {
        // params from execUI are: String search, result
        String search = (String) params[0];

        // ignore task result if search term is stale
        if (search != null && !search.equals(this.m_currentWhatText)) {
            return;
        }

        // extract result as array
        BusinessSearchResult result = (BusinessSearchResult) params[1];
        m_ExpandedSearchResultList.clear();
        // A null result or a null businesses array leaves the list empty, and the adapter then
        // shows no rows.
        if (result != null && result.businesses != null) {
            Collections.addAll(this.m_ExpandedSearchResultList, result.businesses);
        }

        // notify changes to the observers
        if (!this.m_whereField.isFocused()) {
            // While the where field has focus the list shows location suggestions, so the data is
            // only stored here; the business list appears on the next what-field focus.
            if (!mNearByResultsAdapter) {
                addAddBusinessFooter();
            } else {
                // In nearby mode there is no footer; the header is shown and the business adapter
                // is set directly.
                findViewById(R.id.near_by_businesses).setVisibility(View.VISIBLE);
                m_listview.setAdapter(m_expandedSearchResultAdapter);
            }

            // The observer exists only while the business adapter is set on the list, so this
            // redraw reaches the screen only then.
            if (m_ExpandedSearchResultObserver != null) {
                m_ExpandedSearchResultObserver.onChanged();
            }
        }
    }

    /**
     * Booleans are compared in reverse order so rateable businesses sort first. Collections.sort
     * is stable, so [A not rateable, B rateable, C rateable] becomes [B, C, A] and server order
     * holds within each group.
     */
    private final Comparator<AutoSuggestBusiness> autoSuggestComparator = new Comparator<AutoSuggestBusiness>() {
        @Override
        public int compare(AutoSuggestBusiness object1, AutoSuggestBusiness object2) {
            boolean isPtaRatebale1 = object1.isPtaRatebale;
            boolean isPtaRatebale2 = object2.isPtaRatebale;
            return Boolean.compare(isPtaRatebale2, isPtaRatebale1);
        }
    };

    private void runTaskAutosuggestBusinessRequest(Object... params) {
        // params from execBG are: String search
        String search = (String) params[0];

        // attempt to search for businesses for auto suggestion
        AutoSuggestBusiness[] result = null;
        try {
            // get last know location
            Location location = Data.appSession().getLocation();

            //Getting current location
            LastLocationTask llt = new LastLocationTask(this);
            android.location.Location deviceLastLocation = llt.execute();

            // setup autosuggest business search
            AutoSuggestMyBookTask task = new AutoSuggestMyBookTask(this);
            task.setConstraint(search);
            // The cache file is named by the encoded search text under the external cache directory.
            // loadFromCachedDataFirst asks the task to try that file first.
            task.setCacheFile(Utilities.cacheFile(getExternalCacheDir(), search));
            task.loadFromCachedDataFirst(true);
            if (mPromo != null) {
                task.setPromoId(mPromo.id);
            }

            // Same precedence as the business search, except the picked place goes in as latitude
            // and longitude. With no location, the return still posts a null result through
            // finally, which empties the suggestions if the text is still current.
            if(this.m_location != null){
                task.setLatitude(this.m_location.latitude);
                task.setLongitude(this.m_location.longitude);
            }else if (this.m_currentWhereText != null) {
                task.setLocation(this.m_currentWhereText);
            } else if (location != null) {
                task.setLatitude(location.latitude);
                task.setLongitude(location.longitude);
            } else if(deviceLastLocation != null){
                task.setLatitude(deviceLastLocation.getLatitude());
                task.setLongitude(deviceLastLocation.getLongitude());
            }else{
                return;
            }

            // attempt to do autosuggest business result
            result = task.execute();
            // clear interrupted status; the result is posted either way
            Thread.interrupted();
        } catch (Exception e) {
            // ignore
            e.printStackTrace();
        } finally {
            // Posted on every path, including failure and cancellation;
            // runTaskAutosuggestBusinessUpdate drops it if the what text has changed since.
            execUI(TASK_AUTOSUGGEST_BUSINESS_UPDATE, search, result);
        }
    }

    private void runTaskAutosuggestBusinessUpdate(Object... params) {
        // params from execUI are: String search, result
        String search = (String) params[0];

        // ignore task result if search term is stale
        if (!search.equals(this.m_currentWhatText)) {
            return;
        }
        // extract result as array
        AutoSuggestBusiness[] result = (AutoSuggestBusiness[]) params[1];
        // The suggestion list is replaced, not merged, and then re-sorted with rateable businesses
        // first.
        this.m_whatList.clear();
        if (result != null) {
            Collections.addAll(this.m_whatList, result);
        }
        Collections.sort(m_whatList, autoSuggestComparator);
        // notify changes to the observers
        m_showUnavailableOffline = false;
        // Any delivered update turns the offline row off before redrawing, even when the result is
        // null.
        if (m_whatObserver != null) {
            m_whatObserver.onChanged();
        }
    }

    private void runTaskDirectToAddPhoto(Object... params) {
        // The keyboard is hidden before the next screen opens.
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        // params[0] is the business id. The details are fetched with the user's access token when
        // signed in, and with the promo when one exists.
        BusinessDetailsTask task = new BusinessDetailsTask(this, (String) params[0]);
        try {
            showLoadingDialog();
            User user = Data.appSession().getUser();
            if (user != null && user.isSignedInToYP()) {
                task.setAccessToken(user.accessToken);
            }
            //get promo if there is any.
            Promo promo = Data.appSession().getPromo();
            if (promo != null) {
                task.setIncludePromo(true);
                task.setPromoId(promo.id);
            }
            mBusiness = task.execute();
            // Only businesses that allow photo uploads open the picker, others get the not-allowed
            // toast, and a null business does nothing.
            if (mBusiness != null && mBusiness.photosUploadAllowed) {
                PhotoUploadSelectIntent intent = new PhotoUploadSelectIntent(this, true);
                intent.setBusiness(mBusiness);
                intent.skipVerify(true);
                startActivityForResult(intent, REQUEST_FOR_PHOTO_UPLOAD);
            } else if(mBusiness != null){
                execUI(TASK_SHOW_TOAST, TOAST_NO_PHOTO_UPLOAD_ALLOWED);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally{
            hideLoadingDialog();
        }
    }

    private void runTaskDirectToReview(Object... params) {
        // All direct-to-review actions begin with hiding the keyboard
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        // Perform task to get business object from server
        BusinessDetailsTask task = new BusinessDetailsTask(this, (String) params[0]);
        try {
            showLoadingDialog();
            User user = Data.appSession().getUser();
            if (user != null && user.isSignedInToYP()) {
                task.setAccessToken(user.accessToken);
            }
            //get promo if there is any.
            Promo promo = Data.appSession().getPromo();
            if (promo != null) {
                task.setIncludePromo(true);
                task.setPromoId(promo.id);
            }
            Business business = task.execute();
            //Open the write review page
            if (business != null) {
                WriteReviewIntent intent = new WriteReviewIntent(this);
                intent.setBusiness(business);

                // The review screen is told which flow opened it, UGC or PTA, never both.
                if (mActivityLaunchedThroughUGCFlow) {
                    intent.isUGCFlow(true);
                } else {
                    intent.isPTAFlow(true);
                }

                // A review saved on the device counts as existing even when the server reports
                // none. When both exist, the local copy is used instead of business.currentReview.
                boolean hasLocalReivew = LocalStorageUtil.getInstance().hasLocalReviewForThisBusiness(business.impression.listingId);
                if (business.isReviewedByCurrentUser || hasLocalReivew) {
                    Review existingReview;
                    if(hasLocalReivew){
                        existingReview =  LocalStorageUtil.getInstance().mSavedReviewMap.get(business.impression.listingId);
                    }else{
                        existingReview = business.currentReview;
                    }

                    // A suppressed review cannot be edited. The dialog explains this, and the
                    // return still closes the loading dialog in finally.
                    if(existingReview != null && existingReview.suppressed){
                        showMessageDialog(getString(R.string.review_not_processed_msg));
                        return;
                    }
                    if(existingReview != null){
                        // The editor is filled with the old body, id and rating; the (int) cast
                        // drops any fractional part of the rating.
                        intent.setEditReview(true, existingReview.body, existingReview.id, (int) existingReview.rating);
                        RatingAttribute[] groups = ReviewRatingUtils.getRatingAttributes(business, ReviewRatingUtils.convertArrayToMap(existingReview.ratingAttributes));
                        intent.setRatingAttributes(groups);
                        intent.showNoPointsDialog(true);
                        Image[] imageArray = existingReview.linkedImageArray;
                        if (imageArray != null && imageArray.length > 0) {
                            ArrayList<Image> imageList = new ArrayList<>(Arrays.asList(imageArray));
                            intent.setLinkedImageList(imageList);
                        }
                    }
                    // Edits and new reviews use different request codes, but both finish this
                    // screen on RESULT_OK.
                    startActivityForResult(intent, REQUEST_FOR_UPDATED_REVIEW);
                } else {
                    startActivityForResult(intent, REQUEST_FOR_WRITE_REVIEW);
                }

                // The click is logged only when the impression carries a heading code.
                if (business.impression != null && business.impression.headingCode != null) {
                    logBusinessClick(business.impression.headingCode);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            hideLoadingDialog();
        }
    }

    /**
     * Suggestions are fetched only when the app session has a location. Otherwise nothing is
     * posted, and the where list stays as afterTextChangedWhere left it, empty apart from the
     * find-me row.
     */
    private void runTaskLocationRequest(Object... params) {
        try {
            // params from execBG are: String search (location)
            String search = (String) params[0];
            // get last know location
            Location location = Data.appSession().getLocation();
            // attempt to search for locations and list results
            AutoSuggestLocation[] result;
            if (location != null) {

                // setup location search
                AutoSuggestLocationsTask task = new AutoSuggestLocationsTask(this);
                task.setConstraint(search);
                task.setCacheFile(Utilities.cacheFile(getExternalCacheDir(), search));
                task.loadFromCachedDataFirst(true);
                task.setLatitude(location.latitude);
                task.setLongitude(location.longitude);
                // attempt to do location result
                result = task.execute();
                // get interrupted status
                boolean interrupted = Thread.interrupted();

                // post results when not interrupted
                if (!interrupted) {
                    // Unlike business suggestions, a cancelled location request posts nothing:
                    // Thread.interrupted reports the cancel and clears the flag.
                    execUI(TASK_LOCATION_UPDATE, search, result);
                }
            }
        } catch (Exception e) {
            // ignore
            e.printStackTrace();
        }
    }

    /**
     * Results are dropped when the field was emptied or set to the find-me text in the meantime,
     * because m_currentWhereText is then null and never equals the searched text.
     */
    private void runTaskLocationUpdate(Object... params) {
        // params from execUI are: String search, result
        String search = (String) params[0];

        // ignore task result if search term is stale
        if (!search.equals(this.m_currentWhereText)) {
            return;
        }

        // extract result as array
        AutoSuggestLocation[] result = (AutoSuggestLocation[]) params[1];

        // replace previous suggestions
        this.m_whereList.clear();

        // add results if any
        if (result != null) {
            Collections.addAll(this.m_whereList, result);
        }

        // notify changes to the observers
        m_showUnavailableOffline = false;
        // The offline row is turned off first, so the redraw shows the find-me row followed by the
        // new suggestions.
        if (m_whereObserver != null) {
            m_whereObserver.onChanged();
        }
    }

    private void runTaskCurrentLocationRequest() {
        // A place already in m_location is reused without asking Google. Otherwise the helper's
        // last fix is converted. With no fix, the settings check starts and nothing is posted now;
        // onGoogleLocationUpdate later sets m_location and queues this task again.
        if (m_location == null) {
            android.location.Location location = mGoogleHelper.getLastLocation();
            if (location == null) {
                mGoogleHelper.checkLocationSettings(this);
                return;
            } else {
                m_location = GoogleUtil.parseGoogleLocation(this, location);
            }
        }
        // Closes the dialog that onActivityResult opened while waiting for a fix.
        hideLoadingDialog();
        execUI(TASK_CURRENT_LOCATION_UPDATE, m_location);
    }

    private void runTaskCurrentLocationUpdate(Object... params) {
        // params from execUI are: Location location
        this.m_location = (Location) params[0];

        // refresh what suggestions for the new location
        if (m_whatField.isFocused()) {
             // When the what field is focused, its suggestions are requested again for the new
             // place.
             afterTextChangedWhat(m_currentWhatText);
        }
        m_whereField.setText("Current Location");
        m_whatField.requestFocus();
        m_whatField.selectAll();
    }

    /**
     * params are the user's query and the geocoder's Location[]. Each result becomes a suggestion
     * row the user can pick, the where field takes focus, and a dialog names the ambiguous query.
     */
    private void runTaskTrySearchingAmbiguous(Object... params) {
        // params from execUI are: String (location query), Location (location results)
        String query = (String) params[0];
        Location[] results = (Location[]) params[1];

        // replace the autocomplete suggestions with these new results
        m_whereList.clear();
        for (Location location : results) {
            m_whereList.add(convertLocationToAutosuggest(location));
        }

        // update the ui with refreshed suggestions
        m_whereField.requestFocus();

        if (m_whereObserver != null) {
            m_whereObserver.onChanged();
        }

        // tell the user the location was ambiguous
        showAmbiguousGeocodeError(query);
    }

    // implementation

    @Override
    public void onItemClick(AdapterView<?> list, View v, int pos, long id) {
        // get the tag item
        Object tag = v.getTag();
        // check if item is a search business and handle click
        if (tag instanceof AutoSuggestBusiness) {
            // post command to task execution queue
            AutoSuggestBusiness item = (AutoSuggestBusiness) tag;
            // Each row's tag comes from the adapter that drew it: AutoSuggestBusiness from
            // WhatAdapter, Business from ExpandedSearchResultAdapter, and AutoSuggestLocation or
            // the find-me string from WhereAdapter. For both business kinds the photo flow is
            // checked before the review flow.
            if (mUGCAddPhotoFlow) {
                execBG(TASK_DIRECT_TO_ADD_PHOTO, item.ypid);
            } else if (item.isPtaRatebale || mActivityLaunchedThroughUGCFlow) {
                // only rateable businesses, or any business in the UGC flow, open the review page
                execBG(TASK_DIRECT_TO_REVIEW, item.ypid, m_currentWhatText, item.zip);
            }
        }
        // check if item is an expanded search business and handle click
        else if (tag instanceof Business) {
            // post command to task execution queue
            Business item = (Business) tag;
            if (mUGCAddPhotoFlow) {
                execBG(TASK_DIRECT_TO_ADD_PHOTO, item.impression.ypId);
            } else if (item.promoPoints != null || mActivityLaunchedThroughUGCFlow) {
                // only businesses with promo points, or any business in the UGC flow, open the review page
                execBG(TASK_DIRECT_TO_REVIEW, item.impression.ypId, m_currentWhatText, item.zip);
            }
        }
        // check if item is a where search item and handle click
        else if (tag instanceof AutoSuggestLocation) {
            // implicitly convert autosuggest item to location item
            AutoSuggestLocation item = (AutoSuggestLocation) tag;
            // update where location when item is cast-able as location
            m_location = convertAutosuggestToLocation(item);
            // The new where text fires WhereTextWatcher. Because it matches m_location.fullName,
            // the picked place is kept, unless the address has surrounding spaces that trimming
            // removes.
            m_whereField.setText(m_location.fullName);
            // keep focus on the what field and sync contents
            m_whatField.requestFocus();
            m_whatField.selectAll();
            // Stored in the PTA session so the next launch of this screen starts from the picked
            // place.
            Data.ptaSession().setAddPTALocation(m_location);
        }
        // check if item is the "use my current location" item and handle click
        else if (getString(R.string.pta_find_me).equals(tag)) {
            // Starts from the session place. Without the permission, the request is shown and
            // permissionListener continues from there; with it, the lookup is queued now.
            m_location = Data.appSession().getLocation();

            if (!AndroidPermissionManager.isLocationPermissionGranted(this)) {
                AndroidPermissionManager.isLocationPermissionEnabled(this);
                AndroidPermissionManager.permissionListener = permissionListener;
            } else {
                execBG(TASK_CURRENT_LOCATION_REQUEST);
                m_whereField.setText(R.string.pta_find_me);
            }

            m_whatField.requestFocus();
            m_whatField.selectAll();
            // Clearing the PTA session place makes the next launch fall back to the app session
            // location.
            Data.ptaSession().setAddPTALocation(null);
        }
    }

    // ui management

    private void addExpandSearchFooter() {
        // Offline, no footer is shown. Otherwise the footer is rebuilt only when it is missing or
        // carries the other tag, so repeated calls while it is in place change nothing.
        if (m_showUnavailableOffline) {
            removeListFooter();
        } else if (m_listFooterView.getTag() == null || !m_listFooterView.getTag().equals("ExpandSearchFooter") ||
                m_listview.getFooterViewsCount() <= 0) {
            removeListFooter();
            m_listFooterView.setTag("ExpandSearchFooter");
            m_listFooterText.setText(R.string.expand_search);
            m_listFooterView.setOnClickListener(this);
            // The adapter is set again after addFooterView, so this also switches the list to what
            // suggestions.
            m_listview.addFooterView(m_listFooterView);
            m_listview.setAdapter(m_whatAdapter);
        }
    }

    /**
     * Same pattern as addExpandSearchFooter, but it tags the footer for adding a business and
     * switches the list to the expanded business results.
     */
    private void addAddBusinessFooter() {
        if (m_showUnavailableOffline) {
            removeListFooter();
        } else if (m_listFooterView.getTag() == null || !m_listFooterView.getTag().equals("AddBusinessFooter") ||
                m_listview.getFooterViewsCount() <= 0) {
            removeListFooter();
            m_listFooterView.setTag("AddBusinessFooter");
            m_listFooterText.setText(R.string.add_business);
            m_listFooterView.setOnClickListener(this);
            m_listview.addFooterView(m_listFooterView);
            m_listview.setAdapter(m_expandedSearchResultAdapter);
        }
    }

    private void removeListFooter() {
        // m_listFooterView is the only footer ever added, so any footer count above zero means it
        // is attached.
        if (m_listview.getFooterViewsCount() > 0) {
            m_listview.removeFooterView(m_listFooterView);
        }
    }

    private void processAddBusinessClick() {
        // Send user to add business page
        AddBusinessIntent intent = new AddBusinessIntent(this);
        // set intent location
        Location location = Data.appSession().getLocation();
        // City and state come from the session place, not from m_location; with no session place
        // the add-business form gets neither.
        if (location != null) {
            intent.setCity(location.city);
            intent.setState(location.state);
        }
        startActivityForResult(intent, REQUEST_FOR_ADD_BUSINESS);
    }

    /**
     * Shows the nearby header and places the list below it; the new layout params also make the
     * list wrap_content in both directions.
     */
    private void showNearByBusinessTextView() {
        TextView textView = (TextView) findViewById(R.id.near_by_businesses);
        textView.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.BELOW, R.id.near_by_businesses);
        findViewById(R.id.auto_list).setLayoutParams(layoutParams);
    }

    /**
     * Only gaining focus matters. The offline flag is refreshed first because the adapters set
     * below read it for their row counts.
     */
    @Override
    public void onFocusChange(View view, boolean focused) {
        // ignore blur events
        if (!focused)
            return;

        // update unavailable offline state
        m_showUnavailableOffline = !AppUtil.isNetworkEnabled(this);

        // update ui according to focused view
        switch (view.getId()) {
            // change to the what-field ui when focused
            case R.id.what:
                findViewById(R.id.near_by_businesses).setVisibility(View.GONE);
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

                m_listview.setDivider(null);
                // Footer choice: add-business after an expanded search, expand-search for normal
                // suggestions, or the nearby header with the business adapter in nearby mode.
                if (m_isExpandedSearch) {
                    addAddBusinessFooter();
                } else if (!mNearByResultsAdapter) {
                    addExpandSearchFooter();
                } else {
                    showNearByBusinessTextView();
                    m_listview.setAdapter(m_expandedSearchResultAdapter);
                }

                String focusedText = ((TextView) view).getText().toString();

                // where text changed since the what field last had focus: refresh suggestions
                if (m_whereTextChanged) {
                    // When the where text changed since the last visit, non-empty what text is
                    // searched again. A where field left empty gets the find-me text and a lookup
                    // starting from the session place.
                    m_whereTextChanged = false;
                    if (focusedText.length() > 0) {
                        afterTextChangedWhat(focusedText);
                    }

                    String searchWhereText = this.m_whereField.getText().toString().trim();
                    if (searchWhereText == null || searchWhereText.isEmpty()) {
                        m_location = Data.appSession().getLocation();
                        this.m_whereField.setText(R.string.pta_find_me);
                        execBG(TASK_CURRENT_LOCATION_REQUEST);
                    }
                }

                String whatText = this.m_whatField.getText().toString().trim();

                // The category link shows only while the what text is empty outside the UGC flow,
                // and no footer is shown with it.
                if (TextUtils.isEmpty(whatText) && !mActivityLaunchedThroughUGCFlow) {
                    mCategoryContributionTextView.setVisibility(View.VISIBLE);
                    removeListFooter();
                } else {
                    mCategoryContributionTextView.setVisibility(View.GONE);
                }
                break;

            // change to the where-field ui when focused
            case R.id.where:
                findViewById(R.id.near_by_businesses).setVisibility(View.GONE);
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

                removeListFooter();
                // A pending what search is cancelled because the list is about to switch to
                // location suggestions.
                if (m_whatTask != null) {
                    m_whatTask.cancel(true);
                    m_whatTask = null;
                }
                // The where list gets a 1 pixel divider; the what list removes it with
                // setDivider(null).
                m_listview.setDivider(new ColorDrawable(getResources().getColor(R.color.divider_color)));
                m_listview.setDividerHeight(1);
                m_listview.setAdapter(m_whereAdapter);

                String locationText = this.m_whereField.getText().toString().trim();
                // Same rule as for the what field, applied to the where text.
                if (TextUtils.isEmpty(locationText) && !mActivityLaunchedThroughUGCFlow) {
                    mCategoryContributionTextView.setVisibility(View.VISIBLE);
                } else {
                    mCategoryContributionTextView.setVisibility(View.GONE);
                }

                break;
            default:
                break;
        }
    }

    // text watching

    private class WhatTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Any edit ends expanded-search mode. Typing leaves nearby mode. Emptying the field in
            // the UGC flow returns to it, reloading nearby businesses when an expanded search has
            // overwritten them, or else reusing the list already held.
            m_isExpandedSearch = false;
            if (s.length() > 0) {
                mNearByResultsAdapter = false;

            } else if (s.length() == 0 && mActivityLaunchedThroughUGCFlow) {
                mNearByResultsAdapter = true;
                removeListFooter();
                if (mGetNearByResultsWhenSearchTermCleared) {
                    execBG(TASK_GET_NEAR_BY_BUSINESSES);
                    mGetNearByResultsWhenSearchTermCleared = false;
                } else {
                    m_listview.setAdapter(m_expandedSearchResultAdapter);
                }
                // The header is shown in both cases so the empty field keeps the nearby layout.
                showNearByBusinessTextView();
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // copy text for further use
            String value = editable.toString().trim();
            // post update to execution chain

            afterTextChangedWhat(value);
        }
    }

    /**
     * Called by the watcher and directly after focus or location changes, always with trimmed
     * text. A blank value such as "   " becomes null in m_currentWhatText and schedules no search.
     */
    private void afterTextChangedWhat(String value) {
        // Show or hide clear button depending on search term
        mClearText.setVisibility((value != null && value.length() > 0) ? View.VISIBLE : View.GONE);
        this.m_currentWhatText = (value != null && value.length() > 0) ? value : null;

        //Show the category contribution link when the what text is empty, except in the UGC flow.
        if (TextUtils.isEmpty(value) && !mActivityLaunchedThroughUGCFlow) {
            mCategoryContributionTextView.setVisibility(View.VISIBLE);
            m_whatList.clear();
            this.m_ExpandedSearchResultList.clear();
            removeListFooter();
        } else {
            mCategoryContributionTextView.setVisibility(View.GONE);
            // Non-empty text keeps the footer that matches the mode; in nearby mode no footer is
            // added.
            if (m_isExpandedSearch) {
                addAddBusinessFooter();
            } else if (!mNearByResultsAdapter) {
                findViewById(R.id.near_by_businesses).setVisibility(View.GONE);
                addExpandSearchFooter();
            }
        }

        // schedule search task
        if (this.m_currentWhatText != null) {
            // cancel the current task if any
            if (m_whatTask != null) {
                // The previous search is cancelled before a new one starts. A cancelled task still
                // in the executor queue never runs, and a running one is interrupted.
                m_whatTask.cancel(true);
                m_whatTask = null;
            }

            // search businesses for text if online
            m_showUnavailableOffline = !AppUtil.isNetworkEnabled(this);
            // Submitting directly yields the Future kept in m_whatTask, which the next edit or a
            // where-field focus can cancel.
            if (m_executor != null) {
                // post command only when executor is available
                m_whatTask = this.m_executor.submit((Callable<?>) new SelfTask(this, TASK_AUTOSUGGEST_BUSINESS_REQUEST, this.m_currentWhatText));
            }

        }
    }

    private class WhereTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Editing the where text also ends expanded-search mode, so the what list goes back to
            // the expand-search footer.
            m_isExpandedSearch = false;


        }

        @Override
        public void afterTextChanged(Editable editable) {
            // copy text for further use
            String value = editable.toString().trim();
            // post update to execution chain
            afterTextChangedWhere(value);
        }
    }

    private void afterTextChangedWhere(String value) {
        // show or hide clear action button depending on search term string
        mClearLocationText.setVisibility((value.length() > 0) ? View.VISIBLE : View.GONE);
        this.m_currentWhereText = value.length() > 0 ? value : null;

        //SHOW CONTRIBUTION CONTENT PAGE WHEN WHAT FIELD AND WHERE FIELD CONTENT IS EMPTY.
        if (TextUtils.isEmpty(value) && TextUtils.isEmpty(m_currentWhatText) && !mActivityLaunchedThroughUGCFlow) {
            mCategoryContributionTextView.setVisibility(View.VISIBLE);
        } else {
            mCategoryContributionTextView.setVisibility(View.GONE);
        }
        m_whereTextChanged = true;

        //DETECT IF LOCATION HAS CHANGED.
        if(m_location != null && !value.equals(m_location.fullName) && !value.equals(getString(R.string.pta_find_me))){
            // For example, with m_location named "Springfield, IL", typing "Springfiel" clears it,
            // so later searches use the typed text instead. The find-me text never clears it.
            m_location = null;
        }
        // The find-me text is never searched as a place name.
        if (getString(R.string.pta_find_me).equals(this.m_currentWhereText)) {
            this.m_currentWhereText = null;
        }

        // schedule location search task
        if (this.m_currentWhereText != null) {
            // cancel the current task if any
            if (this.m_whereTask != null) {
                this.m_whereTask.cancel(true);
                this.m_whereTask = null;
            }

            // The geocode task depends on the same where text, so it is cancelled together with
            // the suggestion request.
            if (this.m_locationGeoTask != null) {
                this.m_locationGeoTask.cancel(true);
                this.m_locationGeoTask = null;
            }

            // Both run on the one executor thread, so the geocode task starts only after the
            // suggestion request ends, and each reads the where text current at that moment.
            if (m_executor != null) {
                // Search auto suggest locations when executor is active and available
                this.m_whereTask = this.m_executor.submit((Callable<?>) new SelfTask(this, TASK_LOCATION_REQUEST, this.m_currentWhereText));
                // After the autosuggest search task, execute location geo task
                this.m_locationGeoTask = this.m_executor.submit((Callable<?>) new SelfTask(this, TASK_GOOGLE_GET_LOCATION));
            }
        }

        // Old suggestions disappear at once, so until new results arrive the list shows only the
        // find-me row, or the offline row when there is no network.
        m_whereList.clear();
        m_showUnavailableOffline = !AppUtil.isNetworkEnabled(this);
        if (m_whereObserver != null) {
            m_whereObserver.onChanged();
        }
    }

    /**
     * Lists m_ExpandedSearchResultList, which holds either expanded-search results or nearby
     * businesses, and tags each row with its Business for onItemClick.
     */
    private class ExpandedSearchResultAdapter implements ListAdapter {

        @Override
        public void registerDataSetObserver(DataSetObserver dataSetObserver) {
            // Only the latest observer is kept; unregistering nulls it whichever observer is
            // passed.
            m_ExpandedSearchResultObserver = dataSetObserver;
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {
            m_ExpandedSearchResultObserver = null;
        }

        @Override
        public int getCount() {
            return m_ExpandedSearchResultList.size();
        }

        @Override
        public Object getItem(int i) {
            // Positions past the list, such as the footer row, give null instead of throwing.
            return (i < m_ExpandedSearchResultList.size()) ? m_ExpandedSearchResultList.get(i) : null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            return getViewBusiness(i, view, viewGroup);
        }

        private View getViewBusiness(int i, View view, ViewGroup vg) {
            // inflate proper view if needed
            if (view == null) {
                // A row is inflated only when the list has none to reuse; a reused row is filled
                // again below.
                view = getLayoutInflater().inflate(R.layout.business_list_item, null);
            }

            // cast item accordingly and extract view data
            Business item = (Business) getItem(i);
            String name = item.name;
            String address = UIUtil.formatAddress(item.address, item.zip, null, null);
            String distance = UIUtil.formatDistanceWithFeet(item.distance);

            // assign business name to it's view

            TextView nameView = (TextView) view.findViewById(R.id.name);
            nameView.setText(name);
            // Businesses the user saved get a check icon left of the name; other rows clear any
            // icon a reused view still carries.
            if (item.inMyBook) {
                // Display an icon that shows the business is saved by user
                nameView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_mybook_check, 0, 0, 0);
                nameView.setCompoundDrawablePadding(ViewUtil.convertDp(8, PTASearchActivity.this));
            } else {
                nameView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }
            nameView.setTextColor(mContext.getResources().getColor(R.color.auto_result_text));

            // assign business address to it's view
            TextView addressView = (TextView) view.findViewById(R.id.address);
            addressView.setText(address);
            addressView.setTextColor(mContext.getResources().getColor(R.color.auto_result_address_text));

            // assign business distance to it's view
            TextView distanceView = (TextView) view.findViewById(R.id.distance);
            // Distances are hidden entirely when nearby results came from a stored place while
            // location access was off. Otherwise the distance shows for a place of source 0 or in
            // nearby mode, and a business with promo points replaces it with a points badge
            // coloured by tier.
            if (!mUsingLastKnownLocation) {
                distanceView.setText(distance);
                distanceView.setVisibility((m_location != null && m_location.source == 0) ||
                        mNearByResultsAdapter ? View.VISIBLE : View.GONE);

                if (item.promoPoints != null) {
                    distanceView.setVisibility(View.VISIBLE);
                    RelativeLayout.LayoutParams rulesId = (RelativeLayout.LayoutParams) distanceView.getLayoutParams();
                    rulesId.addRule(RelativeLayout.CENTER_VERTICAL);
                    distanceView.setText(String.format(getString(R.string.pta_points_formatted), String.valueOf(item.promoPoints.reviewPoints)));
                    distanceView.setSingleLine();
                    distanceView.setPadding(8, 8, 8, 8);
                    distanceView.setLayoutParams(rulesId);
                    distanceView.setEms(4);
                    distanceView.setGravity(Gravity.CENTER);
                    distanceView.setBackgroundColor(mContext.getResources().getColor(getPTATierColor(item.promoPoints.pointsTier)));
                    // Tiers 1 to 3 have coloured badges and get white text; other tiers sit on
                    // grey and get silver text.
                    if (item.promoPoints.pointsTier >= 1 && item.promoPoints.pointsTier <= 3)
                        distanceView.setTextColor(mContext.getResources().getColor(android.R.color.white));
                    else
                        distanceView.setTextColor(mContext.getResources().getColor(R.color.pta_badge_silver));
                } else {
                    // Without points, the distance view is hidden outside nearby mode whatever the
                    // place source.
                    if(!mNearByResultsAdapter){
                        distanceView.setVisibility(View.GONE);

                    }
                }
            } else {
                distanceView.setVisibility(View.GONE);
            }
            // setup click extras
            view.setTag(item);

            // done
            return view;
        }

        @Override
        public int getItemViewType(int i) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public boolean isEmpty() {
            return m_ExpandedSearchResultList.isEmpty();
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

    /**
     * Row 0 is always the find-me row and rows 1 to n are m_whereList. When offline, the only row
     * is the offline message.
     */
    private class WhereAdapter implements ListAdapter {
        @Override
        public void registerDataSetObserver(DataSetObserver dataSetObserver) {
            m_whereObserver = dataSetObserver;
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {
            m_whereObserver = null;
        }

        @Override
        public int getCount() {
            // Example: three suggestions give a count of 4, and position 2 maps to
            // m_whereList.get(1).
            return m_showUnavailableOffline ? 1 : 1 + m_whereList.size();
        }

        @Override
        public Object getItem(int position) {
            // Out-of-range positions give null instead of throwing.
            return m_showUnavailableOffline ? getString(R.string.unavailable_offline) :
                    // "pta_find_me" hook on first item
                    (position == 0) ? getString(R.string.pta_find_me) :
                            // auto-suggested location from server
                            (position - 1 < m_whereList.size()) ? m_whereList.get(position - 1) : null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            // Three view types, 0 offline, 1 find-me and 2 suggestion, so the list recycles each
            // kind only into rows of the same kind.
            return 3;
        }

        @Override
        public int getItemViewType(int position) {
            // Must agree with getItem: a position past the list falls back to type 0, the offline
            // row.
            return (m_showUnavailableOffline) ? 0 : (position == 0) ? 1 : (position - 1 < m_whereList.size()) ? 2 : 0;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getView(int position, View view, ViewGroup vg) {
            switch (getItemViewType(position)) {
                case 0:
                    return getViewOffline(position, view, vg);
                case 1:
                    return getViewCurrentLocation(view);
                case 2:
                    return getViewLocation(position, view);
                default:
                    return null;
            }
        }

        /**
         * The offline row is built once with fixed text; a recycled view of this type is returned
         * unchanged.
         */
        private View getViewOffline(int i, View view, ViewGroup vg) {
            // cast view as itself
            TextView stub = (TextView) view;

            // create view if needed
            if (stub == null) {
                // convert dp to pixels
                int padding = ViewUtil.convertDp(24, PTASearchActivity.this);

                // create list item view
                stub = new TextView(PTASearchActivity.this);
                stub.setGravity(Gravity.CENTER);
                stub.setPadding(ViewUtil.convertDp(0, PTASearchActivity.this), padding, 0, padding);
                stub.setText(R.string.unavailable_offline);
                stub.setTextColor(0xff545350);
                stub.setTextSize(14);
            }

            // done
            return stub;
        }

        /**
         * Also built once. Its tag is the find-me string that onItemClick compares against to
         * start a current-location lookup.
         */
        private View getViewCurrentLocation(View view) {
            // cast view as itself
            TextView stub = (TextView) view;

            // create view if needed
            if (stub == null) {
                // create list item view
                stub = createListItemView();
                stub.setText(R.string.pta_find_me);
                stub.setTypeface(Typeface.DEFAULT_BOLD);
                stub.setPadding(ViewUtil.convertDp(16, PTASearchActivity.this), 0, 0, 0);
                stub.setTextColor(0xff067ab4);
                stub.setTag(getString(R.string.pta_find_me));
            }

            // done
            return stub;
        }

        /**
         * Unlike the fixed rows, suggestion rows are filled again on every call because recycled
         * views hold other addresses.
         */
        private View getViewLocation(int i, View view) {
            // cast view as itself
            TextView stub = (TextView) view;

            // create list item view
            if (stub == null) {
                stub = createListItemView();
            }

            // cast item as location
            AutoSuggestLocation item = (AutoSuggestLocation) getItem(i);

            // highlight the typed text in the suggestion
            String location = item.address;
            // While where text exists, UIUtil.bold receives both the address and the typed text;
            // without it the plain address is shown.
            if (m_currentWhereText != null) {

                stub.setText(UIUtil.bold(location, m_currentWhereText));
            } else {
                stub.setText(location);
            }


            // capture item as extra in view
            stub.setTag(item);

            // done
            return stub;
        }

        /**
         * A single-line row 42dp tall with 12dp side padding and an ellipsis at the end; the
         * find-me row then overrides the left padding to 16dp.
         */
        private TextView createListItemView() {
            // create list item view
            TextView stub = new TextView(PTASearchActivity.this);
            stub.setTextColor(0xff404040);
            stub.setTextSize(15);
            stub.setSingleLine(true);
            stub.setEllipsize(TextUtils.TruncateAt.END);
            stub.setGravity(Gravity.CENTER_VERTICAL);

            // convert dp to pixels
            int padding = ViewUtil.convertDp(12, PTASearchActivity.this);
            stub.setPadding(padding, 0, padding, 0);

            // convert dp to pixels
            int height = ViewUtil.convertDp(42, PTASearchActivity.this);

            // create layout params and set on view
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
            stub.setLayoutParams(params);

            // done
            return stub;
        }

        @Override
        public boolean isEmpty() {
            // Never empty, because the find-me or offline row is always present.
            return false;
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

    /**
     * Shows m_whatList as business suggestions or, when offline, a single offline row; isEnabled
     * decides which rows accept clicks.
     */
    private class WhatAdapter implements ListAdapter {
        @Override
        public void registerDataSetObserver(DataSetObserver dataSetObserver) {
            m_whatObserver = dataSetObserver;
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {
            m_whatObserver = null;
        }

        @Override
        public int getCount() {
            // Offline shows one row whatever the list holds; otherwise there is one row per
            // suggestion with no extra row.
            return (m_showUnavailableOffline) ? 1 : m_whatList.size();
        }

        @Override
        public Object getItem(int i) {
            return (i < m_whatList.size()) ? m_whatList.get(i) : null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int i) {
            // Type 0 is the offline row and type 1 a suggestion; getViewTypeCount must stay at 2
            // to cover both.
            return (m_showUnavailableOffline) ? 0 : (i < m_whatList.size()) ? 1 : 0;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            switch (getItemViewType(i)) {
                case 0:
                    return getViewOffline(i, view, viewGroup);
                case 1:
                    return getViewSuggestion(i, view, viewGroup);
                default:
                    return null;
            }
        }

        private View getViewOffline(int i, View view, ViewGroup vg) {
            // cast view as itself
            TextView stub = (TextView) view;

            // create view if needed
            if (stub == null) {
                // convert dp to pixels
                int padding = ViewUtil.convertDp(24, PTASearchActivity.this);

                // create list item view
                stub = new TextView(PTASearchActivity.this);
                stub.setGravity(Gravity.CENTER);
                stub.setPadding(ViewUtil.convertDp(0, PTASearchActivity.this), padding, 0, padding);
                stub.setText(R.string.unavailable_offline);
                stub.setTextColor(0xff545350);
                stub.setTextSize(14);
            }

            // done
            return stub;
        }

        /**
         * Name, address and distance come from the suggestion's own fields; the address joins
         * addressText with postalCity.
         */
        private View getViewSuggestion(int i, View view, ViewGroup vg) {
            // inflate proper view if needed
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.business_list_item, null);
            }

            // cast item accordingly and extract view data
            AutoSuggestBusiness item = (AutoSuggestBusiness) getItem(i);
            String name = item.suggestion;
            String address = UIUtil.formatAddress(item.addressText, item.postalCity, null, null);
            String distance = UIUtil.formatDistance(item.distance);

            // assign business name to it's view

            TextView nameView = (TextView) view.findViewById(R.id.name);
            nameView.setText(name);
            // The source is compared case-insensitively with the myBook resource string to decide
            // whether the saved-business icon shows.
            if (getString(R.string.autosuggest_myBook).equalsIgnoreCase(item.source)) {
                // Display an icon that shows the business is saved by user
                nameView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_mybook_check, 0, 0, 0);
                nameView.setCompoundDrawablePadding(ViewUtil.convertDp(8, PTASearchActivity.this));
            } else {
                nameView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }
            nameView.setTextColor(mContext.getResources().getColor(R.color.auto_result_text));

            // assign business address to it's view
            TextView addressView = (TextView) view.findViewById(R.id.address);
            addressView.setText(address);
            addressView.setTextColor(mContext.getResources().getColor(R.color.auto_result_address_text));

            // assign business distance to it's view
            TextView distanceView = (TextView) view.findViewById(R.id.distance);
            distanceView.setText(distance);
            // The distance shows only for a place with source 0; the branches below then hide it
            // or turn it into a points badge.
            distanceView.setVisibility ((m_location != null && m_location.source == 0) ? View.VISIBLE : View.GONE);

            // rateable businesses with an active promo show their points badge
            if (mActivityLaunchedThroughUGCFlow) {
                // In the UGC flow a non-rateable row, or any row without a promo, only loses its
                // badge and keeps normal colours; outside the UGC flow such rows are greyed out. A
                // rateable row with a promo shows its points on a tier-coloured badge.
                if (!item.isPtaRatebale || mPromo == null) {
                    distanceView.setVisibility(View.GONE);
                    view.setClickable(false);
                } else {
                    distanceView.setVisibility(View.VISIBLE);
                    nameView.setTextColor(mContext.getResources().getColor(R.color.auto_result_text));
                    addressView.setTextColor(mContext.getResources().getColor(R.color.auto_result_address_text));
                    RelativeLayout.LayoutParams rulesId = (RelativeLayout.LayoutParams) distanceView.getLayoutParams();
                    rulesId.addRule(RelativeLayout.CENTER_VERTICAL);
                    distanceView.setText(String.format(getString(R.string.pta_points_formatted), String.valueOf(item.promoPoints.reviewPoints)));
                    distanceView.setSingleLine();
                    distanceView.setPadding(8, 8, 8, 8);
                    distanceView.setLayoutParams(rulesId);
                    distanceView.setEms(4);
                    distanceView.setGravity(Gravity.CENTER);
                    distanceView.setBackgroundColor(mContext.getResources().getColor(getPTATierColor(item.promoPoints.pointsTier)));
                    if (item.promoPoints.pointsTier >= 1 && item.promoPoints.pointsTier <= 3)
                        distanceView.setTextColor(mContext.getResources().getColor(android.R.color.white));
                    else
                        distanceView.setTextColor(mContext.getResources().getColor(R.color.pta_badge_silver));
                }
            } else {

                // outside the UGC flow, non-rateable businesses are greyed out
                if (!item.isPtaRatebale || mPromo == null) {
                    distanceView.setVisibility(View.GONE);
                    nameView.setTextColor(mContext.getResources().getColor(R.color.auto_result_to_be_disabled_text));
                    addressView.setTextColor(mContext.getResources().getColor(R.color.auto_result_to_be_disabled_text));
                    view.setClickable(false);
                } else {
                    distanceView.setVisibility(View.VISIBLE);
                    nameView.setTextColor(mContext.getResources().getColor(R.color.auto_result_text));
                    addressView.setTextColor(mContext.getResources().getColor(R.color.auto_result_address_text));
                    RelativeLayout.LayoutParams rulesId = (RelativeLayout.LayoutParams) distanceView.getLayoutParams();
                    rulesId.addRule(RelativeLayout.CENTER_VERTICAL);
                    distanceView.setText(String.format(getString(R.string.pta_points_formatted), String.valueOf(item.promoPoints.reviewPoints)));
                    distanceView.setSingleLine();
                    distanceView.setPadding(8, 8, 8, 8);
                    distanceView.setLayoutParams(rulesId);
                    distanceView.setEms(4);
                    distanceView.setGravity(Gravity.CENTER);
                    distanceView.setBackgroundColor(mContext.getResources().getColor(getPTATierColor(item.promoPoints.pointsTier)));
                    if (item.promoPoints.pointsTier >= 1 && item.promoPoints.pointsTier <= 3)
                        distanceView.setTextColor(mContext.getResources().getColor(android.R.color.white));
                    else
                        distanceView.setTextColor(mContext.getResources().getColor(R.color.pta_badge_silver));
                }
            }


            // setup click extras
            view.setTag(item);

            // done
            return view;
        }

        @Override
        public boolean isEmpty() {
            return m_whatList.isEmpty();
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Some rows can be disabled, which isEnabled decides per position.
            return false;
        }

        @Override
        public boolean isEnabled(int i) {
            // Suggestion rows are enabled only when rateable; any other position is enabled unless
            // offline.
            Object item = getItem(i);
            if(item instanceof AutoSuggestBusiness) {
                return ((AutoSuggestBusiness) item).isPtaRatebale;
            } else {
                return !m_showUnavailableOffline;
            }
        }
    }

    // Session.Listener

    @Override
    public void onSessionChanged(Session session, String key) {
        // Handles a single location event: on either a location or an invalid-location key the
        // listener removes itself. A real location fills m_location only when no place is set yet.
        if (session instanceof AppSession) {
            if (AppSession.LOCATION.equals(key)) {
                session.removeListener(this);
                if (m_location == null) {
                    m_location = Data.appSession().getLocation();
                }
            } else if (AppSession.LOCATION_INVALID.equals(key)) {
                session.removeListener(this);
            }
        }
    }

    // GoogleLocationListener

    public void onGoogleLocationResolutionRequired(Status status) {
        try {
            // The resolution screen reports back to onActivityResult under REQUEST_CHECK_SETTINGS;
            // if the intent cannot be sent, nothing further happens.
            status.startResolutionForResult(this, REQUEST_CHECK_SETTINGS);
        } catch (IntentSender.SendIntentException e) {
            // Ignore the error.
        }
    }

    public void onGoogleLocationResolutionSuccess(Status locationSettingsStates) {

    }

    @Override
    public void onGoogleLocationUpdate(android.location.Location location) {
        // Only the first fix is used, since later ones find m_location set. The queued task then
        // sees a place, closes the loading dialog and posts the current-location update.
        if (m_location == null) {
            this.m_location = GoogleUtil.parseGoogleLocation(this, location);
            execBG(TASK_CURRENT_LOCATION_REQUEST);
        }
    }

    /**
     * Sends a fixed set of analytics fields through Log.admsClick; the screen id differs from the
     * one in logBusinessClick.
     */
    private void logCategoryContributionClick() {
        // log as click
        Bundle adms = new Bundle();
        adms.putString("eVar6", "2334");                // screen id
        adms.putString("prop6", "2334");                // screen id
        adms.putString("eVar8", "pta_select_business"); // screen name
        adms.putString("prop8", "pta_select_business"); // screen name
        adms.putString("eVar45", "Android");          // device used

        Log.admsClick(this, adms);
    }

    private void logBusinessClick(String headingCode) {
        // log as click
        Bundle adms = new Bundle();
        adms.putString("eVar6", "2315");                // screen id
        adms.putString("prop6", "2315");                // screen id
        adms.putString("eVar8", "pta_select_business"); // screen name
        adms.putString("prop8", "pta_select_business"); // screen name
        adms.putString("events", "event3,event66");     // event id
        // The business's heading code is the only field that varies between business clicks.
        adms.putString("prop65", headingCode);
        adms.putString("eVar45", "Android");          // device used

        Log.admsClick(this, adms);
    }

    /**
     * Handles the two local broadcast actions registered in onCreate; any other action is ignored.
     */
    private class ReviewPhotoBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pelnonix.android.REVIEW_WRITTEN".equals(action)) {
                // The points text waits here for toast option 1 and is null when the extra is
                // missing.
                mPointsEarned = intent.getStringExtra("POINTS_EARNED");
            } else if ("com.pelnonix.android.PHOTO_UPLOADED".equals(action)) {
                // In the UGC flow a finished photo upload closes this screen; otherwise the
                // broadcast changes nothing.
                if (mActivityLaunchedThroughUGCFlow) {
                    finish();
                }
            }
        }
    }
}
