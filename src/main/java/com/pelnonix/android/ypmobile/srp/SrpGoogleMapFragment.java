/*
 * Shows search results as markers on a Google map inside the results screen, and reports map
 * actions to the hosting activity, which must implement OnMapActionsListener. The host passes a
 * view model and map height through newInstance. onCreate registers this fragment with the model,
 * so onUpdateMapView rebuilds markers around the visible list position and fits the camera to
 * them. The marker-to-position map links each pin back to its list item for taps and icon swaps.
 * Camera moves far from the recorded start bounds ask the host to show a redo-search button, and
 * location centering goes through permission checks and GoogleHelper's location flow.
 */
package com.pelnonix.android.ypmobile.srp;

import android.content.Context;
import android.content.IntentSender;
import android.graphics.Point;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.pelnonix.android.data.DataBlob;
import com.pelnonix.android.libhelper.google.GoogleHelper;
import com.pelnonix.android.libhelper.google.IGoogleLocationListener;
import com.pelnonix.android.util.ViewUtil;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.data.Business;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.GasPricesRanking;
import com.pelnonix.android.ypmobile.data.GasStation;
import com.pelnonix.android.ypmobile.data.Location;
import com.pelnonix.android.ypmobile.log.SRPLogging;
import com.pelnonix.android.ypmobile.srp.listeners.SrpUpdateMapViewListener;
import com.pelnonix.android.ypmobile.util.AndroidPermissionManager;
import com.pelnonix.android.ypmobile.util.GoogleUtil;
import com.pelnonix.android.ypmobile.util.IAndroidPermissionListener;
import com.pelnonix.android.ypmobile.view.GasMapMarkerView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class SrpGoogleMapFragment extends Fragment implements
    GoogleMap.OnCameraChangeListener,
    GoogleMap.OnMarkerClickListener,
    OnMapReadyCallback,
    IGoogleLocationListener,
    SrpUpdateMapViewListener {

  /**
   * Percentage of the start bounds' span that the camera centre must move in latitude or longitude
   * before redo search is offered; 20 means one fifth.
   */
  private final double MAP_REDO_SEARCH_PERCENT = 20;
  /**
   * Maps each placed marker to its index in mSrpListItems; addMarkerInternal fills it,
   * onMarkerClick and setGasMarkerIcon read it, clearMap empties it.
   */
  private HashMap<Marker, Integer> mMarkersHash;
  /**
   * Set when a business marker gets the large icon on an expanded map, so at most one marker per
   * rebuild starts out large.
   */
  private boolean isInitialMarkerSelected = false;

  private GoogleMap mGoogleMap;
  private SupportMapFragment mSupportMapFragment;
  /**
   * Marker currently drawn large; onMarkerClick shrinks it when another is tapped, and clearMap
   * resets it to null.
   */
  private Marker lastSelectedMarker;
  private GoogleHelper mGoogleHelper;

  private BitmapDescriptor mSmallMarkerIcon;
  private BitmapDescriptor mLargeMarkerIcon;

  /**
   * Map height in pixels from the arguments; used as the fit height only while the map is
   * expanded.
   */
  private int mMapHeight;
  private Unbinder viewUnbinder;

  private SrpViewModel mSrpViewModel;
  /**
   * Visible bounds recorded once the camera fit settles; checkRedoSearch measures movement against
   * it.
   */
  private LatLngBounds m_cameraStartPos;
  OnMapActionsListener mCallback;

  public interface OnMapActionsListener {
    void onMarkerClickListener(int position);
    void onHideLoadingDialog();
    void onMapExpandListener();
    void onShowRedoSearchButton();
    void onMapUpdated(boolean isMapExpanded);
    void onPlayServicesNeedsUpdate();
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    try {
      // A host that does not implement the interface fails here with a message naming the
      // activity.
      mCallback = (OnMapActionsListener) getActivity();
    } catch (ClassCastException e) {
      throw new ClassCastException(getActivity().toString() + " must implement OnMapActionsListener");
    }
  }

  public static SrpGoogleMapFragment newInstance(SrpViewModel srpViewModel, int mapHeight) {
    SrpGoogleMapFragment srpGoogleMapFragment = new SrpGoogleMapFragment();
    Bundle args = new Bundle();
    args.putParcelable("srp_view_model", srpViewModel);
    args.putInt("map_height", mapHeight);
    srpGoogleMapFragment.setArguments(args);
    return srpGoogleMapFragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Only newInstance supplies these arguments; onMapReady, addMarkers and mapMoveCamera read
    // mSrpViewModel without a null check.
    if (getArguments() != null && getArguments().containsKey("srp_view_model")) {
      mSrpViewModel = getArguments().getParcelable("srp_view_model");
      if (mSrpViewModel != null) {
        // After this, the view model drives marker rebuilds by calling onUpdateMapView.
        mSrpViewModel.setUpdateMapViewListener(this);
      }
      mMapHeight = getArguments().getInt("map_height");
    }
    mMarkersHash = new HashMap<>();
    mGoogleHelper = GoogleHelper.getInstance(getContext());
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.srp_google_map, container, false);
    viewUnbinder = ButterKnife.bind(this, view);
    mSupportMapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
    // mGoogleMap stays null until onMapReady runs, so addMarkers and the listener methods do
    // nothing before then.
    mSupportMapFragment.getMapAsync(this);
    return view;
  }

  @Override
  public void onStart() {
    // Connecting here and disconnecting in onStop ties the API client to the visible lifetime.
    mGoogleHelper.getGoogleApiClient().connect();
    super.onStart();
  }

  @Override
  public void onStop() {
    mGoogleHelper.getGoogleApiClient().disconnect();
    super.onStop();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    viewUnbinder.unbind();
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Marker icons are created only when Play services are available. Otherwise the host is told
    // and an error dialog is shown with request code 0, and both icons stay null.
    if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getActivity())
        == ConnectionResult.SUCCESS) {
      mSmallMarkerIcon = BitmapDescriptorFactory.fromResource(R.drawable.marker_small);
      mLargeMarkerIcon = BitmapDescriptorFactory.fromResource(R.drawable.marker_large);
    } else {
      mCallback.onPlayServicesNeedsUpdate();
      GoogleApiAvailability.getInstance().getErrorDialog(
          getActivity(),
          GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getActivity()),
          0)
          .show();
    }
  }

  @Override
  public void onMapReady(GoogleMap googleMap) {
    mGoogleMap = googleMap;
    mGoogleMap.getUiSettings().setMapToolbarEnabled(false);
    // The location dot appears only with permission. Its built-in button is hidden, so centring
    // goes through centerToMyLocation.
    if (AndroidPermissionManager.isLocationPermissionGranted(getActivity())) {
      try {
        mGoogleMap.setMyLocationEnabled(true);
      } catch (SecurityException ex) {
        ex.printStackTrace();
      }
      mGoogleMap.getUiSettings().setMyLocationButtonEnabled(false);
    }
    // A collapsed map takes no gestures; a tap on it asks the host to expand instead.
    enableMapScrolling(mSrpViewModel.mIsMapExpanded);
    mGoogleMap.setOnMarkerClickListener(this);
    mGoogleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
      @Override
      public void onMapClick(LatLng latLng) {
        if (!mSrpViewModel.mIsMapExpanded) {
          mCallback.onMapExpandListener();
        }
      }
    });
  }

  private void clearMap() {
    // Removes each tracked marker, then clears anything else on the map, and resets selection and
    // the redo baseline. checkRedoSearch stays silent until the next camera fit ends.
    Set<Marker> markerKeySet = mMarkersHash.keySet();
    Iterator<Marker> it = markerKeySet.iterator();
    while (it.hasNext()) {
      Marker item = it.next();
      item.remove();
    }
    mGoogleMap.clear();
    mMarkersHash.clear();
    isInitialMarkerSelected = false;
    lastSelectedMarker = null;
    m_cameraStartPos = null;
  }

  /**
   * Draws markers for a window of list items around visiblePosition and fits the camera to them.
   * Example with 30 items and visiblePosition 12: maxNext becomes 17, items 12 to 17 are added
   * forward, then 11, 10, 9 and 8 backward, for 10 in all. With visiblePosition 0, maxNext is
   * raised from 5 to 11 and items 0 to 11 are added. Counts are of positions tried, so unmappable
   * items still use up the limit.
   */
  public void addMarkers(int visiblePosition) {
    if (mSrpViewModel.mSrpListItems != null && mSrpViewModel.mSrpListItems.size() > 0 && mGoogleMap != null) {
      clearMap();
      int startPosition = 0; // Each add markers should start from 0th pos.
      int totalMarker = 0;
      int maxMarker = 10;
      int maxNext = 0;
      LatLngBounds.Builder builder = new LatLngBounds.Builder();

      // Including the user's location in the bounds keeps it on screen after the fit.
      Location loc = Data.appSession().getLocation();
      if (loc != null) {
        LatLng curLocation = new LatLng(loc.latitude, loc.longitude);
        builder.include(curLocation);
      }

      if (visiblePosition > 0){
        startPosition = visiblePosition; // Set start position from current index.
      }

      // Adjusting total items if its more than list size.
      maxNext = startPosition + 5;
      // Clamps to the last index; with 4 items and start 0, maxNext becomes 3.
      if (maxNext >= mSrpViewModel.mSrpListItems.size()) {
        maxNext = mSrpViewModel.mSrpListItems.size() - 1;
      }
      // Near the top of the list, extend the range to the first maxMarker + 1 items.
      if (maxNext - maxMarker <= 1) {
        // Example: visiblePosition 3 gives maxNext 8; 8 - 10 is at most 1, so maxNext becomes 11.
        maxNext = 1 + maxMarker;
        if (maxNext >= mSrpViewModel.mSrpListItems.size()) {
          maxNext = mSrpViewModel.mSrpListItems.size() - 1;
        }
      }

      // Add next marker first.
      for (int position = startPosition; position != -1 && position <= maxNext; position++) {
        addMarkerInternal(position, builder);
        ++totalMarker;
      }
      int position = startPosition - 1; // Start from prev-item.

      // Add prev Marker. Iterate from start position to total markers.
      for (; position >= 0 && totalMarker < maxMarker; totalMarker++, position--) {
        addMarkerInternal(position, builder);
      }
      mapMoveCamera(builder);

      // On a new search in an expanded map, the marker made large in addMarkerInternal is reported
      // to the host as if it were tapped.
      if (mSrpViewModel.mIsNewSearch && mSrpViewModel.mIsMapExpanded && lastSelectedMarker != null) {
        mCallback.onMarkerClickListener(mMarkersHash.get(lastSelectedMarker));
      }
    }
  }

  /**
   * Adds one marker for the item at position and widens the bounds. Gas searches draw a rendered
   * price bitmap in its small form. Business listings get the stock icons, and other items add
   * nothing.
   */
  private void addMarkerInternal(final int position, LatLngBounds.Builder builder) {

    List<DataBlob> mapListItems = mSrpViewModel.mSrpListItems;
    DataBlob blob = mapListItems.get(position);

    if (mSrpViewModel.mSearchParameters.isGasSrp()) {
      // In a gas search every item is cast to GasStation; any other item type throws here.
      GasStation gasStation = (GasStation) blob;
      GasPricesRanking ranking = Data.srpSession().getGasRankings();
      // Without gas rankings no gas marker is drawn and the bounds are not widened.
      if (gasStation != null && ranking != null) {
        LatLng markerLatLng = new LatLng(gasStation.latitude, gasStation.longitude);
        GasMapMarkerView markerView = new GasMapMarkerView(getActivity());
        markerView.setData(ranking, gasStation, Data.userSettings().gasGrade().get(), false);
        Marker marker = mGoogleMap.addMarker(new MarkerOptions().position(markerLatLng)
            .icon(BitmapDescriptorFactory.fromBitmap(markerView.createBitmap()))
            .visible(true));
        mMarkersHash.put(marker, position);
        builder.include(markerLatLng);
      }
    } else if (mSrpViewModel.isBusinessListing(blob)) {
      Business business = (Business) blob;
      if (business != null && business.mappable) {
        LatLng markerLatLng = new LatLng(business.latitude, business.longitude);
        MarkerOptions markerOptions = new MarkerOptions().position(markerLatLng).visible(true);
        Marker marker = mGoogleMap.addMarker(markerOptions);

        BitmapDescriptor mBitmapDescriptor;
        // The first business marker placed on an expanded map is drawn large and becomes the
        // selection; every other one is small.
        if (!isInitialMarkerSelected && mSrpViewModel.mIsMapExpanded) {
          mBitmapDescriptor = mLargeMarkerIcon;
          isInitialMarkerSelected = true;
          lastSelectedMarker = marker;
        } else {
          mBitmapDescriptor = mSmallMarkerIcon;
        }
        marker.setIcon(mBitmapDescriptor);

        mMarkersHash.put(marker, position);
        builder.include(markerLatLng);
      }
    }
  }

  /**
   * Animates the camera to fit the collected bounds. The width is the display width; height and
   * padding are the stored map height with 72dp when expanded, or 200dp with 29dp when collapsed.
   * Building bounds with no points included throws, so then the camera does not move and
   * m_cameraStartPos stays null.
   */
  private void mapMoveCamera(LatLngBounds.Builder builder) {
    int mapWidth;
    int mapHeight;
    int padding;
    Point size = new Point();
    getActivity().getWindowManager().getDefaultDisplay().getSize(size);
    mapWidth = size.x;
    LatLngBounds mLatLngBounds = null;
    try {
      mLatLngBounds = builder.build();
    } catch (Exception e) {
      e.printStackTrace();
    }

    if (mLatLngBounds != null) {
      if (mSrpViewModel.mIsMapExpanded) {
        mapHeight = mMapHeight;
        padding = ViewUtil.convertDp(72, getActivity());
      } else {
        mapHeight = ViewUtil.convertDp(200, getActivity());
        padding = ViewUtil.convertDp(29, getActivity());
      }
      // Midpoint of the bounds; for example latitudes 34.2 and 34.0 give 34.1. It is the centre
      // for the zoom-out step below.
      double lat = (mLatLngBounds.northeast.latitude + mLatLngBounds.southwest.latitude) / 2;
      double lng = (mLatLngBounds.northeast.longitude + mLatLngBounds.southwest.longitude) / 2;
      final LatLng startPos = new LatLng(lat, lng);
      mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(mLatLngBounds, mapWidth, mapHeight,
          padding), new GoogleMap.CancelableCallback() {
        @Override
        public void onFinish() {
          // On a collapsed map, a fit closer than zoom 13, such as around a single point, is
          // pulled back to zoom 13 on the bounds centre. Every path, finished or cancelled, ends
          // by recording the redo baseline.
          if (mGoogleMap.getCameraPosition().zoom > 13f && !mSrpViewModel.mIsMapExpanded) {
            mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(startPos, 13),
                new GoogleMap.CancelableCallback() {
                  @Override
                  public void onFinish() {
                    captureCameraStartPos();
                  }

                  @Override
                  public void onCancel() {
                    captureCameraStartPos();
                  }
                });
          } else {
            captureCameraStartPos();
          }
        }

        @Override
        public void onCancel() {
          captureCameraStartPos();
        }
      });
    }
  }

  private void captureCameraStartPos() {
    // Records the visible region after the fit, not the requested bounds, because padding and the
    // zoom cap change what is shown.
    m_cameraStartPos = mGoogleMap.getProjection().getVisibleRegion().latLngBounds;
  }

  public void addCameraChangeListener() {
    if (mGoogleMap != null) {
      mGoogleMap.setOnCameraChangeListener(this);
    }
  }

  public void removeCameraChangeListener() {
    if (mGoogleMap != null) {
      mGoogleMap.setOnCameraChangeListener(null);
    }
  }

  public LatLng getCurrentMapLatLng() {
    // Returns null until onMapReady has run.
    return mGoogleMap != null ? mGoogleMap.getCameraPosition().target : null;
  }

  @Override
  public void onUpdateMapView(int startPos, int endPos, int visibleItemPosition) {
    // The camera listener is off while markers are rebuilt. The fit animation runs on after it is
    // reattached, but checkRedoSearch ignores those moves because clearMap has nulled the
    // baseline.
    removeCameraChangeListener();
    addMarkers(visibleItemPosition);
    mCallback.onMapUpdated(mSrpViewModel.mIsMapExpanded);
    addCameraChangeListener();
  }

  @Override
  public boolean onMarkerClick(Marker marker) {
    // Tapping the already selected marker does nothing. Returning false in every case lets the map
    // also run its default marker handling.
    if (!marker.equals(lastSelectedMarker)) {
      // Gas markers are redrawn as bitmaps at the new size; business markers just swap the stock
      // icons.
      if (mSrpViewModel.mSearchParameters.isGasSrp()) {
        setGasMarkerIcon(marker, true);
        if (lastSelectedMarker != null) {
          setGasMarkerIcon(lastSelectedMarker, false);
        }
      } else {
        marker.setIcon(mLargeMarkerIcon);
        if (lastSelectedMarker != null) {
          lastSelectedMarker.setIcon(mSmallMarkerIcon);
        }
      }
      lastSelectedMarker = marker;
      // The host receives the list index of the tapped marker.
      mCallback.onMarkerClickListener(mMarkersHash.get(marker));

      if (mSrpViewModel.mIsMapExpanded) {
        SRPLogging.loggingMapPinClick(getContext());
      }
    }
    return false;
  }

  private void setGasMarkerIcon(Marker marker, boolean large) {
    // The marker must be in mMarkersHash; a missing entry fails when the null Integer is unboxed.
    int position = mMarkersHash.get(marker);
    List<DataBlob> mapListItems = mSrpViewModel.mSrpListItems;
    DataBlob blob = mapListItems.get(position);
    GasStation gasStation = (GasStation) blob;
    GasPricesRanking ranking = Data.srpSession().getGasRankings();
    GasMapMarkerView markerView = new GasMapMarkerView(getActivity());
    markerView.setData(ranking, gasStation, Data.userSettings().gasGrade().get(), large);
    marker.setIcon(BitmapDescriptorFactory.fromBitmap(markerView.createBitmap()));
  }

  @Override
  public void onCameraChange(CameraPosition cameraPosition) {
    // Runs on each camera change while the listener is attached, so the host may be asked to show
    // the button many times during one drag.
    checkRedoSearch(cameraPosition.target);
  }

  private void checkRedoSearch(LatLng newPos) {
    // m_cameraStartPos is null until the camera move to the bounds from mapMoveCamera ends or is
    // cancelled, and clearMap resets it. Until then, camera moves never offer the redo search.
    if (m_cameraStartPos != null && mSrpViewModel.mIsMapExpanded && !mSrpViewModel.mSearchParameters.isChainSearch()
        && !mSrpViewModel.mSearchParameters.isTopRatedSrp) {
      // Example: start bounds from (34.0, -118.4) to (34.2, -118.2) give centre (34.1, -118.3),
      // spans 0.2, and a threshold of 0.04. A new centre at latitude 34.15 moves 0.05, so 5 > 4
      // and the button is offered.
      double startLat = (m_cameraStartPos.northeast.latitude + m_cameraStartPos.southwest.latitude) / 2;
      double startLng = (m_cameraStartPos.northeast.longitude + m_cameraStartPos.southwest.longitude) / 2;

      double origLatSpan = Math.abs(m_cameraStartPos.northeast.latitude - m_cameraStartPos.southwest.latitude);
      double origLngSpan = Math.abs(m_cameraStartPos.northeast.longitude - m_cameraStartPos.southwest.longitude);

      double latDelta = Math.abs(newPos.latitude - startLat);
      double lngDelta = Math.abs(newPos.longitude - startLng);
      if (100 * latDelta > MAP_REDO_SEARCH_PERCENT * origLatSpan
          || 100 * lngDelta > MAP_REDO_SEARCH_PERCENT * origLngSpan) {
        mCallback.onShowRedoSearchButton();
      }
    }
  }

  /**
   * Enables or disables all gestures on the map
   */
  public void enableMapScrolling(boolean enable) {
    // Before the map is ready this does nothing; onMapReady later applies the expanded state.
    if (mGoogleMap != null) {
      mGoogleMap.getUiSettings().setAllGesturesEnabled(enable);
    }
  }

  /**
   *
   * Center to map to current location
   */
  public void centerToMyLocation() {
    // Needs mGoogleMap set. With the location layer on, it moves to the map's current fix if there
    // is one. Otherwise it starts GoogleHelper's settings check, whose outcome arrives in the
    // callbacks below. Without the layer, it asks for permission and retries from the listener.
    if (this.mGoogleMap.isMyLocationEnabled()) {
      final android.location.Location mapCurLoc = mGoogleMap.getMyLocation();
      if (mapCurLoc != null) {

        final LatLng llCurLoc = new LatLng(mapCurLoc.getLatitude(), mapCurLoc.getLongitude());
        mGoogleMap.animateCamera(CameraUpdateFactory.newLatLng(llCurLoc));
      } else {
        mGoogleHelper.setGoogleLocationListener(this);
        mGoogleHelper.checkLocationSettings();
      }
    } else {
      // The return value is not used. The result comes through the listener set next, held in a
      // static field of AndroidPermissionManager, so only the last one assigned receives it.
      AndroidPermissionManager.isLocationPermissionEnabled(getActivity());
      AndroidPermissionManager.permissionListener = permissionListener;
    }
  }

  @Override
  public void onGoogleLocationResolutionRequired(Status status) {
    try {
      // Request code 9003 goes to the activity's result handling, not to this fragment.
      status.startResolutionForResult(getActivity(), 9003);
    } catch (IntentSender.SendIntentException e) {
    }
  }

  @Override
  public void onGoogleLocationResolutionSuccess(Status status) {

  }

  @Override
  public void onGoogleLocationUpdate(android.location.Location location) {
    // The host's loading dialog is hidden even when the location cannot be parsed; the camera
    // moves only for a parsed location.
    Location resolvedLocation = GoogleUtil.parseGoogleLocation(getContext(), location);
    mCallback.onHideLoadingDialog();
    if (resolvedLocation != null) {

      final LatLng llCurLoc = new LatLng(resolvedLocation.latitude, resolvedLocation.longitude);
      mGoogleMap.animateCamera(CameraUpdateFactory.newLatLng(llCurLoc));
    }
  }

  /**
   * On grant it turns on the location layer and calls centerToMyLocation again, which now takes
   * the enabled branch. On denial it shows a short prompt.
   */
  IAndroidPermissionListener permissionListener = new IAndroidPermissionListener() {
    @Override
    public void permissionGrantedCallBack() {
      try {
        mGoogleMap.setMyLocationEnabled(true);
      } catch (SecurityException ex){
        ex.printStackTrace();
      }
      centerToMyLocation();
    }

    @Override
    public void permissionDeniedCallBack() {
      Toast.makeText(getContext(), getString(R.string.android_prompt_location), Toast.LENGTH_SHORT)
          .show();
    }
  };
}
