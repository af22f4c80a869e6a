package com.pelnonix.android.ypmobile.srp

import android.content.Context
import android.content.Intent
import android.graphics.Point
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.view.View
import androidx.viewpager.widget.ViewPager
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.pelnonix.android.libhelper.google.IAndroidPermissionListener
import com.pelnonix.android.util.ViewUtil
import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.YPContainerActivity
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.data.RestaurantFilter
import com.pelnonix.android.ypmobile.data.Session
import com.pelnonix.android.ypmobile.databinding.ActivitySrpListBinding
import com.pelnonix.android.ypmobile.dialog.FullScreenDialog
import com.pelnonix.android.ypmobile.gas.FilterItemListener
import com.pelnonix.android.ypmobile.gas.GasSrpFooter
import com.pelnonix.android.ypmobile.intent.GasFilterIntent
import com.pelnonix.android.ypmobile.intent.SRPFilterIntent
import com.pelnonix.android.ypmobile.intent.SRPIntent
import com.pelnonix.android.ypmobile.intent.SearchIntent
import com.pelnonix.android.ypmobile.listeners.ButtonClickListener
import com.pelnonix.android.ypmobile.log.SRPLogging
import com.pelnonix.android.ypmobile.srp.listeners.SrpViewModelListener

class SRPActivity : YPContainerActivity(), SrpViewModelListener, View.OnClickListener, Session.Listener, IAndroidPermissionListener, FilterItemListener, GoogleMap.OnMarkerClickListener, ViewPager.OnPageChangeListener, ButtonClickListener, GoogleMap.OnCameraChangeListener, GoogleMap.OnMapClickListener {
    private lateinit var binding: ActivitySrpListBinding
    private var mMarkersHash: HashMap<Any, Int> = HashMap()
    @Volatile
    private var mCameraStartPos: LatLngBounds? = null
    private var mapCenterLatLng: LatLng? = null
    private var mGoogleMap: GoogleMap? = null
    private var mNetworkCallback: ConnectivityManager.NetworkCallback? = null
    private var mConnectivityManager: ConnectivityManager? = null
    var mSrpViewModel: SRPViewModel? = null
    private var mSrpListAdapter: SRPListAdapter? = null

    /**
     * True when the intent's restaurant filter equals the current one, with both null counting as
     * equal.
     */
    private fun isRestaurantFilterChanged(intent: Intent) = (intent.getParcelableExtra<RestaurantFilter?>("restaurantFilter") == null && mSrpViewModel!!.mSearchParameters.getRestaurantFilter() == null) || intent.getParcelableExtra<RestaurantFilter?>("restaurantFilter") == mSrpViewModel!!.mSearchParameters.getRestaurantFilter()

    /**
     * True when the intent's restaurant type equals the current one, with both null counting as
     * equal.
     */
    private fun isRestaurantTypeChanged(intent: Intent) = (intent.getStringExtra("restaurantType") == null && mSrpViewModel!!.mSearchParameters.restaurantType == null) || intent.getStringExtra("restaurantType") == mSrpViewModel!!.mSearchParameters.restaurantType

    /**
     * True only when a last search term exists and matches the intent's term, ignoring case.
     */
    private fun isSearchTermChanged(intent: Intent) = Data.srpSession().lastSearchTerm != null && Data.srpSession().lastSearchTerm.equals(intent.getStringExtra("searchTerm"), ignoreCase = true)

    // Only markers that are not gas stations are logged as business clicks
    private fun logGasAdClick(marker: Marker) = mSrpViewModel?.mGasStations!![mMarkersHash[marker]!!].run {
        if (!isGasStation) SRPLogging.loggingBusinessNameClick(this@SRPActivity, this, mMarkersHash[marker]!!, false)
    }

