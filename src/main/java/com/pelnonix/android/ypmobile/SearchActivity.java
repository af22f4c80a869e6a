/*
 * Runs a search screen whose one toolbar text field stands for two logical inputs, a "what" term
 * and a "where" location, and switches between them with an animation helper. Typing filters
 * whichever auto-suggest adapter fits the active field and mode, and the ListView shows it.
 * Picking an item or pressing Enter either resolves the location and opens a results screen, opens
 * a business details screen straight away when the pick carries a ypid, or, in location-only mode,
 * hands the chosen Location back as the activity result. Slow work runs as numbered tasks passed
 * to execBG or execUI and dispatched in runTask. Those tasks share mWhatText, mWhereText,
 * m_location, m_locations and the flags that say which field is active and where the location came
 * from.
 */
package com.pelnonix.android.ypmobile;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.speech.RecognizerIntent;
import androidx.appcompat.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.api.Status;
import com.pelnonix.android.libhelper.google.AndroidPermissionManager;
import com.pelnonix.android.libhelper.google.IAndroidPermissionListener;
import com.pelnonix.android.libhelper.google.IGoogleLocationListener;
import com.pelnonix.android.libhelper.localytics.LocalyticsLogging;
import com.pelnonix.android.util.AppUtil;
import com.pelnonix.android.util.JSONUtil;
import com.pelnonix.android.util.ViewUtil;
import com.pelnonix.android.ypmobile.adapters.AutoSuggestBusinessAdapter;
import com.pelnonix.android.ypmobile.adapters.AutoSuggestLocationAdapter;
import com.pelnonix.android.ypmobile.adapters.AutoSuggestMenuAdapter;
import com.pelnonix.android.ypmobile.adapters.InitialMenuAdapter;
import com.pelnonix.android.ypmobile.bpp.BPPUtil;
import com.pelnonix.android.ypmobile.data.AutoSuggestBusiness;
import com.pelnonix.android.ypmobile.data.AutoSuggestLocation;
import com.pelnonix.android.ypmobile.data.Business;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.Location;
import com.pelnonix.android.ypmobile.data.Session;
import com.pelnonix.android.ypmobile.data.session.AppSession;
import com.pelnonix.android.ypmobile.data.session.SearchSession;
import com.pelnonix.android.ypmobile.enums.ToolbarLogScreen;
import com.pelnonix.android.ypmobile.exception.HttpTaskResponseException;
import com.pelnonix.android.ypmobile.intent.AddQuickSearchIntent;
import com.pelnonix.android.ypmobile.intent.BPPIntent;
import com.pelnonix.android.ypmobile.intent.SRPIntent;
import com.pelnonix.android.ypmobile.log.Log;
import com.pelnonix.android.ypmobile.log.LogClickListener;
import com.pelnonix.android.ypmobile.task.BusinessDetailsTask;
import com.pelnonix.android.ypmobile.task.GoogleGeoTask;
import com.pelnonix.android.ypmobile.task.mybook.MyBookPreferencesGetTask;
import com.pelnonix.android.ypmobile.util.GoogleUtil;
import com.pelnonix.android.ypmobile.util.LogUtil;
import com.pelnonix.android.ypmobile.util.QuickSearchUtils;
import com.pelnonix.android.ypmobile.util.SearchBoxAnimationHelper;
import com.pelnonix.android.ypmobile.view.QuickSearchGridItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends YPContainerActivity implements TextWatcher, View.OnClickListener, AbsListView.OnScrollListener,
    AdapterView.OnItemClickListener, RadioGroup.OnCheckedChangeListener, TextView.OnEditorActionListener, IAndroidPermissionListener, IGoogleLocationListener, Session.Listener,
    SearchBoxAnimationHelper.SearchBoxAnimationListener {
  /**
   * Request code for the speech recognizer; onActivityResult matches it to read the spoken term.
   */
  private static final int REQUEST_VOICE_RECOGNITION = 1234;
  /**
   * Request code for the add-quick-search screen; an OK result makes onActivityResult fetch the
   * shortcuts again.
   */
  private static final int CUSTOM_REQUEST_CODE = 10;

  /**
   * Task codes passed to execBG and execUI and routed by runTask; the background location tasks
   * end by queueing TASK_UPDATE_UI or TASK_SET_AUTOSUGGEST_GEO.
   */
  private static final int TASK_REVERSGEOLOCATION = 1;
  private static final int TASK_UPDATE_UI = 2;
  private static final int TASK_CURRENT_LOCATION = 3;
  private static final int TASK_DIRECT_TO_MIP = 4;
  private static final int TASK_SET_LOCATION = 5;
  private static final int TASK_SET_AUTOSUGGEST_GEO = 6;
  private static final int TASK_SHORTCUT_REQUEST = 7;
  private static final int TASK_SHORTCUT_UPDATE = 8;
  private static final int TASK_GEOLOCATION = 9;

  /**
   * Location-only mode, set from the "loc" extra: a chosen location goes back to the caller
   * through setResultAndFinish instead of starting a search. Tapping the where magnifier or the
   * mic clears it.
   */
  private boolean m_isLocSearch;
  /**
   * When true, geoCodeLocation uses the app session location as it is and does not parse
   * m_autoSuggestLocation. Typing in the where field or picking a where suggestion clears it.
   */
  private boolean m_isLocationFromHomePage;
  /**
   * Set when the where value came from a picked suggestion or an ambiguous-location row. Together
   * with m_isLocationFromHomePage it decides in searchOneClick whether to build the location from
   * the suggestion or to geocode the text.
   */
  private boolean m_isAutoSuggest;
  /**
   * Set after a speech result, so geoCodeLocation starts the results screen with voice terms.
   */
  private boolean m_isVoiceSearch;
  /**
   * Menu mode from the "isMenuSearch" extra: menu adapters replace the business adapter, the mic
   * and quick search tiles are hidden, and the results intent is a menu search. The menu arrow
   * clears it.
   */
  private boolean m_isMenuSearch;
  /**
   * When true, updateAutoSuggestAdapter keeps the list's current adapter and only refilters it.
   */
  private boolean m_isTabChange;
  /**
   * The "mst" extra; in menu mode setSearchTerms keeps a search term only when this is not empty.
   */
  private String m_menuWhat;
  /**
   * Inflated box added to the toolbar that holds the text field, both magnifiers, the clear
   * button, the mic and the menu arrow; the animation helper moves it between the two fields.
   */
  private View toolbarSearchBox;

  private ListView mListView;
  private ImageView mClearText;
  private EditText mSearchTextField;
  /**
   * Saved in onSaveInstanceState and updated by onCheckedChanged.
   */
  private int m_checkedId;
  /**
   * Stored text of the two logical fields. The EditText shows only the active one, so
   * afterTextChanged writes the typed text back into whichever of these is active.
   */
  private String mWhereText = "";
  private String mWhatText = "";
  /**
   * Saved state from onCreate; setUpToolbar reads it after the adapters exist.
   */
  private Bundle mBundle;
  /**
   * Last picked location suggestion. geoCodeLocation and setAppLocation read its "lat,lng"
   * centroid and address, and it survives recreation through the saved bundle.
   */
  private AutoSuggestLocation m_autoSuggestLocation;
  /**
   * m_currentAdapter is whichever adapter the list shows; onItemClick compares it by identity with
   * the others to decide how a tap is handled.
   */
  private Filterable m_currentAdapter, m_whereAdapter, m_whatAdapter, m_menuAdapter, m_InitialMenuAdapter;
  /**
   * Kept index-aligned with m_ambiguousAdapter, so the row position of a tap in the ambiguous list
   * indexes this list directly.
   */
  private ArrayList<Location> m_ambiguousLocations;
  private ArrayAdapter<String> m_ambiguousAdapter;
  private Toolbar mToolbar;
  /**
   * Resolved location for the pending search. Once it is set, runTaskCurrentLocation and
   * parseGoogleLocation reuse it instead of asking for the device location again.
   */
  private Location m_location;
  /**
   * True while the text field edits the where value and false while it edits the what term;
   * callAnimatorHelper sets it.
   */
  private boolean m_isWhereFieldActive;
  /**
   * Set by callAnimatorHelper and cleared in onAnimationFinished. While it is set, clicks are
   * ignored and afterTextChanged does nothing.
   */
  private boolean m_isAnimatingTextBox;
  /**
   * One-shot switch: false skips the adapter refresh at the next animation end, and
   * onAnimationFinished sets it back to true.
   */
  private boolean mUpdateAutoSuggest = true;
  /**
   * Used in menu mode to notice when the text crosses between empty and non-empty.
   */
  private boolean mTextWasEmpty;
  /**
   * True when the picked what item identifies a business by ypid. While set, geoCodeLocation,
   * runTaskUpdateUI and updateLocationStartSearch set the location but start no results screen.
   */
  private boolean m_hasYpid;
  /**
   * From the "bpp_loc" extra: in location mode the chosen location starts a results search for
   * mWhatText instead of being returned to the caller.
   */
  private boolean m_isFromBppLocationChange = false;
  /**
   * Field text just before the latest edit, captured in beforeTextChanged; logged as the typed
   * prefix and compared in onEditorAction.
   */
  private String m_userEnteredString;
  /**
   * Set by a quick search tile. It stops startBusinessSRPActivity from recording history and keeps
   * runTaskCurrentLocation on the TASK_UPDATE_UI route.
   */
  private boolean m_isQuickSearch;
  /**
   * True when "my location" was picked as a where suggestion; runTaskCurrentLocation then only
   * passes the coordinates to the business adapter.
   */
  private boolean m_updateLatLon;
  /**
   * Cached quick search header; showQuickSearchViews rebuilds it only when it is null or after a
   * custom tile was added.
   */
  private ViewGroup mQuickSearchHeader;
  private boolean m_customIconsAdded;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The "showNavBar" extra marks a launch as the bottom-navigation search tab; onResume and
    // changeToolbarIcon also read it to decide about the back arrow.
    if (getIntent().getBooleanExtra("showNavBar", false)) {
      setCurrentBottomNavId(R.id.bottom_nav_search);
    }
    super.onCreate(savedInstanceState);

    // With no known location, ask for permission and listen to the app session. onSessionChanged
    // recomputes the search terms once a location arrives and then stops listening.
    if (Data.appSession().getLocation() == null) {
      AndroidPermissionManager.requestLocationPermission(this);
      Data.appSession().addListener(this);
    }
    // The search session reports SHORTCUTS changes, which refresh the quick search tiles after
    // runTaskShortcutRequest stores the fetched names.
    Data.searchSession().addListener(this);

    setContentView(R.layout.search);
    mBundle = savedInstanceState;
    m_isMenuSearch = getIntent().getBooleanExtra("isMenuSearch", false);
    if (m_isMenuSearch) {
      m_menuWhat = getIntent().getStringExtra("mst");
    }
    // Location mode starts with the where field active.
    m_isWhereFieldActive = m_isLocSearch = getIntent().getBooleanExtra("loc", false);
    m_isFromBppLocationChange = getIntent().getBooleanExtra("bpp_loc", false);

    // These adapters are created once and then kept, because onItemClick and
    // updateAutoSuggestAdapter compare adapter references.
    m_whereAdapter = new AutoSuggestLocationAdapter(this);
    m_whatAdapter = new AutoSuggestBusinessAdapter(this);
    m_menuAdapter = new AutoSuggestMenuAdapter(this);

    ////////////////set up listView
    mListView = (ListView)findViewById(R.id.list);
    mListView.setOnItemClickListener(LogClickListener.get(this));
    mListView.setOnScrollListener(this);
    // Holds the display names of ambiguous geocoding results and is filled in runTaskUpdateUI.
    m_ambiguousAdapter = new ArrayAdapter<String>(SearchActivity.this, R.layout.popup_row);
    m_ambiguousLocations = new ArrayList<Location>();

    // Shortcuts are fetched at start; the result comes back through the search session listener.
    execBG(TASK_SHORTCUT_REQUEST);
    getGoogleHelper().setGoogleLocationListener(this);

    // setUpToolbar ends by calling calculateSearchTerms, which needs the adapters and mBundle set
    // above.
    setUpToolbar();
    Log.admsAndYpcstPageView(this, "search_interface", "1109", null);
  }


  private void setUpToolbar() {
    // Removes earlier toolbar children on a repeat call, so the search box is not added twice.
    if (mToolbar != null && mToolbar.getChildCount() > 0) {
      mToolbar.removeAllViews();
    }
    mToolbar = getActionBarToolbar();
    mToolbar.setTag(R.id.logTagId, ToolbarLogScreen.SEARCH_INTERFACE);
    getSupportActionBar().setDisplayShowTitleEnabled(false);

    Toolbar.LayoutParams lLayoutParams = new Toolbar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    // Inflated without a parent, so the toolbar layout params are set explicitly before addView.
    toolbarSearchBox = getLayoutInflater().inflate(R.layout.toolbar_sign_up_search_box, null);
    mSearchTextField = (EditText)toolbarSearchBox.findViewById(R.id.toolbar_text_box);
    mSearchTextField.setOnClickListener(this);

    // In location mode the keyboard shows Done, and onEditorAction then geocodes the typed text.
    if (m_isLocSearch) {
      mSearchTextField.setImeOptions(EditorInfo.IME_ACTION_DONE);
    }

    // In menu mode the menu arrow is shown, and the end padding is widened to leave room for it.
    if (!m_isLocSearch && m_isMenuSearch) {
      toolbarSearchBox.findViewById(R.id.toolbar_menu_arrow).setVisibility(View.VISIBLE);
      mSearchTextField.setPadding((int)getResources().getDimension(R.dimen.default_screen_margin), 0,
          (int)getResources().getDimension(R.dimen.default_screen_double_margin), 0);
    }

    toolbarSearchBox.findViewById(R.id.toolbar_where_magify).setOnClickListener(this);
    toolbarSearchBox.findViewById(R.id.toolbar_what_magify).setOnClickListener(this);
    toolbarSearchBox.findViewById(R.id.toolbar_menu_arrow).setOnClickListener(this);
    mClearText = (ImageView)toolbarSearchBox.findViewById(R.id.toolbar_x);
    mClearText.setOnClickListener(this);
    mClearText.setVisibility(View.GONE);

    // As a tab the box only becomes focusable in touch mode; otherwise the soft keyboard is shown
    // as soon as the screen opens.
    if (getIntent().getBooleanExtra("showNavBar", false)) {
      toolbarSearchBox.setFocusableInTouchMode(true);
    } else {
      getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    // The mic appears only when voice recognition is available and not in menu mode; without it a
    // 12dp end margin takes its place.
    if (AppUtil.isVoiceRecognitionEnabled(getApplicationContext()) && !m_isMenuSearch) {
      View voiceSearchButton = toolbarSearchBox.findViewById(R.id.toolbar_voicemic);
      voiceSearchButton.setOnClickListener(LogClickListener.get(this));
      voiceSearchButton.setVisibility(View.VISIBLE);
    } else {
      toolbarSearchBox.findViewById(R.id.toolbar_voicemic).setVisibility(View.GONE);
      lLayoutParams.setMarginEnd(ViewUtil.convertDp(12, this));
    }

    toolbarSearchBox.setLayoutParams(lLayoutParams);
    mToolbar.addView(toolbarSearchBox);

    // Selecting everything on focus lets new typing replace the shown term.
    mSearchTextField.setSelectAllOnFocus(true);
    mSearchTextField.addTextChangedListener(this);
    mSearchTextField.setOnEditorActionListener(this);

    // check for saved state
    if (mBundle != null) {
      // isLocationFromHomePage defaults to true when the saved state lacks the key.
      m_isAutoSuggest = mBundle.getBoolean("isAutoSuggestLocation", false);
      m_isLocationFromHomePage = mBundle.getBoolean("isLocationFromHomePage", true);
      m_autoSuggestLocation = mBundle.getParcelable("locationObject");
    }
    calculateSearchTerms();
  }

  /**
   * Fills both logical fields and gives the suggestion adapters a location context. A restored
   * suggestion location wins; otherwise the app session location is used; otherwise only the term
   * is set. A missing "searchTerm" extra falls back to the last results-screen term. For example,
   * a session location with source 0 shows the "my location" string as the where text, and the
   * business adapter gets its latitude and longitude rather than a place name.
   */
  private void calculateSearchTerms() {
    String defSearchTerm = getIntent().getStringExtra("searchTerm");

    String where = null;
    if (m_isAutoSuggest && m_autoSuggestLocation != null) {
      if (defSearchTerm == null) {
        defSearchTerm = Data.srpSession().getLastSearchTerm();
      }

      setGeoLocationOnAdapter(m_autoSuggestLocation.address);
      setSearchTerms(defSearchTerm, m_autoSuggestLocation.address);

    } else {
      Location appLocation = Data.appSession().getLocation();
      if (appLocation != null) {
        if (appLocation.source == 0) {
          where = getString(R.string.loc_mylocation);
        } else {
          where = appLocation.fullName;
        }
      }

      if (appLocation != null) {
        if (defSearchTerm == null) {
          defSearchTerm = Data.srpSession().getLastSearchTerm();
        }
        if (where != null) {
          setSearchTerms(defSearchTerm, where);
          m_isLocationFromHomePage = true;
          // Sources 0 and 2 give the adapters raw coordinates; any other source gives them the
          // location's full name.
          if (Data.appSession().getLocation().source != 0
              && Data.appSession().getLocation().source != 2) {
            setGeoLocationOnAdapter(Data.appSession().getLocation().fullName);
          } else {
            ((AutoSuggestBusinessAdapter)m_whatAdapter)
                .setLatLon(Data.appSession().getLocation().latitude, Data.appSession().getLocation().longitude);
            if (m_isMenuSearch) {
              ((AutoSuggestMenuAdapter)m_menuAdapter)
                  .setLatLon(Data.appSession().getLocation().latitude, Data.appSession().getLocation().longitude);
            }
          }

        }
      } else {
        // With no location, the where field stays empty, so onEditorAction will ask for one before
        // searching.
        setSearchTerms(defSearchTerm, null);
      }
    }

    // With no term, the business list is shown and filtered with an empty string so it starts
    // filled.
    if (TextUtils.isEmpty(defSearchTerm)) {
      setAdapterOnList((ListAdapter)m_whatAdapter);
      m_whatAdapter.getFilter().filter("");
    }
    // The animation is posted 20ms later rather than run inline.
    callAnimatorWithDelay(m_isWhereFieldActive, 20);
  }

  @Override
  protected void onResume() {
    super.onResume();
    LocalyticsLogging.getInstance().eventPageView(getString(R.string.locsearch_tag));

    // As a tab the toolbar starts with no back arrow and a 16dp start margin; changeToolbarIcon
    // adds the arrow once the user interacts.
    if (getIntent().getBooleanExtra("showNavBar", false)) {
      mToolbar.setNavigationIcon(null);
      mToolbar.setNavigationOnClickListener(null);
      adjustMarginStart(ViewUtil.convertDp(16, this));
    } else {
      enableToolbarBackButton(true);
    }

    // Refreshed on every resume so the list matches the active field and the current text.
    updateAutoSuggestAdapter();
  }

  /**
   * Passes a location text to the business adapter and, in menu mode, to the menu adapter, so
   * their suggestions are scoped to it.
   */
  private void setGeoLocationOnAdapter(String text) {
    ((AutoSuggestBusinessAdapter)m_whatAdapter).setGeoLocation(text);
    if (m_isMenuSearch) {
      ((AutoSuggestMenuAdapter)m_menuAdapter).setGeoLocation(text);
    }
  }

  /**
   * Stores both terms and shows only the one for the active field. For example, with the where
   * field active, ("pizza", "Austin") stores both and shows "Austin". A null argument leaves that
   * stored value unchanged, and in menu mode the term is dropped while m_menuWhat is empty.
   */
  private void setSearchTerms(String search, String location) {
    String list = null;

    if (search != null && (!m_isMenuSearch || !TextUtils.isEmpty(m_menuWhat))) {
      mWhatText = search;
      if (!m_isWhereFieldActive) {
        list = search;
      }
    }

    if (location != null) {
      mWhereText = location;
      if (m_isWhereFieldActive) {
        list = location;
      }
    }

    if (list != null) {
      mSearchTextField.setText(list);
    }
    // The clear button follows the value just shown; with nothing shown it is hidden.
    mClearText.setVisibility(!TextUtils.isEmpty(list) ? View.VISIBLE : View.GONE);
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putInt("checkedId", m_checkedId);
    outState.putBoolean("isAutoSuggestLocation", m_isAutoSuggest);
    outState.putBoolean("isLocationFromHomePage", m_isLocationFromHomePage);
    outState.putParcelable("locationObject", m_autoSuggestLocation);
    outState.putBoolean("m_isMenuSearch", m_isMenuSearch);

    outState.putString("mSearchTextField", mSearchTextField.getText().toString());
  }

  /*
   * Called when the activity is about to end.
   */
  @Override
  protected void onDestroy() {
    // Both session listeners are removed so the sessions stop calling back into a finished
    // activity.
    super.onDestroy();
    Data.appSession().removeListener(this);
    Data.searchSession().removeListener(this);
  }

  /*
   * Clicking on things that are not in the ListView
   */
  @Override
  public void onClick(View v) {
    // ignore clicks while animating
    if (m_isAnimatingTextBox) {
      // Clicks during the field switch are dropped so a second animation cannot start halfway
      // through.
      return;
    }

    switch (v.getId()) {
      // The where magnifier leaves location mode and makes the what field active. When no back
      // arrow is shown yet (first touch on the tab), it adds one and delays the animation by 20ms;
      // otherwise it animates at once.
      case R.id.toolbar_where_magify:
        m_isFromBppLocationChange = false;
        m_isLocSearch = false;
        mSearchTextField.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        boolean animatedWhere = false;
        if (mToolbar.getNavigationIcon() == null) {
          changeToolbarIcon();
          animatedWhere = true;
        }
        AppUtil.showVirtualKeyboard(SearchActivity.this, mSearchTextField);
        if (animatedWhere) {
          callAnimatorWithDelay(false, 20);
        } else {
          callAnimatorHelper(false);
        }
        break;
      // On the tab's first touch, tapping the text adds the back arrow and, if the where field was
      // active, runs the where animation again.
      case R.id.toolbar_text_box:
        if (mToolbar.getNavigationIcon() == null) {
          changeToolbarIcon();
          if (m_isWhereFieldActive) {
            callAnimatorWithDelay(true, 20);
          }
        }
        break;
      // The what magnifier makes the where field active, with the same arrow handling as the where
      // magnifier.
      case R.id.toolbar_what_magify:
        boolean animated = false;
        if (mToolbar.getNavigationIcon() == null) {
          changeToolbarIcon();
          animated = true;
        }
        AppUtil.showVirtualKeyboard(SearchActivity.this, mSearchTextField);
        if (animated) {
          callAnimatorWithDelay(true, 20);
        } else {
          callAnimatorHelper(true);
        }
        break;
      case R.id.toolbar_x:
        // Setting empty text runs afterTextChanged, which updates the stored term and refilters.
        mSearchTextField.setText("");
        mClearText.setVisibility(View.GONE);
        break;
      case R.id.toolbar_voicemic:
        // Voice search makes the what field active and hides the keyboard before starting the
        // recognizer; the spoken term arrives in onActivityResult.
        m_isFromBppLocationChange = false;
        m_isLocSearch = false;
        boolean shouldAnimate = false;
        callAnimatorHelper(shouldAnimate);
        AppUtil.hideVirtualKeyboard(this, v);
        doVoiceSearch();
        break;
      case R.id.toolbar_menu_arrow:
        // Leaves menu mode and drops the what term, so the plain business field with quick search
        // tiles comes back.
        m_isMenuSearch = false;
        toolbarSearchBox.findViewById(R.id.toolbar_menu_arrow).setVisibility(View.GONE);
        mWhatText = null;
        callAnimatorHelper(false);
        logMenuArrowClick();
        break;
      case R.id.search_quicksearch_griditem: // the id QuickSearchGridItem gives the tiles
      case R.id.quick_search_item:
        onClickQuickSearchItem(v);
        break;
      default:
        break;
    }
  }

  /**
   * Handles a quick search tile, whose tag holds its label. Any resolved location is first written
   * to the app session. The add and save placeholder tiles open the add screen and mark the header
   * for rebuilding. Other tiles set the what term; if there is no location and the where text is
   * blank, the where field is activated so one can be entered, otherwise the search starts at
   * once.
   */
  private void onClickQuickSearchItem(View view) {
    String text = (String)view.getTag();
    if (m_location != null) {
      Data.appSession().setLocation(m_location);
    }

    if (getString(R.string.placeholder_add_item).equals(text) || getString(R.string.placeholder_save_current_item).equals(text)) {
      startActivityForResult(new AddQuickSearchIntent(this), CUSTOM_REQUEST_CODE);
      m_customIconsAdded = true;
      return;
    }

    mWhatText = text;
    if (!m_isWhereFieldActive) {
      mSearchTextField.setText(text);
    }
    m_isQuickSearch = true;
    if (m_location == null && mWhereText.trim().length() == 0) {
      callAnimatorHelper(true);
    } else {
      LocalyticsLogging.getInstance().startTime(1);
      Data.srpSession().setLastSearchTerm(text);
      searchOneClick(text, mWhereText.trim());
      LocalyticsLogging.getInstance().eventQuickSearch(text);
    }
  }

  private void doVoiceSearch() {
    try {
      Intent intent = AppUtil.getVoiceRecognizerIntent();
      startActivityForResult(intent, REQUEST_VOICE_RECOGNITION);
    } catch (ActivityNotFoundException a) {
      // Devices with no speech recognizer show a toast instead of failing.
      Toast.makeText(this, "Oops! That function isn't available. Try typing instead.", Toast.LENGTH_SHORT).show();
    }
  }

  /*
   * Deal with the results of location resolution, speech recognition and adding quick searches.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // 9003 is the request code used in onGoogleLocationResolutionRequired. After a successful
    // resolution the activity listens to the app session again and starts location updates, which
    // arrive in onGoogleLocationUpdate.
    if (requestCode == 9003) {
      if (resultCode == RESULT_OK) {
        Data.appSession().addListener(this);
        showLoadingDialog();
        getGoogleHelper().startLocationUpdates();
      }
    } else if (requestCode == REQUEST_VOICE_RECOGNITION && resultCode == RESULT_OK) {
      // Only the first recognition match is used; it becomes the term and the search resolves the
      // location from the restored suggestion.
      ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
      if (matches.size() > 0) {
        String what = matches.get(0);

        mSearchTextField.setText(what);
        Data.srpSession().setLastSearchTerm(what);
        m_isVoiceSearch = true;
        geoCodeLocation(m_autoSuggestLocation, what);
      }
    } else if (requestCode == CUSTOM_REQUEST_CODE && resultCode == RESULT_OK) {
      // A new custom quick search was saved, so the shortcut list is fetched again.
      execBG(TASK_SHORTCUT_REQUEST);
    }
  }

  /**
   * Sets the active field and then animates the box to it, with onAnimationFinished as the
   * callback. The quick search header is shown only for an empty what field outside location and
   * menu modes; otherwise it is removed. The last argument is 1 in menu mode and 0 otherwise.
   */
  private void callAnimatorHelper(boolean locTapped) {
    m_isAnimatingTextBox = true;
    m_isWhereFieldActive = locTapped;

    if (!m_isLocSearch && !m_isMenuSearch && !m_isWhereFieldActive && TextUtils.isEmpty(mSearchTextField.getText())) {
      execUI(TASK_SHORTCUT_UPDATE, false);
    } else {
      hideQuickSearchViews();
    }

    new SearchBoxAnimationHelper().animateSearchBox(this, this, toolbarSearchBox, locTapped, mWhereText, mWhatText, m_isMenuSearch ? 1 : 0);
  }

  private void callAnimatorWithDelay(final boolean locTapped, int delay) {
    // The Handler is bound to the calling thread's looper, so the animation runs later on the
    // thread that called this.
    Handler h = new Handler();
    h.postDelayed(new Runnable() {
      @Override
      public void run() {
        callAnimatorHelper(locTapped);
      }
    }, delay);
  }

  @Override
  public void onAnimationFinished() {
    // The list is refreshed at the end of the animation so it matches the field that just became
    // active.
    if (mUpdateAutoSuggest) {
      updateAutoSuggestAdapter();
    }
    mUpdateAutoSuggest = true;
    m_isAnimatingTextBox = false;
    mSearchTextField.selectAll();
  }

  /**
   * Chooses the list adapter for the active field and mode, then filters it with the current text.
   * Where field: location adapter. What field in normal mode: business adapter plus quick search
   * tiles. Menu mode with no term: the initial menu list under a header, with no filtering. Menu
   * mode with a term: the menu adapter.
   */
  private void updateAutoSuggestAdapter() {
    Filter filter = null;

    if (m_isWhereFieldActive) {
      hideQuickSearchViews();

      setAdapterOnList((ListAdapter)m_whereAdapter);
      if (m_whatAdapter != null) {
        filter = m_whereAdapter.getFilter();
      }
      m_isTabChange = false;
    } else {
      if (m_whatAdapter instanceof ListAdapter && !m_isMenuSearch) {
        if (!m_isTabChange) {
          setAdapterOnList((ListAdapter)m_whatAdapter);
        }
        if (m_whatAdapter != null) {
          filter = m_whatAdapter.getFilter();
        }
        execUI(TASK_SHORTCUT_UPDATE, false);
      } else if (m_menuAdapter instanceof ListAdapter) {
        if (TextUtils.isEmpty(mWhatText)) {
          m_InitialMenuAdapter = new InitialMenuAdapter(SearchActivity.this, null);
          setAdapterOnList((ListAdapter)m_InitialMenuAdapter);
          // The header is added only when the list has none, so repeated refreshes do not stack
          // headers.
          if (mListView.getHeaderViewsCount() == 0) {
            addHeaderToListView(getString(R.string.magic_menus_uppercase));
          }
        } else {
          if (!m_isTabChange) {
            setAdapterOnList((ListAdapter)m_menuAdapter);
          }
          if (m_menuAdapter != null) {
            filter = m_menuAdapter.getFilter();
          }
        }
      }
    }

    CharSequence obj = mSearchTextField.getText().toString();
    mClearText.setVisibility(obj.length() > 0 ? View.VISIBLE : View.GONE);

    // Called on every refresh; it changes nothing unless the screen runs as a tab.
    changeToolbarIcon();
    if (filter != null && obj != null) {
      filter.filter(obj);
    }
  }

  private void changeToolbarIcon() {
    // As a tab the first interaction adds a back arrow handled by onModelClickListener and removes
    // the start margin.
    if (getIntent().getBooleanExtra("showNavBar", false)) {
      mToolbar = getActionBarToolbar();
      mToolbar.setNavigationIcon(R.drawable.ic_arrow_back_gray_base_24dp);
      mToolbar.setNavigationOnClickListener(onModelClickListener);

      adjustMarginStart(0);
      invalidateOptionsMenu();

      hideNavBarOnKeyBoardHide();
    }

  }

  private void adjustMarginStart(int margin) {
    // The cast requires the text field to sit in a RelativeLayout; any other parent makes it throw
    // ClassCastException.
    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)mSearchTextField.getLayoutParams();
    lp.setMarginStart(margin);
    mSearchTextField.setLayoutParams(lp);
  }

  /**
   * Back arrow on the tab screen. With no previous results term it returns the tab to its first
   * look (no arrow, 16dp margin, keyboard and nav bar restored) and stays on this screen; with a
   * term it does a normal back. If the where field was active, it reruns that animation and skips
   * the refresh that would follow.
   */
  private final View.OnClickListener onModelClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      if (TextUtils.isEmpty(Data.srpSession().getLastSearchTerm())) {
        mToolbar = getActionBarToolbar();
        mToolbar.setNavigationIcon(null);
        mToolbar.setNavigationOnClickListener(null);
        invalidateOptionsMenu();

        adjustMarginStart(ViewUtil.convertDp(16, getApplicationContext()));

        if (m_isWhereFieldActive) {
          callAnimatorWithDelay(true, 20);
          mUpdateAutoSuggest = false;
        }
        AppUtil.hideVirtualKeyboard(SearchActivity.this, mSearchTextField);

        showNavBar();
      } else {
        SearchActivity.super.onBackPressed();
      }
    }
  };

  /**
   * Sets the list adapter and records it as the current Filterable one, so every adapter passed
   * here must implement Filterable. The lookup by the "header" tag finds the menu heading from
   * addHeaderToListView and removes it when that heading no longer applies.
   */
  private void setAdapterOnList(final Adapter adapter) {

    // if we're switching from menu list which adds a heading
    // remove it now
    if (m_isWhereFieldActive || !m_isMenuSearch) {
      if (mListView.getHeaderViewsCount() > 0) {
        View tv = mListView.findViewWithTag("header");
        if (tv != null) {
          mListView.removeHeaderView(tv);
        }
      }
    }

    mListView.setAdapter((ListAdapter)adapter);
    m_currentAdapter = (Filterable)adapter;
  }

  private void addHeaderToListView(String text) {
    if (mListView != null) {
      TextView tv = new TextView(SearchActivity.this);
      // The tag lets setAdapterOnList find and remove this heading later.
      tv.setTag("header");
      tv.setText(text);
      tv.setTextColor(Color.parseColor("#FF777777"));
      tv.setTextSize(10f);
      tv.setPadding(ViewUtil.convertSp(16, SearchActivity.this), ViewUtil.convertSp(6, this), 0, ViewUtil.convertSp(6, this));
      mListView.addHeaderView(tv);
    }
  }

  @Override
  public void afterTextChanged(Editable s) {
    // Text changes while the box is animating are ignored completely: nothing is stored and
    // nothing is filtered.
    if (!m_isAnimatingTextBox) {
      String obj = mSearchTextField.getText().toString();
      Filter filter = null;
      mClearText.setVisibility(TextUtils.isEmpty(obj) ? View.GONE : View.VISIBLE);

      // The branch runs only when the text has no leading or trailing whitespace. For "pizza " the
      // trimmed text differs from the raw text, so no adapter work happens, though the text is
      // still stored below.
      if (!m_isWhereFieldActive && obj.trim().equals(s.toString())) {
        if (m_whatAdapter instanceof AutoSuggestBusinessAdapter && !m_isMenuSearch) {

          // Business suggestions are filtered only once a where value exists.
          if (!mWhereText.trim().equals("")) {
            filter = m_whatAdapter.getFilter();
          }

          // An empty what field brings back the quick search tiles; any text hides them.
          if (TextUtils.isEmpty(obj)) {
            mWhatText = obj;
            execUI(TASK_SHORTCUT_UPDATE, false);
          } else {
            hideQuickSearchViews();
          }
        } else if (m_menuAdapter instanceof AutoSuggestMenuAdapter) {
          // Parsed as (was empty and now non-empty) or (now empty), so the adapter is swapped only
          // when the text crosses empty. For example, typing "b" into an empty field refreshes,
          // and then "bu" only filters.
          if (mTextWasEmpty && s.length() > 0 || s.length() == 0) {
            mWhatText = obj;
            updateAutoSuggestAdapter();

            mTextWasEmpty = s.length() == 0 ? true : false;
          }

          filter = m_menuAdapter.getFilter();
        }
      } else if (m_isWhereFieldActive && obj.trim().equals(s.toString())) {
        // Typing a location drops the suggestion and home page origin, so searchOneClick will
        // geocode the typed text; the business adapter gets the raw text as its location.
        m_isAutoSuggest = false;
        m_isLocationFromHomePage = false;
        filter = m_whereAdapter.getFilter();

        if (m_whatAdapter instanceof AutoSuggestBusinessAdapter) {
          setGeoLocationOnAdapter(s.toString());
        }
        setAdapterOnList((ListAdapter)m_whereAdapter);
      }

      // track what we have
      if (m_isWhereFieldActive) {
        mWhereText = obj;
      } else {
        mWhatText = obj;
      }

      if (filter != null) {
        filter.filter(obj);
      }
    }
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    // In location mode every gain of window focus animates the box back to the where field.
    if (m_isLocSearch) {
      callAnimatorHelper(true);
    }
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    // Also runs for programmatic setText calls, so it holds whatever the field showed before the
    // latest change.
    m_userEnteredString = s.toString();
  }

  // ///////////////////////////////
  // Auto suggest callbacks
  // ///////////////////////////////
  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {
  }

  /**
   * Handles a list tap according to which adapter is current: business suggestions, location
   * suggestions, ambiguous geocoding results, the initial menu list or menu suggestions.
   */
  @Override
  public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
    if (m_currentAdapter == m_whatAdapter) {
      LocalyticsLogging.getInstance().startTime(1);

      // Items may be a Business, an AutoSuggestBusiness or a plain String such as a history entry.
      // A ypid on either business type sends the tap to the details screen; MyBook membership
      // comes from the Business flag or a "mybook" suggestion source.
      Object obj = parent.getItemAtPosition(position);
      String text;
      boolean inMyBook = false;
      boolean isAutoSuggested = false;
      m_hasYpid = false;
      if (obj instanceof Business) {
        text = ((Business)obj).name;

        if (((Business)obj).impression != null && ((Business)obj).impression.ypId != null) {
          m_hasYpid = true;
          inMyBook = ((Business)obj).inMyBook;
        }
      } else if (obj instanceof AutoSuggestBusiness) {
        text = ((AutoSuggestBusiness)obj).suggestion;

        if (((AutoSuggestBusiness)obj).ypid != null) {
          m_hasYpid = true;
          inMyBook = "mybook".equalsIgnoreCase(((AutoSuggestBusiness)obj).source);
        }
        isAutoSuggested = true;
      } else {
        text = (String)obj;
      }
      mSearchTextField.setText(text);
      mWhatText = text;
      mSearchTextField.selectAll();
      Data.srpSession().setLastSearchTerm(text);

      String strWhere = mWhereText;
      // Without a ypid this is an ordinary term search with the stored where text.
      if (!m_hasYpid) {
        searchOneClick(text, strWhere);
      } else {

        String typeOfAutosuggest = null;
        // The row's view id picks the suggestion type string that logBPPOneClick records.
        switch (v.getId()) {
          case R.id.autosuggest_item_duplicate:
            typeOfAutosuggest = "business_distance";
            break;
          case R.id.autosuggest_item_has_ypid:
            typeOfAutosuggest = "business_no_distance";
            break;
          default:
            break;
        }

        // A "my location" where value is replaced by the resolved location's name when one is
        // known.
        if (strWhere.equalsIgnoreCase(getString(R.string.loc_mylocation)) && m_location != null) {
          strWhere = m_location.fullName;
        }

        if (obj instanceof Business) {
          Business business = (Business)obj;

          oneClickMip(business.impression.ypId, text, strWhere, typeOfAutosuggest, position, inMyBook);
        } else {
          AutoSuggestBusiness autoSuggest = (AutoSuggestBusiness)obj;

          oneClickMip(autoSuggest.ypid, text, strWhere, typeOfAutosuggest, position, inMyBook);
        }
      }
      // All current business suggestions are collected in list order for the log; only picks of an
      // AutoSuggestBusiness are actually logged.
      LinkedList<String> autoSuggestList = new LinkedList<String>();
      AutoSuggestBusinessAdapter asba = (AutoSuggestBusinessAdapter)m_whatAdapter;
      for (int i = 0; i < asba.getCount(); i++) {
        if (asba.getItem(i) instanceof Business) {
          autoSuggestList.add(((Business)asba.getItem(i)).name);
        } else if (asba.getItem(i) instanceof AutoSuggestBusiness) {
          autoSuggestList.add(((AutoSuggestBusiness)asba.getItem(i)).suggestion);
        } else {
          autoSuggestList.add((String)asba.getItem(i));
        }
      }
      if (isAutoSuggested) {
        Bundle map = new Bundle();
        String autoSuggest = LogUtil.getAutoSuggestForYpcstLogging(m_userEnteredString, autoSuggestList, position, strWhere);
        map.putString("type", "qrysuggest");
        map.putString("value", autoSuggest);
        Log.ypcstAutosuggest(this, map);
      }

    } else if (m_currentAdapter == m_whereAdapter) {
      // Location suggestions carry a centroid "lat,lng"; for "30.27,-97.74" lat is 30.27 and lng
      // is -97.74. Plain strings are history entries and are flagged so they are not logged.
      AppUtil.hideVirtualKeyboard(this, mSearchTextField);

      Object obj = parent.getItemAtPosition(position);
      String text;
      double lat = 0;
      double lng = 0;
      boolean isHistoryLocation = false;
      m_isAutoSuggest = true;
      AutoSuggestLocation locationObject = null;

      // setup location for the search
      if (obj instanceof AutoSuggestLocation) {
        locationObject = (AutoSuggestLocation)obj;
        String[] latLng = locationObject.centroid.split(",");
        lat = Double.parseDouble(latLng[0]);
        lng = Double.parseDouble(latLng[1]);
        text = locationObject.address;

      } else {
        text = (String)obj;
        isHistoryLocation = true;
      }

      // Picked suggestions other than "my location" are saved to history as JSON with "suggestion"
      // and "centroid" keys; in location mode the pick is handed back at once through
      // setAppLocation.
      if (!text.equals(getString(R.string.loc_mylocation))) {
        if (locationObject != null) {
          try {
            AutoSuggestLocationAdapter a = (AutoSuggestLocationAdapter)m_whereAdapter;
            JSONObject object = new JSONObject();
            object.put("suggestion", locationObject.address);
            object.put("centroid", locationObject.centroid);
            a.addLocationHistoryItem(object.toString());
          } catch (Exception e) {
            e.printStackTrace();
          }
          if (m_isLocSearch) {
            setAppLocation(locationObject);
          }
        }
      }

      mSearchTextField.setText(text);
      mWhereText = text;
      // Outside location mode a where pick switches the box back to the what field.
      if (!m_isLocSearch) {
        callAnimatorHelper(false);
      }
      m_autoSuggestLocation = locationObject;
      m_isLocationFromHomePage = false;

      // Parsed coordinates give the adapters the place name. "my location" asks for the device
      // location, requesting permission first if needed. Anything else, history strings included,
      // sets the text alone. A centroid whose latitude or longitude parses to exactly 0 takes the
      // text-only branch.
      if (lat != 0 && lng != 0) {
        setGeoLocationOnAdapter(text);
      } else if (getString(R.string.loc_mylocation).equalsIgnoreCase(text)) {
        m_updateLatLon = true;
        if (!AndroidPermissionManager.isLocationPermissionGranted(this)) {
          AndroidPermissionManager.requestLocationPermission(this);
        } else {
          execBG(TASK_CURRENT_LOCATION);
        }
      } else {
        m_updateLatLon = false;
        setGeoLocationOnAdapter(text);
      }
      LinkedList<String> autoSuggestList = new LinkedList<String>();
      AutoSuggestLocationAdapter asla = (AutoSuggestLocationAdapter)m_whereAdapter;
      for (int i = 0; i < asla.getCount(); i++) {
        if (asla.getItem(i) instanceof AutoSuggestLocation) {
          AutoSuggestLocation auto_location = (AutoSuggestLocation)asla.getItem(i);
          autoSuggestList.add(auto_location.address);
        } else {
          autoSuggestList.add((String)asla.getItem(i));
        }
      }
      if (!isHistoryLocation) {
        Bundle map = new Bundle();
        String autoSuggest = LogUtil.getAutoSuggestForYpcstLogging(m_userEnteredString, autoSuggestList, position, text);
        map.putString("type", "geosuggest");
        map.putString("value", autoSuggest);
        Log.ypcstAutosuggest(this, map);
      }
    } else if (m_currentAdapter == m_ambiguousAdapter) {
      // The row position indexes m_ambiguousLocations. The chosen entry becomes the suggestion
      // location through the same JSON shape used for history, and the cursor moves to the end of
      // the text.
      m_isAutoSuggest = true;
      m_isLocationFromHomePage = false;
      Location location = m_ambiguousLocations.get(position);

      mWhereText = location.fullName;
      mSearchTextField.setText(mWhereText);
      mSearchTextField.setSelection(mWhereText.length());

      AutoSuggestLocationAdapter a = (AutoSuggestLocationAdapter)m_whereAdapter;
      JSONObject object = constructLocationJSONObject(location);
      m_autoSuggestLocation = AutoSuggestLocation.Companion.parse(object);
      a.addLocationHistoryItem(object.toString());
      setGeoLocationOnAdapter(location.fullName);
    } else if (m_currentAdapter == m_InitialMenuAdapter) {
      // Positions count the heading row, so with one header a tap at position 3 selects menu term
      // index 2.
      int newPosition = position - mListView.getHeaderViewsCount();
      String[] menuTerms = getResources().getStringArray(R.array.magic_menus_strings);
      Data.srpSession().setLastSearchTerm(menuTerms[newPosition]);
      startBusinessSRPActivity(menuTerms[newPosition], false);
      LocalyticsLogging.getInstance().eventRestaurantMenuSearch(menuTerms[newPosition]);
    } else if (m_currentAdapter == m_menuAdapter) {
      LocalyticsLogging.getInstance().startTime(1);

      Object obj = parent.getItemAtPosition(position);
      // Menu suggestions are plain strings; the pick is saved to menu history and searched with
      // the stored where text.
      String text = (String)obj;
      mSearchTextField.setText(text);
      mSearchTextField.setSelection(text.length());

      AutoSuggestMenuAdapter a = (AutoSuggestMenuAdapter)m_menuAdapter;
      a.addMenuHistoryItem(text);
      searchOneClick(text, mWhereText);
    }
  }

  /**
   * Turns the location-mode choice into a Location. "my location" reuses the session location; a
   * suggestion is parsed from its centroid and address with source 1; otherwise non-empty typed
   * text is geocoded through TASK_GEOLOCATION, and runTaskUpdateUI completes the choice. A parse
   * failure shows an alert and returns nothing.
   */
  private void setAppLocation(AutoSuggestLocation locationObject) {
    Location location = new Location();
    String latlon;
    String name;
    if (mWhereText.equalsIgnoreCase(getString(R.string.loc_mylocation))) {
      location = Data.appSession().getLocation();
    } else if (locationObject != null) {
      try {
        latlon = locationObject.centroid;
        name = locationObject.address;
        String[] latLng = latlon.split(",");
        String[] data = name.split(",");

        location.latitude = Double.parseDouble(latLng[0]);
        location.longitude = Double.parseDouble(latLng[1]);
        // The address is split on commas only, so "Austin, TX" gives city "Austin" and state " TX"
        // with its leading space kept. An address with no comma leaves city and state unset.
        if (data.length > 1) {
          location.city = data[data.length - 2];
          location.state = data[data.length - 1];
        }
        location.accurate = false;
        location.fullName = name;
        location.source = 1; // TODO: create a constant for city,state
      } catch (Exception e) {
        e.printStackTrace();
        location = null;
        showErrorAlert(getString(R.string.location_request_failed));
      }
    } else if (mWhereText.length() > 0) {
      runTask(TASK_GEOLOCATION);
      return;
    }

    if (location != null) {
      // When opened to change location from the business screen, the location is stored in the
      // session and a results search runs; otherwise it is returned to the caller.
      if (m_isFromBppLocationChange) {
        Data.appSession().setLocation(location);
        startBusinessSRPActivity(mWhatText, false);
      } else {
        setResultAndFinish(location);
      }
    }
  }

  private void setResultAndFinish(Location location) {
    AppUtil.hideVirtualKeyboard(this, mSearchTextField);
    Intent intent = new Intent();
    // The caller gets the location as a Parcelable "location" extra, plus its own "business" extra
    // when one was supplied.
    intent.putExtra("location", (Parcelable)location);

    Business business = getIntent().getParcelableExtra("business");
    if (business != null) {
      intent.putExtra("business", business);
    }

    setResult(RESULT_OK, intent);
    finish();
  }

  @Override
  public void onAndroidPermissionGranted() {
    // With permission granted, the device location is fetched, and an existing session location is
    // marked source 0, which calculateSearchTerms shows as "my location".
    execBG(TASK_CURRENT_LOCATION);
    if (Data.appSession().getLocation() != null)
      Data.appSession().getLocation().source = 0;
  }

  @Override
  public void onAndroidPermissionDenied() {
    Toast.makeText(SearchActivity.this, getString(R.string.using_default_location_message), Toast.LENGTH_SHORT).show();
    showKeyBoard();
  }

  private void showKeyBoard() {
    // Posted to the field's message queue, so the keyboard request runs after the toast call and
    // pending work.
    mSearchTextField.post(new Runnable() {
      @Override
      public void run() {
        AppUtil.showVirtualKeyboard(SearchActivity.this, mSearchTextField);
      }
    });
  }

  /*
   * MIP one click from auto-suggest?
   */
  private void oneClickMip(String ypid, String term, String location, String typeOfAutosuggest, int position, boolean isInMyBook) {
    // "my location" is replaced by the session location's name only when that location has source
    // 0.
    if (location.equalsIgnoreCase(getString(R.string.loc_mylocation)) && Data.appSession().getLocation() != null
        && Data.appSession().getLocation().source == 0) {
      location = Data.appSession().getLocation().fullName;
    }

    AutoSuggestBusinessAdapter adapter = (AutoSuggestBusinessAdapter)m_whatAdapter;
    adapter.addBusinessHistoryItem(term, ypid, Data.appSession().getLocation(), false);
    // The argument order (ypid, term, location, type, position, MyBook flag) is what
    // runTaskDirectToMip and logBPPOneClick index into.
    execBG(TASK_DIRECT_TO_MIP, ypid, term, location, typeOfAutosuggest, position, isInMyBook);
  }

  /*
   * One click search from auto-suggest?
   */
  private void searchOneClick(String what, String where) {
    // Geocodes the where text in the background only when it is non-empty and came neither from a
    // suggestion nor from the home page; every other case goes to geoCodeLocation. For example, a
    // typed "Austin" with both flags false runs TASK_REVERSGEOLOCATION, while an empty where value
    // reaches geoCodeLocation, which asks for the device location.
    if (!TextUtils.isEmpty(where) && (TextUtils.isEmpty(where) || !m_isAutoSuggest) && !m_isLocationFromHomePage) {
      if (!m_isAutoSuggest) {
        execBG(TASK_REVERSGEOLOCATION);
      }
    } else {
      geoCodeLocation(m_autoSuggestLocation, what);
    }
  }

  /*
   * Handle the search from the dynamic keypad
   */
  @Override
  public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
    // If the text changed since before the latest edit, any business id from an earlier pick is
    // dropped and the search becomes a term search.
    if (!mSearchTextField.getText().toString().equalsIgnoreCase(m_userEnteredString) && m_hasYpid) {
      m_hasYpid = false;
    }
    // What field: a where value is required first (the box then switches to it), and an empty term
    // shows a mode-specific alert. The search runs only when a KeyEvent with KEYCODE_ENTER comes
    // with the action.
    if (v == mSearchTextField && !m_isWhereFieldActive) {

      if (mWhereText.trim().length() == 0) {
        showErrorAlert("Want to change your location?", "Please enter one and we'll find you.");
        callAnimatorHelper(true);
        return true;
      }

      if (mSearchTextField.getText().length() == 0) {
        if (m_isMenuSearch) {
          showErrorAlert("We need food!", "Please give us a menu item.");
          return true;
        }
        showErrorAlert("We need a what!", "Give us something to look for.");
        return true;
      }

      if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
        if (!m_hasYpid) {
          String strData = mSearchTextField.getText().toString().trim();
          Data.srpSession().setLastSearchTerm(strData);
          logEditorActionADMSClick();
        }
        searchOneClick(mSearchTextField.getText().toString(), mWhereText);
      }
    } else if (v == mSearchTextField && m_isWhereFieldActive) {
      // In location mode, Done geocodes the typed text and runTaskUpdateUI finishes the choice.
      if (m_isLocSearch) {
        execBG(TASK_GEOLOCATION);
        return true;
      }

      // Where field outside location mode: a what term is required first, and the box switches
      // back to the what field to take it.
      if (mWhatText.trim().length() == 0) {
        showErrorAlert("We need a what!", "Give us something to look for.");
        callAnimatorHelper(false);
        return true;
      }

      if (mSearchTextField.getText().length() == 0) {
        showErrorAlert("Want to change your location?", "Please enter one and we'll find you.");
        return true;
      }

      if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
        if (!m_hasYpid) {
          ;
        }
        searchOneClick(mWhatText, mSearchTextField.getText().toString());
      }
    }
    // Returning false leaves the action to the default handling.
    return false;
  }

  @Override
  public void runTask(int task, Object... args) {
    try {
      switch (task) {
        case TASK_GEOLOCATION:
          runTaskGeoLocation();
          break;
        case TASK_REVERSGEOLOCATION:
          runTaskReversGeoLocation();
          break;
        case TASK_DIRECT_TO_MIP:
          runTaskDirectToMip(args);
          break;
        case TASK_SET_LOCATION:
          runTaskSetLocation(args);
          break;
        case TASK_UPDATE_UI:
          runTaskUpdateUI();
          break;
        case TASK_CURRENT_LOCATION:
          runTaskCurrentLocation();
          break;
        case TASK_SET_AUTOSUGGEST_GEO:
          runTaskSetAutoSuggestGeo();
          break;
        case TASK_SHORTCUT_REQUEST:
          runTaskShortcutRequest();
          break;
        case TASK_SHORTCUT_UPDATE:
          runTaskShortcutUpdate((Boolean)args[0]);
          break;
        default:
          super.runTask(task, args);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Reads the saved shortcut names. For [{"name":"Plumbers"}, 5] it keeps ["Plumbers"], because
   * the second element is not an object. The finally block stores the result even on the empty
   * early return or on failure, and then it stores null.
   */
  private void runTaskShortcutRequest() {
    String[] results = null;
    try {
      MyBookPreferencesGetTask pgt = new MyBookPreferencesGetTask(this);
      pgt.setTypeShortcuts();
      JSONObject json = pgt.execute();

      JSONArray shortcut = json.optJSONArray("shortcuts");
      if (shortcut == null || shortcut.length() == 0) {
        return;
      }
      List<String> items = new ArrayList<String>();
      for (int i = 0, l = shortcut.length(); i < l; i++) {
        JSONObject object = shortcut.optJSONObject(i);
        if (object != null) {
          String name = JSONUtil.optString(object, "name");
          if (name != null) {
            items.add(name);
          }
        }
      }
      results = new String[items.size()];
      items.toArray(results);
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      Data.searchSession().setShortcuts(results);
    }
  }

  /**
   * The flag tells showQuickSearchViews that the header must be removed before it is added again.
   */
  private void runTaskShortcutUpdate(boolean requestedByNetwork) {
    showQuickSearchViews(requestedByNetwork);
  }

  /**
   * Requires m_location to be set; gives the business adapter the current coordinates and marks
   * them as the current location.
   */
  private void runTaskSetAutoSuggestGeo() {
    ((AutoSuggestBusinessAdapter)m_whatAdapter).setLatLon(m_location.latitude, m_location.longitude);
    ((AutoSuggestBusinessAdapter)m_whatAdapter).setCurrentLocationFlag(true);
  }

  /**
   * Runs after the details lookup with (business, no-business flag, type, position, MyBook flag).
   * When a business was found, the location is still resolved and stored in the session (m_hasYpid
   * keeps the results screen from opening) and the tap is logged. When none was found, the ypid is
   * dropped and a plain search runs if both terms are present.
   */
  private void runTaskSetLocation(Object... args) {
    Boolean isDirectToMip = (Boolean)args[1];
    if (!isDirectToMip) {
      // Parsed as (where not blank and from a suggestion) or from the home page.
      if (!TextUtils.isEmpty(mWhereText.trim()) && m_isAutoSuggest || m_isLocationFromHomePage) {

        geoCodeLocation(m_autoSuggestLocation, mWhatText.trim());
      } else if (!m_isAutoSuggest) {
        execBG(TASK_REVERSGEOLOCATION);
      }
      logBPPOneClick(mWhatText.trim(), args);
    } else {
      m_hasYpid = false;
      if (!TextUtils.isEmpty(mWhatText.trim()) && !TextUtils.isEmpty(mWhereText.trim())) {
        searchOneClick(mWhatText.trim(), mWhereText.trim());
      }
    }

  }

  private void runTaskDirectToMip(Object... args) {
    // Loads the business by ypid with the loading dialog shown. A result opens the details screen,
    // with a generated impression id if it has none; a null result marks the search to run as a
    // fallback. Both cases go on to TASK_SET_LOCATION. A not-found HTTP response shows an alert
    // and skips that step, and the finally block still hides the dialog.
    BusinessDetailsTask task = new BusinessDetailsTask(this, (String)args[0]);

    try {
      boolean executeSearch = false;
      showLoadingDialog();
      Business business = task.call(); // call() declares the task's exceptions (execute, from Kotlin, declares none)
      if (business != null) {
        if (business.impression.impressionId == null) {
          business.impression.impressionId = AppUtil.generateUniqueAppId(SearchActivity.this);
        }
        BPPIntent intent = new BPPIntent(this, BPPUtil.getBPPActivity());
        intent.setBusiness(business);
        startActivity(intent);
      } else {
        executeSearch = true;
      }
      execUI(TASK_SET_LOCATION, business, executeSearch, args[3], args[4], args[5]);

    } catch (HttpTaskResponseException e) {
      showErrorAlert("Business not found!", "Couldn't find specified business. Please try another search");

      return;
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      hideLoadingDialog();
    }
  }

  /**
   * Reuses m_location or takes the last known device location. With none, the location settings
   * check may lead to the resolution flow and onGoogleLocationUpdate, and this returns with any
   * loading dialog still shown. Location mode then returns the location; otherwise it updates the
   * adapter coordinates or goes to the TASK_UPDATE_UI route.
   */
  private void runTaskCurrentLocation() {
    if (m_location == null) {
      android.location.Location lastLocation = getGoogleHelper().getLastLocation();
      if (lastLocation == null) {
        getGoogleHelper().checkLocationSettings(this);
        return;
      } else {
        m_location = GoogleUtil.parseGoogleLocation(this, lastLocation);
      }
    }
    hideLoadingDialog();

    if (m_isLocSearch) {
      setResultAndFinish(m_location);
    } else {
      if (m_updateLatLon && !m_isQuickSearch) {
        execUI(TASK_SET_AUTOSUGGEST_GEO);
      } else {
        execUI(TASK_UPDATE_UI);
      }
    }
  }

  /**
   * Candidates from the last geocoding run; runTaskUpdateUI reads them.
   */
  private Location[] m_locations;

  private void runTaskGeoLocation() {
    // Geocodes the text in the field, skips "my location", and marks every candidate as source 1.
    // A network IOException shows an alert.
    String address = mSearchTextField.getText().toString();
    if (!address.equalsIgnoreCase(getString(R.string.loc_mylocation))) {
      GoogleGeoTask task = new GoogleGeoTask(SearchActivity.this);
      task.setAddress(address);
      try {
        Location[] result = task.call();
        for (Location location : result) {
          location.source = 1;
        }
        m_locations = result;
        execUI(TASK_UPDATE_UI);
      } catch (IOException e) {
        // we failed with the network connection so let the user know
        showErrorAlert("Uh oh. Minor network issue.", "We couldn't complete your request. Please try again.");
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

  }

  private void runTaskReversGeoLocation() {

    // Geocodes the stored where text rather than the field text. For "my location" with a resolved
    // location it goes straight to the UI step.
    if (!mWhereText.equalsIgnoreCase(getString(R.string.loc_mylocation))) {
      GoogleGeoTask task = new GoogleGeoTask(SearchActivity.this);
      task.setAddress(mWhereText);
      try {
        m_locations = task.execute();
        execUI(TASK_UPDATE_UI);
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else if (mWhereText.equalsIgnoreCase(getString(R.string.loc_mylocation)) && m_location != null) {
      execUI(TASK_UPDATE_UI);
    }
  }

  /*
   * Router function to start the next activity once the location lookup is done.
   */
  private void runTaskUpdateUI() {
    // Location mode: with no candidates it shows an ambiguity alert if the list has more than one
    // row, otherwise a failure alert. With one candidate that is used. With several, the one whose
    // full name equals the typed text is used, ignoring commas, whitespace and case: "austin tx"
    // matches "Austin, TX" because both become "austintx". If none matches, the ambiguity alert
    // shows.
    if (m_isLocSearch) {
      if ((m_locations == null || m_locations.length == 0) && mListView.getCount() > 1) {
        showErrorAlert(getString(R.string.location_request_ambiguous_title),
            String.format(getString(R.string.location_request_ambiguous_info), mWhereText));
      } else if (m_locations == null || m_locations.length == 0) {
        showErrorAlert(getString(R.string.location_request_failed));
      } else if (m_locations.length != 1) {
        Location locationToSend = null;
        String userEnteredLocationText = mWhereText.replaceAll("[,\\s]", "");
        for (Location location : m_locations) {
          String apiResponseText = location.fullName;
          apiResponseText = apiResponseText.replaceAll("[,\\s]", "");
          if (userEnteredLocationText.equalsIgnoreCase(apiResponseText)) {
            locationToSend = location;
            break;
          }
        }
        if (locationToSend == null) {
          showAmbiguousLocationAlert(mWhereText);
          return;
        }
        JSONObject object = constructLocationJSONObject(locationToSend);
        AutoSuggestLocationAdapter a = (AutoSuggestLocationAdapter)m_whereAdapter;
        a.addLocationHistoryItem(object.toString());

        // will be coming from bpp activity
        if (m_isFromBppLocationChange) {
          startBusinessSRPActivity(mWhatText, false);
        } else {
          setResultAndFinish(locationToSend);
        }
      } else {
        JSONObject object = constructLocationJSONObject(m_locations[0]);
        AutoSuggestLocationAdapter a = (AutoSuggestLocationAdapter)m_whereAdapter;
        a.addLocationHistoryItem(object.toString());

        //will be coming from bpp activity
        if (m_isFromBppLocationChange) {
          startBusinessSRPActivity(mWhatText, false);
        } else {
          setResultAndFinish(m_locations[0]);
        }
      }
    } else {

      // Search mode: an empty term is filled from the last results term, and a resolved m_location
      // takes priority over candidates. Any results screen opens only when there is a term and no
      // ypid.
      LocalyticsLogging.getInstance().startTime(1);
      if (TextUtils.isEmpty(mWhatText.trim())) {
        mSearchTextField.setText(Data.srpSession().getLastSearchTerm());
      }
      if (m_location != null) {
        Data.appSession().setLocation(m_location);
        if (!TextUtils.isEmpty(mWhatText.trim()) && !m_hasYpid) {
          startBusinessSRPActivity(mWhatText.trim(), false);
          finish();
        }
      } else if (m_locations != null && m_locations.length != 0) {
        // One candidate is used as it is; several are matched against the where text like the
        // location mode above. With no match the candidates are offered in the list, but only when
        // it has exactly one row. With a ypid the first candidate becomes the session location and
        // nothing more is done.
        if (m_locations.length == 1) {
          updateLocationStartSearch(mWhatText.trim(), m_locations[0]);
        } else {
          Location locationToSend = null;
          if (!m_hasYpid) {
            String userEnteredLocationText = mWhereText.trim().replaceAll("[,\\s]", "");
            for (Location location : m_locations) {
              String apiResponseText = location.fullName;
              apiResponseText = apiResponseText.replaceAll("[,\\s]", "");
              if (userEnteredLocationText.equalsIgnoreCase(apiResponseText)) {
                locationToSend = location;
                break;
              }
            }
            if (locationToSend != null) {
              updateLocationStartSearch(mWhatText.trim(), locationToSend);
            } else {
              showAmbiguousLocationAlert(mWhereText.trim());
              // offer the candidate locations in the list
              if (mListView.getCount() == 1) {
                m_ambiguousLocations.clear();
                m_ambiguousAdapter.clear();
                for (Location location : m_locations) {
                  m_ambiguousLocations.add(location);
                  m_ambiguousAdapter.add(location.fullName);
                }
                setAdapterOnList(m_ambiguousAdapter);
              }
            }
          } else {
            Data.appSession().setLocation(m_locations[0]);
          }
        }
      } else {
        // No location and no candidates: alert, then switch to the where field.
        showErrorAlert(getString(R.string.location_request_failed));
        callAnimatorHelper(true);
      }
    }
  }

  /**
   * Saves the location to history, stores it in the session as source 1, and starts the results
   * screen unless a ypid is pending. The activity finishes in every case.
   */
  private void updateLocationStartSearch(String what, Location locationToSend) {
    JSONObject object = constructLocationJSONObject(locationToSend);
    AutoSuggestLocationAdapter a = (AutoSuggestLocationAdapter)m_whereAdapter;
    a.addLocationHistoryItem(object.toString());
    if (locationToSend != null) {
      locationToSend.source = 1;
      Data.appSession().setLocation(locationToSend);
      if (!m_hasYpid) {
        startBusinessSRPActivity(what, false);
      }
    }
    finish();

  }

  /**
   * Builds the same JSON shape as the history entries: latitude 30.27, longitude -97.74 and name
   * "Austin, TX" give {"suggestion":"Austin, TX","centroid":"30.27,-97.74"}.
   */
  private JSONObject constructLocationJSONObject(Location location) {
    String centroid = location.latitude + "," + location.longitude;
    String address = location.fullName;
    JSONObject object = new JSONObject();
    try {
      object.put("suggestion", address);
      object.put("centroid", centroid);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return object;
  }

  /**
   * Shows the ambiguity message with the location text and switches to the where field so it can
   * be corrected.
   */
  private void showAmbiguousLocationAlert(String location) {
    String title = getString(R.string.location_request_ambiguous_title);
    String ambiguousLocation = getString(R.string.location_request_ambiguous_info);
    showErrorAlert(title, String.format(ambiguousLocation, location));
    callAnimatorHelper(true);
  }

  private void showErrorAlert(String text) {
    showMessageDialog(text);
  }

  private void showErrorAlert(String title, String text) {
    showMessageDialog(title, text);
  }

  /*
   * This gets the lat and long off of the auto-suggest term
   */
  private void geoCodeLocation(AutoSuggestLocation location, String what) {
    if (mWhereText.trim().length() != 0 && !mWhereText.trim().equalsIgnoreCase(getString(R.string.loc_mylocation))) {

      if (m_isLocationFromHomePage) {
        m_location = Data.appSession().getLocation();
      } else if (location != null) {
        try {
          Location loc = new Location();
          String latlng = location.centroid;
          String name = location.address;

          String[] latLng = latlng.split(",");
          String[] data = name.split(",");

          loc.latitude = Double.parseDouble(latLng[0]);
          loc.longitude = Double.parseDouble(latLng[1]);
          if (data.length > 1) {
            loc.city = data[data.length - 2];
            loc.state = data[data.length - 1];
          }
          loc.accurate = false;
          loc.fullName = name;
          loc.source = 3;
          m_location = loc;
        } catch (Exception e) {
          e.printStackTrace();
          showErrorAlert(getString(R.string.location_request_failed));
          return;
        }
      }

      if (m_location != null) {
        Data.appSession().setLocation(m_location);
        if (!m_hasYpid) {
          startBusinessSRPActivity(what, m_isVoiceSearch);
          finish();
        }
      }
    } else {
      // Clearing this sends runTaskCurrentLocation down the TASK_UPDATE_UI route, which starts the
      // search.
      m_updateLatLon = false;
      execBG(TASK_CURRENT_LOCATION);
    }
  }

  private void startBusinessSRPActivity(String what, boolean isVoiceSearch) {
    SRPIntent intent = new SRPIntent(SearchActivity.this);
    // Outside menu mode, gas terms open the gas type of results screen, with no back setting,
    // extras or history.
    if (!m_isMenuSearch && isGasPricesTerm(what)) {
      intent.setSrpTypeGas();
      startActivity(intent);
    } else {
      intent.setBackEnabled(true);
      if (m_isMenuSearch) {
        intent.setMenuSearch(what);
      } else {
        if (isVoiceSearch) {
          intent.setSearchVoiceTerms(what);
        } else {
          intent.setSearchTerm(what);
        }

        // use the default loggingProp7 unless the launching intent supplies one
        String loggingProp7 = getIntent().getStringExtra("loggingProp7");
        if (loggingProp7 == null) {
          loggingProp7 = "name_search_term";
        }

        intent.setLoggingProp7(loggingProp7);
        intent.setLoggingSearchTypeId("0");
      }
      // The results screen learns whether the location came from a suggestion.
      intent.putExtra("IsAutoSuggestSearch", m_isAutoSuggest);
      intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      startActivity(intent);

      // Terms from quick search tiles are not added to the business history.
      if (!m_isQuickSearch) {
        AutoSuggestBusinessAdapter adapter = (AutoSuggestBusinessAdapter)m_whatAdapter;

        adapter.addBusinessHistoryItem(what, null, Data.appSession().getLocation(), m_isMenuSearch);
      }
    }
  }

  /**
   * Exact match after lowercasing and trimming: " Cheap Gas " matches and "gas near me" does not.
   * A null name throws NullPointerException.
   */
  public static boolean isGasPricesTerm(String name) {
    String[] strGasPricesMatch = new String[] { "gas station", "gas stations", "gas", "diesel", "cheap gas", "cheapest gas", "fuel", "gas price", "gas prices",
        "cheap gas price", "cheap gas prices", "cheapest gas price", "cheapest gas prices" };

    String strTermLower = name.toLowerCase().trim();
    for (String aStrGasPricesMatch : strGasPricesMatch) {
      if (strTermLower.equals(aStrGasPricesMatch)) {
        return true;
      }
    }

    return false;
  }

  @Override
  public void onCheckedChanged(RadioGroup group, int checkedId) {
    // The view is cast to Checkable; the id is recorded only when that button is checked and the
    // id is new.
    View rb = group.findViewById(checkedId);
    if (((Checkable)rb).isChecked()) {
      if ((checkedId != m_checkedId)) {
        m_checkedId = checkedId;
      }
    }
  }

  /*
   * Called from the ListView when it has been scrolled.
   */
  @Override
  public void onScroll(AbsListView list, int position, int itemCount, int totalItems) {
  }

  /*
   * Called from the ListView when its scroll state changes. We only care that they scrolled through the list
   */
  @Override
  public void onScrollStateChanged(AbsListView list, int scrollState) {
    // Every state change, including the return to idle, logs one event, so a single scroll logs
    // more than once.
    logADMSPageScrollEvent();
  }

  private void logADMSPageScrollEvent() {
    Bundle bundle = new Bundle();
    bundle.putString("pageName", "search_interface");
    bundle.putString("events", "event74");
    Log.admsImpression(this, bundle);

  }

  /*
   * Log the ADMS dynamic keypad search
   */
  private void logEditorActionADMSClick() {
    Bundle admsBundle = new Bundle();
    // The logged term is the text before the latest edit, not the field's current text.
    admsBundle.putString("prop1", m_userEnteredString);
    admsBundle.putString("eVar1", m_userEnteredString);
    admsBundle.putString("prop6", "101");
    admsBundle.putString("eVar6", "101");
    admsBundle.putString("prop8", "search_interface");
    admsBundle.putString("eVar8", "search_interface");
    admsBundle.putString("prop57", "entered_term");
    Log.admsClick(this, admsBundle);
  }

  /*
   * Log the one click to the Mip
   */
  private void logBPPOneClick(String search, Object... args) {
    // Arguments arrive from runTaskSetLocation as (business, no-business flag, type, position,
    // MyBook flag), and the business may be null. MyBook picks log a different code and no term,
    // and skip the impression log.
    Business business = (Business)args[0];
    String typeOfAutosuggest = (String)args[2];
    Integer position = (Integer)args[3];
    Boolean isMyBook = (Boolean)args[4];
    Bundle bundleAdms = new Bundle();
    bundleAdms.putString("events", LogUtil.getClickEvents(business));
    bundleAdms.putString("prop8", "search_interface");
    bundleAdms.putString("eVar8", "search_interface");
    if (!isMyBook) {
      bundleAdms.putString("prop1", search);
      bundleAdms.putString("eVar1", search);
      bundleAdms.putString("prop6", "448");
      bundleAdms.putString("eVar6", "448");
      bundleAdms.putString("prop57", "autosuggested_term");
      bundleAdms.putString("prop58", typeOfAutosuggest);
      bundleAdms.putString("prop59", String.valueOf(position));
    } else {
      bundleAdms.putString("prop6", "599");
      bundleAdms.putString("eVar6", "599");
    }

    Log.admsClick(this, bundleAdms);
    Bundle bundle = new Bundle();
    if (!isMyBook) {
      bundle.putString("linkType", "448");

    } else {
      bundle.putString("linkType", "599");
      bundle.putString("moi", "105");
    }
    if (business != null) {
      bundle.putParcelable("business", business);
    }
    Log.ypcstClick(this, bundle);

    if (!isMyBook) {
      Bundle bundleImpression = new Bundle();
      bundleImpression.putParcelable("business", business);
      bundleImpression.putString("moi", "105");
      Log.ypcstImpression(this, bundleImpression);
    }
    LocalyticsLogging.getInstance().eventPerformSearchGoToBpp(business, search);
  }

  /**
   * Logs the menu arrow tap to both click logs with the same code.
   */
  private void logMenuArrowClick() {
    Bundle logADMSClick = new Bundle();
    logADMSClick.putString("prop6", "2514");
    logADMSClick.putString("eVar6", "2514");
    logADMSClick.putString("prop8", "search_interface");
    logADMSClick.putString("eVar8", "search_interface");
    Log.admsClick(this, logADMSClick);

    Bundle logYPCSTClick = new Bundle();
    logYPCSTClick.putString("linkType", "2514");
    Log.ypcstClick(this, logYPCSTClick);
  }

  @Override
  public void onSessionChanged(Session session, String property) {
    // A new app location recomputes the search terms once and then stops listening; an invalid
    // location just stops listening. A shortcuts change refreshes the tiles as network driven.
    if (session instanceof AppSession) {
      if (AppSession.LOCATION.equals(property)) {
        session.removeListener(this);
        calculateSearchTerms();
      } else if (AppSession.LOCATION_INVALID.equals(property)) {
        session.removeListener(this);
      }
    } else if (session instanceof SearchSession) {
      if (SearchSession.SHORTCUTS.equals(property)) {
        execUI(TASK_SHORTCUT_UPDATE, true);
      }
    }
  }

  private void hideQuickSearchViews() {
    // Removed only when the list has a header and the tiles were built.
    if (mListView.getHeaderViewsCount() > 0 && mQuickSearchHeader != null) {
      mListView.removeHeaderView(mQuickSearchHeader);
    }
  }

  private void showQuickSearchViews(boolean requestedByNetwork) {
    // Tiles show only for an empty what term outside menu and location modes.
    if (!TextUtils.isEmpty(mWhatText) || m_isMenuSearch || m_isLocSearch) {
      return;
    }

    if (requestedByNetwork) {
      mListView.removeHeaderView(mQuickSearchHeader);
    }

    // Added only when the list has no header at all, so a menu heading blocks the tiles. It is not
    // selectable.
    if (mListView.getHeaderViewsCount() == 0) {
      if (mQuickSearchHeader == null || m_customIconsAdded) {
        createQuickSearchView();
        m_customIconsAdded = false;
      }
      mListView.addHeaderView(mQuickSearchHeader, null, false);
    }
  }

  @SuppressLint("InflateParams")
  private void createQuickSearchView() {
    // Builds four fixed tiles, then one tile per saved shortcut, then an add tile. The add tile's
    // label is one of the two placeholders that onClickQuickSearchItem routes to the add screen.
    mQuickSearchHeader = (ViewGroup)getLayoutInflater().inflate(R.layout.quick_search_container, null, false);
    ViewGroup qsc = (ViewGroup)mQuickSearchHeader.findViewById(R.id.quick_search_carousel);
    qsc.removeAllViews();

    qsc.addView(new QuickSearchGridItem.QuickGridItemBuilder(this, getString(R.string.react_restaurants), R.drawable.ic_quick_gridsearch_restaurants, 2)
        .logString("restaurant").savedItem(true).listener(LogClickListener.get(this)).build());

    qsc.addView(new QuickSearchGridItem.QuickGridItemBuilder(this, getString(R.string.react_atms), R.drawable.ic_quick_gridsearch_atms, 2).logString("atm")
        .savedItem(true).listener(LogClickListener.get(this)).build());

    qsc.addView(new QuickSearchGridItem.QuickGridItemBuilder(this, getString(R.string.react_pizza), R.drawable.ic_quick_gridsearch_pizza, 2).logString("pizza")
        .savedItem(true).listener(LogClickListener.get(this)).build());

    qsc.addView(new QuickSearchGridItem.QuickGridItemBuilder(this, getString(R.string.react_auto_repairs), R.drawable.ic_quick_gridsearch_auto_repair, 2)
        .logString("autorepair").savedItem(true).listener(LogClickListener.get(this)).build());

    boolean hasSavedItems = setupSavedQuickSearchViews(qsc);
    String add = hasSavedItems ? getString(R.string.placeholder_add_item) : getString(R.string.placeholder_save_current_item);
    qsc.addView(new QuickSearchGridItem.QuickGridItemBuilder(this, add, R.drawable.ic_quick_gridsearch_add_new, 2).logString("addnew")
        .listener(LogClickListener.get(this)).build());

    // give every quick search item a fixed width
    int totalWidth = ViewUtil.convertDp(70, SearchActivity.this);
    for (int childAt = 0, childCount = qsc.getChildCount(); childAt < childCount; childAt++) {
      View child = qsc.getChildAt(childAt);
      if (child instanceof QuickSearchGridItem) {
        ViewGroup.LayoutParams params = child.getLayoutParams();
        params.width = totalWidth;
      }
    }
  }

  /**
   * Adds one tile per saved shortcut and returns true when at least one was added; a null or empty
   * list adds nothing.
   */
  private boolean setupSavedQuickSearchViews(ViewGroup qsc) {
    String[] shortcuts = Data.searchSession().getShortcuts();

    boolean added = false;
    if (shortcuts != null && shortcuts.length != 0) {
      for (String shortCut : shortcuts) {
        qsc.addView(new QuickSearchGridItem.QuickGridItemBuilder(this, shortCut, QuickSearchUtils.getQuickSearchIcon(shortCut), 2)
            .logString("categorysearch").savedItem(true).listener(LogClickListener.get(this)).build());
      }
      if (shortcuts.length > 0) {
        added = true;
      }
    }
    return added;
  }

  public void onGoogleLocationResolutionRequired(Status status) {
    try {
      // Request code 9003 is matched in onActivityResult; a failure to send the resolution is
      // ignored.
      status.startResolutionForResult(this, 9003);
    } catch (IntentSender.SendIntentException e) {

    }
  }

  public void onGoogleLocationResolutionSuccess(Status status) {
    // Uses the last known location only when one exists.
    if (getGoogleHelper().getLastLocation() != null) {
      parseGoogleLocation(getGoogleHelper().getLastLocation());
    }
  }

  @Override
  public void onGoogleLocationUpdate(android.location.Location location) {
    parseGoogleLocation(location);
  }

  /**
   * Only the first location update is used. It goes through TASK_CURRENT_LOCATION on the UI route
   * and becomes the session location only if the session has none.
   */
  private void parseGoogleLocation(android.location.Location location) {
    if (m_location == null) {
      m_updateLatLon = false;
      m_location = GoogleUtil.parseGoogleLocation(this, location);

      execBG(TASK_CURRENT_LOCATION);

      if (Data.appSession().getLocation() == null && m_location != null) {
        Data.appSession().setLocation(m_location);
      }
    }
  }
}
