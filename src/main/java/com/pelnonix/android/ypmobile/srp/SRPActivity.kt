/*
 * Runs a search-results screen that shows the same rows two ways: as a list inside a bottom sheet,
 * and as markers on a Google map, with a card pager for the tapped marker. The activity is handed
 * to SRPViewModel as its listener, and it reacts in callbacks such as onStartLoading,
 * onUpdateListView, onFinishLoading and onZeroState by updating the list adapter, the markers and
 * the pager cards. Filter chips, gas spinners, filter screens and search screens write into
 * mSrpViewModel.mSearchParameters, and many of those changes end in clearDataAndDownloadNewItems,
 * which wipes the list and the map and fetches the first page again. mSearchParameters.mIsMapView
 * is shared state that the bottom sheet callback, marker clicks and the list/map button keep in
 * step with the sheet position and the map buttons. onCreate must run first, because it builds the
 * view model, the binding, the sheet behaviour and the async map that every other method reads.
 */
package com.pelnonix.android.ypmobile.srp

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Point
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Bundle
import android.os.Handler
import android.os.Parcelable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatSpinner
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.firebase.appindexing.FirebaseUserActions
import com.pelnonix.android.libhelper.google.AndroidPermissionManager
import com.pelnonix.android.libhelper.google.IAndroidPermissionListener
import com.pelnonix.android.data.DataBlob
import com.pelnonix.android.util.AppUtil
import com.pelnonix.android.util.ViewUtil
import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.YPActivity
import com.pelnonix.android.ypmobile.YPContainerActivity
import com.pelnonix.android.ypmobile.data.Business
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.data.FilterInfo
import com.pelnonix.android.ypmobile.data.GasStation
import com.pelnonix.android.ypmobile.data.Location
import com.pelnonix.android.ypmobile.data.RestaurantFilter
import com.pelnonix.android.ypmobile.data.Session
import com.pelnonix.android.ypmobile.data.session.AppSession
import com.pelnonix.android.ypmobile.databinding.ActivitySrpListBinding
import com.pelnonix.android.ypmobile.dialog.FullScreenDialog
import com.pelnonix.android.ypmobile.gas.FilterAdapter
import com.pelnonix.android.ypmobile.gas.FilterItemListener
import com.pelnonix.android.ypmobile.gas.GasFilter
import com.pelnonix.android.ypmobile.gas.GasGradeArrayAdapter
import com.pelnonix.android.ypmobile.gas.GasLogoHelper
import com.pelnonix.android.ypmobile.gas.GasSrpFooter
import com.pelnonix.android.ypmobile.gas.GasStationFilters
import com.pelnonix.android.ypmobile.gas.SortSpinnerAdapter
import com.pelnonix.android.ypmobile.intent.GasFilterIntent
import com.pelnonix.android.ypmobile.intent.SRPFilterIntent
import com.pelnonix.android.ypmobile.intent.SRPIntent
import com.pelnonix.android.ypmobile.intent.SearchIntent
import com.pelnonix.android.ypmobile.listeners.ButtonClickListener
import com.pelnonix.android.ypmobile.log.LogClickListener
import com.pelnonix.android.ypmobile.log.SRPLogging
import com.pelnonix.android.ypmobile.srp.listeners.SrpViewModelListener
import com.pelnonix.android.ypmobile.util.AnimationUtils
import com.pelnonix.android.ypmobile.util.ImageLoadingUtil
import com.pelnonix.android.ypmobile.util.ToastUtil
import com.pelnonix.android.ypmobile.util.UIUtil
import com.pelnonix.android.ypmobile.view.ClickableDrawableTextView
import com.pelnonix.android.ypmobile.view.MapMarkerView
import com.pelnonix.android.ypmobile.view.PreCachingLayoutManager
import com.pelnonix.android.ypmobile.view.SrpFilterBarView
import java.util.Locale
import kotlin.math.roundToInt

