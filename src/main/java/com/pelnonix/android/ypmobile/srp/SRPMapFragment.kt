/*
 * Shows search results on a Google map, with one marker per mappable result from a window of about
 * eleven list items around the first visible one, and a horizontal card pager kept in step with
 * the markers. Setup runs in order: onCreate reads the view model from the arguments, onCreateView
 * starts the async map load and makes the lists, onViewCreated loads the default pin icons, and
 * onMapReady configures the map and calls onUpdateMapView, which builds markers and then the
 * pager. mMarkersHash maps each marker to its card's page index, which lets a marker tap move the
 * pager and a page swipe select the marker. Camera moves are compared with the first settled view
 * to decide whether to show a redo-search button.
 */
package com.pelnonix.android.ypmobile.srp

import android.content.Context
import android.graphics.Point
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.pelnonix.android.libhelper.google.AndroidPermissionManager
import com.pelnonix.android.libhelper.google.IAndroidPermissionListener
import com.pelnonix.android.libhelper.google.IGoogleLocationListener
import com.pelnonix.android.util.ViewUtil
import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.YPActivity
import com.pelnonix.android.ypmobile.data.AdMPL
import com.pelnonix.android.ypmobile.data.AdPMP
import com.pelnonix.android.ypmobile.data.AdPPC
import com.pelnonix.android.ypmobile.data.Business
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.data.GasStation
import com.pelnonix.android.ypmobile.gas.GasLogoHelper
import com.pelnonix.android.ypmobile.gas.GasSrpFooter
import com.pelnonix.android.ypmobile.log.LogClickListener
import com.pelnonix.android.ypmobile.log.SRPLogging
import com.pelnonix.android.ypmobile.util.AnimationUtils
import com.pelnonix.android.ypmobile.util.GoogleUtil
import com.pelnonix.android.ypmobile.view.GasMapMarkerView
import com.pelnonix.android.ypmobile.view.WrapContentViewPager

import java.util.ArrayList
import java.util.HashMap

class SRPMapFragment : Fragment(), GoogleMap.OnMarkerClickListener, OnMapReadyCallback, GoogleMap.OnCameraChangeListener, IGoogleLocationListener, IAndroidPermissionListener, View.OnClickListener, ViewPager.OnPageChangeListener {

    /**
     * Threshold in percent: the camera target must move more than this share of the first settled
     * view's span, from that view's centre, before redo search is offered.
     */
    private val MAP_REDO_SEARCH_PERCENT = 20.0

    /**
     * Default pins for unpaid businesses, loaded in onViewCreated only when Play Services is
     * available; otherwise they stay null.
     */
    private var mSmallMarkerIcon: BitmapDescriptor? = null
    private var mLargeMarkerIcon: BitmapDescriptor? = null
    private var mGoogleMap: GoogleMap? = null
    private lateinit var mViewPager: WrapContentViewPager

    private lateinit var mGasStations: ArrayList<GasStation>
    private lateinit var mBusinesses: ArrayList<Business>
    /**
     * Marker drawn in the enlarged style; selectMarker compares against it to detect a repeat tap
     * and shrinks it when another marker is chosen.
     */
    private var lastSelectedMarker: Marker? = null
    /**
     * Marker to pager page index; every marker addMarkerInternal puts on the map is stored here,
     * and clearMap empties both together, so lookups by a map marker succeed.
     */
    private lateinit var mMarkersHash: HashMap<Marker, Int>
    /**
     * Visible bounds recorded when the camera first goes idle after onUpdateMapView; while null,
     * checkRedoSearch does nothing.
     */
    private var m_cameraStartPos: LatLngBounds? = null
    /**
     * Read from the arguments set by newInstance; most methods dereference it with !!, so the
     * fragment must be created with a model.
     */
    private var mSrpViewModel: SRPViewModel? = null
    /**
     * Passed to the card adapter only when there are no results to show, set from outside through
     * downloadStatus.
     */
    private var mDownloadStatus: Int = 0
    /**
     * Page index of the card for the first visible list item, set while markers are built and
     * applied when the pager is set up.
     */
    private var mViewPagerInitialPosition: Int = 0

