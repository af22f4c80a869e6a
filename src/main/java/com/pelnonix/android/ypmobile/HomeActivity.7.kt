package com.pelnonix.android.ypmobile

import android.app.Activity
import android.content.Intent
import android.content.IntentFilter
import android.view.MenuItem
import android.view.View
import androidx.core.app.ActivityOptionsCompat
import androidx.core.util.Pair
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager.widget.ViewPager
import com.google.android.gms.maps.CameraUpdate
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.pelnonix.android.libhelper.google.AndroidPermissionManager
import com.pelnonix.android.libhelper.google.IAndroidPermissionListener
import com.pelnonix.android.libhelper.google.IGoogleLocationListener
import com.pelnonix.android.ypmobile.data.Business
import com.pelnonix.android.ypmobile.data.BusinessSearchResult
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.data.GasStation
import com.pelnonix.android.ypmobile.data.MyHistoryActivitiesResult
import com.pelnonix.android.ypmobile.data.Session
import com.pelnonix.android.ypmobile.databinding.ActivityHomeBinding
import com.pelnonix.android.ypmobile.intent.CouponSRPIntent
import com.pelnonix.android.ypmobile.intent.FavoriteAllBusinessIntent
import com.pelnonix.android.ypmobile.intent.MyHistoryIntent
import com.pelnonix.android.ypmobile.intent.SRPIntent
import com.pelnonix.android.ypmobile.intent.SearchIntent
import com.pelnonix.android.ypmobile.intent.WebViewIntent
import com.pelnonix.android.ypmobile.listeners.ButtonClickListener
import com.pelnonix.android.ypmobile.log.HomeLogging
import com.pelnonix.android.ypmobile.srp.SearchParameters
import com.pelnonix.android.ypmobile.srp.listeners.SrpDownloadListener
import com.pelnonix.android.ypmobile.util.AnimationUtils
import com.pelnonix.android.ypmobile.util.ToastUtil
import com.pelnonix.android.ypmobile.view.QuickSearchGridItem

class HomeActivity : YPContainerActivity(), IGoogleLocationListener, View.OnClickListener, Session.Listener, IAndroidPermissionListener, SrpDownloadListener, GoogleMap.OnMarkerClickListener, ViewPager.OnPageChangeListener, ButtonClickListener, GoogleMap.OnCameraChangeListener, GoogleMap.OnMapClickListener {
    private lateinit var binding: ActivityHomeBinding
    private lateinit var mBottomSheetBehavior: BottomSheetBehavior<*>
    private var mGoogleMap: GoogleMap? = null

    private var mHistoryBusinessesList: MyHistoryActivitiesResult? = null

    private var mapCenterLatLng: LatLng? = null

    private var lastSelectedMarker: Marker? = null

    private var lastSelectedQSItem: QuickSearchGridItem? = null

    private var mReceiver: HomeBroadcastReceiver? = null

    private lateinit var mSearchParameters: SearchParameters
    /**
     * Starts the intent at once when the session already has a location. Otherwise the intent goes
     * to background task 1, so it is never started from here without a location.
     */
    private fun startActivityWithLocationCheck(intent: Intent) {
        if (Data.appSession().location != null) {
            startActivity(intent)
        } else {
            execBG(1, intent)
        }
    }

    /**
     * The fade-in runs only when the button goes from hidden to visible, so repeated show calls
     * during camera moves do not restart it. Hiding uses INVISIBLE, which keeps the button's
     * layout space.
     */
    private fun showRedoSearchButton(show: Boolean) {
        val view: View = binding.srpFabRedoSearch
        if (show) {
            if (view.visibility != View.VISIBLE) {
                view.startAnimation(AnimationUtils.fadeInOutAnimation(view, false, 1000))
                view.visibility = View.VISIBLE
            }
        } else {
            view.visibility = View.INVISIBLE
        }
    }

    /**
     * mReceiver must be assigned before this runs, or the !! throws.
     */
    private fun updateBroadcastListeners() {
        val intentFilter = IntentFilter()
        intentFilter.addAction(YPBroadcast.FAVORITE_BUSINESS_ADDED)
        intentFilter.addAction(YPBroadcast.FAVORITE_BUSINESS_REMOVED)
        intentFilter.addAction(YPBroadcast.MYHISTORY_CLEAR_ITEM)
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(mReceiver!!, intentFilter)
    }