    private fun mapMoveCamera(builder: LatLngBounds.Builder) {
        // build() throws when no points were included; the camera is then left where it is.
        val bounds: LatLngBounds? = try {
            builder.build()
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
        if (bounds == null) return
        val point = Point()
        windowManager?.defaultDisplay?.getSize(point)
        val width = point.x
        val height = ViewUtil.run { screenHeight - getStatusBarHeight(this@SRPActivity) }
        // 72dp of padding on each side keeps edge markers clear of the screen border.
        val padding = ViewUtil.convertDp(72, this)
        // Passing explicit width and height lets this run before the map view has been laid out.
        mGoogleMap!!.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding))
        // Midpoint of the corners, e.g. NE (34.2, -118.0) and SW (34.0, -118.4) give (34.1,
        // -118.2).
        val center = LatLng((bounds.northeast.latitude + bounds.southwest.latitude) / 2.0, (bounds.northeast.longitude + bounds.southwest.longitude) / 2.0)
        // Limit the zoom level to 13, centred on the bounds
        if (mGoogleMap!!.cameraPosition.zoom > 13.0f) mGoogleMap!!.moveCamera(CameraUpdateFactory.newLatLngZoom(center, 13.0f))
    }

    private fun onClickDisclosure() {
        FullScreenDialog().show(fragmentManager, FullScreenDialog::class.java.toString())
        SRPLogging.loggingDisclosureClick(this)
    }

    private fun onDidYouMeanBarClicked() {
        val srpIntent = SRPIntent(this)
        // Throws if there is no syndication extra or no gasPrices value.
        if (mSrpViewModel!!.mSyndicationExtra?.gasPrices!!) {
            srpIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            srpIntent.setSrpTypeGas()
            srpIntent.setBackEnabled(true)
            // finish() only marks this screen to close; the corrected-term search below is still
            // started.
            finish()
        }
        srpIntent.setSearchTerm(mSrpViewModel!!.mSearchParameters.correctSearchTerm)
        startActivity(srpIntent)
    }

    private fun onFilterBarClicked() {
        val intent: Intent
        val i: Int
        if (mSrpViewModel!!.mSearchParameters.isGasSrp) {
            intent = GasFilterIntent(this).apply {
                setMarginTop(getBottomSheetCollapsedHeight90())
                setGrade(mSrpViewModel!!.mSearchParameters.gasGrade)
                setSort(mSrpViewModel!!.mSearchParameters.gasSort)
                setFilter(mSrpViewModel!!.mSearchParameters.gasStationFilters)
            }
            // Result code for the gas filter screen; 901 is used for the general filter screen.
            i = 905
        } else {
            // With no dynamic filters the filter screen is not opened at all.
            if (mSrpViewModel!!.mSyndicationExtra?.filters == null) {
                return
            }
            // Marks each filter whose label is already selected, so the filter screen opens with
            // it checked.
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
            val sRPFilterIntent = if (mSrpViewModel!!.mSearchParameters.isRestaurantSearch || mSrpViewModel!!.isResultRestaurant()) SRPFilterIntent(this, mSrpViewModel!!.mSearchParameters.sortType, 0).apply {
                this.setRestaurantFilterData(mSrpViewModel!!.mSearchParameters.restaurantFilter, mSrpViewModel!!.mSearchParameters.restaurantType)
            } else SRPFilterIntent(this, mSrpViewModel!!.mSearchParameters.sortType, 3)
            intent = sRPFilterIntent.apply { setDynamicFiltersData(mSrpViewModel!!.mSyndicationExtra?.filters) }.also { it.setMarginTop(getBottomSheetCollapsedHeight90()) }
            i = 901
        }
        startActivityForResult(intent, i)
    }

    private fun onRedoSearch() {
        // With no current map position nothing happens and the redo button stays visible.
        getCurrentMapLatLng()?.apply {
            binding.srpFabRedoSearch.visibility = View.GONE
            mSrpViewModel!!.clearListAndMapData()
            mSrpViewModel!!.redoSearchOnMap(this)
        }
    }

    private fun onSearchFieldClicked(z: Boolean) {
        // Stop receiving session updates before leaving for the search screen.
        Data.appSession().removeListener(this)
        val searchIntent = SearchIntent(this)
        if (mSrpViewModel!!.mSearchParameters.isMenuSearch) searchIntent.setSearchTypeMenu()
        searchIntent.setSearchTerm(if (mSrpViewModel!!.mSearchParameters.isGasSrp) getString(R.string.gas_stations) else mSrpViewModel!!.mSearchParameters.searchTerm)
        // Location searches return a result under code 903; term searches just open the screen.
        if (z) {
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
        addMarkers(i)
        setupViewPager()
    }

    private fun registerNetworkChangedCallbacks() {
        mConnectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // The request matches networks on either cellular or Wi-Fi.
        val build: NetworkRequest = NetworkRequest.Builder().apply {
            addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        }.build()
        // The lost flag lives on the activity's intent, so onAvailable reloads only after a real
        // loss, not on the first availability report.
        mNetworkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                if (intent.getBooleanExtra("wasConnectionLost", false)) {
                    // Removing the flag first means one loss triggers at most one reload.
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
        mSrpViewModel!!.mSearchParameters.mIsMapView = false
        invalidateOptionsMenu()
        binding.listContainer.visibility = View.VISIBLE
        // Clear first so the adapter is refilled from the view model's list.
        mSrpListAdapter!!.clearSrpItems()
        // The footer is appended only to a non-empty gas list whose last item is not already a
        // footer, so repeated switches never add a second one.
        if (mSrpViewModel!!.mSearchParameters.isGasSrp && mSrpViewModel!!.mSrpListItems.isNotEmpty() && mSrpViewModel!!.mSrpListItems[mSrpViewModel!!.mSrpListItems.size - 1] !is GasSrpFooter) mSrpViewModel!!.mSrpListItems.add(GasSrpFooter())
        mSrpListAdapter!!.setSrpListItems(mSrpViewModel!!.mSrpListItems)
        mSrpListAdapter!!.notifyDataSetChanged()
    }
}