    override fun onAttach(context: Context) {
        super.onAttach(context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The key matches the one newInstance writes.
        if (arguments != null && arguments!!.containsKey("srp_view_model")) {
            mSrpViewModel = arguments!!.getParcelable("srp_view_model")
        }
        mMarkersHash = HashMap()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_srp_map, container, false)

        // The map is a child fragment of this layout; onMapReady on this fragment is called once
        // it loads.
        val mapFragment = childFragmentManager.findFragmentById(R.id.google_map) as SupportMapFragment
        mapFragment.getMapAsync(this)

        // Clicks in the inflated layout go through LogClickListener built for this fragment;
        // onClick below handles the center-map and redo-search ids.
        ViewUtil.addOnClickListeners(view, LogClickListener.get(this))

        mViewPager = view.findViewById(R.id.business_pager)
        mBusinesses = ArrayList()
        mGasStations = ArrayList()

        return view
    }

    /**
     * Chooses the card adapter from what addMarkers collected: gas stations on a gas search,
     * businesses otherwise, or the status-based empty adapter when the matching list is empty; it
     * relies on addMarkers running first so the lists and initial position are current.
     */
    private fun setupViewPager() {
        if (mSrpViewModel!!.mSearchParameters.isGasSrp() && mGasStations.size > 0)
            mViewPager.adapter = SRPMapBusinessCardAdapter(activity!!, mGasStations.toTypedArray())
        else if (mSrpViewModel!!.mSearchParameters.isGasSrp() && mGasStations.size == 0)
            mViewPager.adapter = SRPMapBusinessCardAdapter(activity!!, mSrpViewModel, mDownloadStatus)
        else if (mBusinesses.size > 0)
            mViewPager.adapter = SRPMapBusinessCardAdapter(activity!!, mBusinesses.toTypedArray(), mSrpViewModel)
        else
            mViewPager.adapter = SRPMapBusinessCardAdapter(activity!!, mSrpViewModel, mDownloadStatus)

        // Side padding with clipToPadding off lets neighbouring cards show at the edges, and
        // pageMargin spaces them.
        mViewPager.clipToPadding = false
        mViewPager.setPadding(ViewUtil.convertDp(16, requireActivity()), 0, ViewUtil.convertDp(16, requireActivity()), 0)
        mViewPager.pageMargin = ViewUtil.convertDp(8, requireActivity())
        mViewPager.currentItem = mViewPagerInitialPosition
        mViewPager.addOnPageChangeListener(this)
    }

    override fun onPageScrollStateChanged(position: Int) {}

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

    /**
     * Linear scan for the marker whose stored page index equals the selected page; if none
     * matches, the map selection is left as it is.
     */
    override fun onPageSelected(position: Int) {
        for (marker in mMarkersHash.keys) {
            if (position == mMarkersHash[marker]) {
                selectMarker(marker)
                break
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without Play Services the icons stay null and the platform error dialog is shown with
        // request code 0.
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS) {
            mSmallMarkerIcon = ViewUtil.getBitmapDescriptor(requireContext(), R.drawable.ic_map_pin_sml)
            mLargeMarkerIcon = ViewUtil.getBitmapDescriptor(requireContext(), R.drawable.ic_map_pin_lrg)
        } else {
            GoogleApiAvailability.getInstance().getErrorDialog(activity, GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity), 0).show()
        }
    }

    override fun onMapReady(googleMap: GoogleMap) {
        mGoogleMap = googleMap
        // Hides the map's directions toolbar that appears on marker taps.
        mGoogleMap!!.uiSettings.isMapToolbarEnabled = false

        // The my-location layer is turned on only with permission already granted; a
        // SecurityException is logged instead of crashing, and the built-in button is hidden since
        // centering goes through centerToMyLocation.
        if (AndroidPermissionManager.isLocationPermissionGranted(activity!!)) {
            try {
                mGoogleMap!!.isMyLocationEnabled = true
            } catch (e: SecurityException) {
                e.printStackTrace()
            }
            mGoogleMap!!.uiSettings.isMyLocationButtonEnabled = false
        }

        enableMapScrolling(true)
        mGoogleMap!!.setOnMarkerClickListener(this)
        mGoogleMap!!.setOnCameraChangeListener(this)
        // Builds markers and cards around the list item the user was last looking at.
        onUpdateMapView(mSrpViewModel!!.firstVisibleBusinessIndex)
    }

