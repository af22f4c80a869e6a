package com.pelnonix.android.ypmobile.srp

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Parcelable
import android.view.View
import androidx.viewpager.widget.ViewPager
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.pelnonix.android.libhelper.google.AndroidPermissionManager
import com.pelnonix.android.libhelper.google.IAndroidPermissionListener
import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.YPActivity
import com.pelnonix.android.ypmobile.YPContainerActivity
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.data.GasStation
import com.pelnonix.android.ypmobile.data.Location
import com.pelnonix.android.ypmobile.data.RestaurantFilter
import com.pelnonix.android.ypmobile.data.Session
import com.pelnonix.android.ypmobile.databinding.ActivitySrpListBinding
import com.pelnonix.android.ypmobile.gas.FilterAdapter
import com.pelnonix.android.ypmobile.gas.FilterItemListener
import com.pelnonix.android.ypmobile.gas.GasStationFilters
import com.pelnonix.android.ypmobile.listeners.ButtonClickListener
import com.pelnonix.android.ypmobile.log.SRPLogging
import com.pelnonix.android.ypmobile.srp.listeners.SrpViewModelListener

class SRPActivity :
    YPContainerActivity(),
    SrpViewModelListener,
    View.OnClickListener,
    Session.Listener,
    IAndroidPermissionListener,
    FilterItemListener,
    GoogleMap.OnMarkerClickListener,
    ViewPager.OnPageChangeListener,
    ButtonClickListener,
    GoogleMap.OnCameraChangeListener,
    GoogleMap.OnMapClickListener {

    private var mGoogleMap: GoogleMap? = null
    private var mapCenterLatLng: LatLng? = null
    private lateinit var mBottomSheetBehavior: BottomSheetBehavior<*>
    internal var mSrpViewModel: SRPViewModel? = null
    private var mCuisineChanged: Boolean = false
    private lateinit var binding: ActivitySrpListBinding
    private var mRefreshAfterFilterModelScreen: Boolean = false
    private val mContext: Context = this
    private var lastSelectedMarker: Marker? = null
    private var filterAdapter: FilterAdapter? = null

    public override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        var dataChanged: Boolean
        var currentSortType: String?
        super.onActivityResult(requestCode, resultCode, intent)
        when (requestCode) {
            903 -> if (resultCode == Activity.RESULT_OK) {
                val location =
                    intent!!.getParcelableExtra<Location>("location")
                // The chosen location goes into the session, and the search-specific location is
                // cleared so the reload uses the session one.
                Data.appSession().location = location
                mSrpViewModel!!.mSearchParameters.searchLocation = null
                clearDataAndDownloadNewItems()
                mSrpViewModel!!.mSearchParameters.mIsMapView = false
            } else {
                onZeroState(3)
            }
            905 -> if (resultCode == Activity.RESULT_OK) {
                dataChanged = false

                // A grade is applied only when present and different, ignoring case, and is also
                // saved in user settings for later searches.
                currentSortType = intent!!.getStringExtra("grade")
                if (currentSortType != null &&
                    !currentSortType.equals(mSrpViewModel!!.mSearchParameters.gasGrade, true)) {
                    mSrpViewModel!!.mSearchParameters.gasGrade = currentSortType
                    Data.userSettings().gasGrade().set(currentSortType)
                    dataChanged = true
                }

                currentSortType = intent.getStringExtra("sort")
                if (currentSortType != null &&
                    !currentSortType.equals(mSrpViewModel!!.mSearchParameters.gasSort, true)) {
                    mSrpViewModel!!.mSearchParameters.gasSort = currentSortType
                    Data.userSettings().gasSort().set(currentSortType)
                    dataChanged = true
                }

                // The filter extra is required here; a result without it throws.
                mSrpViewModel!!.mSearchParameters.gasStationFilters = intent.getParcelableExtra<Parcelable>("filter")!! as GasStationFilters

                val activeFilters = mSrpViewModel!!.mSearchParameters.gasStationFilters.getSelectedItems()
                // The change check runs before addAll, so it compares the incoming selection with
                // the chips currently shown.
                if (filterAdapter!!.hasItemsChanged(activeFilters)) {
                    dataChanged = true
                }

                // The filter strip is hidden when no filters are active.
                filterAdapter!!.addAll(activeFilters)
                if (filterAdapter!!.itemCount == 0)
                    binding.recyclerViewFilterContainer.visibility = View.GONE
                else
                    binding.recyclerViewFilterContainer.visibility = View.VISIBLE

                // A new search runs only when the grade, the sort or the active filters differ
                // from before; otherwise the current results stay.
                if (dataChanged) {
                    mSrpViewModel!!.mSearchParameters.filteredSearch = true
                    clearDataAndDownloadNewItems()
                    SRPLogging.generateConcatStringOfFiltersForLogging(mSrpViewModel!!, false, false)
                }
            }
            901 -> if (resultCode == Activity.RESULT_OK) {
                currentSortType = intent!!.getStringExtra("sort")
                mCuisineChanged = intent.getBooleanExtra(
                    "cuisineChanged",
                    false
                )
                if (mCuisineChanged) {
                    mSrpViewModel!!.mSearchParameters.searchTerm =
                        intent.getStringExtra("searchTerm")
                    mBottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
                }
                // Nothing is reloaded unless the filters or the cuisine changed.
                if (intent.getBooleanExtra(
                        "filtersChanged",
                        false
                    )
                    || mCuisineChanged
                ) {

                    mSrpViewModel!!.mSearchParameters.wasMenuSearch = false

                    // Update sort type and filter param
                    mSrpViewModel!!.mSearchParameters.sortType = currentSortType!!
                    mSrpViewModel!!.mSearchParameters.restaurantFilter =
                        intent.getParcelableExtra<RestaurantFilter>("restaurantFilter")

                    if (mCuisineChanged) {
                        mSrpViewModel!!.mSearchParameters.restaurantType =
                            intent.getStringExtra("restaurantType")
                        mSrpViewModel!!.mSearchParameters.searchTerm =
                            intent.getStringExtra("searchTerm")
                        // The activity's own intent is rewritten so later reads of it see the new
                        // cuisine and search term, not the ones it was started with.
                        this.intent.putExtra("restaurantType", mSrpViewModel!!.mSearchParameters.restaurantType)
                        this.intent.putExtra("searchTerm", mSrpViewModel!!.mSearchParameters.searchTerm)

                        // Leaving a menu search also hides its back arrow and records the change
                        // in the activity's intent.
                        if (mSrpViewModel!!.mSearchParameters.isMenuSearch) {
                            showHideMenuArrowButton(false)
                            mSrpViewModel!!.mSearchParameters.isMenuSearch = false
                            this.intent.putExtra("isMenuSearch", false)
                        }
                        setSearchTextField(mSrpViewModel!!.mSearchParameters.searchTerm!!)
                    }
                    // This is set after the cuisine block above, so in this call it only changes
                    // the flag passed to logging and the stored field.
                    if (intent.getBooleanExtra(
                            "cuisineSelected",
                            false
                        )
                    ) {
                        mCuisineChanged = true
                    }
                    updateSelectedFilters(intent)
                    mSrpViewModel!!.mSearchParameters.filteredSearch = true
                    clearDataAndDownloadNewItems()
                    mRefreshAfterFilterModelScreen = true
                    binding.srpFilterBarGroup.removeAllViews()
                    SRPLogging.generateConcatStringOfFiltersForLogging(mSrpViewModel!!, mCuisineChanged, false)
                }
            }
            9003 -> {
                // Start location updates if the user accepted the location request
                if (resultCode == Activity.RESULT_OK) {
                    showLoadingDialog()
                    googleHelper?.startLocationUpdates()
                }
                // Only RESULT_CANCELED marks location as denied; any other result clears the flag.
                googleHelper?.isLocationPermissionOrSettingDenied = resultCode == Activity.RESULT_CANCELED
            }

        }
    }

    override fun onAndroidPermissionGranted() {
        execBG(1000)
    }

    override fun onAndroidPermissionDenied() {
        if (googleHelper != null) {
            googleHelper!!.isLocationPermissionOrSettingDenied = true
        }
        // In list view, and not after a deep-link launch, a denial sends the user to pick a
        // location by hand.
        if (!mSrpViewModel!!.mSearchParameters.mIsMapView && !YPActivity.mAppLaunchedThroughDeepLink) {
            onSearchFieldClicked(true)
        }
    }

    override fun onButtonClose() {
        // Does nothing when no marker is selected.
        if (lastSelectedMarker != null) {
            mBottomSheetBehavior.isHideable = false
            // Any marker whose tag is not a GasStation, including one with no tag, gets the
            // business icon.
            if (lastSelectedMarker!!.tag !is GasStation) {
                setBusinessMarkerIcon(lastSelectedMarker!!, false)
            } else{
                setGasMarkerIcon(lastSelectedMarker!!, false)
            }
            lastSelectedMarker = null
            hideBusinessViewPager()
            changeBottomSheetState(BottomSheetBehavior.STATE_HALF_EXPANDED)
            showRedoSearchButton(false)
        }
    }

    override fun onCameraChange(cameraPosition: CameraPosition) {
        // Camera moves are ignored while the bottom sheet is settling or being dragged, so its
        // motion does not offer a redo search.
        if (mBottomSheetBehavior.state != BottomSheetBehavior.STATE_SETTLING && mBottomSheetBehavior.state != BottomSheetBehavior.STATE_DRAGGING) { 

            val lng = cameraPosition.target
            checkRedoSearch(lng)
        }

    }

    override fun onClick(v: View) {
        when (v.id) {

            R.id.btn_view_list_map -> {

                hideBusinessViewPager()
                // Log the list/map toggle
                SRPLogging.loggingListMapFlipperClick(this,!mSrpViewModel!!.mSearchParameters.mIsMapView)

                // The button toggles the sheet. Expanding deselects the pin, and collapsing
                // forgets the selected marker.
                if(mBottomSheetBehavior.state != BottomSheetBehavior.STATE_EXPANDED){
                    changeBottomSheetState(BottomSheetBehavior.STATE_EXPANDED)
                    showMapPinSelected(lastSelectedMarker, false)
                    hideBusinessViewPager()
                }else{
                    changeBottomSheetState(BottomSheetBehavior.STATE_COLLAPSED)
                    lastSelectedMarker = null
                }
            }

            // Leave the menu search and go back to the last search term
            R.id.toolbar_sub_search_arrow_menu -> {
                // The menu-search state is dropped from both the search parameters and the
                // activity's intent before the previous term is searched again.
                showHideMenuArrowButton(false)
                mSrpViewModel!!.mSearchParameters.isMenuSearch = false
                mSrpViewModel!!.mSearchParameters.restaurantFilter = null
                intent.putExtra("isMenuSearch", false)
                mSrpViewModel!!.mSearchParameters.wasMenuSearch = true
                val lastSearchTerm = if(mSrpViewModel!!.mSearchParameters.isMenuSearch){Data.srpSession().lastNoneMenuRestaurantSearchTerm} else {
                    Data.srpSession().lastSearchTerm}
                setSearchTextField(lastSearchTerm!!)
                mSrpViewModel!!.mSearchParameters.searchTerm = lastSearchTerm
                intent.putExtra("searchTerm", lastSearchTerm)
                // Filter bar views are removed before reloading, so they are rebuilt for the new
                // results.
                binding.srpFilterBarGroup.removeAllViews()
                clearDataAndDownloadNewItems()
                SRPLogging.loggingMenuArrowClick(this)
            }

            R.id.about_our_listings ->{
                onClickDisclosure()
            }

            R.id.toolbar_search_icon, R.id.toolbar_search_field-> {
                onSearchFieldClicked(false)
            }

            R.id.srp_filter_bar -> handleFilterBarClick(v)


            R.id.toolbar_loc_icon, R.id.list_footer_change_loc -> {
                onSearchFieldClicked(true)
            }
            R.id.srp_fab_redo_search -> {
                SRPLogging.loggingRedoSearch(mContext)
                onRedoSearch()
            }

            R.id.srp_fab_center_map -> {
                SRPLogging.loggingCenterMapToUserLocation(mContext)

                // Without permission this only asks for it. The result comes back through
                // onAndroidPermissionGranted or onAndroidPermissionDenied.
                if (!AndroidPermissionManager.isLocationPermissionGranted(this)) {
                    AndroidPermissionManager.requestLocationPermission(this)
                } else {
                    mGoogleMap?.let {
                        val currentLocation = mGoogleMap?.myLocation

                        val location = currentLocation?.let { it -> LatLng(it.latitude, currentLocation.longitude) }
                        // The camera moves only when the map already has a centre and the device
                        // location is known; otherwise the tap does nothing.
                        if (mapCenterLatLng != null && location != null ) {
                            val mapLngUpdate = CameraUpdateFactory.newLatLng(location)
                            mapLngUpdate?.let { it1 -> mGoogleMap?.moveCamera(it1) }
                        }
                    }

                }
            }
            
            R.id.srp_did_you_mean_textview ->{
                onDidYouMeanBarClicked()
            }

        }
    }

}
