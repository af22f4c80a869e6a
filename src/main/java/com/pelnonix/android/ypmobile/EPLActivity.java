package com.pelnonix.android.ypmobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.pelnonix.android.ypmobile.common.BusinessDetails;
import com.pelnonix.android.ypmobile.common.EventDetails;
import com.pelnonix.android.ypmobile.geolocation.LocationUIHelper;
import com.pelnonix.android.ypmobile.geolocation.LocationUtil;
import com.pelnonix.android.ypmobile.geolocation.YPLocation;
import com.pelnonix.android.ypmobile.geolocation.YPLocationChangeListener;
import com.pelnonix.android.ypmobile.searchbar.SearchBar;
import com.pelnonix.android.ypmobile.searchbar.SearchbarCallback;
import com.pelnonix.android.ypmobile.ui.EPLCouponWidget;
import com.pelnonix.android.ypmobile.ui.EPLCouponWidgetCallback;
import com.pelnonix.android.ypmobile.ui.EPLEventWidgetCallback;
import com.pelnonix.android.ypmobile.ui.EPLEventsWidget;
import com.pelnonix.android.ypmobile.ui.EPLGalleryWidget;
import com.pelnonix.android.ypmobile.ui.ILauncherBarCallback;
import com.pelnonix.android.ypmobile.ui.LauncherBar;
import com.pelnonix.android.ypmobile.ui.QuickStart;
import com.pelnonix.android.ypmobile.util.ViewBackgroundTiler;
import com.pelnonix.android.ypmobile.util.WeatherLoader;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The activity driving the entire EPL feature, including the coupons/events
 * galleries and all the sub activities (SERPs, Details, etc...).
 */