    /**
     * Resets everything tied to the old markers; m_cameraStartPos is cleared so redo search is not
     * judged against a view of old results.
     */
    private fun clearMap() {
        mGoogleMap!!.clear()
        mMarkersHash.clear()
        lastSelectedMarker = null
        m_cameraStartPos = null
    }

    /**
     * Rebuilds the markers for a window of list items around firstVisibleBusIndex and frames them
     * with the user's location; with no items it clears the map and frames only the location.
     */
    fun addMarkers(firstVisibleBusIndex: Int) {
        if (mSrpViewModel!!.mSrpListItems != null && mSrpViewModel!!.mSrpListItems.size > 0 && mGoogleMap != null) {
            clearMap()
            val builder = LatLngBounds.Builder()
            val loc = Data.appSession().location
            // The user's location, when known, is always part of the framed bounds.
            loc?.let { builder.include(LatLng(loc.latitude, loc.longitude)) }
            // Starts four items before the first visible one, clamped at zero: index 7 gives 3 and
            // index 2 gives 0.
            val firstVis = Math.max(0, Math.min(firstVisibleBusIndex, firstVisibleBusIndex - 4))
            // Eleven items from firstVis, capped at the list size: firstVis 3 with 20 items scans
            // 3 to 13.
            val lastVis = Math.min(firstVis + 10 + 1, mSrpViewModel!!.mSrpListItems.size)
            // index starts at firstVis and grows by one per skipped item, so position minus index
            // inside addMarkerInternal counts markers already added, giving the card's page index.
            var index = firstVis
            mGasStations.clear()
            mBusinesses.clear()
            for (i in firstVis until lastVis) {
                // Return value is 0 when a marker was added and 1 when the item was skipped.
                index += addMarkerInternal(i, builder, index, firstVisibleBusIndex)
            }
            mapMoveCamera(builder)
        } else {
            if (mGoogleMap != null) {
                mGasStations.clear()
                mBusinesses.clear()
                clearMap()
                val builder = LatLngBounds.Builder()
                val loc = Data.appSession().location
                // Without a known location the builder is empty, building it throws, and
                // mapMoveCamera leaves the camera where it is.
                loc?.let { builder.include(LatLng(loc.latitude, loc.longitude)) }
                mapMoveCamera(builder)
            }
        }
    }

