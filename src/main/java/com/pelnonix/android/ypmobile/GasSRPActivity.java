/*
 * Shows gas station price results for the session location as a scrollable list paired with a
 * collapsible map. Work is driven by integer task ids sent through execBG and execUI and
 * dispatched in runTask. Id 1 downloads prices into the SRP session, and a GAS_SRP notification
 * from that session queues id 3 to render the list and markers. Id 2 reverse-geocodes the map
 * center for a redo search, id 4 clears and re-downloads, and id 2000 asks the user for a location
 * by hand. m_gasStations is the array behind both the list adapter and the map markers, so
 * m_markersHash values and m_selectedStationIdx index into it and must be rebuilt whenever grade,
 * sort or results change. Open, close and expand callbacks from MapListView move markers, map
 * buttons and the filter bar between a collapsed strip and the full-height map.
 */
package com.pelnonix.android.ypmobile;

import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Point;
import android.os.Bundle;
import androidx.appcompat.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import com.pelnonix.android.task.ActivityResultTask;
import com.pelnonix.android.task.DialogTask;
import com.pelnonix.android.task.Tasks;
import com.pelnonix.android.util.ViewUtil;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.GasPricesRanking;
import com.pelnonix.android.ypmobile.data.GasPricesResult;
import com.pelnonix.android.ypmobile.data.GasStation;
import com.pelnonix.android.ypmobile.data.Location;
import com.pelnonix.android.ypmobile.data.Session;
import com.pelnonix.android.ypmobile.data.session.AppSession;
import com.pelnonix.android.ypmobile.data.session.SRPSession;
import com.pelnonix.android.ypmobile.dialog.EnterManualLocationDialog;
import com.pelnonix.android.ypmobile.enums.ToolbarLogScreen;
import com.pelnonix.android.ypmobile.intent.GasFilterIntent;
import com.pelnonix.android.ypmobile.intent.GasMIPIntent;
import com.pelnonix.android.ypmobile.intent.LocationIntent;
import com.pelnonix.android.ypmobile.intent.SearchIntent;
import com.pelnonix.android.ypmobile.log.Log;
import com.pelnonix.android.ypmobile.log.LogClickListener;
import com.pelnonix.android.ypmobile.task.GoogleReverseGeoTask;
import com.pelnonix.android.ypmobile.task.OpisPricesTask;
import com.pelnonix.android.ypmobile.util.AndroidPermissionManager;
import com.pelnonix.android.ypmobile.util.MapMarkerInfoWindowAdapter;
import com.pelnonix.android.ypmobile.util.UIUtil;
import com.pelnonix.android.ypmobile.view.GasMapMarkerView;
import com.pelnonix.android.ypmobile.view.GasStationListItem;
import com.pelnonix.android.ypmobile.view.InfiniteListView;
import com.pelnonix.android.ypmobile.view.MapListView;

import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * The activity implements the click, list, camera, map, marker, session and map-state listener
 * interfaces itself, so one instance receives every callback handled below.
 */