public class EPLActivity extends Activity implements DialogInterface.OnClickListener,
DialogInterface.OnKeyListener, EPLCouponWidgetCallback, EPLEventWidgetCallback, ILauncherBarCallback, SearchbarCallback, View.OnClickListener, YPLocationChangeListener {

  public static final int SYN_GET_COUPON_LISTING = 0;

  /** Don't prefetch coupons or events by default. */
  private static final boolean PREFETCH_ENABLED = false;

  /**
   * Tells the shared dialog click handler which alert its buttons belong to. 0 means no alert has
   * been shown yet.
   */
  private int m_alertType = 0;

  private static final int USE_CACHE_LOCATION_ALERT = 1;
  private static final int ENABLE_LOCATION_ALERT = 2;

  private AlertDialog m_alert = null;
  private ProgressDialog m_throbber = null;
  private int m_numLocationRetries = 0;
  /**
   * With the one-second sleep between attempts, this gives roughly 30 seconds of polling in total.
   */
  private final int m_maxLocationRetries = 30;
  private boolean m_locationCasesHandled = false;
  private boolean m_userAllowedLocation = false;
  private boolean m_userWillEnableLocationSettings = false;
  private boolean m_quickStartShown = false;

  private Handler m_handler;
  private Runnable m_updateViewsRunnable;
  private ResolveLocationTask m_resolveLocationTask;
  private EPLCouponWidget m_couponWidget;
  private EPLEventsWidget m_eventWidget;
  private EPLGalleryWidget m_galleryWidget;
  private RelativeLayout m_pCover;

  /** The previously fetched location or the application default location. */
  private YPLocation m_location;

  /** The launcher bar and overlay. */
  private LauncherBar m_launcherBar;

  /** The searchbar populating the sliding search form. */
  private SearchBar m_searchBar;

  /** An object for caching and displaying the weather. */
  private WeatherLoader m_weatherLoader;

  /** Dirty flag that is true when we should not wait for update interval to requery. */
  private boolean m_isDirty;

  /** Last time the client updated all of the queries. */
  private long m_lastUpdateTime;

  /** Time interval to refresh the page (20 min = 1200000 ms) */
  public static final int UPDATE_INTERVAL = 20*60000;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.setContentView(R.layout.epl);

    YPM.manager.registerForYPLocationChange(this);

    m_handler = new Handler();
    m_isDirty = true;
    m_lastUpdateTime = 0l;

    // Read whether the user allowed location
    if(YPM.manager != null) {
      LocationUtil locUtil = YPM.manager.getLocationUtil();
      if(locUtil != null) {
        m_userAllowedLocation = locUtil.didUserAllowLocation();
      }
    } else {
      finish();
    }

    // The coupon widget
    m_couponWidget = (EPLCouponWidget)findViewById(R.id.epl_coupon_widget);
    m_couponWidget.setCallback(this);
    ViewBackgroundTiler.addRepeatedBackground(getApplicationContext(), R.drawable.epl_item_bg, m_couponWidget);

    // The events widget
    m_eventWidget = (EPLEventsWidget)findViewById(R.id.epl_events_widget);
    m_eventWidget.setCallback(this);
    ViewBackgroundTiler.addRepeatedBackground(getApplicationContext(), R.drawable.epl_item_bg, m_eventWidget);

    // The event gallery widget
    m_galleryWidget = (EPLGalleryWidget)findViewById(R.id.epl_gallery);

    // The cover for the slidey search bar, shown/hidden depending on slidey state
    m_pCover = (RelativeLayout)findViewById(R.id.search_button_cover);
    // The cover starts invisible and is only shown while the search form is expanded.
    m_pCover.setVisibility(View.INVISIBLE);

    // launcher bar
    m_launcherBar = (LauncherBar)findViewById(R.id.epl_launcherbar);
    m_launcherBar.setVisibility(View.VISIBLE);
    m_launcherBar.setCallback(this);

    m_searchBar = new SearchBar(this);
    m_searchBar.setBusinessSearch();
    m_searchBar.setBarForTwoLineHeader();
    m_searchBar.setTwoLineButtons(null, 0);
    m_searchBar.setSearchCallback(this);
    m_searchBar.setTwoLineWeather(true);
    // Expanding the form shows the cover and hides the launcher bar. Collapsing it reverses both.
    SearchbarCallback onExpand = new SearchbarCallback() {
      @Override
      public void run(String what, String where, YPLocation location) {
        m_pCover.setVisibility(View.VISIBLE);
        m_launcherBar.setVisibility(View.GONE);
      }
    };
    SearchbarCallback onCollapse = new SearchbarCallback() {
      @Override
      public void run(String what, String where, YPLocation location) {
        m_pCover.setVisibility(View.INVISIBLE);
        m_launcherBar.setVisibility(View.VISIBLE);
      }
    };
    m_searchBar.setFormExpandAndCollapseCallbacks(onExpand, onCollapse);

    // The weather widget
    LinearLayout weatherView = (LinearLayout)findViewById(R.id.twoLineHeaderWeatherArea);
    weatherView.setOnClickListener(this);
    m_weatherLoader = new WeatherLoader(getApplicationContext(), getPackageName());

    // The runnable used to update all of the views with new data at a specified interval.
    m_updateViewsRunnable = new Runnable() {
      public void run() {
        LinearLayout weatherView = (LinearLayout)EPLActivity.this
        .findViewById(R.id.twoLineHeaderWeatherArea);
        m_weatherLoader.getWeatherInfo(weatherView, m_location);

        // Trigger all the queries
        m_couponWidget.doSearch(m_location, "distance");
        m_eventWidget.doSearch(m_location, "date");

        // Update values
        Time now = new Time();
        now.setToNow();
        // The time is stamped when the queries are started, not when their results arrive.
        m_isDirty = false;
        m_lastUpdateTime = now.toMillis(true);

        // Add the callback again to post in the future
        m_handler.removeCallbacks(this);
        // Removing before reposting leaves exactly one pending refresh, so the runnable repeats
        // every UPDATE_INTERVAL without piling up copies.
        m_handler.postDelayed(this, UPDATE_INTERVAL);
      }
    };

    //
    // Obtain location to load gallery and widgets.
    //
    if (YPM.manager != null) {
      m_location = YPM.manager.getYPLocation();
    } else {
      finish();
    }

    findViewById(R.id.epl_search_container).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        YPM.manager.getClickLogger().submit("1616");
        if(m_location != null)
          m_searchBar.setSearchTerms(null, m_location.getAddress());
        else
          m_searchBar.setSearchTerms(null, null);

        m_searchBar.expandSearchForm();
      }
    });
  }

  /**
   * The main body that refreshes all the views with new information.
   *
   * @see Activity#onResume()
   */
  @Override
  protected void onResume() {
    super.onResume();

    // Drop any pending refresh so the verify path below can post a fresh one without running the
    // refresh twice.
    m_handler.removeCallbacks(m_updateViewsRunnable);

    //
    // Check with run manager to see if there has been a global location change
    //
    YPLocation appLocation = YPM.manager.getYPLocation();
    // An exact comparison of latitude and longitude, so any difference at all replaces the
    // location and forces a requery.
    if (appLocation != null
        && (m_location == null
            || (m_location.getLatitude() != appLocation.getLatitude()
                || m_location.getLongitude() != appLocation.getLongitude()))) {

      //
      // Update to a new location and start downloading data.
      //
      m_location = appLocation;
      m_isDirty = true;
    }

    // Check if we passed the update threshold. Used when the user sends the app
    // to the background and brings it back.
    //
    Time now = new Time();
    now.setToNow();
    long currentTime = now.toMillis(true);
    // Covers the activity sitting in the background past the interval. For example, coming back 25
    // min after the last refresh gives 1500000 ms, which is at least 1200000, so the data is
    // refetched.
    long timeSinceLastUpdate = currentTime - m_lastUpdateTime;
    if (timeSinceLastUpdate >= UPDATE_INTERVAL)
      m_isDirty = true;

    //
    // Show throbber until the location is resolved.
    //
    if (!m_locationCasesHandled) {
      __showDetectingLocationThrobber();
    }
    __verifyLocationAndStartQueries();

    //omni tracking
    YPMHost mgr = YPM.manager;
    if (mgr != null) {
      HashMap<String, String> hashmap = new HashMap<String, String>();
      hashmap.put("pageName", "home");
      hashmap.put("eVar17", "home");
      mgr.getOmniLogger().track(hashmap);
      mgr.getRequestLogger().submit("100", null, null, null, null, null, "true");
    }
  }

  /**
   * Clean up and cancel some of the pending events on
   * the activity.
   * @see Activity#onPause()
   */
  @Override
  protected void onPause() {
    __dismissAlert();
    __dismissThrobber();

    // Collapse the search form and stop the periodic refresh
    m_searchBar.collapseSearchForm();
    m_handler.removeCallbacks(m_updateViewsRunnable);

    //
    // Interrupt location task if it is running.
    //
    if (m_resolveLocationTask != null) {
      // cancel(true) also interrupts the worker thread, which ends its current sleep early.
      if (m_resolveLocationTask.getStatus() != AsyncTask.Status.FINISHED)
        m_resolveLocationTask.cancel(true);
      m_resolveLocationTask = null;
    }
    super.onPause();
  }

  /**
   * Clean up any local variables so we don't leak or anything.
   *
   * @see Activity#onDestroy()
   */
  @Override
  protected void onDestroy() {
    YPM.manager.unregisterForYPLocationChange(this);
    // Pending refreshes are removed before the handler reference is cleared, so a queued run
    // cannot fire after the widgets are cleaned up.
    m_handler.removeCallbacks(m_updateViewsRunnable);
    m_handler = null;
    m_couponWidget.cleanup();
    m_eventWidget.cleanup();
    m_galleryWidget.cleanup();
    m_searchBar.cleanup();
    super.onDestroy();
  }

  @Override
  public void onLowMemory() {
    // Under memory pressure the widgets release their content. The search bar is left alone here.
    m_couponWidget.cleanup();
    m_eventWidget.cleanup();
    m_galleryWidget.cleanup();
    super.onLowMemory();
  }

  /**
   * Verifies location is not null, not unknown and not stale. Starts queries
   * for gallery and widgets.
   */
  private void __verifyLocationAndStartQueries() {
    //
    // First determine location resolution status.
    //
    boolean fetchConfig = false;
    boolean isUnknownLocation = LocationUIHelper.isUnknownLocation(m_location);

    //
    // If m_location still unknown, get latest permanent record.
    //
    if (isUnknownLocation) {
      m_location = YPM.manager.getLocationUtil().getCurrentLocation();
      isUnknownLocation = LocationUIHelper.isUnknownLocation(m_location);
    }

    // The branches below are tested in order. The first two need a known, fresh location and
    // differ only in whether location settings are on.
    boolean locationOn = LocationUtil.isGeoLocationOn(this);
    boolean isStale = LocationUIHelper.isStaleLocation(m_location);

    //
    // If location is known and gps settings is on and permanent record is not stale,
    // proceed to download coupons, events and photos
    //
    if (!isUnknownLocation && locationOn && !isStale) {
      m_locationCasesHandled = true;
      __dismissThrobber();
      YPM.manager.setYPLocation(m_location);
      fetchConfig = true;

    }

    //
    // If location is known and gps setting is disabled and permanent record is not
    // stale, proceed to download coupons, events, photos
    // and use last known location alert
    //
    else if (!isUnknownLocation && !locationOn && !isStale) { 
      __dismissThrobber();

      // Show 'Using Last Known Location' dialog if not already shown
      if (!m_locationCasesHandled) {
        m_locationCasesHandled = true;
        __showUseLastKnownLocationAlert();
      }

      YPM.manager.setYPLocation(m_location);
      fetchConfig = true;
    }

    //
    // Otherwise, if settings disabled, prompt to enable gps
    //
    else if (!locationOn && !m_userWillEnableLocationSettings) {
      // The settings prompt is shown at most once per activity instance. After that, location
      // being off falls through to the manual picker branch.
      m_userWillEnableLocationSettings = true;
      __showTurnOnLocationSettingsAlert();
    }

    //
    // Otherwise, the location is stale, not allowed or disabled.
    // Launch the manual location picker.
    //
    else if (((!isUnknownLocation && isStale) || !m_userAllowedLocation || !locationOn)) {
      if (!m_locationCasesHandled) {
        m_locationCasesHandled = true;
        // Posted at the front of the queue so the picker opens before any refresh or other message
        // already waiting on this handler. The alert extra is added only when the user was never
        // sent through the location-settings prompt.
        m_handler.postAtFrontOfQueue(new Runnable() {
          public void run() {
            Intent intent = new Intent(YPM.manager, LocationSetter.class);
            if (!m_userWillEnableLocationSettings)
              intent.putExtra("LOCATION_SETTER_ALERT_KEY", true);
            YPM.manager.startChildActivity(EPLActivity.this.getResources().getString(R.string.YPM_LOCATION_SETTER), intent, false);
          }
        });
      }
      __dismissThrobber();
    }

    //
    // Update probably timedout, launch manual location picker.
    //
    else if (m_numLocationRetries >= m_maxLocationRetries) {
      if (!m_locationCasesHandled) {
        m_locationCasesHandled = true;
        m_handler.postAtFrontOfQueue(new Runnable() {
          public void run() {
            Intent intent = new Intent(YPM.manager, LocationSetter.class);
            intent.putExtra("LOCATION_SETTER_ALERT_KEY", true);
            YPM.manager.startChildActivity(EPLActivity.this.getResources().getString(R.string.YPM_LOCATION_SETTER), intent, false);
          }
        });
      }
    }
    //
    // Otherwise, keep trying to resolve the location in the background.
    //
    else {
      // Any earlier task is cancelled first so that only one task polls for a fix at a time.
      if (m_resolveLocationTask != null) {
        if (m_resolveLocationTask.getStatus() != AsyncTask.Status.FINISHED)
          m_resolveLocationTask.cancel(true);
        m_resolveLocationTask = null;
      }
      m_resolveLocationTask = new ResolveLocationTask();
      m_resolveLocationTask.execute((Integer[])null);
    }

    //
    // Start initial queries once location is resolve.
    //
    if (fetchConfig) {
      __updateViewsWithNewLocation();

      // Whether to show the quick start guide is decided at most once per activity instance, on
      // the first pass that has a usable location.
      if (!m_quickStartShown) {
        m_quickStartShown = true;

        // Check whether the quick start guide should be shown
        boolean showGuide = QuickStart.shouldShowQuickStart(this);

        // If we are showing the quick start, mark it as shown
        if (showGuide) {
          QuickStart.markQuickStartGuideShown();
          m_handler.post(new Runnable() {
            public void run() {
              Intent intent = new Intent(YPM.manager, QuickStart.class);
              YPM.manager.startChildActivity(EPLActivity.this.getResources()
                  .getString(R.string.YPM_ABOUT_QUICKSTART), intent, false);
            }
          });
        }
      }
    }
  }

  /**
   * After a new location is obtained, this is called to update the view with the
   * queries using the new obtained location.
   */
  private void __updateViewsWithNewLocation() {
    // Check if we need to requery when the query runs
    Time now = new Time();
    now.setToNow();
    long currentTime = now.toMillis(true);
    // On first use m_lastUpdateTime is 0, so the difference is the whole current epoch time and
    // always exceeds the interval. If the last refresh was 5 min ago (300000 ms), the refresh
    // below is posted after 1200000 - 300000 = 900000 ms.
    long timeSinceLastUpdate = currentTime - m_lastUpdateTime;
    if (timeSinceLastUpdate >= UPDATE_INTERVAL)
      m_isDirty = true;

    // Setup all the location information
    m_eventWidget.setLocation(m_location);
    m_couponWidget.setLocation(m_location);
    String addressString = m_location.getAddress();
    m_searchBar.setSearchTerms(null, addressString);
    m_searchBar.setTwoLineText("Near", addressString);

    // Schedule the view update to fill out initial components, the weather updates right after this
    if (m_isDirty)
      m_handler.post(m_updateViewsRunnable);
    else
      m_handler.postDelayed(m_updateViewsRunnable, UPDATE_INTERVAL - timeSinceLastUpdate);
  }

  /**
   * Notify user of last known location.
   */
  private void __showUseLastKnownLocationAlert() {
    __dismissAlert();
    __dismissThrobber();
    m_alertType = USE_CACHE_LOCATION_ALERT;
    m_alert = new AlertDialog.Builder(this).create();
    m_alert.setTitle("Using " + m_location.getAddress());
    m_alert.setMessage(getResources().getString(R.string.location_using_last_known_body));
    m_alert.setButton(DialogInterface.BUTTON_NEGATIVE, "OK", this);
    m_alert.show();
  }

  /**
   * Shows an alert asking the user to turn on location settings.
   */
  private void __showTurnOnLocationSettingsAlert() {
    __dismissAlert();
    __dismissThrobber();
    m_alertType = ENABLE_LOCATION_ALERT;
    m_alert = new AlertDialog.Builder(this).create();
    m_alert.setTitle(getString(R.string.location_off_alert_title));
    m_alert.setMessage(getString((R.string.location_off_alert_message)));
    m_alert.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.location_off_alert_btn_settings), this);
    m_alert.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.location_off_alert_btn_manual), this);
    m_alert.setOnKeyListener(this);
    m_alert.show();
  }

  /**
   * Launches busy throbber.
   */
  private void __showDetectingLocationThrobber() {
    __dismissAlert();
    __dismissThrobber();
    m_throbber = new ProgressDialog(this);
    m_throbber.setIndeterminate(true);
    m_throbber.setMessage(getString(R.string.resolve_location));
    m_throbber.setOnKeyListener(this);
    m_throbber.show();
  }

  private void __dismissAlert() {
    if (m_alert != null) {
      m_alert.dismiss();
      m_alert = null;
    }
  }

  private void __dismissThrobber() {
    if (m_throbber != null) {
      m_throbber.dismiss();
      m_throbber = null;
    }
  }

  public void onLocationChange(YPLocation location) {
    // Location changes are not handled here
  }

  /**
   * Only the weather area in the header is handled by this click listener. Clicks on any other
   * view are ignored.
   */
  public void onClick(View v) {
	  if (v.getId() == R.id.twoLineHeaderWeatherArea) {
		  //omniture tracking
		  HashMap<String, String> hashmap = new HashMap<String, String>();
		  hashmap.put("prop6", "1617");
		  hashmap.put("prop8", "home");
			hashmap.put("eVar6", "1617");
			hashmap.put("eVar8", "home");
		  YPM.manager.getOmniLogger().track(hashmap);
		  YPM.manager.getClickLogger().submit("1617");
		  //start activity
		  Intent intent = new Intent(this, WeatherActivity.class);
		  YPM.manager.startChildActivity(getResources().getString(R.string.YPM_WEATHER_MINI), intent, false);
	  }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      // Try and collapse the form and eat the event, otherwise pass through
      if(m_searchBar.collapseSearchForm())
        return true;
    } else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
      m_searchBar.setSearchTerms(null, m_location.getAddress());
      if(m_searchBar.expandSearchForm())
        return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  public void expandSearchForm() {
    m_searchBar.setSearchTerms(null, m_location.getAddress());
    m_searchBar.expandSearchForm();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
    // 1234 is the speech recognition request
    if (requestCode == 1234 && resultCode == RESULT_OK){      
      ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
      // Only the first, best-ranked match is searched. An empty result list starts nothing.
      if (matches.size() > 0){            
        String bestSearch = matches.get(0);
        Intent intent = new Intent(YPM.manager, BusinessSERPActivity.class);
        intent.putExtra("biz_serp_what", bestSearch);
        intent.putExtra("voice", true);
        intent.putExtra("biz_serp_page_number", 0);
        YPM.manager.startChildActivity(getResources().getString(R.string.YPM_SERP_BIZ), intent, false);
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }
  @Override
  public void onEPLCouponPressed(BusinessDetails business, int categoryID, String category) {

    //omniture tracking
    HashMap<String, String> hashmap = new HashMap<String, String>();
    hashmap.put("prop6", "4");
    hashmap.put("prop8", "home");
    hashmap.put("eVar6", "4");
    hashmap.put("eVar8", "home");
    YPM.manager.getOmniLogger().track(hashmap);

    //click tracking
    YPM.manager.getClickLogger().submit("1584");

    // start activity
    Intent intent = new Intent(this, MultipleBusinessCouponsActivity.class);
    intent.putExtra("category", category);
    YPM.manager.startChildActivity(getResources().getString(R.string.YPM_COUPONS_MULTI_BIZ), intent, false);
  }

  /**
   * Pass the user along to the SERP with the searched data.
   */
  public void onEPLEventPressed(EventDetails event, int categoryID, String categoryCode, String category) {
    Intent intent = new Intent(this, EventSERPActivity.class);
    // A null category, or "all" in any letter case, maps to the full event listing with category
    // code "0".
    if(category != null && !category.equalsIgnoreCase("all")){
      intent.putExtra("event_what", category);
      intent.putExtra("category", categoryCode);
    }else{
      intent.putExtra("event_what", "All Events");
      intent.putExtra("category", "0");
    }
    YPM.manager.startChildActivity(getResources().getString(R.string.YPM_SERP_EVENT), intent, false);
  }

  /**
   * Handles button presses when 'OK' or 'Settings' buttons of a dialog are pressed.
   */
  public void onClick(DialogInterface dialog, int which) {
    // Clicking a button dismisses the dialog, so only the reference is dropped here.
    m_alert = null;
    if (m_alertType == USE_CACHE_LOCATION_ALERT) {

    } else if (m_alertType == ENABLE_LOCATION_ALERT) {

      if (which == DialogInterface.BUTTON_POSITIVE) {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        YPM.manager.startActivityForResult(intent, 11);    	
      }

      if (which == DialogInterface.BUTTON_NEGATIVE) {
        // Choosing manual entry marks the location case as handled, so later verify passes skip
        // the throbber and do not launch the picker a second time.
        m_locationCasesHandled = true;

        Intent intent = new Intent(YPM.manager, LocationSetter.class);
        YPM.manager.startChildActivity(getResources().getString(R.string.YPM_LOCATION_SETTER), intent, false);
      }
    }
  }

  /**
   * Expands the search form with the current address.
   */
  public void onSearchButtonPress() {
    m_searchBar.setSearchTerms(null, m_location.getAddress());
    expandSearchForm();
  }

  /**
   * Finishes the activity when back is pressed on a dialog.
   */
  public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
    // Back on the throbber or the location-off alert closes the whole activity. Returning false
    // still lets the dialog handle the key itself.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      finish();
    }
    return false;
  }

  /**
   * The search bar content was submitted, pass the new data off to the busiesses serp.
   */
  public void run(String what, String where, YPLocation location) {
    // The submitted location becomes the app-wide location as well, so the next onResume sees no
    // change and does not requery.
    m_location = location;
    YPM.manager.setYPLocation(m_location);
    String address = m_location.getAddress();
    m_searchBar.setSearchTerms(null, address);
    m_searchBar.setTwoLineText("Near", address);

    Intent intent = new Intent(YPM.manager, BusinessSERPActivity.class);
    intent.putExtra("biz_serp_what", what);
    intent.putExtra("biz_serp_page_number", 0);
    YPM.manager.startChildActivity(getResources().getString(R.string.YPM_SERP_BIZ), intent, false);
  }

  /**
   * Tries to update the current location with a new gps based fix. Loops there from
   * with a delay between calls until a fix is found or the search times out.
   */
  private class ResolveLocationTask extends AsyncTask<Integer, Integer, YPLocation> {

    private boolean m_cancelledInvoked = false;

    @Override
    protected YPLocation doInBackground(Integer... passed) {
      YPLocation newLocation = null;
      // The loop ends on the first known location, when the shared retry budget runs out, or when
      // the task is cancelled. m_numLocationRetries belongs to the activity and is never reset,
      // so the 30 tries are spread across every task the activity starts, not given to each one.
      while(m_numLocationRetries < m_maxLocationRetries && LocationUIHelper.isUnknownLocation(newLocation) && !isCancelled()) {

        newLocation = YPM.manager.getLocationUtil().getCurrentLocation();

        try {
          // A cancel(true) interrupt only cuts this one-second wait short, because the exception
          // is swallowed and the loop goes on to test its condition.
          Thread.sleep(1000);
        } catch (InterruptedException e) {
          // Ignore...
        }

        m_numLocationRetries++;

      }

      // The fix is handed to onPostExecute, which sets m_location on the UI thread, and not at
      // all once the task is cancelled.
      return newLocation;
    }

    @Override
    protected void onCancelled() {
      m_cancelledInvoked = true;
    }

    @Override
    protected void onPostExecute(YPLocation result) {
      if (!m_cancelledInvoked) {
        // If the loop ended without a fix, m_location may be unknown here. The next verify pass
        // then falls into the retries-exhausted branch.
        m_location = result;
        __verifyLocationAndStartQueries();
      }
    }

    @Override
    protected void onPreExecute() {
      // The throbber is only shown while no location case has been handled yet.
      if (!m_locationCasesHandled)
        __showDetectingLocationThrobber();
    }
  }

}