    /**
     * Adds one marker for list item position and returns 0, or returns 1 when the item is not
     * placed. pos is the page index: with firstVis 3 and item 4 skipped, item 3 gets page 0, index
     * becomes 4, and item 5 gets 5 minus 4, page 1.
     */
    private fun addMarkerInternal(position: Int, builder: LatLngBounds.Builder, markerPos: Int, firstVisibleBusIndex: Int): Int {
        var dataObject = mSrpViewModel!!.mSrpListItems[position]
        val pos = position - markerPos

        // Gas searches take stations until ten are collected, skipping the footer entry; any other
        // item in this branch is cast to GasStation.
        if (mSrpViewModel!!.mSearchParameters.isGasSrp() && mGasStations.size < 10 && !(dataObject is GasSrpFooter)) {
            var gasStation = dataObject as GasStation
            // Without gas rankings no gas marker is drawn and the item counts as skipped.
            if (Data.srpSession().gasRankings != null) {
                val mapLoc = LatLng(gasStation.latitude, gasStation.longitude)
                val mapView = GasMapMarkerView(requireActivity())
                // The marker is created with a bitmap from the marker view before its data is set;
                // the first visible station is redrawn below through setGasMarkerIcon.
                var smallMarker = mGoogleMap!!.addMarker(
                    MarkerOptions()
                        .position(mapLoc)
                        .icon(BitmapDescriptorFactory.fromBitmap(mapView.createBitmap()))
                        .visible(true)
                )
                val gasGradeType = Data.userSettings().gasGrade().get() as String
                val brandResource = GasLogoHelper.getInstance()?.getResource(gasStation)
                mapView.setData(gasStation, gasGradeType, smallMarker, false, brandResource!!)

                // The tag holds the data object so selectMarker and setGasMarkerIcon can redraw
                // the pin from the marker alone.
                smallMarker.tag = gasStation
                mMarkersHash[smallMarker] = pos

                // If this business was first visible on the list select it in the map and update ViewPager initial position
                if (firstVisibleBusIndex == position) {
                    setGasMarkerIcon(smallMarker, true)
                    lastSelectedMarker = smallMarker
                    mViewPagerInitialPosition = pos
                }
                builder.include(mapLoc)
                mGasStations.add(gasStation)

                // 0 means a marker was added, 1 means the item was skipped
                return 0
            } else {
                return 1
            }
        }

        // Non-gas items are handled only when the view model accepts them as a listing of this
        // kind and while the business list holds at most ten entries.
        if (mSrpViewModel!!.isBusinessNYPAdListing(dataObject) && mBusinesses.size <= 10) {
            // The three ad types and plain businesses follow one pattern: skip without a position,
            // add a marker, pick a large or small pin by whether this is the first visible item,
            // then record tag, page index, bounds and card.
            if (dataObject is AdPMP) {
                // A latitude or longitude of exactly 0.0 is treated as having no location, so the
                // item is skipped.
                if (dataObject.latitude == 0.0 || dataObject.longitude == 0.0)
                    return 1

                val mapLoc = LatLng(dataObject.latitude, dataObject.longitude)
                val markerOptions = MarkerOptions().position(mapLoc).visible(true)
                val marker = mGoogleMap!!.addMarker(markerOptions)

                val bitmap: BitmapDescriptor
                if (position == firstVisibleBusIndex) {
                    bitmap = ViewUtil.getBitmapDescriptor(requireContext(), R.drawable.ic_ad_map_pin_lrg)
                    lastSelectedMarker = marker
                    mViewPagerInitialPosition = position - markerPos
                } else {
                    bitmap = ViewUtil.getBitmapDescriptor(requireContext(), R.drawable.ic_ad_map_pin_sml)
                }

                marker.tag = dataObject
                marker.setIcon(bitmap)
                mMarkersHash[marker] = position - markerPos
                builder.include(mapLoc)
                mBusinesses.add(dataObject as Business)
            } else if (dataObject is AdPPC) {
                if (dataObject.latitude == 0.0 || dataObject.longitude == 0.0)
                    return 1

                val mapLoc = LatLng(dataObject.latitude, dataObject.longitude)
                val markerOptions = MarkerOptions().position(mapLoc).visible(true)
                val marker = mGoogleMap!!.addMarker(markerOptions)

                val bitmap: BitmapDescriptor
                if (position == firstVisibleBusIndex) {
                    bitmap = ViewUtil.getBitmapDescriptor(requireContext(), R.drawable.ic_ad_map_pin_lrg)
                    lastSelectedMarker = marker
                    mViewPagerInitialPosition = position - markerPos
                } else {
                    bitmap = ViewUtil.getBitmapDescriptor(requireContext(), R.drawable.ic_ad_map_pin_sml)
                }

                marker.tag = dataObject
                marker.setIcon(bitmap)
                mMarkersHash[marker] = position - markerPos
                builder.include(mapLoc)
                mBusinesses.add(dataObject as Business)
            } else if (dataObject is AdMPL) {
                if (dataObject.latitude == 0.0 || dataObject.longitude == 0.0)
                    return 1

                val mapLoc = LatLng(dataObject.latitude, dataObject.longitude)
                val markerOptions = MarkerOptions().position(mapLoc).visible(true)
                val marker = mGoogleMap!!.addMarker(markerOptions)

                val bitmap: BitmapDescriptor
                if (position == firstVisibleBusIndex) {
                    bitmap = ViewUtil.getBitmapDescriptor(requireContext(), R.drawable.ic_ad_map_pin_lrg)
                    lastSelectedMarker = marker
                    mViewPagerInitialPosition = position - markerPos
                } else {
                    bitmap = ViewUtil.getBitmapDescriptor(requireContext(), R.drawable.ic_ad_map_pin_sml)
                }

                marker.tag = dataObject
                marker.setIcon(bitmap)
                mMarkersHash[marker] = position - markerPos
                builder.include(mapLoc)
                mBusinesses.add(dataObject as Business)
            } else if (dataObject is Business) {
                // Plain businesses use their mappable flag instead of the zero-coordinate check.
                if (!dataObject.mappable)
                    return 1

                val mapLoc = LatLng(dataObject.latitude, dataObject.longitude)
                val markerOptions = MarkerOptions().position(mapLoc).visible(true)
                val marker = mGoogleMap!!.addMarker(markerOptions)

                val bitmap: BitmapDescriptor?
                if (dataObject.isPaid) {
                    if (position == firstVisibleBusIndex) {
                        bitmap = ViewUtil.getBitmapDescriptor(requireContext(), R.drawable.ic_ad_map_pin_lrg)
                        lastSelectedMarker = marker
                        mViewPagerInitialPosition = position - markerPos
                    } else {
                        bitmap = ViewUtil.getBitmapDescriptor(requireContext(), R.drawable.ic_ad_map_pin_sml)
                    }
                } else {
                    if (position == firstVisibleBusIndex) {
                        bitmap = mLargeMarkerIcon
                        lastSelectedMarker = marker
                        mViewPagerInitialPosition = position - markerPos
                    } else {
                        bitmap = mSmallMarkerIcon
                    }
                }

                marker.tag = dataObject
                marker.setIcon(bitmap)
                mMarkersHash[marker] = position - markerPos
                builder.include(mapLoc)
                mBusinesses.add(dataObject)
            } else {
                return 1
            }
            return 0
        } else {
            return 1
        }
    }