public class GasSRPActivity extends YPMenuActivity implements
        View.OnClickListener,
        AdapterView.OnItemClickListener,
        GoogleMap.OnCameraChangeListener,
        GoogleMap.OnMapClickListener,
        GoogleMap.OnMarkerClickListener,
        OnMapReadyCallback,
        Session.Listener,
        MapListView.OnMapStateChangeListener {

    /**
     * These set the marker window in mapUpdateMarkersAndZoomIn: it starts four stations before the
     * chosen index and runs nine past that start, so at most ten small markers are on the map at
     * once.
     */
    private final int MAX_BEFORE_MARKERS = 4;
    private final int MAX_AFTER_MARKERS = 5;
    /**
     * checkRedoSearch compares 100 * delta against 40 * span, so the redo button is offered once
     * the camera target moves more than 40% of the fitted bounds' height or width from their
     * center.
     */
    private final double MAP_REDO_SEARCH_PERCENT = 40.0; // this is 40%

    /**
     * Set in onSaveInstanceState so that the onDestroy that follows keeps the gas result in the
     * SRP session, letting onReCreated reuse it instead of downloading again.
     */
    private boolean m_retainData;
    private InfiniteListView m_listView;
    private MapListView m_mapListView;

    private String m_grade = "regular";
    private String m_sort = "distance";
    private String m_errMsg;
    /**
     * Holds the stations for the current grade and sort, taken from m_gasResult. Its indexes are
     * the station indexes used by the adapter, the marker map and the selection; null means there
     * is nothing to show.
     */
    private GasStation[] m_gasStations;
    private GasPricesResult m_gasResult;

    private GoogleMap m_map;
    /**
     * Maps each small map marker to its station index. The enlarged selected marker is kept out of
     * this map and held in m_selectedMarker.
     */
    private HashMap<Marker, Integer> m_markersHash;
    private MapMarkerInfoWindowAdapter m_mapMarkerInfoWindowAdapter;
    /**
     * Index of the station drawn with the big marker, or -1 when none is selected; mapClear resets
     * it.
     */
    private int m_selectedStationIdx = -1;
    private Marker m_selectedMarker;
    /**
     * Measured height of one list row. mapInitFullHeight fills it, and it is used for the map
     * height and the map button margins.
     */
    private int m_listItemHeight;
    /**
     * Bounds the open map was last fitted to; null turns off the redo-search check.
     */
    private LatLngBounds m_cameraStartPos;

    /**
     * Set to 2 by onMapOpened and to 0 by onMapClosed or onMapExpanded. onMapClosed reads it to
     * choose between re-fitting the markers and hiding the filter bar.
     */
    private int m_mapState = 0;

    /**
     * Keeps downloadGasStationsSrp from starting a second download while one is running.
     */
    private boolean m_isDownloading;
    private ListAdapter m_listAdapter;
    /**
     * The one observer the list registered with StationListAdapter; notifyListChanged and
     * notifyListInvalidated call it.
     */
    private DataSetObserver m_listObserver;

    /**
     * Grade and sort picked on the filter screen, sent once with the next page view and then
     * cleared.
     */
    private String m_prop27Logging;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.gas_srp);

        View decorView = getWindow().getDecorView();
        ViewUtil.addOnClickListeners(decorView, LogClickListener.get(this));

        showCoachScreen();

        // The SRP session is watched for the activity's whole life so a finished download reaches
        // onSessionChanged. The app session is watched only while there is no location yet, and
        // onSessionChanged drops that listener after its first location event.
        Data.srpSession().addListener(this);
        if (Data.appSession().getLocation() == null) {
            Data.appSession().addListener(this);
            AndroidPermissionManager.isLocationPermissionEnabled(this);
        }

        m_markersHash = new HashMap<Marker, Integer>();
        m_mapMarkerInfoWindowAdapter = new MapMarkerInfoWindowAdapter(this);

        m_mapListView = (MapListView)findViewById(R.id.map_listview);
        m_mapListView.setOnMapStateChangeListener(this);

        m_listView = m_mapListView.getList();

        View listViewFooter = ((LayoutInflater)getSystemService(
                LAYOUT_INFLATER_SERVICE)).inflate(R.layout.merchant_list_footer, null);
        m_listView.addFooterView(listViewFooter);
        m_listView.setDivider(null);
        m_listView.setOnItemClickListener(this);
        m_listView.end();

        // The list and map stay hidden behind the loading cover until onStationsDownloaded,
        // showNetworkError or showNoResults reveals them.
        m_mapListView.setVisibility(View.GONE);
        findViewById(R.id.loadingCover).setVisibility(View.VISIBLE);

        m_listAdapter = new StationListAdapter();
        m_listView.setAdapter(m_listAdapter);

        // The saved grade and sort replace the field defaults before any download, so
        // getGasStations uses the user's choice.
        m_grade = Data.userSettings().gasGrade().get();
        m_sort = Data.userSettings().gasSort().get();

        // On a first launch without a location, the download waits until the app session reports
        // LOCATION. A recreated activity goes through onReCreated instead.
        if (savedInstanceState == null) {
            if(Data.appSession().getLocation() != null) {
                //We have a location, go ahead and download
                execBG(1);
            }
        }
        else
        {
            onReCreated(savedInstanceState);
        }

        showFilterBar();
        mapInitFullHeight();
        setResult(RESULT_OK);
    }

    @Override
    protected void onResume() {
        super.onResume();

        Toolbar toolbar = getActionBarToolbar();
        toolbar.setTitle(getString(R.string.map_view_title_gas));
        toolbar.setTag(R.id.toolbar_tag_log_screen, ToolbarLogScreen.GAS_SRP_RESULTS);
        // The launching intent decides whether the toolbar shows a back button; if the extra is
        // missing, no button is shown.
        boolean isBackEnabled = getIntent().getBooleanExtra("isBackEnabled", false);
        if(isBackEnabled) {
            enableToolbarBackButton();
        }
    }

    private void showCoachScreen() {
        // The first-time flag is cleared as soon as the coach overlay appears, so the overlay
        // shows only once unless onSaveInstanceState sets the flag back.
        if (Data.appSettings().gasPricesFirstTime().get()) {
            findViewById(R.id.coverBtmTxt).setVisibility(View.VISIBLE);
            findViewById(R.id.coverTopTxt).setVisibility(View.VISIBLE);
            Data.appSettings().gasPricesFirstTime().set(false);
            View coverView = findViewById(R.id.cover);
            coverView.setVisibility(View.VISIBLE);
            coverView.setOnClickListener(this);
        }
    }

    /**
     * Hides both coach texts and the cover, and drops the cover's click listener so it stops
     * catching taps.
     */
    private void onClickCoachScreenCover() {
        findViewById(R.id.coverBtmTxt).setVisibility(View.GONE);
        findViewById(R.id.coverTopTxt).setVisibility(View.GONE);
        findViewById(R.id.cover).setVisibility(View.GONE);
        View coverView = findViewById(R.id.cover);
        coverView.setVisibility(View.GONE);
        coverView.setOnClickListener(null);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // A page view is logged on a fresh start but not while isRecreating reports true, so a
        // recreation is not counted twice.
        if (!isRecreating()) {
            logADMSPageView();
        }
    }

    @Override
    public void onDestroy() {
        Data.appSession().removeListener(this);
        Data.srpSession().removeListener(this);

        // Unless state was saved for recreation, the cached result is dropped so the next visit to
        // this screen starts from a fresh download.
        if (!m_retainData) {
            Data.srpSession().setGasResult(null);
        }

        mapClear();
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        m_retainData = true;

        // If the coach cover is still showing, the flag is set back so the recreated activity
        // shows the cover again.
        if (findViewById(R.id.cover).isShown()) {
            Data.appSettings().gasPricesFirstTime().set(true);
        }
    }

    private void onReCreated(Bundle savedInstanceState) {
        // A cached result is rendered at once; otherwise a known location starts a download. With
        // neither, the app-session listener added in onCreate waits for a location.
        if (Data.srpSession().getGasResult() != null) {
            onStationsDownloaded();
        } else if (Data.appSession().getLocation() != null) {
            execBG(1);
        }
    }

    private void updateFilterBar() {
        // The label shows the grade, a comma, then the sort, each passed through
        // UIUtil.capitalize.
        String grade = UIUtil.capitalize(m_grade);
        String sort = UIUtil.capitalize(m_sort);
        ((TextView) findViewById(R.id.filter_text)).setText(grade + ", " + sort);
    }

    /**** TASKS ****/

    private void downloadGasStationsSrp() {

        Location loc = Data.appSession().getLocation();
        // Without a location there is nothing to search around, and while a download is running
        // its result is already on the way.
        if (loc == null || m_isDownloading) {
            return;
        }

        m_isDownloading = true;
        // Cleared first so an earlier failure does not put up the error screen over a successful
        // new result.
        m_errMsg = null;

        OpisPricesTask task = new OpisPricesTask(this);
        task.setLatitude(loc.latitude);
        task.setLongitude(loc.longitude);

        GasPricesResult result = null;

        try {
            result = task.execute();

            // A result without a station array is stored as null, so showNoResults treats it as
            // empty.
            if (result != null) {
                if (result.gasStations == null) {
                    result = null;
                }
            }

        } catch (UnknownHostException e) {
            // Both error codes lead to the same error screen, because showNetworkError only checks
            // that m_errMsg is set.
            m_errMsg = "network";

        } catch (Exception e) {
            m_errMsg = "misc";
            e.printStackTrace();
        }

        // Stored even when null after a failure. onStationsDownloaded then reads m_errMsg and this
        // value to choose the error, empty or results screen.
        Data.srpSession().setGasResult(result);

        m_isDownloading = false;
    }

    /**
     * Returns true when it has taken over the screen. It shows the list container with the map
     * hidden, swaps the loading cover for the apology text and wires the retry button to onClick.
     */
    private boolean showNetworkError() {
        boolean result = false;
        if (m_errMsg != null) {
            result = true;
            m_mapListView.setVisibility(View.VISIBLE);
            m_mapListView.showMap(false);
            findViewById(R.id.loadingCover).setVisibility(View.GONE);
            TextView tv = (TextView)findViewById(R.id.srpNoResultsTextOne);
            tv.setText("Oops!");
            tv.setTextSize(18);
            TextView detailView = (TextView)findViewById(R.id.srpNoResultsTextTwo);
            detailView.setText("Sorry. We might have hit a little glitch.");
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)
                    detailView.getLayoutParams();
            // Adds a small gap between the two error lines; showNoResults does not reset this
            // margin.
            params.topMargin = ViewUtil.convertDp(2, this);
            View retryView = findViewById(R.id.srpNoResultScreenRetryButton);
            retryView.setVisibility(View.VISIBLE);
            retryView.setOnClickListener(this);

            findViewById(R.id.srpNoResultsLayout).setVisibility(View.VISIBLE);
        }

        return result;
    }

    /**
     * Runs after showNetworkError, so a null result here means the download worked but found
     * nothing, and the retry button is hidden.
     */
    private boolean showNoResults() {
        boolean result = false;

        GasPricesResult newResult = Data.srpSession().getGasResult();

        if (newResult == null) {
            // no results
            result = true;
            m_mapListView.setVisibility(View.VISIBLE);
            m_mapListView.showMap(false);
            findViewById(R.id.loadingCover).setVisibility(View.GONE);
            TextView tv = (TextView)findViewById(R.id.srpNoResultsTextOne);
            tv.setText("Sorry. We tried but found no results.");
            tv.setTextSize(16);

            findViewById(R.id.srpNoResultScreenRetryButton).setVisibility(View.GONE);
            findViewById(R.id.srpNoResultsLayout).setVisibility(View.VISIBLE);
        }

        return result;
    }

    private void onStationsDownloaded() {

        // This method runs as task 3 and from onReCreated. The map is set up first in every case,
        // so onMapReady rebuilds markers even behind the error or empty screen.
        mapSetup();
        if (showNetworkError()) {
            return;
        }

        if (showNoResults()) {
            return;
        }

        m_mapListView.setVisibility(View.VISIBLE);
        findViewById(R.id.loadingCover).setVisibility(View.GONE);

        // The list is invalidated before the new result is read, then told it changed once
        // m_gasStations holds the new array.
        notifyListInvalidated();

        m_gasResult = Data.srpSession().getGasResult();
        if (m_gasResult == null) {
            m_gasStations = null;

        } else {
            m_isDownloading = false;
            // The grade and sort select and order the stations from the full result.
            // onActivityResult repeats this on the cached result without downloading.
            m_gasStations = m_gasResult.getGasStations(m_grade, m_sort);
            notifyListChanged();
        }
    }

    /**
     * Runs as task 2, with the camera target from the redo-search button passed as params[0].
     */
    private void reverseGeoLocation(Object... params) {
        LatLng pos = (LatLng) params[0];

        GoogleReverseGeoTask task = new GoogleReverseGeoTask(this);
        task.setLatitude(pos.latitude);
        task.setLongitude(pos.longitude);

        Location location = null;

        try {
            location = task.execute();
            // If the geocoder returns null, this line throws; the catch absorbs it and the
            // fallback below is used.
            location.fullName = UIUtil.formatAddress(null, location.city, location.state, null);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Fallback label used when geocoding fails, so the search still runs at the map position.
        if (location == null) {
            location = new Location();
            location.fullName = "Current Map Location";
        }

        // The map point always replaces any coordinates the geocoder returned, and the location is
        // marked accurate with source 2.
        location.latitude = pos.latitude;
        location.longitude = pos.longitude;
        location.accurate = true;
        location.source = 2;

        Data.appSession().setLocation(location);

        // Task 4 clears the list and downloads results for the new location.
        execUI(4);
    }

    /**
     * Runs as task 2000 after the app session reports an invalid location.
     */
    private void enterManualLocation(Object... params) {
        try {
            DialogTask dlgTask = new DialogTask(this);

            // Skipped when a dialog is already in the foreground, so repeated events do not stack
            // dialogs.
            if (!dlgTask.isDialogInForeground()) {
                dlgTask.setDialog(EnterManualLocationDialog.class);
                dlgTask.execute();

                // After the dialog task returns, the location picker is opened and its result is
                // awaited.
                ActivityResultTask arTask = new ActivityResultTask(this);
                arTask.setIntent(new LocationIntent(this));

                ActivityResultTask.ActivityResult result = arTask.execute();

                // A chosen location is stored and results are downloaded for it. Cancelling, or
                // returning without data, closes the whole screen because there is nothing to
                // search around.
                if (result.code == RESULT_OK && result.data != null) {
                    Location loc = (Location) result.data.getParcelableExtra("location");
                    Data.appSession().setLocation(loc);
                    execBG(1);

                } else {
                    finish();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void runTask(int task, Object... params) {
        // Dispatches the task ids queued by execBG and execUI; any other id goes to the
        // superclass.
        switch (task) {
            case 1:
                downloadGasStationsSrp();
                break;

            case 3:
                onStationsDownloaded();
                break;

            case 2:
                reverseGeoLocation(params);
                break;

            case 4:
                // Task 4 empties the list and drops the old result before downloading, so old rows
                // are not shown while the new location loads.
                notifyListInvalidated();
                m_gasResult = null;
                m_gasStations = null;
                execBG(1);
                break;

            case 2000:
                enterManualLocation(params);
                break;

            default:
                super.runTask(task, params);
                break;
        }
    }

    /*** END OF TASKS ***/

    /*** NOTIFICATION EVENTS ***/
    @Override
    public void onSessionChanged(Session session, String property) {

        // The app-session listener is removed on the first LOCATION or LOCATION_INVALID event.
        // Later location changes, such as the one reverseGeoLocation makes, are not handled here;
        // that path downloads through task 4 instead.
        if (session instanceof AppSession) {

            if (AppSession.LOCATION.equals(property)) {
                session.removeListener(this);
                execBG(1);

            } else if (AppSession.LOCATION_INVALID.equals(property)) {
                session.removeListener(this);
                execBG(2000);
            }

        } else if (session instanceof SRPSession) {

            if (SRPSession.GAS_SRP.equals(property)) {
                // Any change to the SRP gas result is rendered through task 3.
                execUI(3);
            }
        }
    }
    /*** END OF NOTIFICATION EVENTS ***/

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {

            // 900 is the request code onClick uses to open the filter screen.
            case 900:

                if (resultCode == RESULT_OK) {

                    boolean refresh = false;

                    String grade = data.getStringExtra("grade");
                    // A case-insensitive compare avoids a refresh when only the letter case
                    // differs. A changed value is saved to user settings for later visits.
                    if (grade != null && !grade.equalsIgnoreCase(m_grade)) {
                        m_grade = grade;
                        refresh = true;
                        Data.userSettings().gasGrade().set(m_grade);
                    }

                    String sort = data.getStringExtra("sort");
                    if (sort != null && !sort.equalsIgnoreCase(m_sort)) {
                        m_sort = sort;
                        refresh = true;
                        Data.userSettings().gasSort().set(m_sort);
                    }

                    if (refresh) {
                        // Re-sorts the cached result instead of downloading, then redraws the
                        // list, the filter label and the markers around the first station.
                        m_gasStations = m_gasResult.getGasStations(m_grade, m_sort);
                        notifyListChanged();
                        updateFilterBar();
                        mapUpdateMarkersAndZoomIn(0);
                    }

                    // Recorded on every OK return, changed or not, and sent with the next page
                    // view from onStart.
                    m_prop27Logging = m_grade + "," + m_sort;
                }

                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private Animation showHideFromRightAnimation(View view, boolean movein) {
        // The view slides sideways by its own width. Moving in goes from one width to the right
        // (1.0) to its place (0), moving out does the reverse, and either takes 300 ms.
        float from = movein ? 1.0f : 0;
        float to = movein ? 0 : 1.0f;

        TranslateAnimation move = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, from,
                Animation.RELATIVE_TO_SELF, to,
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0
        );

        move.setStartTime(Animation.START_ON_FIRST_FRAME);
        move.setDuration(300);

        return move;
    }

    /***** HANDLE BUTTON CLICKS ETC. ****/
    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.filter_layout:

                // The filter screen is offered only once there are stations to filter.
                if (m_gasStations == null || m_gasStations.length == 0) {
                    // ignore
                } else {
                    GasFilterIntent intent = new GasFilterIntent(this);
                    // The older filter screen takes and returns the grade and sort read on return.
                    intent.setClass(this, com.pelnonix.android.ypmobile.mip.GasFilterActivity.class);
                    intent.setGrade(m_grade);
                    intent.setSort(m_sort);
                    startActivityForResult(intent, 900);
                    loggingFilterIconClick();
                }

                break;

            case R.id.cover:
                onClickCoachScreenCover();
                break;

            case R.id.srpNoResultScreenRetryButton:
                // Retry returns the screen to its loading state, as set in onCreate, before
                // downloading again.
                findViewById(R.id.srpNoResultsLayout).setVisibility(View.GONE);
                m_mapListView.showMap(true);
                m_mapListView.setVisibility(View.GONE);
                findViewById(R.id.loadingCover).setVisibility(View.VISIBLE);
                execBG(1);
                break;

            case R.id.map_curloc_btn:
                // The camera moves only when the map's my-location layer is on and has a fix;
                // onMapReady turns that layer on only when location permission is granted.
                if (m_map.isMyLocationEnabled()) {
                    android.location.Location mapCurLoc = m_map.getMyLocation();
                    if (mapCurLoc != null) {
                        LatLng llCurLoc = new LatLng(
                                mapCurLoc.getLatitude(),
                                mapCurLoc.getLongitude());
                        m_map.moveCamera(CameraUpdateFactory.newLatLng(llCurLoc));
                    }
                }
                break;
            case R.id.map_redo_search:

                findViewById(R.id.map_curloc_btn).setVisibility(View.GONE);
                findViewById(R.id.map_redo_search).setVisibility(View.GONE);
                findViewById(R.id.loadingCover).setVisibility(View.VISIBLE);

                // The camera listener is detached so camera moves during the refresh do not bring
                // the redo button back. mapUpdateMarkersAndZoomIn attaches it again when the map
                // is open.
                m_map.setOnCameraChangeListener(null);

                // Task 2 reverse-geocodes the current camera center and searches there.
                execBG(2, m_map.getCameraPosition().target);
                break;
            case R.id.map_listview_closebtn:
                m_mapListView.setMapOpen(false);
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    /*** END OF HANDLE BUTTON CLICKS ETC. ***/

    /*** MAP STATE LISTENER ***/
    @Override
    public boolean onMapBarClicked() {
        return true;
    }

    @Override
    public void onMapOpened() {
        View space = m_mapListView.findViewById(R.id.map_listview_spacer);
        space.setVisibility(View.VISIBLE);

        m_mapState = 2;

        if (m_map != null) {
            // The station index is taken as the first visible list position minus one, and markers
            // are drawn in a window around it.
            int oldPosition = m_listView.getFirstVisiblePosition();
            mapUpdateMarkersAndZoomIn(oldPosition-1);

            ImageView mapCenterLocation = (ImageView)findViewById(R.id.map_curloc_btn);
            if (mapCenterLocation.getVisibility() != View.VISIBLE) {
                mapCenterLocation.setVisibility(View.VISIBLE);
                mapCenterLocation.startAnimation(showHideFromRightAnimation(mapCenterLocation,true));
            }

            ImageView mapCollapse = (ImageView)findViewById(R.id.map_listview_closebtn);
            if (mapCollapse.getVisibility() != View.VISIBLE) {
                mapCollapse.setVisibility(View.VISIBLE);
                mapCollapse.startAnimation(showHideFromRightAnimation(mapCenterLocation,true));
            }

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)
                    mapCenterLocation.getLayoutParams();
            // Both bottom margins are measured from the list row height: the location button sits
            // 44 dp above it, and the close button 22 dp below its top edge.
            params.bottomMargin = m_listItemHeight + ViewUtil.convertDp(44, this);
            params = (RelativeLayout.LayoutParams)mapCollapse.getLayoutParams();
            params.bottomMargin = m_listItemHeight - ViewUtil.convertDp(22, this);

            if (m_gasStations != null) {

                // Scrolling by the first child's top offset lines the first visible row up with
                // the top of the list. At position 0, the position and offset are each raised by
                // one so that station 0 is selected. Example: first visible position 3 with top
                // -40 scrolls by -40 and selects station 2.
                int scrollByOffset = m_listView.getChildAt(0).getTop();
                int position = oldPosition;
                if (oldPosition == 0) {
                    scrollByOffset += 1;
                    position += 1;
                }
                m_listView.smoothScrollBy(scrollByOffset, 100);
                Marker marker = findMapMarkerFromPosition(position - 1);
                selectMapMarker(marker, position - 1);
                // The filter bar is hidden while the open map shows a selection.
                hideFilterBar();
            }
        }
    }

    @Override
    public void onMapClosed() {
        View space = m_mapListView.findViewById(R.id.map_listview_spacer);
        space.setVisibility(View.GONE);

        ImageView mapCenterLocation = (ImageView)findViewById(R.id.map_curloc_btn);
        // Each map button slides out only if it is currently showing.
        if (mapCenterLocation.getVisibility() == View.VISIBLE) {
            mapCenterLocation.startAnimation(showHideFromRightAnimation(mapCenterLocation, false));
            mapCenterLocation.setVisibility(View.GONE);
        }

        ImageView mapOpener = (ImageView)findViewById(R.id.map_listview_closebtn);
        if (mapOpener.getVisibility() == View.VISIBLE) {
            mapOpener.startAnimation(showHideFromRightAnimation(mapOpener, false));
            mapOpener.setVisibility(View.GONE);
        }

        ImageView mapRedoSearch = (ImageView)findViewById(R.id.map_redo_search);
        if (mapRedoSearch.getVisibility() == View.VISIBLE) {
            mapRedoSearch.startAnimation(showHideFromRightAnimation(mapOpener, false));
            mapRedoSearch.setVisibility(View.GONE);
        }

        // Closing from the open state re-fits the markers around the first station; closing from
        // state 0 hides the filter bar instead.
        if (m_mapState == 2) {
            mapUpdateMarkersAndZoomIn(0);
        } else if (m_mapState == 0)
            hideFilterBar();

        m_mapState = 0;
    }

    @Override
    public void onMapExpanded() {
        // Expanding shows the filter bar again and resets the state, so a later close from here
        // hides the bar.
        showFilterBar();
        m_mapState = 0;
    }
    /*** END OF MAP STATE LISTENER ***/

    /*** MAP SETUP ***/
    private void mapInitFullHeight() {
        Point point = new Point();
        getWindowManager().getDefaultDisplay().getSize(point);
        int screenHeight = point.y;
        int headerbarHeight = ViewUtil.convertDp(56, this);
        int statusbarHeight = ViewUtil.getStatusBarHeight(this);

        // A throwaway list row is measured to learn one row's height before any real row exists.
        GasStationListItem listItem = new GasStationListItem(this);
        ViewGroup.LayoutParams params = new ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        listItem.setLayoutParams(params);
        ViewUtil.measureAndLayout(listItem);
        m_listItemHeight = listItem.getHeight();
        // The open map fills the screen except for the status bar, the 56 dp toolbar and one list
        // row. Example: a 1920 px screen with a 168 px toolbar, a 72 px status bar and a 300 px
        // row gives a 1380 px map.
        int mapHeight = screenHeight - headerbarHeight - m_listItemHeight - statusbarHeight;

        m_mapListView.setMapHeight(mapHeight);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        m_map = googleMap;

        if (m_map != null) {

            // The map button listeners are attached only now, because their handlers call m_map.
            findViewById(R.id.map_curloc_btn).setOnClickListener(this);
            findViewById(R.id.map_listview_closebtn).setOnClickListener(this);
            findViewById(R.id.map_redo_search).setOnClickListener(this);

            // The my-location layer needs location permission. Its built-in button is hidden
            // because map_curloc_btn does the same job.
            if (AndroidPermissionManager.isLocationPermissionGranted(this)) {
                m_map.setMyLocationEnabled(true);
            }
            m_map.getUiSettings().setMyLocationButtonEnabled(false);

            m_map.setOnMarkerClickListener(this);
            m_map.setOnMapClickListener(this);
            m_map.setInfoWindowAdapter(m_mapMarkerInfoWindowAdapter);

            // Clears any old markers before they are rebuilt below.
            mapShowCurrentLocation(false);

            // An open map goes through the selection logic of onMapOpened; a collapsed one just
            // fits the markers around the first station.
            if (m_mapListView.isMapOpened()) {
                onMapOpened();

            } else {
                mapUpdateMarkersAndZoomIn(0);
            }
        }
    }

    private void mapSetup() {

        SupportMapFragment mapSupportFragment = m_mapListView.getMapSupportFragment();
        // Requested again after every download, so onMapReady rebuilds markers for the new
        // stations.
        mapSupportFragment.getMapAsync(this);
    }

    private void mapClear() {
        // Removes the small markers, the selected marker and the redo-search bounds, leaving no
        // selection. It is called before markers are rebuilt and on destroy.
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
        m_selectedStationIdx = -1;
    }

    private void showFilterBar() {
        View v = findViewById(R.id.filter_layout);
        // The listener and label are refreshed only when the bar returns from hidden.
        if (v.getVisibility() != View.VISIBLE) {
            v.setVisibility(View.VISIBLE);
            findViewById(R.id.filter_layout).setOnClickListener(this);
            updateFilterBar();
        }
    }

    private void hideFilterBar() {
        findViewById(R.id.filter_layout).setVisibility(View.GONE);
    }

    private LatLng mapShowCurrentLocation(boolean moveCamera) {
        // Clears all markers as a side effect and returns the session location as a LatLng, or
        // null when there is no map or no location. With moveCamera set, it centers the camera
        // 0.02 degrees south of the location at zoom 13; both calls in this class pass false.
        LatLng latLng = null;

        if (m_map != null) {
            mapClear();
            Location loc = Data.appSession().getLocation();
            if (loc != null) {
                latLng = new LatLng(loc.latitude, loc.longitude);

                if (moveCamera)
                {
                    LatLng center = new LatLng(loc.latitude - 0.02, loc.longitude);
                    m_map.moveCamera(CameraUpdateFactory.newLatLngZoom(center, 13));
                }
            }
        }

        return latLng;
    }

    private void mapUpdateMarkersAndZoomIn(int selectedIdx) {

        // Rebuilds the small markers for a window of stations around selectedIdx, then fits the
        // camera to those markers plus the user's location.
        if (m_map != null) {

            LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();

            LatLng curLoc = mapShowCurrentLocation(false);
            if (curLoc != null) {
                boundsBuilder.include(curLoc);
            }

            if (m_gasStations != null) {
                GasPricesRanking ranking = m_gasResult.gasRankings;

                // Window example: selectedIdx 7 with 20 stations gives indexes 3 to 12, and
                // selectedIdx 0 gives 0 to 9. With only 6 stations the end is clipped to 5, and an
                // empty array leaves the loop unrun.
                int startIdx = selectedIdx - MAX_BEFORE_MARKERS;
                if (startIdx < 0) {
                    startIdx = 0;
                }

                int endIdx = startIdx + MAX_BEFORE_MARKERS + MAX_AFTER_MARKERS;
                if (endIdx >= m_gasStations.length) {
                    endIdx = m_gasStations.length - 1;
                }

                for (int i = endIdx; i >= startIdx; i--) {

                    GasMapMarkerView markerView = new GasMapMarkerView(this);
                    markerView.setData(ranking, m_gasStations[i], m_grade, false);

                    LatLng markerLatLng = new LatLng(m_gasStations[i].latitude, m_gasStations[i].longitude);

                    Marker mk = m_map.addMarker(
                            new MarkerOptions()
                                    .position(markerLatLng)
                                    .icon(BitmapDescriptorFactory.
                                            fromBitmap(markerView.createBitmap())
                                    )
                                    .visible(true)
                    );

                    // The index is stored so marker clicks and findMapMarkerFromPosition can map a
                    // marker back to its station.
                    m_markersHash.put(mk, i);

                    boundsBuilder.include(markerLatLng);
                }
            }

            int mapWidth = getWindowManager().getDefaultDisplay().getWidth();
            int mapHeight = getWindowManager().getDefaultDisplay().getHeight();

            int statusbarHeight = ViewUtil.getStatusBarHeight(this);
            int headerbarHeight = ViewUtil.convertDp(56, this);
            // Same height calculation as mapInitFullHeight: display height minus the status bar,
            // the 56 dp toolbar and one row.
            mapHeight = mapHeight - (statusbarHeight + headerbarHeight) - m_listItemHeight;

            final LatLngBounds llBounds = boundsBuilder.build();
            int scaledHeight = mapHeight;
            int scaledFactor;
            // The open map is fitted over its full height with 46 dp padding. The collapsed map is
            // fitted as if only a 120 dp strip were showing, with 36 dp padding.
            if (m_mapListView.isMapOpened()) {
                scaledFactor = 46;
                scaledHeight = mapHeight;
            } else {
                scaledFactor = 36;
                scaledHeight = ViewUtil.convertDp(120, this);
            }

            m_map.moveCamera(
                    CameraUpdateFactory.newLatLngBounds(llBounds, mapWidth, scaledHeight,
                            ViewUtil.convertDp(scaledFactor, this)));

            // Center of the fitted bounds, used to cap the zoom; its longitude is also kept by
            // mapMoveCenter.
            double lat = (llBounds.northeast.latitude + llBounds.southwest.latitude) / 2;
            double lng = (llBounds.northeast.longitude + llBounds.southwest.longitude) / 2;

            LatLng startPos = new LatLng(lat, lng);

            float startZoom = m_map.getCameraPosition().zoom;
            // Keeps a single station, or tightly grouped ones, from zooming in past level 13.
            if (startZoom > 13.0f)
                m_map.moveCamera(CameraUpdateFactory.newLatLngZoom(startPos, 13));

            // Only the open map records its bounds and watches camera moves for redo search. The
            // collapsed map is shifted into its strip and ignores camera moves.
            if (m_mapListView.isMapOpened()) {
                m_cameraStartPos = llBounds;
                m_map.setOnCameraChangeListener(this);
            } else {
                mapMoveCenter(mapHeight, scaledHeight, lng);
                m_map.setOnCameraChangeListener(null);
            }
        }
    }

    /**
     * Waits until the map projection reports a laid-out visible region, then moves the camera
     * south so the region fitted for the collapsed strip is centered about scaledHeight/2 below
     * the top of the view.
     */
    private void mapMoveCenter(final int mapHeight, final int scaledHeight, final double centerLng) {
        if (!m_mapListView.isMapOpened()) {

            LatLngBounds visibleBounds = m_map.getProjection().getVisibleRegion().latLngBounds;

            // A visible region with zero latitude on either edge is treated as not laid out yet.
            // In that case the move waits 500 ms and the runnable polls again through
            // mapMoveCenter, which checks isMapOpened each time, so opening the map stops the
            // shift; otherwise the move runs after 1 ms.
            int delay = (visibleBounds.northeast.latitude != 0
                    && visibleBounds.southwest.latitude != 0) ? 1 : 500;

            Tasks.execUIDelayed(new Runnable() {
                @Override
                public void run() {
                    LatLngBounds bigBounds = m_map.getProjection().getVisibleRegion().latLngBounds;
                    if (!
                            (bigBounds.northeast.latitude != 0
                                    && bigBounds.southwest.latitude != 0)) {
                        mapMoveCenter(mapHeight, scaledHeight, centerLng);
                    } else {

                        double bigCenterLat = (bigBounds.northeast.latitude + bigBounds.southwest.latitude) / 2;
                        // deltaLat is half the latitude span times (mapHeight - scaledHeight) /
                        // mapHeight. Example: a span of 0.2 with mapHeight 1380 and scaledHeight
                        // 360 gives 0.2 * 1020 / 2760, about 0.074 degrees.
                        double deltaLat = ((bigBounds.northeast.latitude - bigBounds.southwest.latitude) * (mapHeight - scaledHeight)) / (mapHeight * 2.0);

                        LatLng center = new LatLng(bigCenterLat - deltaLat, centerLng);
                        m_map.moveCamera(CameraUpdateFactory.newLatLng(center));
                    }
                }
            }, delay);
        }
    }

    private void showBusinessAsTopmostInList(int stationIdx) {
        // Scrolls the list so the given index becomes the top row.
        m_listView.setSelection(stationIdx);
    }

    private void selectMapMarker(Marker marker, int stationIdx) {

        // Nothing is redrawn until a result exists. A small marker passed in is removed from the
        // map and the hash so the big one can replace it; when the station is outside the window,
        // marker is null and only the big marker is added.
        if (m_gasResult != null) {
            if (marker != null) {
                m_markersHash.remove(marker);
                marker.remove();
            }

            GasPricesRanking ranking = m_gasResult.gasRankings;

            // The previous selection goes back to the small style and into m_markersHash, so it
            // can be clicked again.
            if (m_selectedMarker != null && m_selectedStationIdx >= 0) {
                m_selectedMarker.remove();
                GasStation station = m_gasStations[m_selectedStationIdx];

                GasMapMarkerView markerView = new GasMapMarkerView(this);
                markerView.setData(ranking, station, m_grade, false);

                Marker mk = m_map.addMarker(
                        new MarkerOptions()
                                .position(new LatLng(station.latitude, station.longitude))
                                .icon(BitmapDescriptorFactory.
                                        fromBitmap(markerView.createBitmap())
                                )
                                .visible(true)
                );

                m_markersHash.put(mk, m_selectedStationIdx);
            }

            GasStation station = m_gasStations[stationIdx];

            GasMapMarkerView markerView = new GasMapMarkerView(this);
            // Passing true asks GasMapMarkerView for the enlarged style. The big marker stays out
            // of m_markersHash, which sends clicks on it to the first branch of onMarkerClick.
            markerView.setData(ranking, station, m_grade, true);

            m_selectedMarker = m_map.addMarker(
                    new MarkerOptions()
                            .position(new LatLng(station.latitude, station.longitude))
                            .icon(BitmapDescriptorFactory.
                                    fromBitmap(markerView.createBitmap())
                            )
                            .visible(true)
            );

            m_selectedStationIdx = stationIdx;

            ensureBigMarkerZOrder();
        }
    }

    private Marker findMapMarkerFromPosition(int position) {
        // Linear scan for the small marker with this station index. Returns null when the station
        // is outside the current marker window or is the selected one.
        int markerPos = position;

        Set<Map.Entry<Marker, Integer>> set = m_markersHash.entrySet();

        Iterator<Map.Entry<Marker, Integer>> it = set.iterator();

        while (it.hasNext()) {
            Map.Entry<Marker, Integer> item = it.next();
            if (item.getValue() == markerPos) {
                return item.getKey();
            }
        }

        return null;
    }

    private void ensureBigMarkerZOrder() {
        // Called after every selection and for clicks on markers outside m_markersHash, so
        // m_selectedMarker must already be set.
        m_selectedMarker.setTitle("");
        m_selectedMarker.showInfoWindow();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // this is a hack to make the big marker the top z'order
        if (!m_markersHash.containsKey(marker)) {
            // A marker outside m_markersHash, such as the big one, only has its order restored. A
            // small marker scrolls the list to its station, then either selects it on the open map
            // or opens the collapsed map. Returning true consumes the click, so the map's default
            // marker behaviour does not run.
            ensureBigMarkerZOrder();
        } else {
            int mkIdx = m_markersHash.get(marker);
            if (mkIdx < 0) {
                ensureBigMarkerZOrder();
            } else {

                showBusinessAsTopmostInList(mkIdx);

                if (m_mapListView.isMapOpened())
                    selectMapMarker(marker, mkIdx);
                else
                    m_mapListView.setMapOpen(true);

            }
        }
        return true;
    }

    @Override
    public void onMapClick(LatLng latLng) {
        // A tap on the collapsed map opens it; taps on the open map do nothing.
        if (!m_mapListView.isMapOpened())
            m_mapListView.setMapOpen(true);
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        LatLng target = cameraPosition.target;
        checkRedoSearch(target);
    }

    private void checkRedoSearch(LatLng newLatLng) {

        // Runs for camera moves on the open map and measures how far the camera target has moved
        // from the center of m_cameraStartPos, relative to that box's span.
        if (m_cameraStartPos != null && m_mapListView.isMapOpened()) {

            double startLat = (m_cameraStartPos.northeast.latitude +
                    m_cameraStartPos.southwest.latitude) / 2;

            double startLng = (m_cameraStartPos.northeast.longitude +
                    m_cameraStartPos.southwest.longitude) / 2;

            double origLatSpan = Math.abs(m_cameraStartPos.northeast.latitude -
                    m_cameraStartPos.southwest.latitude);

            double origLngSpan= Math.abs(m_cameraStartPos.northeast.longitude -
                    m_cameraStartPos.southwest.longitude);

            double latDelta = Math.abs(newLatLng.latitude - startLat);
            double lngDelta = Math.abs(newLatLng.longitude - startLng);

            // Example: bounds from latitude 33.95 to 34.05 have a span of 0.1 around 34.0. A
            // target at 34.05 gives 100 * 0.05 = 5 against 40 * 0.1 = 4, so the button appears.
            if ((100 * latDelta) > (MAP_REDO_SEARCH_PERCENT * origLatSpan)
                    || (100 * lngDelta) > (MAP_REDO_SEARCH_PERCENT * origLngSpan)) {

                ImageView redoButton = (ImageView)findViewById(R.id.map_redo_search);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)
                        redoButton.getLayoutParams();
                // The button is placed 110 dp above the list row. It slides in only if it was
                // hidden, and it stays visible until a redo click or closing the map hides it.
                params.bottomMargin = m_listItemHeight + ViewUtil.convertDp(110, this);

                if (redoButton.getVisibility() != View.VISIBLE) {
                    redoButton.setAnimation(showHideFromRightAnimation(redoButton,true));
                    redoButton.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /*** END OF MAP SETUP ***/

    /*** LIST ROW CLICKED ***/

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

        GasStation biz = null;

        // the footer row has no station behind it
        if (m_gasStations != null && position >= 0 && position < m_gasStations.length) {
            biz = m_gasStations[position];
        }

        // Opens the station detail screen with the result's rankings and logs the click.
        if (biz != null) {
            startActivity(new GasMIPIntent(this, biz, m_gasResult.gasRankings));
            gasListingClickLogging();
        }
    }

    /*** END RESPONSE TO LIST ROW CLICK ***/

    /* SUPPORT FOR THE LIST ADAPTER */

    private class StationListAdapter implements ListAdapter {


        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public boolean isEmpty() {
            return getCount() == 0;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver dataSetObserver) {
            // Keeps only the most recent observer; every list notification in this class goes
            // through m_listObserver.
            m_listObserver = dataSetObserver;
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {
            // Clears the field whichever observer is passed in.
            m_listObserver = null;
        }

        @Override
        public int getCount() {
            // The row count follows m_gasStations directly, so it changes as soon as the array is
            // swapped; notifyListChanged then tells the list.
            return m_gasStations != null ? m_gasStations.length : 0;
        }

        @Override
        public Object getItem(int position) {
            // Items and ids are not used; getView reads m_gasStations by position instead.
            return null;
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
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            View v = convertView;

            // Reuses a recycled row when there is one, otherwise builds a new GasStationListItem.
            if (v == null) {
                v = new GasStationListItem(GasSRPActivity.this);
            }

            if (m_gasStations == null)
                return v;

            try {
                // An out-of-range position is logged and the row is returned without data.
                GasStation biz = m_gasStations[position];
                if (v instanceof GasStationListItem) {
                    ((GasStationListItem) v).setData(m_gasResult, biz, m_grade, false);
                }
            } catch (IndexOutOfBoundsException ie) {
                ie.printStackTrace();
            }

            return v;
        }

        @Override
        public int getItemViewType(int position) {
            // Position 0 reports its own view type out of the two declared, although every row is
            // built the same way.
            switch (position) {
                case 0:
                    return 0;
                default:
                    return 1;
            }
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }
    }

    /**** END SUPPORT FOR THE LIST ADAPTER ***/

    private void notifyListChanged() {
        // Does nothing until the list has registered its observer.
        if (m_listObserver != null) {
            m_listObserver.onChanged();
        }
    }

    private void notifyListInvalidated() {
        if (m_listObserver != null) {
            m_listObserver.onInvalidated();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        // The hardware search key opens the search screen and consumes the event.
        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            startActivity(new SearchIntent(this));
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }


    /* ADMS AND YPCST LOG METHODS */
    private void gasListingClickLogging() {
        // A gas listing click sends its code to ADMS as prop6/eVar6, with the page name as
        // prop8/eVar8, and to ypcst as linkType.
        Bundle adms = new Bundle();
        adms.putString("prop6", "527");
        adms.putString("eVar6", "527");
        adms.putString("prop8", "search_results_gas");
        adms.putString("eVar8", "search_results_gas");
        Log.admsClick(this, adms);
        Bundle ypcst = new Bundle();
        ypcst.putString("linkType", "527");
        Log.ypcstClick(this, ypcst);
    }

    private void logADMSPageView() {
        Bundle adms = new Bundle();
        adms.putString("pageName", "search_results_gas");
        // The filter choice is sent once, then cleared so later page views leave it out.
        if (m_prop27Logging != null) {
            adms.putString("prop27", m_prop27Logging);
            m_prop27Logging = null;
        }
        Log.admsPageView(this, adms);
    }

    private void loggingFilterIconClick() {
        Bundle adms = new Bundle();
        // Same structure as gasListingClickLogging, using the filter icon's code.
        adms.putString("prop6", "1839");
        adms.putString("eVar6", "1839");
        adms.putString("prop8", "search_results_gas");
        adms.putString("eVar8", "search_results_gas");
        Log.admsClick(this, adms);
        Bundle ypcst = new Bundle();
        ypcst.putString("linkType", "1839");
        Log.ypcstClick(this, ypcst);
    }
}