class SRPActivity : YPContainerActivity(),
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

    /**
     * Assigned in onCreate before any other member reads it. Reading it earlier throws
     * UninitializedPropertyAccessException. It owns the search parameters and the row, gas and
     * business lists that the list adapter, the markers and the pager cards are built from.
     */
    lateinit var mSrpViewModel: SRPViewModel
    /**
     * Last status passed to hideLoadingProgress. setupViewPager hands it to the card adapter it
     * builds when the view model has no rows.
     */
    private var mDownloadStatus: Int = 0
    private lateinit var binding: ActivitySrpListBinding
    private var mSrpListAdapter: SRPListAdapter? = null
    /**
     * Null until the getMapAsync callback in onCreate runs, and again after onDestroy. Members
     * that use ?. skip their work in that window; mapMoveCamera uses !! and is only reached
     * through addMarkers, which returns early when this is null.
     */
    private var mGoogleMap: GoogleMap? = null
    /**
     * Set from the 901 filter-screen result, and forced true by "cuisineSelected". It is only
     * passed on to the filter logging calls.
     */
    private var mCuisineChanged: Boolean = false
    private var mLoadingProgressBar: LinearLayout? = null
    private var bookProgressView: ImageView? = null
    /**
     * Evaluated when the activity is constructed; an Activity is always a Context, so this cast
     * cannot fail.
     */
    private val mContext = this as Context
    private lateinit var mBottomSheetBehavior: BottomSheetBehavior<*>
    /**
     * Maps each drawn marker to its index in mGasStations or mBusinesses, and that index is also
     * the marker's card position in businessPager. selectMarker reads it in one direction;
     * onPageSelected searches it in the other, from card position back to marker.
     */
    private var mMarkersHash: HashMap<Marker, Int> = HashMap()
    @Volatile
    private var mCameraStartPos: LatLngBounds? = null
    /**
     * Camera centre captured together with mCameraStartPos. onSlide re-centres on it while the
     * sheet moves, and the centre-map button does nothing while it is null.
     */
    private var mapCenterLatLng: LatLng? = null
    /**
     * Assigned in registerNetworkChangedCallbacks, which onCreate always calls; onDestroy
     * unregisters the same object.
     */
    private lateinit var mNetworkCallback: ConnectivityManager.NetworkCallback
    private var mConnectivityManager: ConnectivityManager? = null
    private var mSearchTextField: EditText? = null
    /**
     * Bounds of the last drawn marker set. selectMarker moves the camera back to them when a
     * marker is tapped while the redo button is visible.
     */
    private var builder: LatLngBounds.Builder? = null
    /**
     * The highlighted marker. selectMarker ignores a second tap on it, and clearMap, onButtonClose
     * and the list/map button reset it to null.
     */
    private var lastSelectedMarker: Marker? = null
    private var mMenuArrowBtn: View? = null
    private var mViewPagerInitialPosition = 0
    private var filterAdapter: FilterAdapter? = null
    /**
     * Set when a 901 filter result has emptied the filter bar. onZeroState(4) rebuilds the bar
     * once and clears the flag, because a zero-result load does not pass through onFinishLoading.
     */
    private var mRefreshAfterFilterModelScreen: Boolean = false
    /**
     * One-shot guard for the list layout manager in onCreate, so mIsNewSearch is cleared only
     * after the first layout that shows more than one row.
     */
    private var mFirstCompletion = true

    // Redraws the markers around selectPosition, as the home map does: a window of up to 11 list
    // items starting 4 before it, clamped at 0. Items without a location and rows that are not
    // businesses or gas stations get no marker. Each marker maps to its card's index in the
    // pager's list, and the camera fits the markers together with the user location.
    private fun addMarkers(selectPosition: Int) {
        val googleMap = mGoogleMap ?: return
        // clearMap runs before the lists are emptied, so the old markers, their index map and the
        // stale camera start bounds go together. Emptying mGasStations and mBusinesses makes the
        // indices given below restart at 0, which keeps them equal to the card positions
        // setupViewPager builds from those lists.
        clearMap()
        mSrpViewModel.mGasStations.clear()
        mSrpViewModel.mBusinesses.clear()
        val bounds = LatLngBounds.Builder()
        // The user location joins the bounds first, so the camera also frames it. If it is absent
        // and no row has a usable position, the builder stays empty and mapMoveCamera leaves the
        // camera alone.
        Data.appSession().location?.let { bounds.include(LatLng(it.latitude, it.longitude)) }
        val items = mSrpViewModel.mSrpListItems
        // Example: with selectPosition 10 and 30 rows, firstElement is 6 and the loop covers rows
        // 6 to 16. With selectPosition 2 it covers rows 0 to 10. With only 5 rows it stops at row
        // 4.
        val firstElement = Math.max(selectPosition - 4, 0)
        for (i in firstElement until Math.min(firstElement + 11, items.size)) {
            val item = items[i]
            // A gas station is skipped only when its latitude is exactly 0.0. A business is
            // skipped when either coordinate is 0.0. Rows of any other type yield null and are
            // skipped by continue.
            val latLng = when (item) {
                is GasStation -> if (item.latitude == 0.0) null else LatLng(item.latitude, item.longitude)
                is Business -> if (item.latitude == 0.0 || item.longitude == 0.0) null else LatLng(item.latitude, item.longitude)
                else -> null
            } ?: continue
            val marker = googleMap.addMarker(MarkerOptions().position(latLng).visible(true)) ?: continue
            // The row is kept on the marker, and the icon setters, selectMarker and
            // showMapPinSelected read it back through type checks and casts.
            marker.tag = item
            if (item is GasStation) {
                // The index is taken before the add, so it equals the row's position in the list
                // afterwards. Example: the third gas station drawn gets index 2, and card 2 of the
                // gas pager.
                mMarkersHash[marker] = mSrpViewModel.mGasStations.size
                mSrpViewModel.mGasStations.add(item)
                setGasMarkerIcon(marker, false)
            } else {
                mMarkersHash[marker] = mSrpViewModel.mBusinesses.size
                mSrpViewModel.mBusinesses.add(item as Business)
                setBusinessMarkerIcon(marker, false)
            }
            bounds.include(latLng)
        }
        // Kept so selectMarker can move the camera back to this same frame later.
        builder = bounds
        mapMoveCamera(bounds)
    }

    private fun changeBottomSheetState(state: Int) {
        // Only the card pager hides the sheet; any other state makes it non-hideable again.
        if (state != BottomSheetBehavior.STATE_HIDDEN) mBottomSheetBehavior.isHideable = false
        mBottomSheetBehavior.state = state
    }

    /**
     * Determine if the redo search button should be displayed.  If the latng has changed by a certain threshold, show it.
     * @param lng - the latng of the center of the map
     */
    private fun checkRedoSearch(lng: LatLng) {
        // With no start bounds there is nothing to measure against; clearMap resets them.
        val edgeRect = mCameraStartPos ?: return
        val middleLat = (edgeRect.northeast.latitude + edgeRect.southwest.latitude) / 2
        val middleLng = (edgeRect.northeast.longitude + edgeRect.southwest.longitude) / 2
        // Both spans cover the full extent of the start bounds. Example: start latitudes 40.0 to
        // 40.2 give middleLat 40.1 and mapLatRadius 0.2, so the limit is 0.08; a centre at 40.19
        // is 0.09 away and shows the button.
        val mapLatRadius = Math.abs(edgeRect.northeast.latitude - edgeRect.southwest.latitude)
        val mapLngRadius = Math.abs(edgeRect.northeast.longitude - edgeRect.southwest.longitude)
        // Shows the button once the center moves more than 40% of the start span on either axis.
        if (100 * Math.abs(lng.latitude - middleLat) > mapLatRadius * 40 || 100 * Math.abs(lng.longitude - middleLng) > mapLngRadius * 40) {
            // showRedoSearchButton also requires that the map buttons are visible and that the
            // button is not already showing, so repeated camera changes do not restart its
            // animation.
            showRedoSearchButton(true)
        }
    }

    /**
     * Drops the shown results, list and map, and downloads the first page for the current search
     * parameters. The slim-filter and gas listeners call it after changing those parameters.
     */
    fun clearDataAndDownloadNewItems() {
        // Posted to the UI thread because callers include the network callback and session
        // listeners, and the adapter, the map and the views must only be touched there. When the
        // caller is already on the UI thread, the block runs at once.
        runOnUiThread {
            mSrpListAdapter?.clearSrpItems()
            clearMap()
            mSrpViewModel.clearListAndMapData()
            // The download starts only after the adapter, the map and the view model's lists are
            // emptied, so rows from the new first page never mix with the old ones.
            mSrpViewModel.downloadSrpData(mSrpViewModel.mSearchParameters.downloadAds, true)
        }
    }

    private fun clearMap() {
        // Called from addMarkers and from the zero-state paths. Resetting lastSelectedMarker keeps
        // the next marker tap from being ignored as a repeat, and the null start bounds stop
        // checkRedoSearch until onUpdateMapView captures new ones.
        mGoogleMap?.clear()
        mMarkersHash.clear()
        lastSelectedMarker = null
        mCameraStartPos = null
    }

    // A chip of the slim filter bar: its label and FilterInfo are tagged on it for
    // handleFilterBarClick, which this activity's onClick calls for R.id.srp_filter_bar.
    private fun createFilterBarView(label: String, selected: Boolean, filterInfo: FilterInfo?): SrpFilterBarView {
        val view = SrpFilterBarView(this)
        view.setFilterData(label, filterInfo)
        view.isSelected = selected
        view.setOnClickListener(this)
        return view
    }

    /**
     * Despite the formula being read as a share, it is integer math: 2000 px gives 200, and 1999
     * px gives 199. It is used as the sheet's expanded offset and as the top margin passed to both
     * filter screens.
     */
    private val bottomSheetCollapsedHeight90: Int
        /**
         * Returns 10% of the screen height
         *
         * @return 10% of the screen height
         */
        get() = ViewUtil.getScreenHeight() * 10 / 100

    private fun handleFilterBarClick(v: View) {
        // A non-empty "action" extra on the launching intent is dropped from the search at the
        // first chip tap. Afterwards isActionTypeChanged compares new intents against an empty
        // action.
        if (intent.hasExtra("action") && "" != intent.getStringExtra(
                "action"
            )
        ) {
            mSrpViewModel!!.mSearchParameters.actionType = ""
        }
        // The "Filters" chip is created with no FilterInfo. It opens the full filter screen and
        // never toggles or downloads here.
        if ("Filters" == v.getTag(R.id.srp_slim_filter_label)) {
            onFilterBarClicked()
            SRPLogging.loggingFilterIconClick(mContext)
        } else {
            // For gas searches the chips act as single-choice groups: tapping the chip that is
            // already selected returns with no download. A new choice is stored both in the search
            // parameters and in user settings, and gasSortIndex and setGasMarkerIcon read it from
            // there. The sibling chips of the group are deselected by child position in
            // srpFilterBarGroup.
            if (mSrpViewModel!!.mSearchParameters.isGasSrp()) {
                if (v.isSelected) {
                    return
                } else {
                    if (v.getTag(R.id.srp_slim_filter_label) == resources.getString(R.string.gas_srp_filter_distance)) {
                        mSrpViewModel!!.mSearchParameters.gasSort = "distance"
                        Data.userSettings().gasSort().set("distance")
                        binding.srpFilterBarGroup.getChildAt(1).isSelected = false
                    } else if (v.getTag(R.id.srp_slim_filter_label) == resources.getString(R.string.filter_price)) {
                        mSrpViewModel!!.mSearchParameters.gasSort = "price"
                        Data.userSettings().gasSort().set("price")
                        binding.srpFilterBarGroup.getChildAt(0).isSelected = false
                    } else if (v.getTag(R.id.srp_slim_filter_label) == resources.getString(R.string.gas_srp_filter_regular)) {
                        mSrpViewModel!!.mSearchParameters.setGasGrade("regular")
                        Data.userSettings().gasGrade().set("regular")
                        binding.srpFilterBarGroup.getChildAt(3).isSelected = false
                        binding.srpFilterBarGroup.getChildAt(4).isSelected = false
                        binding.srpFilterBarGroup.getChildAt(5).isSelected = false
                    } else if (v.getTag(R.id.srp_slim_filter_label) == resources.getString(R.string.gas_srp_filter_midgrade)) {
                        mSrpViewModel!!.mSearchParameters.setGasGrade("midgrade")
                        Data.userSettings().gasGrade().set("midgrade")
                        binding.srpFilterBarGroup.getChildAt(2).isSelected = false
                        binding.srpFilterBarGroup.getChildAt(4).isSelected = false
                        binding.srpFilterBarGroup.getChildAt(5).isSelected = false
                    } else if (v.getTag(R.id.srp_slim_filter_label) == resources.getString(R.string.gas_srp_filter_premium)) {
                        mSrpViewModel!!.mSearchParameters.setGasGrade("premium")
                        Data.userSettings().gasGrade().set("premium")
                        binding.srpFilterBarGroup.getChildAt(2).isSelected = false
                        binding.srpFilterBarGroup.getChildAt(3).isSelected = false
                        binding.srpFilterBarGroup.getChildAt(5).isSelected = false
                    } else if (v.getTag(R.id.srp_slim_filter_label) == resources.getString(R.string.gas_srp_filter_diesal)) {
                        mSrpViewModel!!.mSearchParameters.setGasGrade("diesel")
                        Data.userSettings().gasGrade().set("diesel")
                        binding.srpFilterBarGroup.getChildAt(2).isSelected = false
                        binding.srpFilterBarGroup.getChildAt(3).isSelected = false
                        binding.srpFilterBarGroup.getChildAt(4).isSelected = false
                    }
                    v.isSelected = true
                }
            } else {
                // The menu-search chip does not toggle. Outside a menu search it opens the menu
                // search screen and returns before any selection change or download.
                if (v.getTag(R.id.srp_slim_filter_label) == resources.getString(R.string.filter_menu_search)) {
                    if (!mSrpViewModel!!.mSearchParameters.isMenuSearch) {
                        val searchIntent = SearchIntent(this)
                        searchIntent.setSearchTypeMenu()
                        startActivity(searchIntent)
                        SRPLogging.loggingMenuSearchClick(mContext)
                        return
                    }
                }
                // Other chips toggle membership in mSelectedFilters, keyed by label. The "Open
                // Now" label additionally sets or clears isOpenNow, so both places change
                // together.
                if (v.isSelected) {
                    v.isSelected = false
                    if (v.getTag(R.id.srp_slim_filter_label) == "Open Now") {
                        mSrpViewModel!!.mSearchParameters.isOpenNow = false
                    }
                    mSrpViewModel!!.mSearchParameters.mSelectedFilters.remove(v.getTag(R.id.srp_slim_filter_label) as String)
                } else {
                    v.isSelected = true
                    if (v.getTag(R.id.srp_slim_filter_label) == "Open Now") {
                        mSrpViewModel!!.mSearchParameters.isOpenNow = true
                    }
                    mSrpViewModel!!.mSearchParameters.mSelectedFilters.put(
                        v.getTag(
                            R.id.srp_slim_filter_label
                        ) as String, v.getTag(R.id.srp_slim_filter_info) as FilterInfo
                    )
                }
            }


            // Outside gas searches the price chip only changes the stored selection and returns
            // here. It is sent with the next download that something else starts.
            if (v.getTag(R.id.srp_slim_filter_label) == resources.getString(R.string.filter_price)) {
                if (!mSrpViewModel!!.mSearchParameters.isGasSrp()) {
                    return
                }
            }

            // The chip change is marked as a filtered search, the results are downloaded again,
            // and the current filters are logged.
            mSrpViewModel!!.mSearchParameters.isFilteredSearch = true
            clearDataAndDownloadNewItems()
            SRPLogging.generateConcatStringOfFiltersForLogging(
                mSrpViewModel!!,
                mCuisineChanged,
                true
            )
            SRPLogging.loggingSlimFilterClick(this, "2470")
        }
    }

    /**
     * Null before the map is ready and after onDestroy, which makes onRedoSearch do nothing then.
     */
    private val currentMapLatLng: LatLng?
        get() = if (mGoogleMap != null) mGoogleMap!!.cameraPosition.target else null

    private fun hideBusinessViewPager() {
        // The pager is hidden by shrinking it to 0 by 0 rather than by visibility.
        // showBusinessViewPager restores a wrap-content size. The sheet becomes draggable again
        // because the pager no longer covers it.
        binding.businessPager.layoutParams = CoordinatorLayout.LayoutParams(0, 0)
        mBottomSheetBehavior.isDraggable = true
    }

    private fun hideLoadingProgress(downloadStatus: Int) {
        // Runs on the UI thread because view-model callbacks can arrive from other threads. The
        // GIF load started by showLoadingProgress is cleared first.
        runOnUiThread {
            ImageLoadingUtil.instance.clearGlideImage(applicationContext, bookProgressView)
            mLoadingProgressBar!!.visibility = View.GONE
            mDownloadStatus = downloadStatus
            // Status 0 keeps the rows and only clears the error state. Statuses 1, 3 and 4 empty
            // the adapter and show the matching error state. Status 4 also returns to list mode
            // when the map view is not shown. Any other value only hides the progress and
            // re-enables the map gestures.
            when (downloadStatus) {
                0 -> {
                    mSrpListAdapter!!.setErrorState(0)
                    binding.listContainer.visibility = View.VISIBLE
                }
                1 -> {
                    mSrpListAdapter!!.clearSrpItems()
                    mSrpListAdapter!!.setErrorState(1)
                    binding.listContainer.visibility = View.VISIBLE
                }
                3 -> {
                    mSrpListAdapter!!.clearSrpItems()
                    mSrpListAdapter!!.setErrorState(3)
                    binding.listContainer.visibility = View.VISIBLE
                }
                4 -> {
                    mSrpListAdapter!!.clearSrpItems()
                    if (!mSrpViewModel!!.mSearchParameters.mIsMapView) {
                        resetToListView()
                    }
                    mSrpListAdapter!!.setErrorState(4)
                    binding.listContainer.visibility = View.VISIBLE
                }
                else -> {}
            }
            // Re-enables the scroll and zoom gestures that showLoadingProgress turned off.
            if (mGoogleMap != null) {
                mGoogleMap!!.uiSettings.setScrollGesturesEnabled(true)
                mGoogleMap!!.uiSettings.setZoomGesturesEnabled(true)
            }
        }
    }

    // Returns true when the intent's action matches the current search's action
    private fun isActionTypeChanged(intent: Intent): Boolean {
        // A missing or empty "action" extra is treated as the empty action, so it matches only a
        // search whose actionType is "".
        return if (TextUtils.isEmpty(intent.getStringExtra("action"))) {
            "" == mSrpViewModel!!.mSearchParameters.actionType
        } else {
            intent.getStringExtra("action") == mSrpViewModel!!.mSearchParameters.actionType
        }
    }

    private fun isDownloadNOTRequired(intent: Intent): Boolean {
        // The first test is true only when the term, action, restaurant type, restaurant filter
        // and location all match the current search. onNewIntent then skips the download and only
        // returns to list mode.
        if (isSearchTermChanged(intent) && isActionTypeChanged(intent) && isRestaurantTypeChanged(intent)
            && isRestaurantFilterChanged(intent) && isLocationChanged(intent)
        ) {
            return true
        }
        // Second case: an intent with srpType 2 while the current search is a gas search at the
        // same location also needs no download, whatever its term says.
        return intent.getIntExtra("srpType", 0) == 2
                && mSrpViewModel!!.mSearchParameters.isGasSrp()
                && isLocationChanged(intent)
    }

    // Returns true when the intent's location (or the app location) matches the current search results location
    private fun isLocationChanged(intent: Intent): Boolean {
        val currentSearchResultsLocation = Data.srpSession().currentSearchResultsLocation
        var location = intent.getParcelableExtra<Location>("location")
        // With neither an intent location nor an app location this returns false, which makes
        // isDownloadNOTRequired fall through to a download.
        if (location == null) {
            if (Data.appSession().location == null) {
                return false
            }
            location = Data.appSession().location
        }
        // Coordinates are compared exactly as doubles, so any move of the stored location counts
        // as different.
        return location!!.latitude == currentSearchResultsLocation.latitude
                && location.longitude == currentSearchResultsLocation.longitude
    }

    private val gasSortIndex: Int
        get() {
            // Reads the sort from user settings, not from the search parameters.
            // handleFilterBarClick and the 905 result write both, so they normally agree.
            val sort = Data.userSettings().gasSort().get() as String
            // Lower-cases with the default locale and compares to "price". Price gives spinner
            // position 2, and every other value, "distance" included, gives 1.
            return if ("price" == sort.lowercase(Locale.getDefault())) {
                2
            } else {
                1
            }
        }

    private val gasGradeIndex: Int
        get() {
            // Any grade other than the three named ones, null and "regular" included, maps to
            // spinner position 1.
            return when (mSrpViewModel!!.mSearchParameters.getGasGrade()) {
                "midgrade" -> 2
                "premium" -> 3
                "diesel" -> 4
                else -> 1
            }
        }

    /**
     * True when the intent's "restaurantFilter" equals the current one, by RestaurantFilter
     * equality, or when both are null.
     */
    private fun isRestaurantFilterChanged(intent: Intent) = (intent.getParcelableExtra<RestaurantFilter?>("restaurantFilter") == null && mSrpViewModel!!.mSearchParameters.restaurantFilter == null) || intent.getParcelableExtra<RestaurantFilter?>("restaurantFilter") == mSrpViewModel!!.mSearchParameters.restaurantFilter

    /**
     * True when the intent's "restaurantType" string equals the current one, both null included.
     */
    private fun isRestaurantTypeChanged(intent: Intent) = (intent.getStringExtra("restaurantType") == null && mSrpViewModel!!.mSearchParameters.restaurantType == null) || intent.getStringExtra("restaurantType") == mSrpViewModel!!.mSearchParameters.restaurantType

    /**
     * Case-insensitive match between the intent's "searchTerm" and the session's last term. It is
     * false whenever the session has no last term.
     */
    private fun isSearchTermChanged(intent: Intent) = Data.srpSession().lastSearchTerm != null && Data.srpSession().lastSearchTerm.equals(intent.getStringExtra("searchTerm"), ignoreCase = true)

    // Only markers that are not gas stations are logged as business clicks
    private fun logGasAdClick(marker: Marker) = mSrpViewModel?.mGasStations!![mMarkersHash[marker]!!].run {
        if (!isGasStation) SRPLogging.loggingBusinessNameClick(this@SRPActivity, this, mMarkersHash[marker]!!, false)
    }

    private fun mapMoveCamera(builder: LatLngBounds.Builder) {
        // LatLngBounds.Builder.build throws IllegalStateException when no point was included. That
        // case is caught and leaves the camera where it is.
        val bounds: LatLngBounds? = try {
            builder.build()
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
        if (bounds == null) return
        val point = Point()
        // The frame is the display width by the screen height minus the status bar. A 72 dp
        // padding keeps the markers away from the edges.
        windowManager?.defaultDisplay?.getSize(point)
        val width = point.x
        val height = ViewUtil.run { screenHeight - getStatusBarHeight(this@SRPActivity) }
        val padding = ViewUtil.convertDp(72, this)
        mGoogleMap!!.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding))
        // Example: bounds from (40.0, -74.2) to (40.2, -74.0) give the centre (40.1, -74.1). A
        // single marker makes newLatLngBounds zoom in as far as it can, and the check below then
        // pulls the zoom back.
        val center = LatLng((bounds.northeast.latitude + bounds.southwest.latitude) / 2.0, (bounds.northeast.longitude + bounds.southwest.longitude) / 2.0)
        // Limit the zoom level to 13, centred on the bounds
        if (mGoogleMap!!.cameraPosition.zoom > 13.0f) mGoogleMap!!.moveCamera(CameraUpdateFactory.newLatLngZoom(center, 13.0f))
    }

    private fun onClickDisclosure() {
        // Uses the framework fragmentManager, not supportFragmentManager, which the list adapter
        // receives.
        FullScreenDialog().show(fragmentManager, FullScreenDialog::class.java.toString())
        SRPLogging.loggingDisclosureClick(this)
    }

    private fun onDidYouMeanBarClicked() {
        val srpIntent = SRPIntent(this)
        // When the syndication extra reports gas prices, the suggestion opens a gas results screen
        // with FLAG_ACTIVITY_SINGLE_TOP and this screen finishes. The corrected term stored by
        // showDidYouMeanMessage or showNearByGasSuggestionBar is set as its search term in both
        // cases.
        if (mSrpViewModel!!.mSyndicationExtra?.gasPrices!!) {
            srpIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            srpIntent.setSrpTypeGas()
            srpIntent.setBackEnabled(true)
            finish()
        }
        srpIntent.setSearchTerm(mSrpViewModel!!.mSearchParameters.correctSearchTerm)
        startActivity(srpIntent)
    }

    private fun onFilterBarClicked() {
        val intent: Intent
        val i: Int
        // Gas searches open the gas filter screen with the current grade, sort and station
        // filters, under request code 905. Other searches open the generic filter screen under
        // 901. onActivityResult handles both codes.
        if (mSrpViewModel!!.mSearchParameters.isGasSrp()) {
            intent = GasFilterIntent(this).apply {
                setMarginTop(bottomSheetCollapsedHeight90)
                setGrade(mSrpViewModel!!.mSearchParameters.getGasGrade())
                setSort(mSrpViewModel!!.mSearchParameters.gasSort)
                setFilter(mSrpViewModel!!.mSearchParameters.gasStationFilters)
            }
            i = 905
        } else {
            // Without filter groups from the syndication extra there is nothing to show, so no
            // screen opens.
            if (mSrpViewModel!!.mSyndicationExtra?.filters == null) {
                return
            }
            // Marks as selected every offered filter whose label is in mSelectedFilters, so the
            // screen opens with the current choices checked. Filters whose labels are not in the
            // map keep their current flag.
            if (mSrpViewModel!!.mSearchParameters.mSelectedFilters.isNotEmpty()) {
                mSrpViewModel!!.mSyndicationExtra?.filters?.apply {
                    for (filterArray in this) {
                        for (filter in filterArray) {
                            if (mSrpViewModel!!.mSearchParameters.mSelectedFilters.containsKey(filter.label)) {
                                filter.selected = true
                            }
                        }
                    }
                }
            }
            // Restaurant searches, and searches whose results are restaurants, get the screen
            // variant with mode 0 plus the restaurant filter and type. All others get mode 3.
            val filterIntent = if (mSrpViewModel!!.mSearchParameters.isRestaurantSearch() || mSrpViewModel!!.isResultRestaurant()) SRPFilterIntent(this, mSrpViewModel!!.mSearchParameters.sortType, 0).apply {
                this.setRestaurantFilterData(mSrpViewModel!!.mSearchParameters.restaurantFilter, mSrpViewModel!!.mSearchParameters.restaurantType)
            } else SRPFilterIntent(this, mSrpViewModel!!.mSearchParameters.sortType, 3)
            intent = filterIntent.apply { setDynamicFiltersData(mSrpViewModel!!.mSyndicationExtra?.filters) }.also { it.setMarginTop(bottomSheetCollapsedHeight90) }
            i = 901
        }
        startActivityForResult(intent, i)
    }

    private fun onRedoSearch() {
        // Inside apply, this is the camera target, so redoSearchOnMap receives the current map
        // centre. The labelled this@SRPActivity is needed to remove the activity itself as a
        // listener.
        currentMapLatLng?.apply {
            // The redo downloads once the map's place is found; the session's location change
            // must not start a second, racing download whose rows would be appended to these.
            Data.appSession().removeListener(this@SRPActivity)
            binding.srpFabRedoSearch.visibility = View.GONE
            mSrpViewModel!!.clearListAndMapData()
            mSrpViewModel!!.redoSearchOnMap(this)
        }
    }

    private fun onSearchFieldClicked(isLocationSearch: Boolean) {
        // The listener is removed so a location chosen on the search screen does not also trigger
        // onSessionChanged. The 903 result path downloads on its own.
        Data.appSession().removeListener(this)
        val searchIntent = SearchIntent(this)
        if (mSrpViewModel!!.mSearchParameters.isMenuSearch) searchIntent.setSearchTypeMenu()
        // For gas searches the search screen is pre-filled with the gas stations label rather than
        // the stored term.
        searchIntent.setSearchTerm(if (mSrpViewModel!!.mSearchParameters.isGasSrp()) getString(R.string.gas_stations) else mSrpViewModel!!.mSearchParameters.searchTerm)
        // Location searches wait for a result under 903. onActivityResult then stores the location
        // and downloads, or shows zero state 3 on cancel.
        if (isLocationSearch) {
            searchIntent.setSearchTypeLocation()
            startActivityForResult(searchIntent, 903)
            return
        }
        startActivity(searchIntent)
    }

    private fun onUpdateMapView(i: Int) {
        mGoogleMap?.apply {
            // Remember the first settled camera position, then stop listening
            setOnCameraIdleListener {
                mCameraStartPos = mGoogleMap?.projection?.visibleRegion?.latLngBounds
                mapCenterLatLng = mGoogleMap?.cameraPosition!!.target
                mGoogleMap?.setOnCameraIdleListener(null)
            }
        }
        // i is the row around which markers are drawn. The pager is rebuilt even when the map is
        // not ready yet and addMarkers returned early.
        addMarkers(i)
        setupViewPager()
    }

    private fun registerNetworkChangedCallbacks() {
        mConnectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A request naming both cellular and Wi-Fi transports matches a network that has either
        // one.
        val build: NetworkRequest = NetworkRequest.Builder().apply {
            addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        }.build()
        mNetworkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // A loss only writes the flag into the activity's intent. The next available
                // network consumes it and downloads again, so each loss leads to at most one
                // reload. An onAvailable call with no earlier loss does nothing.
                if (intent.getBooleanExtra("wasConnectionLost", false)) {
                    intent.removeExtra("wasConnectionLost")
                    clearDataAndDownloadNewItems()
                }
            }

            override fun onLost(network: Network) {
                super.onLost(network)
                intent.putExtra("wasConnectionLost", true)
            }
        }
        if (mConnectivityManager != null) {
            mConnectivityManager!!.registerNetworkCallback(build, mNetworkCallback!!)
        }
    }

    private fun resetToListView() {
        // The menu is invalidated so the options item is redrawn for list mode.
        mSrpViewModel!!.mSearchParameters.mIsMapView = false
        invalidateOptionsMenu()
        binding.listContainer.visibility = View.VISIBLE
        mSrpListAdapter!!.clearSrpItems()
        // Gas lists end with a GasSrpFooter row. It is appended only when the last row is not one
        // already, so repeated switches do not stack footers.
        if (mSrpViewModel!!.mSearchParameters.isGasSrp() && mSrpViewModel!!.mSrpListItems.isNotEmpty() && mSrpViewModel!!.mSrpListItems[mSrpViewModel!!.mSrpListItems.size - 1] !is GasSrpFooter) mSrpViewModel!!.mSrpListItems.add(GasSrpFooter())
        // The adapter is refilled from the view model's full row list, not from the rows it was
        // holding.
        mSrpListAdapter!!.setSrpListItems(mSrpViewModel!!.mSrpListItems as List<DataBlob>)
        mSrpListAdapter!!.notifyDataSetChanged()
    }

    /**
     * Show the paginatedBusinesses of the clicked marker
     *
     * @param marker clicked marker
     * @return if return true that will disable showing of the popup and moving to the clicked marker in the center
     */
    private fun selectMarker(marker: Marker): Boolean {

        // Returning true for a repeat tap also stops onPageSelected from recursing when setting
        // currentItem below reports the same marker.
        if (marker == lastSelectedMarker)
            return true

        // While the redo button shows, the camera has moved away from the drawn markers. It is
        // first moved back to their frame so the tapped marker stays in view.
        if (binding.srpFabRedoSearch.visibility == View.VISIBLE) {
            builder?.let {
                mapMoveCamera(it)
            }
        }
        // Hides the redo button with INVISIBLE; showRedoSearchButton only treats VISIBLE as
        // already shown.
        showRedoSearchButton(false)

        // The new marker is drawn highlighted before the previous one is drawn plain. When both
        // are the same marker, the repeat check above has already returned.
        if (marker.tag is GasStation) {
            setGasMarkerIcon(marker, true)
            lastSelectedMarker?.let {
                setGasMarkerIcon(it,
                    false
                )
            }
            SRPLogging.loggingMapPinClick(this, marker.tag as GasStation)
            logGasAdClick(marker)
            // The card position is the station's index in mGasStations, by equality. If the
            // station is not found, indexOf gives -1.
            mViewPagerInitialPosition = mSrpViewModel!!.mGasStations!!.indexOf(marker.tag as GasStation)
        } else {
            val business = marker.tag as Business?
            SRPLogging.loggingMapPinClick(this, business)
            mViewPagerInitialPosition = mSrpViewModel!!.mBusinesses!!.indexOf(business)

            if (business?.isPaid == true) {
                setBusinessMarkerIcon(marker, true)
                lastSelectedMarker?.let {
                    setBusinessMarkerIcon(it,
                        false
                    )
                }
            } else {
                setBusinessMarkerIcon(marker, true)
                lastSelectedMarker?.let {
                    setBusinessMarkerIcon(it,
                        false
                    )
                }
            }
        }

        // Shows the pager and hides the sheet beneath it. The sheet is set hideable first, because
        // a behaviour that is not hideable does not accept STATE_HIDDEN.
        showBusinessViewPager()

        if (!mSrpViewModel!!.mSearchParameters.mIsMapView) {
            mSrpViewModel!!.mSearchParameters.mIsMapView = true
            showHideMapButtons()
        }

        // lastSelectedMarker is set before the pager moves. If onPageSelected maps the new
        // position back to this marker, selectMarker returns at its first check.
        lastSelectedMarker = marker
        binding.businessPager.currentItem = mViewPagerInitialPosition
        return true
    }

    private fun setBusinessMarkerIcon(marker: Marker, isSelected: Boolean) {
        // The marker must be tagged with a Business, or this cast throws. The icon is a bitmap
        // rendered from a fresh MapMarkerView, and the view's data is set only when a search term
        // exists.
        val business = marker.tag as Business
        val componentLayout = MapMarkerView(this)

        mSrpViewModel!!.mSearchParameters.searchTerm?.let {
            componentLayout.setData(business, marker, isSelected, it)
        }
        marker.setIcon(BitmapDescriptorFactory.fromBitmap(componentLayout.createBitmap()))
    }

    private fun setGasMarkerIcon(marker: Marker, isSelected: Boolean) {
        val gasStation = marker.tag as GasStation
        val componentLayout = MapMarkerView(this)
        // The grade shown on the marker is read from user settings, not from the search
        // parameters.
        val currentGasGrade = Data.userSettings().gasGrade().get() as String
        val gasImageResource = GasLogoHelper.getInstance()?.getResource(gasStation)
        // GasLogoHelper must return a logo resource for the station, or the !! throws.
        componentLayout.setData(gasStation, currentGasGrade, marker, isSelected, gasImageResource!!, true)

        marker.setIcon(BitmapDescriptorFactory.fromBitmap(componentLayout.createBitmap()))
    }

    private fun setMapPaddingBottom(paddingBottom: Float) {
        // Only positive padding is applied. Zero or negative values, such as those from a slide
        // below the collapsed state, leave the last padding in place. Example: a 1600 px sheet at
        // slideOffset 0.25 gives 400 px.
        if (paddingBottom > 0f && mGoogleMap != null) {
            val paddingLeft = 0
            val paddingTop = 0
            val paddingRight = 0
            val finalPaddingBottom = (paddingBottom * 1.0f).roundToInt()
            mGoogleMap!!.setPadding(paddingLeft, paddingTop, paddingRight, finalPaddingBottom)
        }
    }

    private fun setSearchTextField(searchTerm: String) {
        val appLocation = Data.appSession().location
        var location = ""

        if(appLocation != null) {
            // source 0 is the device's current location
            location = if (appLocation.source == 0)
                    getString(R.string.current_location)
                else
                    (appLocation.fullName ?: "")
        }

        // Two spaces separate the term from the location part that is appended next. Each part has
        // its own colour span, covering only that part.
        val term = SpannableString("$searchTerm  ")
        term.setSpan(ForegroundColorSpan(
            Color.parseColor("#222222")),
            0,
            term.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        mSearchTextField!!.setText(term)

        val loc = SpannableString("|  $location")
        loc.setSpan(ForegroundColorSpan(
            Color.parseColor("#777777")),
            0,
            loc.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        mSearchTextField!!.append(loc)

        // The menu arrow and the field's padding follow isMenuSearch on every refresh of the text.
        showHideMenuArrowButton(mSrpViewModel!!.mSearchParameters.isMenuSearch)
    }

    private fun setUpToolbar(showToolbar: Boolean) {
        val toolbar = actionBarToolbar
        showToolbarDefaultItems(false)
        // Chain searches get a fixed "nearby locations" title instead of the search box.
        // showToolbar only decides whether that title view is added.
        if (mSrpViewModel!!.mSearchParameters.isChainSearch()) {
            val view = layoutInflater.inflate(R.layout.toolbar_actionbar, null)
            view.id = R.id.toolbar_actionbar
            enableToolbarSearchBackButton(view)
            reformToolbarTitle(getString(R.string.nearby_locations), view, false)
            if (showToolbar)
                toolbar?.addView(view)
        } else {
            val view = layoutInflater.inflate(R.layout.toolbar_searchbox, null)
            mSearchTextField =
                view?.findViewById<EditText>(R.id.toolbar_search_field)
            // Not focusable and, further down, with no key listener, the field never opens a
            // keyboard. Taps reach onClick, which opens the search screen.
            mSearchTextField?.isFocusable = false

            mMenuArrowBtn = view.findViewById(R.id.toolbar_sub_search_arrow_menu)

            if (mSrpViewModel!!.mSearchParameters.isGasSrp()) {
                val gasStations = getString(R.string.gas_stations)
                setSearchTextField(gasStations)
            } else if (mSrpViewModel!!.mSearchParameters.wasMenuSearch) {
                //set the main search
                val searchTerm = if(mSrpViewModel!!.mSearchParameters.isMenuSearch)
                    Data.srpSession().lastNoneMenuRestaurantSearchTerm
                else
                    Data.srpSession().lastSearchTerm

                setSearchTextField(searchTerm!!)
                mSrpViewModel!!.mSearchParameters.searchTerm = searchTerm
                mSrpViewModel!!.mSearchParameters.wasMenuSearch = false

            } else {
                // Any location text is removed from the term before it is shown, because the
                // location is appended separately.
                val searchTerm = AppUtil.removeLocationFromSearchTerm(mSrpViewModel!!.mSearchParameters.searchTerm)
                setSearchTextField(searchTerm)
            }

            mSearchTextField?.setOnClickListener(this)
            view.findViewById<View>(R.id.toolbar_search_icon).setOnClickListener(this)
            view.findViewById<EditText>(R.id.toolbar_search_field).keyListener = null
            view.findViewById<View>(R.id.toolbar_loc_icon).visibility = View.GONE
            view.findViewById<View>(R.id.yellow_divider).visibility = View.GONE
            toolbar?.addView(view, 0)
        }
        invalidateOptionsMenu()
    }

    private fun setupBusinessSlimFilter() {

        // The whole bar, "Filters" chip included, is built only when the search parameters allow a
        // filter bar.
        if (mSrpViewModel!!.mSearchParameters.filterBarVisibility()) {

            // The banner is only shown here, in list mode when the session enables it. This method
            // never hides it.
            if (!mSrpViewModel!!.mSearchParameters.mIsMapView &&
                    (Data.appSession().isEnableCOVID19Message) )
                binding.srpTopMessageBar.findViewById<View>(R.id.srp_covid_19_message_banner).visibility = View.VISIBLE

            // The bar is rebuilt from scratch each time. "Filters" is always its first chip, at
            // child 0.
            binding.srpFilterBarGroup.removeAllViews()

            val sortBy = createFilterBarView("Filters", false, null)
            sortBy.setDrawable(R.drawable.ic_srp_filter)
            binding.srpFilterBarGroup.addView(sortBy)

            if (mSrpViewModel!!.mSearchParameters.isGasSrp()) {
                setupGasSlimFilter()
            } else {
                binding.gasSortLayout.visibility = View.GONE
                binding.gasGradeLayout.visibility = View.GONE
                //Only add the menu search filter for restaurant searches.
                if (mSrpViewModel!!.mSearchParameters.isRestaurantSearch() || mSrpViewModel!!.isResultRestaurant()) {
                    if (!mSrpViewModel!!.mSearchParameters.isMenuSearch) {
                        val filterMenuSearch = resources.getString(R.string.filter_menu_search)
                        val menuFilter = createFilterBarView(filterMenuSearch, false, null)
                        menuFilter.setDrawable(R.drawable.ic_srp_filter_menu_search)
                        binding.srpFilterBarGroup.addView(menuFilter)
                    }
                }
                // Add the slim filters from the syndication extra
                if (mSrpViewModel!!.mSyndicationExtra != null
                        && mSrpViewModel!!.mSyndicationExtra?.slimFilters != null) {
                    // A chip starts selected when its label is already in mSelectedFilters, so
                    // choices survive a rebuild after each load.
                    for (slimFilter in mSrpViewModel!!.mSyndicationExtra!!.slimFilters!!) {
                        binding.srpFilterBarGroup.addView(
                                createFilterBarView(
                                    slimFilter.label,
                                        mSrpViewModel!!.mSearchParameters.mSelectedFilters.containsKey(slimFilter.label),
                                        slimFilter
                                )
                        )
                    }
                }
            }
        }
    }

    private fun setupGasSlimFilter() {

        // Gas searches use the grade and sort spinners as well as chips. This runs from onCreate
        // and from setupBusinessSlimFilter, and each run replaces both adapters and listeners.
        binding.gasSortLayout.visibility = View.VISIBLE
        binding.gasGradeLayout.visibility = View.VISIBLE

        //gas grade filter
        val gasGradesSpinner = findViewById<AppCompatSpinner>(R.id.gas_grade)
        val gasGrades = resources.getStringArray(R.array.gas_grade)
        val gasGradeList = ArrayList<String?>(gasGrades.toList())
        gasGradesSpinner.adapter = GasGradeArrayAdapter(this,
            gasGradeList
        )
        // The selections are set from saved values before the listeners are attached.
        gasGradesSpinner.setSelection(gasGradeIndex)

        //gas sort filter
        val gasSortSpinner = findViewById<AppCompatSpinner>(R.id.gas_order)
        val gasSortResources = resources.getStringArray(R.array.gas_order)
        val gasSortList = ArrayList<String>(gasSortResources.toList())
        gasSortSpinner.adapter =
            SortSpinnerAdapter(
                this,
                gasSortList
            )
        gasSortSpinner.setSelection(gasSortIndex)

        gasGradesSpinner.onItemSelectedListener = GasGradeSelectedListener(
            gasGradesSpinner,
            this
        )

        gasSortSpinner.onItemSelectedListener = GasSortSelectedListener(
            gasSortSpinner,
            this
        )
    }

    private fun setupViewPager() {
        // Reset the adapter before setting the new one.
        binding.businessPager.adapter = null
        // Gas searches with stations show one card per entry of mGasStations. No rows at all gives
        // a card adapter built from the view model and mDownloadStatus. Otherwise the cards come
        // from mBusinesses. Either list matches the indices stored in mMarkersHash.
        if (mSrpViewModel!!.mSearchParameters.isGasSrp() && !mSrpViewModel!!.mGasStations!!.isEmpty()) {
            binding.businessPager.adapter = MapBusinessCardAdapter(this, mSrpViewModel!!.mGasStations!!.toTypedArray<GasStation>()).also {
                it.setOnClickListener(this@SRPActivity)
            }
        } else if (mSrpViewModel!!.mSrpListItems.size <= 0) {
            binding.businessPager.adapter = MapBusinessCardAdapter(this, mSrpViewModel, mDownloadStatus)
        } else {
            binding.businessPager.adapter = MapBusinessCardAdapter(this, mSrpViewModel!!.mBusinesses!!.toTypedArray<Business>(), null).also {
                it.setOnClickListener(this@SRPActivity)
            }
        }
        // This runs on every update, so the listener is removed before it is added again, which
        // keeps a single registration.
        binding.businessPager.removeOnPageChangeListener(this)
        binding.businessPager.addOnPageChangeListener(this)

        // A hidden sheet means the pager is on screen. After 500 ms the first card is selected,
        // which highlights its marker through onPageSelected.
        if (mBottomSheetBehavior.state == BottomSheetBehavior.STATE_HIDDEN) {
            // Select the first card after a short delay.
            Handler().postDelayed(Runnable {
               onPageSelected(0)
            }, 500L)
        }

       ViewUtil.setGoogleMapLogoBottomMargin(this@SRPActivity, binding.googleMap, 0)
       ViewUtil.setGoogleMapLogoBottomMargin(this@SRPActivity, binding.googleMap, 135)
    }

    private fun showBusinessViewPager() {
        // Bottom gravity and wrap-content size undo the 0 by 0 size set by hideBusinessViewPager
        // and place the cards over the bottom of the map.
        val params = CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.WRAP_CONTENT, CoordinatorLayout.LayoutParams.WRAP_CONTENT).apply {
            this.gravity = Gravity.BOTTOM
        }

        binding.businessPager.layoutParams = params
        // The sheet is locked from dragging while the cards cover it; hideBusinessViewPager
        // unlocks it again.
        mBottomSheetBehavior.isDraggable = false
        binding.businessPager.bringToFront()
        mBottomSheetBehavior.isHideable = true
        mBottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
    }

    private fun showHideMapButtons() {
        val isMapView = mSrpViewModel!!.mSearchParameters.mIsMapView
        // Map buttons are shown only in map view
        if (isMapView) {
            binding.mapButtonContainer.visibility = View.VISIBLE
        } else {
            binding.mapButtonContainer.visibility = View.GONE
            // List mode also hides the redo button, so it cannot stay on screen over the list.
            binding.srpFabRedoSearch.visibility = View.GONE
        }
    }

    private fun showHideMenuArrowButton(show: Boolean) {
        if (show) {
            mMenuArrowBtn!!.visibility = View.VISIBLE
            mMenuArrowBtn!!.setOnClickListener(this)
            // With the arrow shown the field gets a larger left padding, leaving room for the
            // arrow in front of the text.
            mSearchTextField!!.findViewById<View>(R.id.toolbar_search_field).setPadding(resources.getDimension(R.dimen.sb_left_padding_menu_arrow).toInt(), 0,
                    resources.getDimension(R.dimen.search_drawable_padding).toInt(), 0)
        } else {
            mMenuArrowBtn!!.visibility = View.GONE
            mSearchTextField!!.setPadding(
                    resources.getDimension(R.dimen.search_box_left_padding).toInt(), 0,
                    resources.getDimension(R.dimen.search_drawable_padding).toInt(), 0)
        }
    }

    private fun showLoadingProgress() {
        runOnUiThread {
            // Skipped once the activity is destroyed, because Glide does not start loads for a
            // destroyed activity.
            if (isDestroyed) {
                return@runOnUiThread
            }
            mLoadingProgressBar!!.visibility = View.VISIBLE
            Glide.with(this).asGif().load(R.raw.book_progress).apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.RESOURCE)).into(bookProgressView!!)
            // The list is hidden and the map gestures are frozen while loading.
            // hideLoadingProgress reverses both.
            binding.listContainer.visibility = View.GONE
            mGoogleMap?.uiSettings?.isScrollGesturesEnabled = false
            mGoogleMap?.uiSettings?.isZoomGesturesEnabled = false
        }
    }

    private fun showMapPinSelected(marker: Marker?, selected: Boolean) {
        // A null marker is ignored, so callers can pass lastSelectedMarker directly.
        if (marker != null) {
            if (marker.tag !is GasStation) {
                setBusinessMarkerIcon(marker, selected)
            } else {
                setGasMarkerIcon(marker, selected)
            }
        }
    }

    private fun showRedoSearchButton(show: Boolean) {
        val button: View = binding.srpFabRedoSearch
        if (show) {
            // Shown only when it is not already visible and the map buttons are visible, which
            // means map mode. The fade runs once per appearance.
            if (button.visibility != View.VISIBLE) {
                if (binding.mapButtonContainer.visibility == View.VISIBLE) {
                    button.startAnimation(AnimationUtils.fadeInOutAnimation(button, false, 1000))
                    button.visibility = View.VISIBLE
                }
            }
        } else {
            // INVISIBLE rather than GONE keeps its layout space, and selectMarker's visibility
            // test treats it as hidden.
            button.visibility = View.INVISIBLE
        }
    }

    private fun updateSelectedFilters(data: Intent?) {
        // The result's "filters" extra is a two-dimensional array of filter groups. It replaces
        // the syndication extra's filters, so the next filter screen opens with it.
        val filters = data!!.extras!!.getSerializable("filters") as Array<Array<FilterInfo>>?
        var infos: Array<FilterInfo>?

        if (mSrpViewModel!!.mSyndicationExtra != null) {
            mSrpViewModel!!.mSyndicationExtra!!.filters = filters
        }
        // The selection is rebuilt only from this result. A null array leaves no selected filters
        // at all.
        mSrpViewModel!!.mSearchParameters.mSelectedFilters.clear()

        if (filters == null) {
            return
        }
        for (index in filters.indices) {
            infos = filters[index]
            val isNoneSelected = infos!!.asList().stream().allMatch { e: FilterInfo -> !e.selected }

            // Put the selected filters into the search parameters
            for (info in infos!!) {
                // Each group is judged by its first entry. Groups with no group name, or the
                // "Price" group, add every selected entry. Other groups add selected entries only
                // when at least one is selected. A label already present keeps its first
                // FilterInfo.
                if (TextUtils.isEmpty(infos!![0].group) || "Price" == infos!![0].group) {
                    if (info.selected && !mSrpViewModel!!.mSearchParameters.mSelectedFilters.containsKey(info.label)) {
                        mSrpViewModel!!.mSearchParameters.mSelectedFilters[info.label] = info
                    }
                } else {
                    if (!isNoneSelected && info.selected && !mSrpViewModel!!.mSearchParameters.mSelectedFilters.containsKey(info.label)) {
                        mSrpViewModel!!.mSearchParameters.mSelectedFilters[info.label] = info
                    }
                }
            }
        }
    }

    override fun itemRemoved(filter: GasFilter?) {
        // Keys are matched case-insensitively to the station-filter flag they clear. A null filter
        // matches no key, yet the search is still downloaded again.
        if (filter?.key.equals("24_hours:1", ignoreCase = true)) {
            mSrpViewModel!!.mSearchParameters.gasStationFilters.isOpen247 = false
        } else if (filter?.key.equals("uber_service:Emergency Service", ignoreCase = true)) {
            mSrpViewModel!!.mSearchParameters.gasStationFilters.setHasEmergencyService(false)
        } else if (filter?.key.equals("uber_service:ATM", ignoreCase = true)) {
            mSrpViewModel!!.mSearchParameters.gasStationFilters.isHasAtm = false
        } else if (filter?.key.equals("uber_service:Store", ignoreCase = true)) {
            mSrpViewModel!!.mSearchParameters.gasStationFilters.setHasStore(false)
        } else if (filter?.key.equals("uber_service:Auto Repair", ignoreCase = true)) {
            mSrpViewModel!!.mSearchParameters.gasStationFilters.setHasAutoRepair(false)
        } else if (filter?.key.equals("uber_service:Car Wash", ignoreCase = true)) {
            mSrpViewModel!!.mSearchParameters.gasStationFilters.setHasCarWash(false)
        } else if (filter?.key.equals("uber_service:Eatery", ignoreCase = true)) {
            mSrpViewModel!!.mSearchParameters.gasStationFilters.setHasEatery(false)
        } else if (filter?.key.equals("uber_service:Cash Discount", ignoreCase = true)) {
            mSrpViewModel!!.mSearchParameters.gasStationFilters.isHasCashDiscount = false
        } else if (filter?.key.equals("", ignoreCase = true)) { // an empty key clears the gas brand selection
            mSrpViewModel!!.mSearchParameters.gasStationFilters.gasBrandSelect = 0
            mSrpViewModel!!.mSearchParameters.gasStationFilters.setGasName(null)
        }
        // The chip strip is hidden once the adapter reports no items left.
        if (filterAdapter!!.itemCount == 0) {
            binding.recyclerViewFilterContainer.visibility = View.GONE
        }
        mSrpViewModel!!.mSearchParameters.isFilteredSearch = true
        clearDataAndDownloadNewItems()

        SRPLogging.generateConcatStringOfFiltersForLogging(mSrpViewModel!!, false, false)
    }

    public override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        var dataChanged: Boolean
        var currentSortType: String?
        super.onActivityResult(requestCode, resultCode, intent)
        when (requestCode) {
            // 903 is the location search from onSearchFieldClicked. A chosen location replaces the
            // app location and drops any search-specific location, then the results download again
            // in list mode. A cancel shows zero state 3.
            903 -> if (resultCode == Activity.RESULT_OK) {
                val location =
                    intent!!.getParcelableExtra<Location>("location")
                Data.appSession().location = location
                mSrpViewModel!!.mSearchParameters.searchLocation = null
                clearDataAndDownloadNewItems()
                mSrpViewModel!!.mSearchParameters.mIsMapView = false
            } else {
                onZeroState(3)
            }
            // 905 is the gas filter screen. Grade and sort count as changed only when they differ
            // case-insensitively. The "filter" extra must be present, or the !! throws.
            905 -> if (resultCode == Activity.RESULT_OK) {
                dataChanged = false

                currentSortType = intent!!.getStringExtra("grade")
                if (currentSortType != null &&
                    !currentSortType.equals(mSrpViewModel!!.mSearchParameters.getGasGrade(), true)) {
                    mSrpViewModel!!.mSearchParameters.setGasGrade(currentSortType)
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

                mSrpViewModel!!.mSearchParameters.gasStationFilters = intent.getParcelableExtra<Parcelable>("filter")!! as GasStationFilters

                val activeFilters = mSrpViewModel!!.mSearchParameters.gasStationFilters.selectedItems
                // A change in the active station-filter chips also forces a new download, even
                // when grade and sort are unchanged.
                if (filterAdapter!!.hasItemsChanged(activeFilters)) {
                    dataChanged = true
                }

                // The chip strip is refilled from the active filters on every OK result and is
                // shown only when it has items.
                filterAdapter!!.addAll(activeFilters)
                if (filterAdapter!!.itemCount == 0)
                    binding.recyclerViewFilterContainer.visibility = View.GONE
                else
                    binding.recyclerViewFilterContainer.visibility = View.VISIBLE

                if (dataChanged) {
                    mSrpViewModel!!.mSearchParameters.isFilteredSearch = true
                    clearDataAndDownloadNewItems()
                    SRPLogging.generateConcatStringOfFiltersForLogging(mSrpViewModel!!, false, false)
                }
            }
            // 901 is the generic filter screen. A cuisine change replaces the search term and
            // expands the sheet to show the new list.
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
                // Nothing downloads unless filters or the cuisine changed. Then "sort" must be
                // present, because the !! below throws on null.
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
                        // The new type and term are mirrored into the activity's own intent as
                        // well as the search parameters.
                        this.intent.putExtra("restaurantType", mSrpViewModel!!.mSearchParameters.restaurantType)
                        this.intent.putExtra("searchTerm", mSrpViewModel!!.mSearchParameters.searchTerm)

                        // Choosing a cuisine ends any menu search: the arrow is hidden and the
                        // flag is cleared in both places.
                        if (mSrpViewModel!!.mSearchParameters.isMenuSearch) {
                            showHideMenuArrowButton(false)
                            mSrpViewModel!!.mSearchParameters.isMenuSearch = false
                            this.intent.putExtra("isMenuSearch", false)
                        }
                        setSearchTextField(mSrpViewModel!!.mSearchParameters.searchTerm!!)
                    }
                    if (intent.getBooleanExtra(
                            "cuisineSelected",
                            false
                        )
                    ) {
                        mCuisineChanged = true
                    }
                    updateSelectedFilters(intent)
                    mSrpViewModel!!.mSearchParameters.isFilteredSearch = true
                    clearDataAndDownloadNewItems()
                    // The bar is emptied here and rebuilt after loading: by onFinishLoading on
                    // success, or through this flag by onZeroState(4).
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
                googleHelper?.isLocationPermissionOrSettingDenied = resultCode == Activity.RESULT_CANCELED
            }

        }
    }

    override fun onAndroidPermissionGranted() {
        execBG(1000)
    }

    override fun onAndroidPermissionDenied() {
        // Marks the denial on the helper so later location logic can see it.
        if (googleHelper != null) {
            googleHelper!!.isLocationPermissionOrSettingDenied = true
        }
        // In list mode, unless the app was opened from a deep link, a denial opens the location
        // search screen, whose result arrives under 903.
        if (!mSrpViewModel!!.mSearchParameters.mIsMapView && !YPActivity.mAppLaunchedThroughDeepLink) {
            onSearchFieldClicked(true)
        }
    }

    override fun onButtonClose() {
        // Only acts while a marker is selected. The marker is redrawn plain, the cards are hidden
        // and the sheet goes back to half-expanded map mode.
        if (lastSelectedMarker != null) {
            mBottomSheetBehavior.isHideable = false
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
        // Camera changes made while the sheet is settling or dragging come from onSlide
        // re-centring the map, so they are not measured for the redo button.
        if (mBottomSheetBehavior.state != BottomSheetBehavior.STATE_SETTLING && mBottomSheetBehavior.state != BottomSheetBehavior.STATE_DRAGGING) { 

            val lng = cameraPosition.target
            checkRedoSearch(lng)
        }

    }

    override fun onClick(v: View) {
        when (v.id) {

            R.id.btn_view_list_map -> {

                // The pager is hidden first so the sheet is draggable again before its state
                // changes.
                hideBusinessViewPager()
                // Log the list/map toggle
                SRPLogging.loggingListMapFlipperClick(this,!mSrpViewModel!!.mSearchParameters.mIsMapView)

                // Toggles between the expanded list and the collapsed map. The sheet callback then
                // updates mIsMapView and the map buttons.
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
                showHideMenuArrowButton(false)
                mSrpViewModel!!.mSearchParameters.isMenuSearch = false
                mSrpViewModel!!.mSearchParameters.restaurantFilter = null
                intent.putExtra("isMenuSearch", false)
                mSrpViewModel!!.mSearchParameters.wasMenuSearch = true
                // isMenuSearch was set false two lines above, so this always picks lastSearchTerm
                // from the session.
                val lastSearchTerm = if(mSrpViewModel!!.mSearchParameters.isMenuSearch){Data.srpSession().lastNoneMenuRestaurantSearchTerm} else {
                    Data.srpSession().lastSearchTerm}
                setSearchTextField(lastSearchTerm!!)
                mSrpViewModel!!.mSearchParameters.searchTerm = lastSearchTerm
                intent.putExtra("searchTerm", lastSearchTerm)
                // The bar is emptied and then rebuilt by onFinishLoading or onZeroState once the
                // new results arrive.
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

                // Without location permission the tap only asks for it. With permission, the
                // camera moves to the map's my-location point, but only after a start centre was
                // captured and a location is known.
                if (!AndroidPermissionManager.isLocationPermissionGranted(this)) {
                    AndroidPermissionManager.requestLocationPermission(this)
                } else {
                    mGoogleMap?.let {
                        val currentLocation = mGoogleMap?.myLocation

                        val location = currentLocation?.let { it -> LatLng(it.latitude, currentLocation.longitude) }
                        if (mapCenterLatLng != null && location != null ) {
                            val mapLngUpdate = CameraUpdateFactory.newLatLng(location)
                            mapLngUpdate?.let { cameraUpdate -> mGoogleMap?.moveCamera(cameraUpdate) }
                        }
                    }

                }
            }
            
            R.id.srp_did_you_mean_textview ->{
                onDidYouMeanBarClicked()
            }

        }
    }

    override fun onCreate(icicle: Bundle?) {
        // Window features must be requested before the content is set, so this comes before
        // super.onCreate and setContentView.
        window.requestFeature(Window.FEATURE_CONTENT_TRANSITIONS)
        currentBottomNavId = R.id.action_search
        super.onCreate(icicle)
        var flags: Int =
            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        window.decorView.systemUiVisibility = flags

        binding = ActivitySrpListBinding.inflate(layoutInflater)

        setContentView(binding.root)

        // Bottom padding keeps the content clear of the bottom navigation bar.
        contentView.setPadding(0, 0, 0, bottomNavHeight)
        // Initialized before markers are drawn, because BitmapDescriptorFactory needs the maps
        // library to be initialized.
        MapsInitializer.initialize(applicationContext)
        // The view model is created and filled from the launching intent before any code below
        // reads its search parameters.
        mSrpViewModel = SRPViewModel(this, this, executor!!)
        mSrpViewModel.parseIntent(getIntent())
        mSrpViewModel.setUpdateListViewListener(this)

        mLoadingProgressBar = findViewById(R.id.view_progress_bar)
        bookProgressView = findViewById(R.id.book_progress_view)

        filterAdapter = FilterAdapter(this)
        binding.recyclerViewFilterContainer.layoutManager =
            LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        mBottomSheetBehavior = BottomSheetBehavior.from(binding.bottomSheet)

        val isExpandBottomSheet = getIntent().getBooleanExtra("isExpandBottomSheet", false)

        // A launch asking for an expanded sheet starts in list mode, and the flag is removed so it
        // applies once. Otherwise the sheet opens half-expanded in map mode; lastSelectedMarker is
        // always null at this point.
        if (isExpandBottomSheet) {
            getIntent().removeExtra("isExpandBottomSheet")
            changeBottomSheetState(BottomSheetBehavior.STATE_EXPANDED)
            mSrpViewModel.mSearchParameters.mIsMapView = false
            showHideMapButtons()
            hideBusinessViewPager()

        } else if(lastSelectedMarker == null) {
            mBottomSheetBehavior.state = BottomSheetBehavior.STATE_HALF_EXPANDED
            mSrpViewModel.mSearchParameters.mIsMapView = true
            showHideMapButtons()
            hideBusinessViewPager()
        }
        mBottomSheetBehavior.isDraggable = true
        // With isFitToContents false the sheet has a distinct half-expanded stop at 35% of its
        // parent's height. The expanded offset leaves the top 10% of the screen uncovered.
        mBottomSheetBehavior.isFitToContents = false
        mBottomSheetBehavior.halfExpandedRatio = 0.35f
        mBottomSheetBehavior.peekHeight = resources.getDimension(R.dimen.srp_bottom_sheet_peek_height).toInt()
        mBottomSheetBehavior.setExpandedOffset(bottomSheetCollapsedHeight90)
        mBottomSheetBehavior.addBottomSheetCallback(object:
            BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                // The map logo margin follows the sheet state. Each margin is set to 0 before its
                // final value.
                when (newState) {
                    BottomSheetBehavior.STATE_COLLAPSED -> {
                        ViewUtil.setGoogleMapLogoBottomMargin(this@SRPActivity, binding.googleMap, 0)
                        ViewUtil.setGoogleMapLogoBottomMargin(this@SRPActivity, binding.googleMap, 160)
                    }
                    BottomSheetBehavior.STATE_HIDDEN -> {
                        ViewUtil.setGoogleMapLogoBottomMargin(this@SRPActivity, binding.googleMap, 0)
                        ViewUtil.setGoogleMapLogoBottomMargin(this@SRPActivity, binding.googleMap, 128)
                    }
                    BottomSheetBehavior.STATE_HALF_EXPANDED -> {
                        ViewUtil.setGoogleMapLogoBottomMargin(this@SRPActivity, binding.googleMap, 0)
                        ViewUtil.setGoogleMapLogoBottomMargin(this@SRPActivity, binding.googleMap, 120)
                    }
                }

                //see if newState is intended one, if not adjust it
                when (newState) {
                    BottomSheetBehavior.STATE_COLLAPSED -> {
                        if (!mSrpViewModel.mSearchParameters.mIsMapView) {
                            mSrpViewModel.mSearchParameters.mIsMapView = true
                            showHideMapButtons()
                        }
                    }

                    BottomSheetBehavior.STATE_EXPANDED -> {
                        if (mSrpViewModel.mSearchParameters.mIsMapView) {
                            mSrpViewModel.mSearchParameters.mIsMapView = false
                            showHideMapButtons()
                        }
                    }

                    BottomSheetBehavior.STATE_HALF_EXPANDED -> {
                        if (!mSrpViewModel.mSearchParameters.mIsMapView) {
                            mSrpViewModel.mSearchParameters.mIsMapView = true
                            showHideMapButtons()
                        }
                    }

                    else -> {
                    }
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {
                showRedoSearchButton(false)

                if (Data.appSession().location != null) {
                    // keep the map padding in step with the bottom sheet
                    val newPaddingBottom: Float = bottomSheet.height * slideOffset
                    if (mBottomSheetBehavior.state == BottomSheetBehavior.STATE_DRAGGING) {
                        setMapPaddingBottom(newPaddingBottom)
                        // While dragging, the camera is pinned to the captured centre, so the
                        // padding change does not shift what the user sees.
                        mapCenterLatLng?.let {
                            mGoogleMap?.moveCamera(
                                CameraUpdateFactory.newLatLng(it)
                            )
                        }
                    } else if (mBottomSheetBehavior.state == BottomSheetBehavior.STATE_SETTLING) {
                        setMapPaddingBottom(newPaddingBottom)
                        if (mapCenterLatLng != null && mGoogleMap != null) {
                            mapCenterLatLng?.let {
                                mGoogleMap?.moveCamera(
                                    CameraUpdateFactory.newLatLng(it)
                                )
                            }
                        }

                        // Reaching exactly 0 or the full sheet height while settling switches the
                        // mode before the state callback runs.
                        if (newPaddingBottom == 0f) {
                            mSrpViewModel.mSearchParameters.mIsMapView = true
                            showHideMapButtons()
                        } else if (newPaddingBottom == bottomSheet.height.toFloat()) {
                            mSrpViewModel.mSearchParameters.mIsMapView = false
                            showHideMapButtons()
                        }
                    } else if (mBottomSheetBehavior.state == BottomSheetBehavior.STATE_EXPANDED) {
                        mSrpViewModel.mSearchParameters.mIsMapView = false
                        showHideMapButtons()
                    } else if (mBottomSheetBehavior.state == BottomSheetBehavior.STATE_COLLAPSED) {
                        mSrpViewModel.mSearchParameters.mIsMapView = true
                        showHideMapButtons()
                    }
                }
            }
        })

        // The MapView must receive the activity lifecycle calls; onDestroy forwards the matching
        // call.
        binding.googleMap.onCreate(icicle)
        binding.googleMap.getMapAsync { googleMap ->
            googleMap.uiSettings.isMapToolbarEnabled = false
            // The my-location layer is enabled only with permission. A SecurityException is caught
            // if permission was lost in between, and the built-in button is hidden in favour of
            // srp_fab_center_map.
            if (AndroidPermissionManager.isLocationPermissionGranted(this@SRPActivity)) {

                try {
                    googleMap.isMyLocationEnabled = true
                }catch (e:SecurityException){
                    e.printStackTrace()
                }
                // Hide the my-location button
                googleMap.uiSettings.isMyLocationButtonEnabled = false
            }

            googleMap.uiSettings.isZoomControlsEnabled = true
            googleMap.uiSettings.setAllGesturesEnabled(true)

            if (Data.appSession().location != null) {
                val latLong = Data.appSession().location!!
                googleMap.moveCamera(
                    CameraUpdateFactory.newLatLngZoom(
                        LatLng(
                            latLong.latitude, latLong.longitude
                        ), 13.0f
                    )
                )
            }
            // The map is stored before the listeners are set and before the first download, so
            // addMarkers finds it ready.
            mGoogleMap = googleMap
            binding.googleMap.onResume()
            googleMap.setOnMarkerClickListener(this@SRPActivity)
            googleMap.setOnCameraChangeListener(this@SRPActivity)
            googleMap.setOnMapClickListener(this@SRPActivity)
            // Downloads here only when a location is already known. Otherwise the permission
            // request below and the session listener start the search.
            if (Data.appSession().location != null) {
                clearDataAndDownloadNewItems()
            }
        }

        binding.recyclerViewFilterContainer.adapter = filterAdapter
        binding.recyclerViewFilterContainer.visibility = View.GONE
        SRPLogging.setBusinessSRPPageName(if (mSrpViewModel.mSearchParameters.isGasSrp()) 6 else 1)
        ViewUtil.addOnClickListeners(
            window.decorView,
            LogClickListener.get(this))


        // With neither an app location nor a search location, location permission is requested.
        // Granted and denied answers arrive in onAndroidPermissionGranted and
        // onAndroidPermissionDenied.
        if (Data.appSession().location == null && mSrpViewModel.mSearchParameters.searchLocation == null) {
            AndroidPermissionManager.requestLocationPermission(this)
        }

        // Removed again in onSessionChanged, onSearchFieldClicked, onRedoSearch and onDestroy.
        Data.appSession().addListener(this)

        binding.listContainer.setHasFixedSize(true)

        val linearLayoutManager = object : PreCachingLayoutManager(this@SRPActivity) {
            // onUpdateListView replaces the list while mIsNewSearch is true and appends otherwise.
            // Here the flag is cleared once, after the first layout that shows more than one row.
            override fun onLayoutCompleted(state: RecyclerView.State) {
                super.onLayoutCompleted(state)
                if (findLastVisibleItemPosition() > 0 && mFirstCompletion) {
                    mFirstCompletion = false
                    mSrpViewModel.mIsNewSearch = false
                }
            }
        }
        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL
        linearLayoutManager.isItemPrefetchEnabled = true
        // Lays out four screen heights beyond the visible area, so rows are prepared before they
        // scroll in.
        linearLayoutManager.setExtraLayoutSpace(ViewUtil.getScreenHeight()*4)

        findViewById<View>(R.id.about_our_listings).setOnClickListener(this)
        findViewById<View>(R.id.btn_view_list_map).setOnClickListener(this)

        binding.listContainer.layoutManager = linearLayoutManager
        mSrpListAdapter =
            SRPListAdapter(this, binding.listContainer, mSrpViewModel, supportFragmentManager)
        mSrpListAdapter!!.setActionType(mSrpViewModel.mSearchParameters.actionType)
        binding.listContainer.setAdapter(mSrpListAdapter)

        //Adjust space under fixed buttons atop SRP list
        binding.stickyHeader.addOnLayoutChangeListener { v, _, _, _, _, _, _, _, _ ->
            val buttonsHeight = v.measuredHeight
            val layoutParams = CoordinatorLayout.LayoutParams(binding.listContainer.layoutParams).apply {
                this@apply.topMargin = buttonsHeight
            }
            binding.listContainer.layoutParams = layoutParams
        }


        setUpToolbar(true)
        // Gas searches get their spinners set up at once, before the first load finishes.
        if (mSrpViewModel.mSearchParameters.isGasSrp()) {
            setupGasSlimFilter();
        }

        binding.srpFabCenterMap.setOnClickListener(this)
        binding.srpFabRedoSearch.setOnClickListener(this)
        registerNetworkChangedCallbacks()
        // Cards stay hidden until a marker is tapped.
        hideBusinessViewPager()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The map is cleared and dropped before the MapView is destroyed, so later ?. calls do
        // nothing.
        mGoogleMap?.clear()
        mGoogleMap = null

        binding.googleMap.onDestroy()
        Data.appSession().removeListener(this)
        // Unregisters the callback registered in onCreate; the adapter's broadcast listeners are
        // released last.
        mConnectivityManager?.unregisterNetworkCallback(mNetworkCallback)
        mConnectivityManager = null
        mSrpListAdapter!!.unRegisterSrpListAdapterBroadcastListeners()
    }

    override fun onFinishLoading() {
        // Status 0 keeps the rows. The filter bar is then rebuilt so its chips reflect the current
        // search.
        hideLoadingProgress(0)
        runOnUiThread{  setupBusinessSlimFilter() }
    }

    override fun onMapClick(point: LatLng) {
        // A map tap collapses the sheet unless the cards are showing, which hides the sheet.
        if (mBottomSheetBehavior.state != BottomSheetBehavior.STATE_HIDDEN) {
            mBottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
        }
    }

    override fun onMarkerClick(marker: Marker): Boolean {
        selectMarker(marker)
        // Returning true consumes the tap, so the map neither opens a default info window nor
        // centres on the marker.
        return true
    }

    override fun onNewIntent(intent: Intent) {
        currentBottomNavId = R.id.action_search
        super.onNewIntent(intent)
        // Stored first so later reads of intent, such as in onResume and onUpdateListView, see the
        // new extras.
        setIntent(intent)

        if (intent.getBooleanExtra("forceCloseActivity", false)) {
            return
        }

        // The same search at the same place reuses the shown results, and only leaves map mode if
        // it was on.
        if (isDownloadNOTRequired(intent)) {
            if (mSrpViewModel!!.mSearchParameters.mIsMapView) {
                resetToListView()
                showHideMapButtons()
            }
            return
        }

        // A new search resets the bar, the gas spinners, the list rows and the filter chips before
        // the intent is parsed.
        binding.srpFilterBarGroup.removeAllViews()
        binding.gasGradeLayout.visibility = View.GONE
        binding.gasSortLayout.visibility = View.GONE
        mSrpListAdapter?.clearSrpItems()

        filterAdapter?.clear()
        // "clearFilters" replaces all search parameters with defaults before parseIntent fills
        // them from the intent.
        if (intent.getBooleanExtra("clearFilters", false)) {
            mSrpViewModel!!.mSearchParameters = SearchParameters()
        }

        binding.srpDidYouMeanTextview.visibility = View.GONE
        mSrpViewModel!!.parseIntent(intent)
        clearDataAndDownloadNewItems()
        setUpToolbar(false)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_item_primary) {
            // The primary menu item only switches to list mode. The log gets the flag after that
            // switch.
            if (mSrpViewModel!!.mSearchParameters.mIsMapView) {
                resetToListView()
            }
            SRPLogging.loggingListMapFlipperClick(this, mSrpViewModel!!.mSearchParameters.mIsMapView)
            return true
        }
        return super.onOptionsItemSelected(item)

    }

    override fun onPageScrollStateChanged(state: Int) {
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
    }

    override fun onPageSelected(position: Int) {
        // Searches mMarkersHash for the marker whose card index equals the new position, and
        // selects the first match.
        for (marker in mMarkersHash!!.keys) {
            val markerPosition = mMarkersHash!![marker]
            if (markerPosition != null && position == markerPosition) {
                selectMarker(marker)
                break
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // The dialog flag is cleared first for every request code, including those passed to the
        // base class.
        AndroidPermissionManager.isPermissionDialogInForeground = false

        // 3 is the contacts permission request
        if (requestCode == 3) {
            // Contact permission is handed to the list adapter when granted. A denial shows a
            // toast for 3.5 seconds.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                mSrpListAdapter!!.onContactPermissionGranted()
            } else {
                ToastUtil(this).showCustomMessage(getString(R.string.contact_permission_denied), 3500L)
            }

        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    override fun onResume() {
        super.onResume()
        actionBarToolbar?.setTitle(null)

        // An expand request or a deep-link launch forces list mode on each resume. The expand flag
        // is removed so it applies once.
        if (intent.getBooleanExtra("isExpandBottomSheet", false) || YPActivity.mAppLaunchedThroughDeepLink) {
            intent.removeExtra("isExpandBottomSheet")
            changeBottomSheetState(BottomSheetBehavior.STATE_EXPANDED)
            mSrpViewModel!!.mSearchParameters.mIsMapView = false
            showHideMapButtons()
            hideBusinessViewPager()
        }

        // Page views are logged only once a response has supplied the syndication extra.
        if (mSrpViewModel?.mSyndicationExtra != null) {
            SRPLogging.loggingPageViews(mContext, mSrpViewModel!!, mSrpViewModel!!.mRequestId)
        }
    }

    override fun onSessionChanged(session: Session, property: String) {
        if (session is AppSession) {

            // The first location update stops the listening and downloads. An invalid location
            // also stops listening but lets the view model fetch a location and download. A user
            // change keeps listening and downloads. Other properties are ignored.
            if (AppSession.LOCATION == property) {
                session.removeListener(this)
            } else if (AppSession.LOCATION_INVALID == property) {
                session.removeListener(this)
                mSrpViewModel!!.getLocationAndDownloadSrpData(mSrpViewModel!!.mSearchParameters.downloadAds, true)
                return
            } else if (AppSession.USER != property) {
                return
            }
            clearDataAndDownloadNewItems()
        }
    }

    override fun onStart() {
        super.onStart()
        // App-indexing actions are started here and ended in onStop for non-gas searches that have
        // a term. The filter chips are also cleared then.
        if (!mSrpViewModel!!.mSearchParameters.isGasSrp()) {
            if (!TextUtils.isEmpty(mSrpViewModel!!.mSearchParameters.searchTerm)) {
                FirebaseUserActions.getInstance(this).start(mSrpViewModel!!.getAppindexingAction())
                filterAdapter!!.clear()
                binding.recyclerViewFilterContainer.visibility = View.GONE
            }
        }
    }

    override fun onStartLoading() {
        showLoadingProgress()
    }

    override fun onStop() {
        if (!mSrpViewModel!!.mSearchParameters.isGasSrp()) {
            if (!TextUtils.isEmpty(mSrpViewModel!!.mSearchParameters.searchTerm)) {
                FirebaseUserActions.getInstance(this).end(mSrpViewModel!!.getAppindexingAction())
            }
        }
        super.onStop()
    }

    override fun onUpdateListView(list: List<Any?>?) {
        // The map is redrawn around row 0 and the pager rebuilt on every update, before the list
        // itself changes.
        onUpdateMapView(0)

        if (mSrpViewModel!!.mIsNewSearch) {
            if (mSrpViewModel!!.mSearchParameters.searchTerm != null &&
                !mSrpViewModel!!.mSearchParameters.isChainSearch()) {
                setSearchTextField(AppUtil.removeLocationFromSearchTerm(mSrpViewModel!!.mSearchParameters.searchTerm))
            }

            // The gas footer is added to the list that was passed in, so that list must be
            // mutable.
            if (mSrpViewModel!!.mSearchParameters.isGasSrp() && list != null) {
                (list as MutableCollection<Any>).add(GasSrpFooter())
            }

            if (list != null) {
                mSrpListAdapter!!.setSrpListItems(list as List<DataBlob>)
            }

            mSrpListAdapter!!.setActionType(mSrpViewModel!!.mSearchParameters.actionType)
            // After a replace, later pages append until a new search sets the flag again.
            mSrpViewModel!!.mIsNewSearch = false
            mSrpListAdapter!!.notifyDataSetChanged()
            binding.listContainer.scrollToPosition(0)
        } else {
            val previousSize = mSrpListAdapter!!.adapterList!!.size - 1
            // In the append branch list must not be null, because its size is read with !!.
            mSrpListAdapter!!.addSrpListItems(list as List<DataBlob>?)
            mSrpListAdapter!!.notifyItemRangeInserted(previousSize, list!!.size)

        }
        // "chainId" is consumed once, and the toolbar is rebuilt after the first results of a
        // chain search.
        if (intent != null && intent.getStringExtra("chainId") != null) {
            intent.removeExtra("chainId")
            setUpToolbar(false)
        }

    }

    override fun onZeroState(infoType: Int) {
        when (infoType) {
            // States 1 and 3 hide the progress with that status and clear the map. State 4 takes
            // its own path and returns. Any other value is ignored.
            1 -> {
                hideLoadingProgress(infoType)
            }
            3 -> hideLoadingProgress(infoType)
            4 -> {
                // A filter result had emptied the bar. It is rebuilt once here, because zero
                // results do not reach onFinishLoading.
                if (mRefreshAfterFilterModelScreen) {
                    runOnUiThread { setupBusinessSlimFilter() }
                    mRefreshAfterFilterModelScreen = false
                }
                runOnUiThread {
                    // On the UI thread the map is cleared and redrawn from row 0, so
                    // setupViewPager can show the status card when the view model has no rows.
                    mViewPagerInitialPosition = 0
                    hideLoadingProgress(infoType)
                    clearMap()
                    onUpdateMapView(0)
                }
                return
            }
            else -> return
        }
        clearMap()
    }

    override fun showDidYouMeanMessage(correctTerm: String) {
        // The corrected term is kept for onDidYouMeanBarClicked. The right-hand drawable closes
        // the bar, and a tap elsewhere reaches onClick.
        mSrpViewModel!!.mSearchParameters.correctSearchTerm = correctTerm
        binding.srpDidYouMeanTextview.visibility = View.VISIBLE
        binding.srpDidYouMeanTextview.text = UIUtil.formatDidYouMeanText(mContext, mSrpViewModel!!.mSearchParameters.correctSearchTerm)
        binding.srpDidYouMeanTextview.setDrawableClickListener(object : ClickableDrawableTextView.DrawableClickListener {
            override fun onClick(target: ClickableDrawableTextView.DrawableClickListener.DrawablePosition) {
                if (target == ClickableDrawableTextView.DrawableClickListener.DrawablePosition.RIGHT) {
                    binding.srpDidYouMeanTextview.visibility = View.GONE
                }
            }
        })
        // LinkMovementMethod makes the clickable spans in the formatted text respond to taps.
        binding.srpDidYouMeanTextview.movementMethod = LinkMovementMethod.getInstance()
        binding.srpDidYouMeanTextview.setOnClickListener(this@SRPActivity)
    }

    override fun showNearByGasSuggestionBar() {
        // Reuses the suggestion bar with the gas stations label as the target term. The drawables
        // are removed, so this version has no close icon.
        mSrpViewModel!!.mSearchParameters.correctSearchTerm = getString(R.string.gas_stations)
        binding.srpDidYouMeanTextview.visibility = View.VISIBLE
        binding.srpDidYouMeanTextview.setText(R.string.need_gas_prices_nearby)
        binding.srpDidYouMeanTextview.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        binding.srpDidYouMeanTextview.movementMethod = LinkMovementMethod.getInstance()
        binding.srpDidYouMeanTextview.setOnClickListener(this)
    }

    /**
     * predicateTest casts the function's result to Boolean, so any result that is not a Boolean
     * makes the cast throw instead of returning false.
     */
    companion object {
        /**
         * The body of SRPActivityFilterPredicate: the wrapped function's Boolean answer for the value.
         */
        @JvmStatic
        fun predicateTest(function: kotlin.jvm.functions.Function1<Any, Any>, value: Any): Boolean = function.invoke(value) as Boolean
    }
}