    /**
     * Fits the camera to the collected points, then caps the zoom at 13 around the bounds' centre,
     * so a lone point (zero-size bounds) is not shown at maximum zoom.
     */
    private fun mapMoveCamera(builder: LatLngBounds.Builder) {
        var bounds: LatLngBounds?
        try {
            // LatLngBounds.Builder.build throws when nothing was included; that case is logged and
            // the camera is not moved.
            bounds = builder.build()
        } catch (e: Exception) {
            e.printStackTrace()
            bounds = null
        }

        if (bounds == null)
            return

        val size = Point()
        activity!!.windowManager.defaultDisplay.getSize(size)
        val width = size.x
        // Width and height are passed explicitly so newLatLngBounds works even before the map view
        // is laid out; the height is the screen height less the status bar, with 72dp padding
        // around the points.
        val mapHeight = ViewUtil.getScreenHeight() - ViewUtil.getStatusBarHeight(requireActivity())
        val padding = ViewUtil.convertDp(72, requireActivity())

        mGoogleMap!!.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, width, mapHeight, padding))
        // Midpoint of the bounds' corners: northeast 40.2 and southwest 40.0 give latitude 40.1.
        val center = LatLng((bounds.northeast.latitude + bounds.southwest.latitude) / 2, (bounds.northeast.longitude + bounds.southwest.longitude) / 2)

        if (mGoogleMap!!.cameraPosition.zoom > 13)
            mGoogleMap!!.moveCamera(CameraUpdateFactory.newLatLngZoom(center, 13f))
    }

    /**
     * Null until the map is ready.
     */
    fun getCurrentMapLatLng(): LatLng? {
        return mGoogleMap?.cameraPosition?.target
    }

    fun downloadStatus(downloadStatus: Int) {
        mDownloadStatus = downloadStatus
    }

    /**
     * Registers a one-shot idle listener that records the first settled view as the redo-search
     * reference and then removes itself; it fires after addMarkers has moved the camera and
     * cleared the old reference.
     */
    fun onUpdateMapView(startPos: Int) {
        mGoogleMap!!.setOnCameraIdleListener {
            m_cameraStartPos = mGoogleMap!!.projection.visibleRegion.latLngBounds
            mGoogleMap!!.setOnCameraIdleListener(null)
        }

        addMarkers(startPos)
        setupViewPager()
    }

    /**
     * Returning false keeps the map's default tap behaviour in both cases; the pager and logging
     * are updated only when a different marker is tapped.
     */
    override fun onMarkerClick(selectedMarker: Marker): Boolean {
        if (selectMarker(selectedMarker))
            return false

        mViewPager.currentItem = mMarkersHash[selectedMarker]!!
        SRPLogging.loggingMapPinClick(requireContext())
        return false
    }

    /**
     * The marker's page index is also its index in mGasStations, since both grow together in
     * addMarkerInternal; only entries whose isGasStation is false are logged.
     */
    private fun logGasAdClick(marker: Marker) {
        val gas = mGasStations[mMarkersHash[marker]!!]
        if (!gas.isGasStation) {
            SRPLogging.loggingBusinessNameClick(requireContext(), gas, mMarkersHash[marker]!!, false)
        }
    }

    // Set marker for current business and reset old marker
    // returns true if same marker clicked twice
    private fun selectMarker(newSelectedMarker: Marker): Boolean {
        if (newSelectedMarker == lastSelectedMarker)
            return true

        // Gas pins are redrawn from their tagged station with the selected flag instead of
        // swapping fixed images.
        if (mSrpViewModel!!.mSearchParameters.isGasSrp()) {
            setGasMarkerIcon(newSelectedMarker, true) // Map marker image
            lastSelectedMarker?.let { setGasMarkerIcon(it, false) } // Map marker image
            logGasAdClick(newSelectedMarker)
        } else {
            // Non-gas tags are cast to Business; the new pin is enlarged in the paid or default
            // style, and the previous pin is shrunk by its own paid flag, so the two may use
            // different styles.
            if (newSelectedMarker.tag != null && (newSelectedMarker.tag as Business).isPaid) {
                newSelectedMarker.setIcon(ViewUtil.getBitmapDescriptor(requireContext(), R.drawable.ic_ad_map_pin_lrg))
                lastSelectedMarker?.let {
                    if (it.tag != null && (it.tag as Business).isPaid) {
                        it.setIcon(ViewUtil.getBitmapDescriptor(requireContext(), R.drawable.ic_ad_map_pin_sml))
                    } else {
                        it.setIcon(mSmallMarkerIcon)
                    }
                }
            } else {
                newSelectedMarker.setIcon(mLargeMarkerIcon)
                lastSelectedMarker?.let {
                    if (it.tag != null && (it.tag as Business).isPaid) {
                        it.setIcon(ViewUtil.getBitmapDescriptor(requireContext(), R.drawable.ic_ad_map_pin_sml))
                    } else {
                        it.setIcon(mSmallMarkerIcon)
                    }
                }
            }
        }

        // Stored only after icons are swapped, so the next call shrinks this marker.
        lastSelectedMarker = newSelectedMarker

        return false
    }

    /**
     * Rebuilds a gas pin by rendering a fresh marker view for the tagged station and the user's
     * gas grade; brandResource must be non-null or the !! throws.
     */
    private fun setGasMarkerIcon(gasMarker: Marker, selected: Boolean) {
        val gasStation = gasMarker.tag as GasStation
        var view = GasMapMarkerView(requireActivity())
        val gradeType = Data.userSettings().gasGrade().get() as String
        val brandResource = GasLogoHelper.getInstance()?.getResource(gasStation)
        view.setData(gasStation, gradeType, gasMarker, selected, brandResource!!)
        gasMarker.setIcon(BitmapDescriptorFactory.fromBitmap(view.createBitmap()))
    }

    /**
     * Runs on every camera change, including the moves made by mapMoveCamera before the reference
     * view is recorded.
     */
    override fun onCameraChange(cameraPosition: CameraPosition) {
        checkRedoSearch(cameraPosition.target)
    }

    /**
     * Shows the redo-search button once the camera target has moved far enough from the centre of
     * the recorded view; chain and top-rated searches never show it.
     */
    private fun checkRedoSearch(newCameraPos: LatLng) {
        if (m_cameraStartPos == null)
            return

        if (mSrpViewModel!!.mSearchParameters.isChainSearch() || mSrpViewModel!!.mSearchParameters.isTopRatedSrp)
            return

        val initLatitude = (m_cameraStartPos!!.northeast.latitude + m_cameraStartPos!!.southwest.latitude) / 2
        val initLongitude = (m_cameraStartPos!!.northeast.longitude + m_cameraStartPos!!.southwest.longitude) / 2
        val initLatSpan = Math.abs(m_cameraStartPos!!.northeast.latitude - m_cameraStartPos!!.southwest.latitude)
        val initLonSpan = Math.abs(m_cameraStartPos!!.northeast.longitude - m_cameraStartPos!!.southwest.longitude)

        val newCameraLatDiff = Math.abs(newCameraPos.latitude - initLatitude)
        val newCameraLongDiff = Math.abs(newCameraPos.longitude - initLongitude)

        // Each axis is checked on its own: span 0.1 and a latitude offset of 0.03 give 3 > 2, so
        // the button shows.
        if ((newCameraLatDiff * 100 > initLatSpan * MAP_REDO_SEARCH_PERCENT) || (newCameraLongDiff * 100 > initLonSpan * MAP_REDO_SEARCH_PERCENT)) {
            onShowRedoSearchButton()
        }
    }

    /**
     * Only acts while the button is not visible, so repeated camera changes do not restart the
     * animation.
     */
    fun onShowRedoSearchButton() {
        val redoSearch = activity!!.findViewById<View>(R.id.srp_fab_redo_search) as FloatingActionButton
        if (redoSearch.visibility != View.VISIBLE) {
            redoSearch.startAnimation(AnimationUtils.showHideFromRightAnimation(redoSearch, true))
            redoSearch.visibility = View.VISIBLE

            // Below SDK 21, anchor the FAB to the center-map button and hide the dividers
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                val layoutParams = redoSearch.layoutParams as CoordinatorLayout.LayoutParams
                layoutParams.setMargins(0, 0, ViewUtil.convertDp(8, requireContext()), 0)
                layoutParams.anchorId = R.id.srp_fab_center_map
                redoSearch.layoutParams = layoutParams

                activity!!.findViewById<View>(R.id.srp_fab_divider1).visibility = View.GONE
                activity!!.findViewById<View>(R.id.srp_fab_divider2).visibility = View.GONE
            }
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.srp_fab_center_map -> centerToMyLocation()
            R.id.srp_fab_redo_search -> onRedoSearch()
        }
    }

    /**
     * Needs a camera target, so it does nothing before the map is ready; otherwise it hides the
     * button, clears the model's data and searches around the current map centre.
     */
    fun onRedoSearch() {
        getCurrentMapLatLng()?.let {
            activity!!.findViewById<View>(R.id.srp_fab_redo_search).visibility = View.GONE
            mSrpViewModel!!.clearListAndMapData()
            mSrpViewModel!!.redoSearchOnMap(it)
        }
    }

    fun enableMapScrolling(enabled: Boolean) {
        if (mGoogleMap != null)
            mGoogleMap!!.uiSettings.setAllGesturesEnabled(enabled)
    }

    /**
     * Uses the my-location layer's fix when there is one; with no fix yet it registers this
     * fragment as the helper's location listener and asks it to check location settings, and
     * onGoogleLocationUpdate then moves the camera. Without the layer it calls the permission
     * manager and ignores its result.
     */
    fun centerToMyLocation() {
        if (mGoogleMap!!.isMyLocationEnabled) {
            val myLocation = mGoogleMap!!.myLocation
            if (myLocation != null) {
                val myCoord = LatLng(myLocation.latitude, myLocation.longitude)
                mGoogleMap!!.moveCamera(CameraUpdateFactory.newLatLng(myCoord))
            } else {
                (activity as YPActivity).googleHelper?.setGoogleLocationListener(this)
                (activity as YPActivity).googleHelper?.checkLocationSettings(activity)
            }
        } else {
            AndroidPermissionManager.isLocationPermissionEnabled(activity!!)
        }
    }

    /**
     * Turns the layer on, then retries centering, which now takes the first branch.
     */
    override fun onAndroidPermissionGranted() {
        try {
            mGoogleMap!!.isMyLocationEnabled = true
        } catch (e: SecurityException) {
            e.printStackTrace()
        }
        centerToMyLocation()
    }

    override fun onAndroidPermissionDenied() {
        Toast.makeText(requireContext(), getString(R.string.location_permission_denied), Toast.LENGTH_SHORT).show()
    }

    override fun onGoogleLocationUpdate(location: android.location.Location?) {
        // The parsed location shadows the parameter; when parsing yields null the camera does not
        // move.
        val location = GoogleUtil.parseGoogleLocation(requireContext(), location)

        location?.let {
            val myCoord = LatLng(location.latitude, location.longitude)
            mGoogleMap!!.moveCamera(CameraUpdateFactory.newLatLng(myCoord))
        }
    }

    companion object {

        /**
         * The model travels as a Parcelable under the key onCreate reads; a null model leaves
         * mSrpViewModel null and the later !! dereferences fail.
         */
        fun newInstance(viewModel: SRPViewModel?): SRPMapFragment {
            val fragment = SRPMapFragment()

            val args = Bundle()
            args.putParcelable("srp_view_model", viewModel)
            fragment.arguments = args

            return fragment
        }
    }
}