    /**
     * Every branch returns after handling its code. Unknown request codes are passed only to the
     * superclass.
     */
    protected override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        when (requestCode) {
            0 -> {
                onActivityResultVoice(resultCode, intent)
                return
            }
            // Request code 1 is the one the location search in onClick starts with.
            1 -> {
                onActivityRequestLocation(resultCode, intent)
                return
            }
            // Request code 2 comes from the history "view all" screen. RESULT_OK drops the cached
            // history list before the UI refresh, result code 1 runs task 19, and any other result
            // is ignored.
            2 -> {
                if (resultCode == Activity.RESULT_OK) {
                    ToastUtil(this).showCustomMessage("Your history has been cleared.", 1500)
                    mHistoryBusinessesList = null
                    execUI(20)
                    return
                } else if (resultCode == 1) {
                    execBG(19)
                    return
                } else {
                    return
                }
            }
            // Location updates start only on RESULT_OK. A cancel marks the permission or setting
            // as denied, and any other result clears that flag.
            9003 -> {
                // Make sure the request was successful
                if (resultCode == Activity.RESULT_OK) {
                    getGoogleHelper()?.startLocationUpdates()
                }
                getGoogleHelper()?.isLocationPermissionOrSettingDenied =
                        resultCode == Activity.RESULT_CANCELED
                return
            }
            // On success, task 19 runs and a confirmation toast is shown if the result carries a
            // business. Otherwise a returned business has its history item reset, and the !!
            // throws if the extra is present but null.
            122 -> {
                if (resultCode == Activity.RESULT_OK) {
                    execBG(19)
                    if (intent != null && intent.hasExtra("business")) {
                        val business = intent.getParcelableExtra<Business>("business")
                        reviewSubmittedConfirmationToast(business)
                    }
                } else if (intent != null && intent.hasExtra("business")) {
                    val business = intent.getParcelableExtra<Business>("business")
                    resetBusinessHistoryItem(business!!)
                }
                return
            }
            else -> return
        }
    }

    /**
     * Task 600 runs only when no location is known yet. Task 7 runs whether or not a location is
     * known.
     */
    override fun onAndroidPermissionDenied() {
        AndroidPermissionManager.isPermissionDialogInForeground = false
        getGoogleHelper()?.isLocationPermissionOrSettingDenied = true
        if (Data.appSession().location == null) {
            execBG(600)
        }
        execBG(7)
    }

    override fun onAndroidPermissionGranted() {
        execBG(7)
        execBG(14)
    }

    /**
     * item.title!! throws for an untitled item. Only "Home" is handled, and it behaves like
     * closing the selected listing.
     */
    override fun onBottomNavClick(item: MenuItem) {
        when (item.title!!) {
            "Home" -> {
                onButtonClose()
            }
        }
    }

    /**
     * runOnUiThread runs the handler immediately when already on the main thread and posts it
     * otherwise, so views are touched only from the UI thread.
     */
    override fun onBusinessListingsDownloadSuccessful(result: BusinessSearchResult) {
        runOnUiThread { onBusinessListingsDownloaded(result, this) }
    }

    /**
     * Does nothing when no marker is selected. Otherwise the marker gets its unselected icon, gas
     * or business by its tag. The sheet is made non-hideable before its state changes, then
     * returns to half-expanded and draggable.
     */
    override fun onButtonClose() {
        if (lastSelectedMarker != null) {
            mBottomSheetBehavior.setHideable(false)
            if (lastSelectedMarker!!.getTag() !is GasStation) {
                setBusinessMarkerIcon(lastSelectedMarker!!,  /*isSelected*/false)
            } else {
                setGasMarkerIcon(lastSelectedMarker!!,  /*isSelected*/false)
            }
            lastSelectedMarker = null
            hideBusinessViewPager()
            mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HALF_EXPANDED)
            mBottomSheetBehavior.setDraggable(true)
            showRedoSearchButton(false)
        }
    }

    /**
     * Camera moves while the sheet is settling or being dragged skip the redo-search check.
     */
    override fun onCameraChange(cameraPosition: CameraPosition) {
        if (mBottomSheetBehavior.state != BottomSheetBehavior.STATE_SETTLING
                && mBottomSheetBehavior.state != BottomSheetBehavior.STATE_DRAGGING) {
            val latLng = cameraPosition.target
            checkRedoSearch(latLng)
        }
    }

    override fun onClick(v: View) {
        // Both boxes open SearchIntent. "What" starts with an empty term, while "where" switches
        // to location search and returns under request code 1. The pairs animate each icon into
        // the search screen by its transition name.
        if (v === binding.homeWhatSrch || v === binding.homeWhereSrch) {
            val intent = SearchIntent(this)
            if (v === binding.homeWhatSrch)
                intent.searchTerm = ""
            if (v === binding.homeWhereSrch) {
                intent.setSearchTypeLocation()
                val options = ActivityOptionsCompat.makeSceneTransitionAnimation(this, Pair(binding.toolbarLocIcon, "gpsIcon"))
                startActivityForResult(intent, 1, options.toBundle())
            } else {
                val options = ActivityOptionsCompat.makeSceneTransitionAnimation(this, Pair(binding.toolbarSearchIcon, "magnifyingGlass"))
                startActivity(intent, options.toBundle())
            }
        } else if (v.getId() == R.id.toolbar_mic_icon) {
            onClickSearchVoice()
            HomeLogging.loggingFloatingMicrophoneClick(applicationContext)
        } else if (v.getId() == R.id.home_quicksearch_griditem) {
            // An already selected quick-search item is not run again, but the click is still
            // logged.
            if (!v.isSelected) {
                onClickActionBaseItem(v)
            }
            HomeLogging.loggingQuickSearchClick(applicationContext, v.tag.toString())
        } else if (v.getId() == R.id.home_coupon_view_all) {
            startActivityForResult(CouponSRPIntent(applicationContext), 0)
            HomeLogging.loggingCouponViewAll(applicationContext)
        } else if (v.getId() == R.id.home_business_favorite_view_all) {
            startActivityForResult(FavoriteAllBusinessIntent(applicationContext), 0)
            HomeLogging.loggingBusinessViewAll(applicationContext, "favorited")
        } else if (v.getId() == R.id.home_business_history_view_all) {
            HomeLogging.loggingBusinessViewAll(applicationContext, "viewed")
            val myHistoryIntent: MyHistoryIntent = MyHistoryIntent(this).apply {
                historyBusinesses = mHistoryBusinessesList
            }
            startActivityForResult(myHistoryIntent, 2)
        } else if (v.getId() == R.id.btn_view_list_map) {
            // When the sheet is expanded, the list scrolls to the top and the sheet collapses to
            // reveal the map. Otherwise the full result list opens. Both paths need
            // lastSelectedQSItem set, or the !! throws.
            val state: Int = mBottomSheetBehavior.getState()
            if (state == BottomSheetBehavior.STATE_EXPANDED) {
                HomeLogging.loggingViewMap(applicationContext, lastSelectedQSItem!!.tag.toString().lowercase())
                binding.homeNestedScrollview.smoothScrollTo(0, 0)
                mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED)
            } else {
                HomeLogging.loggingViewList(applicationContext, lastSelectedQSItem!!.tag.toString().lowercase())
                val srpIntent = SRPIntent(this)
                // SINGLE_TOP reuses an SRP activity already on top instead of stacking a second
                // one.
                srpIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                srpIntent.clearFilters(true)
                srpIntent.isBackEnabled = true
                srpIntent.setBottomSheetExpanded()
                srpIntent.searchTerm = mSearchParameters.searchTerm
                if (mSearchParameters.isGasSrp) {
                    srpIntent.setSrpTypeGas()
                }
                startActivityWithLocationCheck(srpIntent)
            }
        } else if (v.getId() == R.id.srp_fab_redo_search) {
            HomeLogging.loggingRedoSearch(this)
            onRedoSearch()
        } else if (v.getId() == R.id.srp_fab_center_map) {
            HomeLogging.loggingCenterMapToUserLocation(this)
            // Without permission this only asks for it. With permission, the map is centered only
            // when my-location is enabled, a fix exists and mapCenterLatLng is set. moveCamera
            // jumps there without animating.
            if (!AndroidPermissionManager.isLocationPermissionGranted(this)) {
                AndroidPermissionManager.requestLocationPermission(this) //Request Location Permission
            } else {
                if (mGoogleMap != null) {
                    if (mGoogleMap!!.isMyLocationEnabled()) {
                        if (mGoogleMap?.getMyLocation() != null) {
                            val lastLocation: android.location.Location = mGoogleMap!!.getMyLocation()
                            val target: LatLng = LatLng(lastLocation.latitude, lastLocation.longitude)
                            if (mapCenterLatLng != null) {
                                val cu: CameraUpdate = CameraUpdateFactory.newLatLng(target)
                                mGoogleMap?.moveCamera(cu)
                            }
                        }
                    }
                }
            }
        } else if (v.getId() == R.id.home_people_search_find_botton) {
            HomeLogging.loggingPeopleSearchClick(this)
            val internalBrowser: WebViewIntent = WebViewIntent(this)
            internalBrowser.title = "People Search Made Easy"
            internalBrowser.url = "https://people.listings.example/whitepages/?re=app_people_search&hnb=1"
            internalBrowser.isUrlInternal = true
            startActivity(internalBrowser)
        }
    }


}
