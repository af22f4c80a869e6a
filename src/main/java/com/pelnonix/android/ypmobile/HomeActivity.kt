/*
 * Drives the home screen: a map with result markers and a swipeable card pager, over a bottom
 * sheet that holds quick-search buttons, featured coupons, favorites and recently viewed
 * businesses. Work is split into numbered ids passed to execBG and execUI and handled in runTask.
 * Their handlers fetch gas prices, business results, coupons, favorites, history or geocoded
 * places into fields or the Data sessions, then queue another id to render them. Results land in
 * mSrpListItems, and addMarkers draws a window of it, refilling mGasStations or mBusinesses in
 * marker order so that mMarkersHash values, pager pages and list indices line up. onCreate
 * registers the session listeners, a local broadcast receiver and a network callback that re-run
 * fetches on change, and onDestroy removes them.
 */
package com.pelnonix.android.ypmobile

import android.app.Activity
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Point
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Bundle
import android.os.Handler
import android.os.Parcelable
import android.text.TextUtils
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.app.ActivityOptionsCompat
import androidx.core.util.Pair
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Glide
import com.google.android.gms.maps.CameraUpdate
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.firebase.appindexing.Action
import com.google.firebase.appindexing.FirebaseUserActions
import com.google.firebase.appindexing.builders.Actions
import com.pelnonix.android.data.DataBlob
import com.pelnonix.android.libhelper.google.AndroidPermissionManager
import com.pelnonix.android.libhelper.google.IAndroidPermissionListener
import com.pelnonix.android.libhelper.google.IGoogleLocationListener
import com.pelnonix.android.task.ActivityResultTask
import com.pelnonix.android.task.DialogTask
import com.pelnonix.android.task.SelfTask
import com.pelnonix.android.task.Tasks
import com.pelnonix.android.util.AppUtil
import com.pelnonix.android.util.ViewUtil
import com.pelnonix.android.ypmobile.data.AdMPL
import com.pelnonix.android.ypmobile.data.AdPMP
import com.pelnonix.android.ypmobile.data.AdPPC
import com.pelnonix.android.ypmobile.data.Business
import com.pelnonix.android.ypmobile.data.BusinessCoupon
import com.pelnonix.android.ypmobile.data.BusinessSearchResult
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.data.GasPricesResult
import com.pelnonix.android.ypmobile.data.GasStation
import com.pelnonix.android.ypmobile.data.Location
import com.pelnonix.android.ypmobile.data.MyHistoryActivitiesResult
import com.pelnonix.android.ypmobile.data.Session
import com.pelnonix.android.ypmobile.data.User
import com.pelnonix.android.ypmobile.data.YPUserAction.ACTION_ID
import com.pelnonix.android.ypmobile.data.session.AppSession
import com.pelnonix.android.ypmobile.data.session.HomeSession
import com.pelnonix.android.ypmobile.databinding.ActivityHomeBinding
import com.pelnonix.android.ypmobile.dialog.DeleteLocalReviewDialog
import com.pelnonix.android.ypmobile.dialog.PrivacyPolicyChangedDialog
import com.pelnonix.android.ypmobile.dialog.RateTheAppDialog
import com.pelnonix.android.ypmobile.dialog.TakeASurveyDialog
import com.pelnonix.android.ypmobile.dialog.UpgradeAppDialog
import com.pelnonix.android.ypmobile.exception.HttpTaskResponseException
import com.pelnonix.android.ypmobile.gas.GasLogoHelper
import com.pelnonix.android.ypmobile.intent.CouponMIPIntent
import com.pelnonix.android.ypmobile.intent.CouponSRPIntent
import com.pelnonix.android.ypmobile.intent.FavoriteAllBusinessIntent
import com.pelnonix.android.ypmobile.intent.MyHistoryIntent
import com.pelnonix.android.ypmobile.intent.SRPIntent
import com.pelnonix.android.ypmobile.intent.SearchIntent
import com.pelnonix.android.ypmobile.intent.WebViewIntent
import com.pelnonix.android.ypmobile.listeners.ButtonClickListener
import com.pelnonix.android.ypmobile.log.HomeLogging
import com.pelnonix.android.ypmobile.log.Log
import com.pelnonix.android.ypmobile.log.LogClickListener
import com.pelnonix.android.ypmobile.log.SRPLogging
import com.pelnonix.android.ypmobile.srp.MapBusinessCardAdapter
import com.pelnonix.android.ypmobile.srp.SearchParameters
import com.pelnonix.android.ypmobile.srp.listeners.SrpDownloadListener
import com.pelnonix.android.ypmobile.task.BusinessSearchTask
import com.pelnonix.android.ypmobile.task.CouponsSearchTask
import com.pelnonix.android.ypmobile.task.GasPriceTask
import com.pelnonix.android.ypmobile.task.GoogleGeoTask
import com.pelnonix.android.ypmobile.task.MarketVersionTask
import com.pelnonix.android.ypmobile.task.MyHistoryBusinessesTask
import com.pelnonix.android.ypmobile.task.favorite.FavoriteBusinessesGetTask
import com.pelnonix.android.ypmobile.task.login.JoinLandingActivityTask
import com.pelnonix.android.ypmobile.util.AnimationUtils
import com.pelnonix.android.ypmobile.util.BuildUtil
import com.pelnonix.android.ypmobile.util.DateManager
import com.pelnonix.android.ypmobile.util.GoogleUtil
import com.pelnonix.android.ypmobile.util.LocalStorageUtil
import com.pelnonix.android.ypmobile.util.RateMeDialogUtil
import com.pelnonix.android.ypmobile.util.ToastUtil
import com.pelnonix.android.ypmobile.util.UIUtil
import com.pelnonix.android.ypmobile.view.CouponHorizontalListItem
import com.pelnonix.android.ypmobile.view.HomeFavoriteGridItem
import com.pelnonix.android.ypmobile.view.HomeGasGridItem
import com.pelnonix.android.ypmobile.view.HomeHistoryGridItem
import com.pelnonix.android.ypmobile.view.MapMarkerView
import com.pelnonix.android.ypmobile.view.QuickSearchGridItem
import java.io.IOException
import java.net.UnknownHostException
import java.util.ArrayList
import java.util.HashMap
import java.util.UUID

// Home screen. Runs the background tasks for location lookups, popups, the featured
// coupons, the favorites carousel, the history carousel and the survey dialog.
class HomeActivity : YPContainerActivity()
    , IGoogleLocationListener
    , View.OnClickListener
    , Session.Listener
    , IAndroidPermissionListener
    , SrpDownloadListener
    , GoogleMap.OnMarkerClickListener
    , ViewPager.OnPageChangeListener
    , ButtonClickListener
    , GoogleMap.OnCameraChangeListener
    , GoogleMap.OnMapClickListener
{

    // Helpers take the activity explicitly so that the UI-thread lambdas in
    // onBusinessListingsDownloadSuccessful and onGasListingsDownloadSuccessful can hand results
    // back to it.
    companion object {
        /**
         * A null result or a null business array leaves mSrpListItems unchanged, yet
         * onUpdateMapView still runs, so the items already held are redrawn and the pager is
         * rebuilt.
         */
        private fun showBusinessListingsOnMap(searchResult: BusinessSearchResult?, activity: HomeActivity) {
            val results = searchResult?.businesses
            if (results != null) {
                activity.mSrpListItems = results.toCollection(ArrayList())
            }
            activity.onUpdateMapView(0)
        }

        /**
         * Unlike the business variant, this redraws only when the result carries a station array;
         * a null result leaves the map untouched.
         */
        private fun showGasListingsOnMap(result: GasPricesResult?, activity: HomeActivity) {
            val gasStations = result?.gasStations
            if (gasStations != null) {
                activity.mSrpListItems = gasStations.toCollection(ArrayList())
                activity.onUpdateMapView(0)
            }
        }

        /**
         * Key of a boolean extra that the network callback sets on the activity's own intent when
         * a connection is lost, so that the next available network re-runs the selected quick
         * search.
         */
        private const val INTENT_WAS_CONNECTION_LOST = "wasConnectionLost"

        // Task ids passed to execBG() / execUI()
        private const val ACTION_ENTER_LOCATION = 2
        /**
         * The ACTION_ ids reuse values of UI_/BG_ ids, so runTask sends them to those branches: 2
         * runs BG_START_ACTIVITY, 4 UI_GAS_UPDATE, 5 UI_LOCATION_UPDATE, 18 UI_FAVORITES_UPDATED,
         * 20 UI_HISTORY_UPDATED, 21 BG_USER_LOGIN and 23 UI_SHOW_FEATURED_COUPONS.
         */
        private const val ACTION_UPDATE_GAS_BACKGROUND_LAYOUT = 4
        private const val ACTION_UPDATE_LOCATION_GOOGLE_HELPER = 5
        private const val ACTION_FAVORITES_GET_USER_DATA = 18
        private const val ACTION_HISTORY_GET_USER_HISTORY_BUSINESSES_DATA = 20
        private const val ACTION_USER_HISTORY_DELETE_REVIEWS_POPUP = 21
        private const val ACTION_UPDATE_QUICKRSCH_COUPONS = 23


        // UI Task
        private val UI_GAS_UPDATE = 4
        /**
         * runTask's when takes the first matching branch, so a new id that repeats a value already
         * used here reaches the earlier handler instead of its own.
         */
        private val UI_LOCATION_UPDATE = 5
        private val UI_LOCATION_INVALID = 6
        private val UI_ENTER_LOCATION = 1
        private val UI_FAVORITES_UPDATED = 18
        private val UI_HISTORY_UPDATED = 20
        private val UI_RATE_ME_POPUP = 10
        private val UI_SHOW_FEATURED_COUPONS = 23

        // BG Task
        private val BG_START_ACTIVITY = 2
        private val BG_GAS_REQUEST = 3
        private val BG_SURVEY_POPUP = 8
        private val BG_UPGRADE_POPUP = 12
        private val BG_DELETE_REVIEW_POPUP = 13
        private val BG_GET_LOCATION = 14
        private val BG_SETUP_POPUPS = 7
        private val BG_GET_USER_FAVORITES = 17
        private val BG_GET_USER_HISTORY = 19
        private val BG_USER_LOGIN = 21
        private val BG_GET_FEATURED_COUPONS = 22
        private val BG_PRIVACY_POLICY_DIALOG = 11
        private val BG_REQUEST_DATA_SRP = 50
        private val BG_REDO_SEARCH = 60

        // additional Code
        private val SET_LOCATION_TO_LA = 600

        /**
         * mIsCreated of the latest home screen, for the older My Book screens: true from its
         * creation until it first resumes.
         */
        @JvmField
        var isCreated = false
    }

    // Current search results, either gas stations or businesses and ads, in the order the server
    // returned them; the index i that addMarkerInternal reads is an index into this list.
    @JvmField
    var mSrpListItems: ArrayList<DataBlob> = ArrayList() // ALL data
    // mGasStations and mBusinesses are cleared and refilled by addMarkers in the order markers are
    // placed, so a marker's mMarkersHash value is also its index here and its page in
    // businessPager.
    private var mGasStations: ArrayList<GasStation> = ArrayList() // GasStations Mapview data
    /** Business collection.  */
    private var mBusinesses: ArrayList<Business> = ArrayList() // Places Mapview data
    // Set by runTaskGetUserFavoriteData to up to six entries, or to null when the response has no
    // businesses; it keeps its value when the fetch throws.
    private var mFavoriteBusinesses: Array<Business>? = null
    // Featured coupons from runTaskGetFeaturedCoupons; a failed fetch keeps the previous list,
    // which runTaskShowFeaturedCoupons then shows again.
    private var mCoupons: ArrayList<BusinessCoupon>? = null
    private var mSmallMarkerIcon: BitmapDescriptor? = null
    private var mLargeMarkerIcon: BitmapDescriptor? = null
    // True from construction until the first onResume; onCreate and onResume copy it into the
    // companion isCreated.
    var mIsCreated: Boolean = true
    // businessPager page to show for the selected marker; selectMarker sets it with indexOf, which
    // gives -1 when the tagged item is not in the list.
    var mViewPagerInitialPosition: Int = 0

    // Set only by the first onGoogleLocationUpdate; later device updates are ignored because of
    // the null check there.
    private var mLocation: Location? = null
    /* srp args */
    /** Search Parameters.  */
    private lateinit var mSearchParameters: SearchParameters
    // Generated once by logYPCSTPageCreate and reused for every page view this instance logs.
    var mYpcstRequestId: String? = null
    // True between onStart and onStop; onSessionChanged counts a user change toward the email
    // verification prompt only while it is set.
    var mIsStarted: Boolean = false
    /**
     * Bounds of the map that the redo search check measures camera movement against.
     */
    private var mCameraStartPos: LatLngBounds? = null
    // Last failure status from onListingsDownloadFailed: 1 unknown host, 2 any other business
    // search error, 3 no location for gas, 4 empty or failed gas search. setupViewPager passes it
    // to the empty card adapter.
    var mDownloadStatus: Int = 0
    private lateinit var binding: ActivityHomeBinding
    // Read from the application context while the activity is constructed, before onCreate;
    // onClickActionBaseItem compares quick-search tags with it to pick the gas search.
    private val findCheapGas: String = YPApplication.getApplication().getApplicationContext().getString(R.string.find_cheap_gas_simple_key)
    // Set to true when the email verification prompt is shown and never reset in this class, so
    // for the rest of this activity's life runTaskSetupPopups skips the review and rate-me popups.
    var mShowEmailVerification: Boolean = false
    // Map centre recorded on the first camera idle after onUpdateMapView; onSlide re-centres on it
    // while the sheet moves, and the centre-map button acts only once it is set.
    var mapCenterLatLng: LatLng? = null
    // Null until getMapAsync delivers the map; addMarkers and the camera helpers do nothing with
    // the map while it is null.
    private var mGoogleMap: GoogleMap? = null
    // Bounds of the drawn window plus the user's location, rebuilt by every addMarkers call;
    // selectMarker reuses it to reframe when the previously selected marker has left the screen.
    private lateinit var allMarkersOnMapPositionBuilder: LatLngBounds.Builder
    /**
     * Markers currently placed on the map.
     */
    // Maps each placed marker to its index among the markers placed in the current window. It is
    // filled in addMarkerInternal.
    var mMarkersHash = HashMap<Marker, Int>()
    // Assigned in onCreate. STATE_HIDDEN means a card is showing; the half-expanded and expanded
    // states show the lists.
    lateinit var mBottomSheetBehavior: BottomSheetBehavior<*>
    // Marker whose card is showing, or an ad marker drawn large by addMarkerInternal; clearMap and
    // onButtonClose reset it to null.
    private var lastSelectedMarker: Marker? = null
    // Quick-search button last tapped, which starts as the gas button; location, network and
    // redo-search changes re-run its search.
    private var lastSelectedQSItem: QuickSearchGridItem? = null
    // History result from runTaskGetUserHistoryData; set to null when the history screen reports
    // it cleared, and handed to MyHistoryIntent.
    private var mHistoryBusinessesList: MyHistoryActivitiesResult? = null

    // Version returned by MarketVersionTask in runTaskSetupPopups; runTaskUpgradePopup stores it
    // as the last offered version.
    var mMarketVersionCode: Int = 0

    // Action and time of the last handled local broadcast; HomeBroadcastReceiver uses them to drop
    // a repeat that arrives within 5 ms.
    private var previousActionTimeStamp : Long = 0
    private var previousAction: String? = ""

    private lateinit var mReceiver: HomeBroadcastReceiver

    // Kept so that onDestroy can unregister the same callback object that
    // registerNetworkChangedCallbacks passed to ConnectivityManager.
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    // Draws the marker for mSrpListItems[i] and returns 1 when the item is skipped or 0 when a
    // marker is placed; addMarkers adds the result to the offset, so skipped items leave no gap.
    // Example with the offset starting at 0: item 0 is placed with index 0; item 1 has latitude
    // 0.0 and is skipped, so the offset becomes 1; item 2 is placed with index 2 - 1 = 1, its
    // position in mGasStations or mBusinesses.
    private fun addMarkerInternal(i: Int, allMarkersOnMapPositionBuilder: LatLngBounds.Builder, offset: Int, selectPosition: Int) : Int {
        val item = mSrpListItems[i]

        if (item is GasStation) {
            // Stations are skipped while the search session has no gas rankings, and a latitude of
            // exactly 0.0 counts as no position; longitude is not checked for stations.
            if (Data.srpSession().gasRankings == null) {
                return 1 // consider error out..
            }
            if (item.latitude == 0.0) {
                return 1 // consider error out..
            }

            val latLng = LatLng(item.latitude, item.longitude)
            // The marker is added with the bitmap of a fresh MapMarkerView; setData is then given
            // the marker itself together with the station, grade and logo resource.
            val mapMarkerView = MapMarkerView(this)

            val marker = mGoogleMap!!.addMarker(
                MarkerOptions()
                    .position(latLng)
                    .icon(BitmapDescriptorFactory.fromBitmap(mapMarkerView.createBitmap()))
                    .visible(true)
            )

            val gradeFromSettings = Data.userSettings().gasGrade().get()
            marker!!
            val currentLogoResourceId = GasLogoHelper.getInstance()?.getResource(item)
            mapMarkerView.setData(item, gradeFromSettings, marker, false, currentLogoResourceId!!,true)

            // The tag lets selectMarker and the icon setters recover the station, and the hash
            // entry ties the marker to its card page.
            marker.tag = item
            mMarkersHash[marker] = i - offset
            allMarkersOnMapPositionBuilder.include(latLng)
            mGasStations.add(item)

        } else {
            val bmp: BitmapDescriptor
            val marker: Marker?
            if (item is AdPMP) {
                if (item.latitude == 0.0 ||
                    item.longitude == 0.0
                ) return 1

                val latLng = LatLng(item.latitude, item.longitude)

                val marker0Options = MarkerOptions().position(latLng).visible(true)
                marker = mGoogleMap!!.addMarker(marker0Options)

                if (i != selectPosition) {
                    bmp = ViewUtil.getBitmapDescriptor(this, R.drawable.ic_ad_map_pin_sml)
                } else {
                    bmp = ViewUtil.getBitmapDescriptor(this, R.drawable.ic_ad_map_pin_lrg)
                    lastSelectedMarker = marker
                }
            } else if (item is AdPPC) {
                if (item.latitude == 0.0 || item.longitude == 0.0) {
                    return 1
                }

                val latLng = LatLng(item.latitude, item.longitude)
                val markerOptions = MarkerOptions().position(latLng).visible(true)
                marker = mGoogleMap!!.addMarker(markerOptions)

                if (i != selectPosition) {
                    bmp = ViewUtil.getBitmapDescriptor(this, R.drawable.ic_ad_map_pin_sml)
                } else {
                    bmp = ViewUtil.getBitmapDescriptor(this, R.drawable.ic_ad_map_pin_lrg)
                    lastSelectedMarker = marker
                }
            } else if (item is AdMPL) {
                if (item.latitude == 0.0 ||
                    item.longitude == 0.0
                ) return 1

                val latLng = LatLng(item.latitude, item.longitude)

                val marker0Options = MarkerOptions().position(latLng).visible(true)
                marker = mGoogleMap!!.addMarker(marker0Options)

                if (i != selectPosition) {
                    bmp = ViewUtil.getBitmapDescriptor(this, R.drawable.ic_ad_map_pin_sml)
                } else {
                    bmp = ViewUtil.getBitmapDescriptor(this, R.drawable.ic_ad_map_pin_lrg)
                    lastSelectedMarker = marker
                }
            }else if (item is Business) {
                if (item.latitude == 0.0 ||
                    item.longitude == 0.0
                ) return 1

                val latLng = LatLng(item.latitude, item.longitude)
                val mapMarkerView = MapMarkerView(this)

                marker = mGoogleMap!!.addMarker(
                    MarkerOptions()
                        .position(latLng)
                        .icon(BitmapDescriptorFactory.fromBitmap(mapMarkerView.createBitmap()))
                        .visible(true)
                )

                // With no search term, setData is skipped and the marker keeps the bitmap of the
                // unset view.
                val searchTerm = mSearchParameters.searchTerm
                if (searchTerm != null) {
                    mapMarkerView.setData(item, marker!!, false, searchTerm)
                }

                marker!!.tag = item
                mMarkersHash[marker] = i - offset
                // Business and station positions widen the camera bounds; ad positions do not,
                // since the ad branches never call include.
                allMarkersOnMapPositionBuilder.include(latLng)
                mBusinesses.add(item)
                // Returns here because this branch already set the tag, the hash entry and the
                // list entry, and it has no pin bitmap for the shared tail below.
                return 0
            } else {
                return 1
            }

            // Shared tail for the three ad types: the pin chosen above replaces the default icon,
            // and the ad is cast to Business and appended to mBusinesses, so it gets a card like
            // any business.
            marker!!.tag = item
            marker.setIcon(bmp)
            mMarkersHash[marker] = i - offset
            mBusinesses.add(item as Business )
        }
        return 0 // adding one marker to the map
    }

    // Redraws the map from scratch. The window starts four items before selectPosition, never
    // below 0, and holds at most 11 items: selectPosition 10 with 30 results draws items 6 to 16,
    // and selectPosition 0 draws items 0 to 10. With no results it frames only the user's
    // location.
    private fun addMarkers(selectPosition : Int) {
        // adds markers to the map
        if (mSrpListItems.size > 0 && mGoogleMap != null)
        {
            clearMap()
            // A fresh builder for each redraw; the user's location goes in first, so the framed
            // bounds hold both the user and the markers.
            allMarkersOnMapPositionBuilder = LatLngBounds.Builder()

            // adding the user location.. this will add the user position to the bounds so all the markers fit in the screen
            val mSession = Data.appSession()
            val mCurrentLocation = mSession.location
            if (mCurrentLocation != null) {
                val currentLocationLatLng = LatLng(mCurrentLocation.latitude, mCurrentLocation.longitude)
                allMarkersOnMapPositionBuilder.include(currentLocationLatLng)
            }

            var firstElement : Int
            // Math.min(selectPosition, selectPosition - 4) is always selectPosition - 4, so this
            // step clamps that value at 0.
            var aux = selectPosition - 4

            if (Math.min(selectPosition, aux) < 0) {
                firstElement = 0
            } else {
                firstElement = Math.min(selectPosition,aux)
            }

            var endIndex : Int
            aux = firstElement + 11

            endIndex = Math.min(aux, mSrpListItems.size )

            mGasStations.clear()
            mBusinesses.clear()
            // The offset starts at firstElement, so the indices stored in mMarkersHash count from
            // 0 within the window.
            var onMapCnt = firstElement
            for (i in firstElement until endIndex) {
                // calling method that builds markers correctly for the different types
                val res = addMarkerInternal(i, allMarkersOnMapPositionBuilder, onMapCnt, selectPosition)
                onMapCnt += res
            }
            // Called once after all markers are placed, so the camera frames the whole window in
            // one move.
            mapMoveCamera(allMarkersOnMapPositionBuilder)
            return
        }

        // Map but no results: clear it and frame the user's location if the session has one. With
        // no location, builder.build() throws inside mapMoveCamera and the camera stays where it
        // is.
        if (mGoogleMap != null)
        {
            mGasStations.clear()
            mBusinesses.clear()
            clearMap()
            allMarkersOnMapPositionBuilder = LatLngBounds.Builder()
            // adding the user location.. this will only add the user location.. so a the camera zooms into the user location
            val mSession = Data.appSession()
            val mCurrentLocation = mSession.location
            if (mCurrentLocation != null) {
                val currentLocationLatLng = LatLng(mCurrentLocation.latitude, mCurrentLocation.longitude)
                allMarkersOnMapPositionBuilder.include(currentLocationLatLng)
            }

            //mapMoveCamera moves the camera where we want it in relation to the map..
            mapMoveCamera(allMarkersOnMapPositionBuilder)
        }
    }

    // Adds nine quick-search buttons to the first row, with gas first and preselected, matching
    // the gas search that onCreate starts. onClickActionBaseItem reads each button's tag as the
    // search term.
    private fun addQuickActionButtons() {
        val gasQuickSearch = QuickSearchGridItem.QuickGridItemBuilder(
            this,
            findCheapGas,
            R.drawable.ic_home_qs_gas_selector,
            1
        ).logString(findCheapGas).savedItem(true)
            .listener(LogClickListener.get(this))
            .build()

        // Preselecting gives lastSelectedQSItem a value from the start, so redo-search, location
        // and network changes have a search to re-run.
        gasQuickSearch.isSelected = true
        lastSelectedQSItem = gasQuickSearch

        binding.homeQuickAct1stRow.addView(
            gasQuickSearch
        )

        binding.homeQuickAct1stRow.addView(
            QuickSearchGridItem.QuickGridItemBuilder(
                this,
                getString(R.string.restaurants),
                R.drawable.ic_home_qs_restaurants_selector,
                1
            ).logString("restaurant").savedItem(true)
                .listener(LogClickListener.get(this))
                .build()
        )

        binding.homeQuickAct1stRow.addView(
            QuickSearchGridItem.QuickGridItemBuilder(
                this,
                getString(R.string.pizza),
                R.drawable.ic_home_qs_pizza_selector,
                1
            ).logString("pizza").savedItem(true)
                .listener(LogClickListener.get(this))
                .build()
        )

        binding.homeQuickAct1stRow.addView(
            QuickSearchGridItem.QuickGridItemBuilder(
                this,
                getString(R.string.urgent_care),
                R.drawable.ic_home_qs_urgent_care_selector,
                1
            ).logString("urgent_care").savedItem(true)
                .listener(LogClickListener.get(this))
                .build()
        )

        binding.homeQuickAct1stRow.addView(
            QuickSearchGridItem.QuickGridItemBuilder(
                this,
                getString(R.string.auto_repair),
                R.drawable.ic_home_qs_auto_selector, 1
            ).logString("auto_repair").savedItem(true)
                .listener(LogClickListener.get(this))
                .build()
        )

        binding.homeQuickAct1stRow.addView(
            QuickSearchGridItem.QuickGridItemBuilder(
                this,
                getString(R.string.hotels),
                R.drawable.ic_home_qs_hotel_selector, 1
            ).logString("hotel").savedItem(true)
                .listener(LogClickListener.get(this))
                .build()
        )

        binding.homeQuickAct1stRow.addView(
            QuickSearchGridItem.QuickGridItemBuilder(
                this,
                getString(R.string.Pharmacy),
                R.drawable.ic_home_qs_pharmacy_selector, 1
            ).logString("pharmacies").savedItem(true)
                .listener(LogClickListener.get(this))
                .build()
        )

        binding.homeQuickAct1stRow.addView(
            QuickSearchGridItem.QuickGridItemBuilder(
                this,
                getString(R.string.plumber),
                R.drawable.ic_home_qs_plumber_selector, 1
            ).logString("plumber").savedItem(true)
                .listener(LogClickListener.get(this))
                .build()
        )

        binding.homeQuickAct1stRow.addView(
            QuickSearchGridItem.QuickGridItemBuilder(
                this,
                getString(R.string.taxis),
                R.drawable.ic_home_qs_taxi_selector, 1
            ).logString("taxis").savedItem(true)
                .listener(LogClickListener.get(this))
                .build()
        )
        // All buttons get the home_qs_items width; this must come after the addView calls because
        // setQuickIconsWidth only changes children that are already in the row.
        val width = resources.getDimension(R.dimen.home_qs_items).toInt()
        setQuickIconsWidth(binding.homeQuickAct1stRow, width)
    }

	/**
	 * Determine if the redo search button should be displayed.  If the latng has changed by a certain threshold, show it.
	 * @param lng - the latng of the center of the map
	 */
	private fun checkRedoSearch(lng: LatLng) {
		// Nothing is shown until the first camera idle after a redraw records mCameraStartPos;
		// clearMap resets it to null.
		val edgeRect = mCameraStartPos ?: return
		val middleLat = (edgeRect.northeast.latitude + edgeRect.southwest.latitude) / 2
		val middleLng = (edgeRect.northeast.longitude + edgeRect.southwest.longitude) / 2

		// These hold the full spans of the recorded bounds, not half spans.
		val mapLatRadius = Math.abs(edgeRect.northeast.latitude - edgeRect.southwest.latitude)
		val mapLngRadius = Math.abs(edgeRect.northeast.longitude - edgeRect.southwest.longitude)

		val deltaLat = Math.abs(lng.latitude - middleLat)
		val deltaLng = Math.abs(lng.longitude - middleLng)
		// Shows the button once the centre has moved more than 40% of the recorded span on either
		// axis. For a latitude span of 0.10, a move of 0.05 gives 5 > 4 and shows it, while 0.03
		// gives 3 and does not. This never hides the button; callers of
		// showRedoSearchButton(false) do that.
		if (100*deltaLat > mapLatRadius*40 || 100*deltaLng > mapLngRadius*40) {
			showRedoSearchButton(true)
		}
	}

	// Emptying mMarkersHash and forgetting the selected marker and start bounds along with the
	// markers means onPageSelected and selectMarker cannot match a marker that is no longer drawn.
	private fun clearMap() {
		mGoogleMap?.clear()
		mMarkersHash?.clear()
		lastSelectedMarker = null
		mCameraStartPos = null
	}

	/**
	 * Runs the business search download for the current search parameters.
	 */
	private fun downloadBusinessSRP() {
		// An explicit search location wins over the session location; when neither exists, only a
		// voice search goes on.
		val searchLocation = if (mSearchParameters.searchLocation != null)
			mSearchParameters.searchLocation
		else
			Data.appSession().location

		if (searchLocation == null && !mSearchParameters.isVoiceSearch) {
			return
		}

		val task = BusinessSearchTask(this, mSearchParameters.isVoiceSearch, mSearchParameters.recordHistory(), false, !mSearchParameters.isTopRatedSrp)
		val requestId = UUID.randomUUID().toString()
		Data.srpSession().setGasSrp(false)
		// The term is chosen by priority: category, then chain unless top rated, then menu search,
		// then a previous menu search that reuses the last term or a fixed default, and otherwise
		// the plain term.
		if (mSearchParameters.isCategorySearch) {
			task.setSearchCategory(mSearchParameters.searchTerm!!)
		} else if (mSearchParameters.isChainSearch() && !mSearchParameters.isTopRatedSrp) {
			task.setChainSearch(mSearchParameters.chainId, mSearchParameters.chainSearchRadius)
		} else if (mSearchParameters.isMenuSearch) {
			task.setMenuSearch(true)
			task.setSearchTerm(mSearchParameters.searchTerm)
		} else if (mSearchParameters.wasMenuSearch) {
			if (!TextUtils.isEmpty(Data.srpSession().lastSearchTerm))
				task.setSearchTerm(Data.srpSession().lastSearchTerm)
			else
				task.setSearchTerm("Restaurants")
		} else {
			task.setSearchTerm(mSearchParameters.searchTerm)
		}
		// A chain location overrides the search location unless the search is top rated; with no
		// location at all (the voice case) a fixed place string is sent instead.
		if (mSearchParameters.chainMyBookLocation != null && !mSearchParameters.isTopRatedSrp) {
			task.setLocation(mSearchParameters.chainMyBookLocation!!)
		} else if (searchLocation == null) {
			task.setLocation("Los angeles ca")
		} else {
			task.setLocation(searchLocation)
		}
		task.setRequestId(requestId)
		task.setSort(mSearchParameters.sortType)
		if (mSearchParameters.isOpenNow) {
			task.setOpenNowBusiness(mSearchParameters.isOpenNow)
		}
		// One page of ten from the start, so the 11-item window in addMarkers normally sees at
		// most ten items.
		task.setLimit(10)
		task.setOffset(0)
		task.setFilterRefinements(mSearchParameters.filterRefinements)
		// Restaurant searches send the restaurant filter instead of the deals-only and
		// closed-business flags; otherwise closed businesses are allowed exactly when open-now is
		// off.
		if (mSearchParameters.isRestaurantSearch()) {
			task.setRestaurantFilter(mSearchParameters.restaurantFilter)
		} else {
			task.setDealsOnly(mSearchParameters.dealsOnly)

			task.setAllowClosedBusiness(!mSearchParameters.isOpenNow)
		}
		if (!TextUtils.isEmpty(mSearchParameters.actionType)) {
			task.setFilterAction(mSearchParameters.actionType!!)
		}
		val user = Data.appSession().user
		// The access token is attached only for a user signed in to YP.
		if (user != null && user.isSignedInToYP()) {
			task.setAccessToken(user.accessToken)
		}

		if (mSearchParameters.searchTypeId != null) {
			task.setSearchTypeId(mSearchParameters.searchTypeId)
		}
		// The spinner is hidden before the interrupt check, so an interrupted download still
		// removes it; Thread.interrupted() also clears the thread's interrupt flag.
		try {
			showProgressDialog()
			val result = task.execute()
			hideProgressDialog()
			if (Thread.interrupted()) {
				return
			}
			val sSession = Data.srpSession()
			// The location of these results is stored in the search session before the map is
			// updated.
			sSession.setCurrentSearchResultsLocation(searchLocation!!.latitude, searchLocation.longitude)
			onBusinessListingsDownloadSuccessful(result)
			if (!mSearchParameters.isMenuSearch)
				Data.srpSession().lastSearchTerm = mSearchParameters.searchTerm
			else
				Data.srpSession().lastNoneMenuRestaurantSearchTerm = mSearchParameters.searchTerm
			// A successful business search also refreshes the home gas prices through
			// runTaskGasRequest.
			execBG(BG_GAS_REQUEST)
		} catch (e: UnknownHostException) {
			onListingsDownloadFailed(1)
		} catch (e: HttpTaskResponseException) {
			hideProgressDialog()
			onBusinessListingsDownloadSuccessful(null)
		} catch (e: Exception) {
			onListingsDownloadFailed(2)
			e.printStackTrace()
		}
	}

	// Replaces mSearchParameters with a fresh gas search at the session location and queues
	// BG_REQUEST_DATA_SRP, whose isGasSrp check sends it to downloadGasSrp. onCreate calls it, so
	// it also gives the lateinit mSearchParameters its first value.
	private fun downloadCheapGas() {
		Data.srpSession().lastSearchTerm = getString(R.string.gas_stations)
		mSearchParameters = SearchParameters()
		mSearchParameters.srpType = 2
		mSearchParameters.setGasSrp(true)
		mSearchParameters.searchTerm = getString(R.string.gas_stations)
		mSearchParameters.searchLocation = Data.appSession().location
		execBG(BG_REQUEST_DATA_SRP)
	}

    // Runs on a background thread: fetches the cheapest gas stations around the search location.
    private fun downloadGasSrp() {
        // Same location rule as downloadBusinessSRP, but with no location nothing is requested and
        // status 3 is reported.
        val searchLocation = if (mSearchParameters.searchLocation != null) {
            mSearchParameters.searchLocation
        } else {
            Data.appSession().location
        }
        if (searchLocation != null) {
            showProgressDialog()
            val task = GasPriceTask(this, mSearchParameters)
            task.setLocation(searchLocation)
            // The sort order comes from user settings and the grade from the search parameters; at
            // most ten stations are requested.
            task.setSort(Data.userSettings().gasSort().get())
            task.setLimit(10)
            task.setGasGrade(mSearchParameters.getGasGrade())
            try {
                val gasResult = task.execute()
                hideProgressDialog()
                if (Thread.interrupted()) {
                    return
                }
                // The result is stored in both the search session and the home session before
                // drawing; an empty station list still ends with status 4.
                Data.srpSession().setGasSrp(true)
                Data.srpSession().gasResult = gasResult
                Data.srpSession().setCurrentSearchResultsLocation(searchLocation.latitude, searchLocation.longitude)
                Data.homeSession().gas = gasResult
                // Queues runTaskGasUpdate, which refreshes the gas button from the home session
                // result just stored.
                execBG(UI_GAS_UPDATE)
                if (!gasResult.gasStations.isNullOrEmpty()) {
                    onGasListingsDownloadSuccessful(gasResult)
                    return
                }
                onListingsDownloadFailed(4)
            } catch (e: UnknownHostException) {
                onListingsDownloadFailed(1)
            } catch (e: Exception) {
                onListingsDownloadFailed(4)
                e.printStackTrace()
            }
        } else {
            onListingsDownloadFailed(3)
        }
    }

    // Ten percent of the screen height in whole pixels: 2400 px gives 240. It is used as the
    // sheet's expanded offset and is added to the map's bottom padding.
    private fun getBottomSheetDialogHeight90(): Int {
        return ViewUtil.getScreenHeight() * 10 / 100
    }

    private fun getCurrentMapLatLng(): LatLng? {
        return if (mGoogleMap != null && mGoogleMap != null && mGoogleMap!!.cameraPosition != null) {
            mGoogleMap!!.cameraPosition.target
        } else {
            null
        }
    }

    // Builds a new Action on each call; onStart and onStop each pass one to FirebaseUserActions
    // start and end.
    private fun getIndexApiAction(): Action {
        return Actions.newView("NewHome", "http://[ENTER-YOUR-URL-HERE]")
    }

    // Collapses the card pager to 0 by 0 rather than changing its visibility;
    // showBusinessViewPager restores wrap-content size at the bottom.
    private fun hideBusinessViewPager() {
        val lp = CoordinatorLayout.LayoutParams(0, 0)
        binding.businessPager.layoutParams = lp
    }

    // Posts to the UI thread so that background tasks can call it, and re-enables the scroll and
    // zoom gestures that showProgressDialog turned off.
    private fun hideProgressDialog() {
        runOnUiThread {
            binding.loadingProgressbar.visibility = View.GONE
            mGoogleMap?.uiSettings?.isScrollGesturesEnabled = true
            mGoogleMap?.uiSettings?.isZoomGesturesEnabled = true
        }
    }

    // The marker's stored index picks the station from mGasStations; only entries whose
    // isGasStation is false are logged, as a business name click.
    private fun logGasAdClick(marker: Marker) {
        val gasStation = mGasStations!![mMarkersHash!![marker] as Int]
        if (!gasStation.isGasStation) {
            SRPLogging.loggingBusinessNameClick(this, gasStation, mMarkersHash!![marker] as Int, false)
        }
    }

    // The id is created once per activity instance and registered again under page id 100 on each
    // call.
    private fun logYPCSTPageCreate() {
        if (mYpcstRequestId == null) {
            mYpcstRequestId = UUID.randomUUID().toString()
        }
        Log.ypcstSetRequestId(applicationContext, "100", mYpcstRequestId)
    }

    // Called from onStart: reloads the id stored for page 100, then logs a page view that carries
    // mYpcstRequestId.
    private fun logYPCSTPageStart() {
        Log.ypcstLoadRequestId(applicationContext, "100")
        logYpcstPageView()
    }

    private fun logYpcstPageView() {
        val logData = Bundle()
        logData.putString("pageId", "100")
        val logExtraJson = Bundle()
        logExtraJson.putString("sgt", "mobyp:homepage:yellowfloatingsearch")
        logData.putBundle("extra", logExtraJson)
        logData.putString("requestId", mYpcstRequestId)
        Log.ypcstPageView(applicationContext, logData)
    }

    // Frames the builder's points. The bottom padding keeps them above the sheet's expanded offset
    // and the bottom navigation, and a 72 dp frame keeps markers off the edges. A builder with no
    // points makes build() throw, and then the camera is not moved.
    private fun mapMoveCamera(builder: LatLngBounds.Builder) {
        mGoogleMap?.setPadding(0, 0, 0, getBottomSheetDialogHeight90() + bottomNavHeight)
        val bounds = try {
            builder.build()
        } catch (e: Exception) {
            e.printStackTrace()
            return
        }

        if (bounds == null) {
            return
        }
        val size = Point()
        windowManager?.defaultDisplay?.getSize(size)
        val width: Int = size.x
        val height: Int = ViewUtil.getScreenHeight() - ViewUtil.getStatusBarHeight(this)
        val frame: Int = ViewUtil.convertDp(72, this)
        mGoogleMap!!.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, width, height, frame))
        val latLng = LatLng(
            (bounds.northeast.latitude + bounds.southwest.latitude) / 2.0,
            (bounds.northeast.longitude + bounds.southwest.longitude) / 2.0
        )
        // Caps the zoom at 13: a single point or a tight cluster would otherwise zoom far in, so
        // the camera is re-centred on the midpoint of the bounds at zoom 13.
        if (mGoogleMap!!.cameraPosition.zoom > 13f) {
            mGoogleMap!!.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 13f))
        }
    }

    // Result of the where-field search, request code 1: the picked Location goes to
    // BG_REDO_SEARCH, which reverse-geocodes it and re-runs the selected quick search.
    private fun onActivityRequestLocation(resultCode: Int, it: Intent?) {
        if (resultCode == RESULT_OK && it != null) {
            val location = it.getParcelableExtra<Parcelable>("location")!! as Location

            execBG(BG_REDO_SEARCH, location)
        }
    }

    // Only the first recognizer result is used; a result without recognizer results, such as one
    // from the coupon or favorites screen, does nothing here.
    private fun onActivityResultVoice(resultCode: Int, it: Intent?) {
        if (resultCode == RESULT_OK && it != null) {
            val tempResult = it.getStringArrayListExtra("android.speech.extra.RESULTS")

            if (tempResult != null && !tempResult.isEmpty()) {
                val voiceSearchTerm = tempResult[0]
                // For a nearby search, a session location whose source is not 0 is cleared. If a
                // permission request starts, the SRP launch is queued through SelfTask with code
                // 14 and uses the term with its location words removed.
                if (AppUtil.isNearbySearch(voiceSearchTerm)) {
                    Data.srpSession().lastSearchTerm = AppUtil.trimSearchTerm(voiceSearchTerm)
                    if (Data.appSession().location != null && Data.appSession().location?.source != 0) {
                        Data.appSession().location = null
                    }
                    if (!googleHelper?.isLocationPermissionOrSettingDenied!!) {
                        val start: Boolean = AndroidPermissionManager.requestLocationPermission(this)
                        if (start) {
                            Tasks.execUI(SelfTask(object : SelfTask.Callback {
                                override fun runTask(code: Int, vararg args: Any?) {
                                    val i = SRPIntent(this@HomeActivity)
                                    i.setLoggingProp7("home_search_term")
                                    i.setSearchVoiceTerms(AppUtil.removeLocationFromSearchTerm(voiceSearchTerm))
                                    i.setBottomSheetExpanded()
                                    startActivity(i)
                                }
                            }, 14))
                            return
                        }
                    }
                }
                // Otherwise the SRP opens at once with the trimmed term, which also becomes the
                // session's last search term.
                val i = SRPIntent(this)
                i.setLoggingProp7("home_search_term")
                Data.srpSession().lastSearchTerm = AppUtil.trimSearchTerm(voiceSearchTerm)
                i.setSearchVoiceTerms(AppUtil.trimSearchTerm(voiceSearchTerm))
                i.setBottomSheetExpanded()
                startActivity(i)
            }
        }
    }

    // A fully expanded sheet drops to half expanded, leaving part of the map visible for the new
    // results.
    private fun onClickActionBaseItem(v: View) {
        if (mBottomSheetBehavior != null) {
            if (mBottomSheetBehavior!!.state == BottomSheetBehavior.STATE_EXPANDED) {
                mBottomSheetBehavior!!.state = BottomSheetBehavior.STATE_HALF_EXPANDED
            }
        }

        // Selection and the new search parameters are set on the UI thread. A tag that is not a
        // String only moves the selection and starts no search.
        runOnUiThread {
            lastSelectedQSItem?.isSelected = false

            lastSelectedQSItem = v as QuickSearchGridItem?
            lastSelectedQSItem?.isSelected = true

            val tag = v!!.getTag()
            mSearchParameters = SearchParameters()
            mSearchParameters.searchLocation = Data.appSession().location
            when {
                tag is String && findCheapGas == tag -> downloadCheapGas()
                tag is String -> {
                    Data.srpSession().lastSearchTerm = tag
                    mSearchParameters.searchTerm = tag
                    execBG(BG_REQUEST_DATA_SRP)
                }
            }
        }
    }

    // Opens the changed privacy policy page, whose address comes from a string resource, in the
    // in-app web view.
    private fun onClickPrivacyPolicyView() {
        val URL_PRIVACY_POLICY = getString(R.string.privacy_policy_changed)
        val webViewIntent = WebViewIntent(this)
        webViewIntent.setTitle("Privacy Policy")
        webViewIntent.setUrl(URL_PRIVACY_POLICY)
        webViewIntent.setUrlInternal(true)
        startActivity(webViewIntent)
    }

    // Request code 0 routes the recognizer's answer to onActivityResultVoice; a device with no
    // recognizer gets a toast instead.
    private fun onClickSearchVoice() {
        try {
            startActivityForResult(AppUtil.getVoiceRecognizerIntent(), 0)
        } catch (anfe: ActivityNotFoundException) {
            val toastUtil = ToastUtil(this)
            toastUtil.showCustomMessage("Oops! That function isn't available. Try typing instead.", 3500L)
        }
    }

    // Turns the current map centre into a session location with source 2; BG_REDO_SEARCH is then
    // queued with no argument, so runTaskRedoSearch reverse-geocodes that session location.
    private fun onRedoSearch() {
        val location = getCurrentMapLatLng()

        if (location != null) {
            val myLocation = Location()
            myLocation.fullName = "Current Map Location"
            myLocation.latitude = location.latitude
            myLocation.longitude = location.longitude
            myLocation.accurate = true
            myLocation.source = 2

            Data.appSession().location = myLocation

            execBG(BG_REDO_SEARCH)
        }
    }


    // Registers a one-shot idle listener before addMarkers moves the camera, so the first idle
    // after the redraw records the visible bounds for checkRedoSearch and the centre for onSlide,
    // then removes itself. The pager is rebuilt after the markers because it reads the lists they
    // refill.
    private fun onUpdateMapView(scrollToIndex: Int) {
        if (mGoogleMap != null) {
            mGoogleMap!!.setOnCameraIdleListener {
                mCameraStartPos = mGoogleMap?.projection?.visibleRegion?.latLngBounds
                mapCenterLatLng = mGoogleMap?.cameraPosition!!.target
                mGoogleMap?.setOnCameraIdleListener(null)
            }
        }

        addMarkers(scrollToIndex)

        setupViewPager()
    }

    // The request lists cellular and Wi-Fi, and a network with either transport matches. The lost
    // flag is kept on the activity's intent; when a network becomes available after a loss, the
    // flag is removed and the last quick search runs again. ConnectivityManager delivers these
    // callbacks off the main thread.
    private fun registerNetworkChangedCallbacks() {
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val builder = NetworkRequest.Builder()
        builder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
        builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI)

        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                super.onAvailable(network)
                if (intent.getBooleanExtra(INTENT_WAS_CONNECTION_LOST, false)) {
                    intent.removeExtra(INTENT_WAS_CONNECTION_LOST);
                    if(lastSelectedQSItem != null)
                        onClickActionBaseItem(lastSelectedQSItem!!)
                }
            }

            override fun onLost(network: Network) {
                super.onLost(network)
                intent.putExtra(INTENT_WAS_CONNECTION_LOST, true)
            }
        }
        networkCallback = callback
        connectivityManager.registerNetworkCallback(builder.build(), callback)
    }

    // Resets the rating on the first history card whose ypId matches the business, ignoring case;
    // onActivityResult uses it when the flow for request code 122 returns without success.
    private fun resetBusinessHistoryItem(business: Business) {
        if (mHistoryBusinessesList == null || mHistoryBusinessesList!!.businesses == null || mHistoryBusinessesList!!.businesses!!.isEmpty()) {
            return
        }

        val len = binding.homeBusinessHistoryCarouselContent.getChildCount()
        for (i in 0 until len) {
            if ((binding.homeBusinessHistoryCarouselContent.getChildAt(i) as HomeHistoryGridItem).business!!.impression.ypId.equals(business.impression.ypId, ignoreCase = true)) {
                (binding.homeBusinessHistoryCarouselContent.getChildAt(i) as HomeHistoryGridItem).setRating(0)
                break
            }
        }
    }

    // Shown only to a user with a verified profile; the message format takes the display name
    // first and then the business name.
    private fun reviewSubmittedConfirmationToast(business: Business?) {
        val user: User? = Data.appSession().user

        if (user != null && user.profile.verified) {
            var message = getString(R.string.review_submitted_for_business)
            message = String.format(message, user.profile.displayName, business!!.name)

            ToastUtil(this).showCustomMessage(message, 3500)
        }
    }

    // A positive answer queues id 21, which runTask handles as BG_USER_LOGIN, so the join flow
    // runs and local reviews are deleted only after it succeeds. Any other answer deletes the
    // local reviews at once.
    private fun runTaskDeleteLocalReviewPopup() {
        val task = DialogTask(this)
        if (task.isDialogInForeground == false) {
            try {
                task.setDialog(DeleteLocalReviewDialog::class.java)

                val result = task.execute()
                if (result == DialogInterface.BUTTON_POSITIVE) {
                    execBG(ACTION_USER_HISTORY_DELETE_REVIEWS_POPUP)
                } else {
                    LocalStorageUtil.getInstance().deleteLocalReviews()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    // params[0] is the intent waiting for a location. The location search screen runs as an
    // ActivityResultTask; if it returns a location, that becomes the session location and id 2
    // (BG_START_ACTIVITY) starts the waiting intent. A cancelled or empty result starts nothing.
    private fun runTaskEnterLocation(vararg params: Any?) {
        try {

            val extra = params[0] as Intent
            val task = ActivityResultTask(this)
            val intent = SearchIntent(this)
            intent.setSearchTypeLocation()
            task.setIntent(intent)

            val result = task.execute()
            if (result.code == RESULT_OK && result.data != null) {
                val location = result.data!!.getParcelableExtra<Location?>("location")

                Data.appSession().location = location
                execUI(ACTION_ENTER_LOCATION, extra)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    // Fetches home gas prices for the session location. On failure result stays null, yet the
    // finally block still stores it, replacing the previous home gas, and queues id 4, which runs
    // runTaskGasUpdate.
    private fun runTaskGasRequest() {
        var result: GasPricesResult? = null

        try {
            val location: Location? = Data.appSession().location
            val task = GasPriceTask(this)

            task.setLocation(location)
            task.setSort(Data.userSettings().gasSort().get())
            task.setGasGrade(Data.userSettings().gasGrade().get())

            result = task.execute()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            Data.homeSession().gas = result
            execUI(ACTION_UPDATE_GAS_BACKGROUND_LAYOUT)
        }

    }

    // Refreshes the gas button and redraws the map from the stored home gas result. If the first
    // child of the quick row is not a HomeGasGridItem it returns before changing anything; with no
    // result or no rankings it leaves the placeholder name and a price of -1.
    private fun runTaskGasUpdate() {
        val item = binding.homeQuickAct1stRow.getChildAt(0) as? HomeGasGridItem

        if (item == null) {
            return
        }

        item.setStationName("- - -")
        item.setStationPrice(-1.0)

        val result = Data.homeSession().gas

        if (result == null || result.gasRankings == null) {
            return
        }

        var grade: String? = Data.userSettings().gasGrade().get()
        var station: GasStation? = null

        // Picks the first station in result order whose price for the grade is positive and at or
        // below the best cutoff. With a cutoff of 3.10 and prices 3.25, 0 and 3.05, the third
        // station is chosen. No match leaves the placeholder and skips the map update.
        for (item_station in result.gasStations) {
            if (item_station.getPrice(grade) <= result.gasRankings.getBestCutoff(grade) && item_station.getPrice(grade) > 0) {
                station = item_station
                break
            }
        }

        if (station == null) {
            return
        }

        item.setStationName(UIUtil.formatGasStationDisplayName(station))
        item.setStationPrice(station.getPrice(grade))

        // Resets the search to a gas search, so the map, the pager and the list button treat the
        // redraw as gas results.
        mSearchParameters = SearchParameters()
        // SRP type for gas station results
        mSearchParameters.srpType = 2
        mSearchParameters.searchTerm = getString(R.string.gas_stations)
        mSearchParameters.setGasSrp(true)
        mSearchParameters.searchLocation = Data.appSession().location

        // Redraws on the UI thread with every station of the result, not only the chosen one.
        runOnUiThread {
            mSrpListItems = ArrayList(result.gasStations.toList())
            onUpdateMapView(0)
        }
    }

    // Needs a session location; without one nothing is fetched and no UI update is queued.
    // Otherwise up to five coupons are requested from offset 0, and the finally block queues id
    // 23, which runs runTaskShowFeaturedCoupons.
    private fun runTaskGetFeaturedCoupons() {
        val location: Location? = Data.appSession().location

        if (location == null) {
            return
        }

        val task = CouponsSearchTask(this)

        task.setSearchTerm("All", true)
        task.setLatitude(location.latitude)
        task.setLongitude(location.longitude)
        task.setOffset(0)
        task.setLimit(5)
        task.setCouponTypeGroupon()

        try {
            val taskResult = task.execute()
            mCoupons = taskResult.coupons as ArrayList<BusinessCoupon>?
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            execUI(ACTION_UPDATE_QUICKRSCH_COUPONS)
        }
    }

    // Fills a missing session location from the location helper's last fix, or starts a settings
    // check when there is no fix and location is not denied. Either way, id 5 then runs
    // runTaskLocationUpdate, which returns at once if there is still no location.
    private fun runTaskGetLocation() {
        val session = Data.appSession()

        if (session.location == null) {

            val googleHelper = googleHelper
            val googleLatestlocation = googleHelper?.getLastLocation()

            if (googleLatestlocation != null) {
                val location = GoogleUtil.parseGoogleLocation(this, googleLatestlocation)

                session.location = location
            } else {
                val permissionStatusDenied = googleHelper!!.isLocationPermissionOrSettingDenied
                if(!permissionStatusDenied) {
                    googleHelper.checkLocationSettings(this)
                }
            }
        }

        execUI(ACTION_UPDATE_LOCATION_GOOGLE_HELPER)
    }

    // Up to six favorites, most recent activity first. Errors are swallowed and leave
    // mFavoriteBusinesses as it was; id 18 is queued either way and runs
    // runTaskUpdatedFavoritesUI.
    private fun runTaskGetUserFavoriteData() {
        try {
            val task = FavoriteBusinessesGetTask(this)
            task.setOffset(0)
            task.setLimit(6)
            task.setSort("activity")
            task.setOrder("desc")

            val result = task.execute()

            val businessesObject = result.optJSONArray("businesses")
            mFavoriteBusinesses = if ((businessesObject != null) && (businessesObject.length() > 0))  Business.parseArray(businessesObject) else null
        } catch (ignored: Exception) {
        } finally {
            execUI(ACTION_FAVORITES_GET_USER_DATA)
        }
    }

    // Up to ten history entries. On failure the exception is printed and no UI update is queued,
    // so the carousel keeps its last content.
    private fun runTaskGetUserHistoryData() {
        val task = MyHistoryBusinessesTask(this)

        task.setLimit(10)

        try {
            mHistoryBusinessesList = task.execute()
            execUI(ACTION_HISTORY_GET_USER_HISTORY_BUSINESSES_DATA)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun runTaskLocationInvalid() {
        binding.homeWhereSrch.setText(R.string.enter_location)
    }

    // Builds the where-field text: a location with source 0 gets its city and state code, or state
    // name, formatted, and a non-empty fullName replaces that. It also asks for the map again and
    // reapplies its settings; with location permission the location dot is on but its button is
    // hidden.
    private fun runTaskLocationUpdate() {
        val location: Location? = Data.appSession().location

        if (location == null) {
            return
        }

        var address = ""

        if (location.source == 0) {
            val area = location.city
            var region = ""

            if ((area != null) || (location.state != null)) {
                if (!TextUtils.isEmpty(location.stateCode)) {
                    region = location.stateCode
                } else {
                    region = location.state
                }

                address = UIUtil.formatAddress(null, area, region, null)
            }
        }

        val name = location!!.fullName
        if ((name != null) && name.isNotEmpty()) {
            address = name
        }

        //Load Map
        binding.googleMap.getMapAsync{ map ->
            map.uiSettings.isMapToolbarEnabled = false

            if(AndroidPermissionManager.isLocationPermissionGranted(this)) {
                try {
                    map.isMyLocationEnabled = true
                } catch (e:SecurityException) {
                    e.printStackTrace()
                }
                map.uiSettings.isMyLocationButtonEnabled = false
            }
            map.uiSettings.isZoomControlsEnabled = false
            map.uiSettings.setAllGesturesEnabled(true)
            mGoogleMap = map
            binding.googleMap.onResume()
        }
        binding.homeWhereSrch.setText(address)
    }

    // Neutral marks the dialog as seen; positive also turns the policy flag off and opens the
    // policy page. Any other result stores nothing, so the dialog can appear at the next popup
    // check.
    private fun runTaskPrivacyPolicyDialog() {
        val task = DialogTask(this)
        if (!task.isDialogInForeground) {
            try {
                task.setDialog(PrivacyPolicyChangedDialog::class.java)
                val result = task.execute() as Int
                if (result == DialogInterface.BUTTON_NEUTRAL) {
                    Data.userSettings().isUserSeenPrivacyPolicyDialog().set(true)
                } else if (result == DialogInterface.BUTTON_POSITIVE) {
                    Data.userSettings().isUserSeenPrivacyPolicyDialog().set(true)
                    Data.appSettings().privacyPolicyIsEnabled().set(false)
                    onClickPrivacyPolicyView()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    // Each answer is recorded as a user action: positive opens the store page and records a
    // rating, neutral or any other result records a later rating, and negative records a refusal.
    private fun runTaskRateMePopup() {
        val task = DialogTask(this)
        if (!task.isDialogInForeground) {
            try {
                task.setDialog(RateTheAppDialog::class.java)

                val result = task.execute() as Int

                when (result) {
                    DialogInterface.BUTTON_POSITIVE -> {
                        startActivity(BuildUtil.getStoreIntent(this, packageName))
                        Data.ypUserAction().addUserAction(ACTION_ID.YPUserActionRatedTheApp, false, false)
                    }
                    DialogInterface.BUTTON_NEUTRAL -> Data.ypUserAction().addUserAction(ACTION_ID.YPUserActionMayRateLater, false, false)
                    DialogInterface.BUTTON_NEGATIVE -> Data.ypUserAction().addUserAction(ACTION_ID.YPUserActionRefusedToRate, false, false)
                    else -> Data.ypUserAction().addUserAction(ACTION_ID.YPUserActionMayRateLater, false, false)
                }

            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    // Reverse-geocodes "@lat,lng" from the given location, or from the session location when none
    // is given, and makes the first geocoder result the session location with source 1. It then
    // hides the redo button and re-runs the selected quick search on the UI thread. A failure is
    // printed and changes nothing further.
    private fun runTaskRedoSearch(location: Location?) {
        val task = GoogleGeoTask(this)
        val latitude: Double
        val longitude: Double
        if (location == null) {
            latitude = Data.appSession().location!!.latitude;
            longitude = Data.appSession().location!!.longitude;
            task.setAddress("@$latitude,$longitude");
        } else {
            latitude = location.latitude
            longitude = location.longitude
            task.setAddress("@$latitude,$longitude");
        }
        try {
            val locations = task.execute()!!
            Data.appSession().location = locations[0]
            Data.appSession().location!!.fullName = locations[0]?.fullName
            Data.appSession().location!!.latitude = locations[0]?.latitude!!
            Data.appSession().location!!.longitude = locations[0]?.longitude!!
            Data.appSession().location!!.source = 1
            runOnUiThread {
                showRedoSearchButton(false)
                if (lastSelectedQSItem != null) {
                    onClickActionBaseItem(lastSelectedQSItem!!)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Used when location permission is denied and no location exists: geocodes a fixed place name,
    // stores the first result with source 1, then starts the cheap gas search on the UI thread.
    private fun runTaskSetLocationToLA() {
        val task = GoogleGeoTask(this)
        task.setAddress("Los Angeles, CA")
        try {
            val locations = task.execute()!!
            Data.appSession().location = locations[0]
            Data.appSession().location!!.fullName = locations[0]?.fullName
            Data.appSession().location!!.latitude = locations[0]?.latitude!!
            Data.appSession().location!!.longitude = locations[0]?.longitude!!
            Data.appSession().location!!.source = 1
            runOnUiThread { downloadCheapGas() }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Shows at most one popup per call and returns after the first that applies, in this order.
    // Nothing happens while a permission dialog is open. Then come the privacy dialog if today is
    // in the configured window and it is unseen, the upgrade dialog if the store version is newer,
    // the session-enabled privacy dialog, the email verification prompt, and the local review and
    // rate-me dialogs.
    private fun runTaskSetupPopups() {
        if (AndroidPermissionManager.isPermissionDialogInForeground) {
            return
        }

        android.util.Log.d("###DATE", "${Data.appSettings().privacyPolicyFromDate().get()} : ${Data.appSettings().privacyPolicyToDate().get()}");
        // Both dates must be non-empty and are parsed with the pattern yyyy-MM-dd'T', which reads
        // the date part followed by the T separator.
        if (Data.appSettings().privacyPolicyIsEnabled().get() == true && Data.appSettings().privacyPolicyFromDate().get().length > 0 && Data.appSettings().privacyPolicyToDate().get().length > 0) {
            val currentDate = DateManager.getCurrentDateOnly();
            val fromDate = DateManager.getDateFromString(Data.appSettings().privacyPolicyFromDate().get(), "yyyy-MM-dd'T'")!!;
            val toDate = DateManager.getDateFromString(Data.appSettings().privacyPolicyToDate().get(), "yyyy-MM-dd'T'")!!;
            if (DateManager.isDateBetweenTwoDates(currentDate, fromDate, toDate)) {
                if (!Data.userSettings().isUserSeenPrivacyPolicyDialog().get()!!) {
                    execBG(BG_PRIVACY_POLICY_DIALOG);
                    return;
                }
            }
        }

        //Update
        try {
            mMarketVersionCode = MarketVersionTask(this).execute();
            var lastUpgradeVersionCode = Data.appSettings().lastUpgradeVersionCode().get();
            // When nothing has been stored yet (0), a fixed default code is compared instead.
            if (lastUpgradeVersionCode == 0) //version to upgrade
                lastUpgradeVersionCode = 10080000;
            // Because runTaskUpgradePopup stores mMarketVersionCode after the dialog, the same
            // store version is no longer greater and is not offered again.
            if (mMarketVersionCode > lastUpgradeVersionCode!!) {
                execBG(BG_UPGRADE_POPUP);
                return;
            }
        } catch (ex: Exception) {
            ex.printStackTrace();
        }

        if (Data.appSession().isEnablePrivacyPolicyDialog) {
            if (!Data.userSettings().isUserSeenPrivacyPolicyDialog().get()!!) {
                execBG(BG_PRIVACY_POLICY_DIALOG);
                return;
            }
        }

        // The counter grows on every call, and the prompt shows when the new value is 1 or a
        // multiple of 3. Calls 1, 3, 6 and 9 show it, while 2, 4 and 5 fall through; a stored 5
        // becomes 6 and shows.
        var count = Data.appSettings().emailVerificationPopupCounter().get()
        Data.appSettings().emailVerificationPopupCounter().set(++count)
        if (count == 1 || (count >= 3 && count % 3 == 0)) {   //Email verification pop up
            mShowEmailVerification = true
            showAccountVerification(false)
            return
        }

        if (!mShowEmailVerification) {
            if (LocalStorageUtil.getInstance().hasLocalReview()) {
                execBG(BG_DELETE_REVIEW_POPUP);
                return;
            }

            // runTask handles id 10 as runTaskRateMePopup.
            if (RateMeDialogUtil.showRateMeDialog()) {
                execBG(UI_RATE_ME_POPUP);
                return;
            }

            // Reached only when no popup was queued; it counts those calls.
            var count = Data.appSettings().homePopupCounter().get()
            Data.appSettings().homePopupCounter().set(++count)
        }
    }

    // Rebuilds the coupon row from mCoupons. Each card captures its own index, so a tap opens the
    // coupon detail at that position with the full list. A null or empty list hides the section.
    private fun runTaskShowFeaturedCoupons() {
        if (mCoupons != null && !mCoupons!!.isEmpty()) {
            binding.featuredCouponsDeals.removeAllViews()
            binding.featuredCouponsDealsLayout.visibility = View.VISIBLE
            val size = mCoupons!!.size
            var i = 0
            while (i < size) {
                val couponView = CouponHorizontalListItem(this)
                couponView.setData(mCoupons!![i])
                val index = i
                couponView.setOnClickListener {
                    val intent = CouponMIPIntent(
                        applicationContext
                    )
                    intent.setCoupons(mCoupons!!.toTypedArray<BusinessCoupon>())
                    intent.setCouponIndex(index)
                    startActivity(intent)
                }
                binding.featuredCouponsDeals.addView(couponView)
                i++
            }
            binding.homeCouponViewAll.setOnClickListener(this)
        } else {
            binding.featuredCouponsDealsLayout.visibility = View.GONE
        }
    }

    // params[0] must be an Intent; this is reached through id 2 from runTaskEnterLocation.
    private fun runTaskStartActivity(vararg params: Any?) {
        startActivity((params[0] as Intent))
    }

    // Needs a survey with a URL. Negative turns the survey popup setting off, positive opens the
    // survey in the in-app web view, and any other answer changes nothing. An IOException is
    // ignored silently; other errors are printed.
    private fun runTaskSurveyPopup() {
        val vTask = DialogTask(this)
        if (vTask.isDialogInForeground) {
            return
        }
        try {
            val survey = Data.homeSession().survey
            if (survey?.url == null) return
            val args = Bundle()
            args.putString("message", survey.description)
            vTask.setDialog(TakeASurveyDialog::class.java)
            vTask.setArguments(args)
            val ret = vTask.execute()
            if (ret == DialogInterface.BUTTON_NEGATIVE) {
                Data.userSettings().surveyPopup().set(false)
            } else if (ret == DialogInterface.BUTTON_POSITIVE) {
                val intent = WebViewIntent(this)
                intent.setTitle("Take a Survey")
                intent.setUrl(survey.url)
                intent.setUrlInternal(true)
                startActivity(intent)
            }
        } catch (ex: IOException) {
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

    }

    // Shows at most five of the up to six fetched favorites; with none, the container and its
    // divider are hidden.
    private fun runTaskUpdatedFavoritesUI() {
        if (mFavoriteBusinesses != null && mFavoriteBusinesses!!.isNotEmpty()) {
            binding.homeFavoriteBusinessContainer.visibility = View.VISIBLE
            binding.dividerViewFavorite.visibility = View.VISIBLE
            binding.homeFavoriteBusinessCarouselContent.removeAllViews()
            for (i in mFavoriteBusinesses!!.indices) {
                val biz = mFavoriteBusinesses!![i]
                if (i < 5) {
                    val favoriteGridItem = HomeFavoriteGridItem(this)
                    favoriteGridItem.setData(biz, Data.appSession().location != null)
                    binding.homeFavoriteBusinessCarouselContent.addView(favoriteGridItem)
                } else {
                    break
                }
            }

            binding.homeBusinessFavoriteViewAll.visibility = View.VISIBLE
            binding.homeBusinessFavoriteViewAll.setOnClickListener(this)
        } else {
            binding.homeFavoriteBusinessContainer.visibility = View.GONE
            binding.dividerViewFavorite.visibility = View.GONE
        }
    }

    // Removes duplicate listingIds: HashSet.add returns false for a repeat, and the loop stops
    // when a sixth distinct id appears. Ids A, A, B, C, D, E, F give cards for A, B, C, D and E.
    private fun runTaskUpdatedHistoryUI() {
        if (mHistoryBusinessesList != null && mHistoryBusinessesList!!.businesses != null && mHistoryBusinessesList!!.businesses.isNotEmpty()) {
            binding.homeBusinessHistoryContainer.visibility = View.VISIBLE

            binding.homeBusinessHistoryCarouselContent.removeAllViews()
            val checkList = HashSet<String>()
            val businesses = mHistoryBusinessesList!!.businesses
            for (i in businesses.indices) {
                val business = businesses[i]
                val listingId = business.business.impression.listingId!!
                if (checkList.add(listingId)) {
                    if (checkList.size > 5) {
                        break
                    } else {
                        val historyItem = HomeHistoryGridItem(this)
                        historyItem.setData(business.business, Data.appSession().location != null)
                        binding.homeBusinessHistoryCarouselContent.addView(historyItem)
                    }
                }
            }
            binding.homeBusinessHistoryViewAll.setOnClickListener(this)
            binding.dividerViewHistory.visibility = View.VISIBLE
        } else {
            binding.homeBusinessHistoryContainer.visibility = View.GONE
            binding.dividerViewHistory.visibility = View.GONE
        }
    }

    // The market version is stored after any answer, including dismissal, so this version is not
    // offered again.
    private fun runTaskUpgradePopup() {
        val task = DialogTask(this)
        if (!task.isDialogInForeground) {
            try {
                task.setDialog(UpgradeAppDialog::class.java)

                if (task.execute()!!.toInt() == Dialog.BUTTON_POSITIVE)
                    startActivity(BuildUtil.getStoreIntent(this, packageName))

                Data.appSettings().lastUpgradeVersionCode().set(mMarketVersionCode)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    // Runs the join flow with argument 2; local reviews are deleted only if it returns without
    // throwing.
    private fun runTaskUserLogin() {
        val task = JoinLandingActivityTask(this, 2)
        try {
            task.execute()
            LocalStorageUtil.getInstance().deleteLocalReviews()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /* highlights the tapped marker, resets the previous one and shows its card */
    private fun selectMarker(marker: Marker): Boolean {
        // Tapping the selected marker again changes nothing but still reports the click as
        // handled.
        if (marker == lastSelectedMarker) return true

        showRedoSearchButton(false)

        // Gas marker: the tapped marker is drawn with isDefault true and the previous one with
        // false, the click is logged, and the page is the station's index in mGasStations.
        if (marker.tag is GasStation) {
            setGasMarkerIcon(marker, true)
            lastSelectedMarker?.let { setGasMarkerIcon(it, false) }
            logGasAdClick(marker)
            mViewPagerInitialPosition = mGasStations!!.indexOf(marker.tag as GasStation)

            // If the previously selected marker lies outside the visible region, the camera
            // reframes all drawn markers.
            if (lastSelectedMarker != null) {
                val bounds = mGoogleMap!!.projection.visibleRegion.latLngBounds
                val station = lastSelectedMarker!!.tag as GasStation
                if (!bounds.contains(LatLng(station.latitude, station.longitude))) {
                    allMarkersOnMapPositionBuilder?.let { mapMoveCamera(it) }
                }
            }
        } else {
            val business = marker.tag as Business?

            if (lastSelectedMarker != null) {
                val bounds = mGoogleMap!!.projection.visibleRegion.latLngBounds
                val previous = lastSelectedMarker!!.tag as Business
                if (!bounds.contains(LatLng(previous.latitude, previous.longitude))) {
                    allMarkersOnMapPositionBuilder?.let { mapMoveCamera(it) }
                }
            }

            // indexOf gives the card page, or -1 if the business is not among the drawn ones.
            mViewPagerInitialPosition = mBusinesses!!.indexOf(business)

            if (business != null && business.isPaid) {
                setBusinessMarkerIcon(marker, true)
                lastSelectedMarker?.let { setBusinessMarkerIcon(it, false) }
            } else {
                setBusinessMarkerIcon(marker, true)
                lastSelectedMarker?.let { setBusinessMarkerIcon(it, false) }
            }
        }

        // Showing a card hides the sheet and locks it against dragging; onButtonClose and the back
        // callback restore it.
        showBusinessViewPager()
        lastSelectedMarker = marker
        mBottomSheetBehavior.isHideable = true
        mBottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
        mBottomSheetBehavior.isDraggable = false
        binding.businessPager.currentItem = mViewPagerInitialPosition
        return true
    }

    // Redraws the icon from a new MapMarkerView, passing isDefault straight to setData. With no
    // search term, setData is skipped and the bitmap of an unset view is used.
    private fun setBusinessMarkerIcon(marker: Marker, isDefault: Boolean) {
        val business = marker.tag as Business

        MapMarkerView(this).let {
            mSearchParameters.searchTerm?.let { term ->
                it.setData(business, marker, isDefault, term)
            }
            marker.setIcon(BitmapDescriptorFactory.fromBitmap(it.createBitmap()))
        }
    }

    // Same as setBusinessMarkerIcon but for stations, using the grade from user settings and the
    // station's logo resource.
    private fun setGasMarkerIcon(marker: Marker, isDefault: Boolean) {
        val station = marker.tag as GasStation

        MapMarkerView(this).let {
            val gradeSetting = Data.userSettings().gasGrade().get()
            val resource = GasLogoHelper.getInstance()?.getResource(station)!!

            it.setData(station, gradeSetting, marker, isDefault, resource, true)
            marker.setIcon(BitmapDescriptorFactory.fromBitmap(it.createBitmap()))
        }
    }

    // With a location, only the where-field is updated. Without one, it asks the user to enter a
    // location and fetches the device location if permission is granted and not denied.
    private fun setLocationField() {
        if (Data.appSession().location != null)
            execUI(UI_LOCATION_UPDATE)
        else {
            execUI(UI_LOCATION_INVALID)

            if (!googleHelper?.isLocationPermissionOrSettingDenied!! &&
                    AndroidPermissionManager.isLocationPermissionGranted(this))
                execBG(BG_GET_LOCATION)
        }
    }

    // Only positive offsets change the padding; zero or negative slide values leave the last
    // padding in place.
    private fun setMapPaddingBottom(bottomPadding: Float) {
        if (bottomPadding > 0) {
            mGoogleMap?.setPadding(0, 0, 0, Math.round(1.0f * bottomPadding))
        }
    }

    // Chooses the card adapter: stations for a gas search that has drawn stations, otherwise the
    // drawn businesses, or an empty adapter carrying mDownloadStatus. When the sheet is hidden,
    // meaning a card is showing, page 0 is selected after 500 ms so that its marker is
    // highlighted.
    private fun setupViewPager() {
        if (mSearchParameters.isGasSrp() && mGasStations?.size!! > 0) {
            val adapter = MapBusinessCardAdapter(this,
                    mGasStations!!.toTypedArray()).apply {
                setOnClickListener(this@HomeActivity)
            }

            binding.businessPager.adapter = adapter
        } else {
            if (mBusinesses!!.size <= 0) {
                binding.businessPager.adapter = MapBusinessCardAdapter(this, null, mDownloadStatus)
            } else {

                binding.businessPager.adapter = MapBusinessCardAdapter(this,
                        mBusinesses!!.toTypedArray(), null).apply {
                    setOnClickListener(this@HomeActivity)
                }
            }
        }
        binding.businessPager.addOnPageChangeListener(this)

        /* needed for initial page */
        if (mBottomSheetBehavior.state == BottomSheetBehavior.STATE_HIDDEN) Handler().postDelayed({ onPageSelected(0) }, 500)

        // The logo margin is set to 0 and then to 135, the same two-step pattern onStateChanged
        // uses with its own values.
        binding.googleMap.let {
            ViewUtil.setGoogleMapLogoBottomMargin(this, it, 0)
            ViewUtil.setGoogleMapLogoBottomMargin(this, it, 135)
        }
    }

    private fun showBusinessViewPager() {
        CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.WRAP_CONTENT,
                CoordinatorLayout.LayoutParams.WRAP_CONTENT).let {
            it.gravity = Gravity.BOTTOM
            binding.businessPager.layoutParams = it
        }
    }

    // Sets each QuickSearchGridItem child to the given width; other children are left alone, and a
    // null group does nothing.
    private fun setQuickIconsWidth(viewGroup: ViewGroup?, offset: Int) {
        viewGroup?.let {
            (0 until viewGroup.childCount).asSequence()
                    .map {
                        viewGroup.getChildAt(it)
                    }
                    .filterIsInstance(QuickSearchGridItem::class.java)
                    .forEach { quickSearchGridItem ->
                        quickSearchGridItem.layoutParams.width = offset
                    }
        }
    }

    // List view hides the redo-search button along with the map buttons.
    private fun showHideMapButtons() {
        if (mSearchParameters.mIsMapView) {
            binding.mapButtonContainer.visibility = View.VISIBLE
        } else {
            binding.mapButtonContainer.visibility = View.GONE
            binding.srpFabRedoSearch.visibility = View.GONE
        }
    }

    // With no network, or with the activity finishing or destroyed, only a message dialog appears
    // and the map stays interactive. Otherwise the spinner GIF shows, and map scroll and zoom stay
    // off until hideProgressDialog.
    private fun showProgressDialog() {
        runOnUiThread {
            if (!AppUtil.isNetworkEnabled(this) || isFinishing || isDestroyed) {
                showMessageDialog("Uh oh. Minor network issue. " +
                        "We couldn't complete your request. Please try again.")
                return@runOnUiThread
            }
            binding.loadingProgressbar.visibility = View.VISIBLE
            Glide.with(this@HomeActivity)
                    .asGif()
                    .load(R.raw.book_progress)
                    .into(binding.bookProgressView)
            mGoogleMap?.uiSettings?.isScrollGesturesEnabled = false
            mGoogleMap?.uiSettings?.isZoomGesturesEnabled = false
        }
    }

    // Without a location, id 1 (UI_ENTER_LOCATION) asks for one first, and the intent starts only
    // after a location is chosen.
    private fun startActivityWithLocationCheck(intent: Intent) {
        if (Data.appSession().location != null) {
            startActivity(intent)
        } else {
            execBG(UI_ENTER_LOCATION, intent)
        }
    }

    // Fades in only when not already visible, so repeated calls during camera moves do not restart
    // the animation. Hiding uses INVISIBLE, which keeps the view's layout space.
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

    // Local broadcasts only: favorites added or removed, and a cleared history item. The receiver
    // is unregistered in onDestroy.
    private fun updateBroadcastListeners() {
        val intentFilter = IntentFilter()
        intentFilter.addAction(YPBroadcast.FAVORITE_BUSINESS_ADDED)
        intentFilter.addAction(YPBroadcast.FAVORITE_BUSINESS_REMOVED)
        intentFilter.addAction(YPBroadcast.MYHISTORY_CLEAR_ITEM)
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(mReceiver!!, intentFilter)
    }

    protected override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        when (requestCode) {
            0 -> {
                onActivityResultVoice(resultCode, intent)
                return
            }
            1 -> {
                onActivityRequestLocation(resultCode, intent)
                return
            }
            // History screen: RESULT_OK means it was cleared, so the carousel is hidden without a
            // fetch, and result code 1 refetches history.
            2 -> {
                if (resultCode == Activity.RESULT_OK) {
                    ToastUtil(this).showCustomMessage("Your history has been cleared.", 1500)
                    mHistoryBusinessesList = null
                    execUI(UI_HISTORY_UPDATED)
                    return
                } else if (resultCode == 1) {
                    execBG(BG_GET_USER_HISTORY)
                    return
                } else {
                    return
                }
            }
            // OK starts location updates. The denied flag then becomes true only for
            // RESULT_CANCELED, and setLocationField, onResume and voice search all check that
            // flag.
            9003 -> {
                // Make sure the request was successful
                if (resultCode == Activity.RESULT_OK) {
                    googleHelper?.startLocationUpdates()
                }
                googleHelper?.isLocationPermissionOrSettingDenied =
                        resultCode == Activity.RESULT_CANCELED
                return
            }
            // OK refreshes history and, if a business extra is present, shows the submitted toast;
            // otherwise a business extra resets that business's history card rating to 0.
            122 -> {
                if (resultCode == Activity.RESULT_OK) {
                    execBG(BG_GET_USER_HISTORY)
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

    // Records the denial, falls back to a geocoded fixed location when none exists, then runs the
    // popup checks.
    override fun onAndroidPermissionDenied() {
        AndroidPermissionManager.isPermissionDialogInForeground = false
        googleHelper?.isLocationPermissionOrSettingDenied = true
        if (Data.appSession().location == null) {
            execBG(SET_LOCATION_TO_LA)
        }
        execBG(BG_SETUP_POPUPS)
    }

    // A grant runs the popup checks and fetches the device location.
    override fun onAndroidPermissionGranted() {
        execBG(BG_SETUP_POPUPS)
        execBG(BG_GET_LOCATION)
    }

    // Only an item titled Home is handled, and it closes the card as onButtonClose does.
    override fun onBottomNavClick(item: MenuItem) {
        when (item.title!!) {
            "Home" -> {
                onButtonClose()
            }
        }
    }

    override fun onBusinessListingsDownloadSuccessful(result: BusinessSearchResult?) {
        runOnUiThread { showBusinessListingsOnMap(result, this) }
    }

    // Reverses selectMarker: restores the unselected icon, collapses the pager, half-expands the
    // sheet and makes it draggable again. Nothing happens when no marker is selected.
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

    // Ignored while the sheet is settling or dragging, the states in which onSlide re-centres the
    // camera; otherwise a large enough move shows the redo button.
    override fun onCameraChange(cameraPosition: CameraPosition) {
        if (mBottomSheetBehavior.state != BottomSheetBehavior.STATE_SETTLING
                && mBottomSheetBehavior.state != BottomSheetBehavior.STATE_DRAGGING) {
            val latLng = cameraPosition.target
            checkRedoSearch(latLng)
        }
    }

    // The where-field opens the location search for request code 1 with a shared GPS icon
    // transition; the what-field opens search with an empty term and expects no result.
    override fun onClick(v: View) {
        if (v === binding.homeWhatSrch || v === binding.homeWhereSrch) {
            val intent = SearchIntent(this)
            if (v === binding.homeWhatSrch)
                intent.setSearchTerm("")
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
            // Tapping the quick search that is already selected is logged but starts no new
            // search.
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
                setHistoryBusinesses(mHistoryBusinessesList)
            }
            startActivityForResult(myHistoryIntent, 2)
        } else if (v.getId() == R.id.btn_view_list_map) {
            // One button toggles between views. From the expanded list it scrolls to the top and
            // collapses the sheet to show the map; from any other state it opens the full results
            // list for the current term, asking for a location first if none exists.
            val state: Int = mBottomSheetBehavior.getState()
            if (state == BottomSheetBehavior.STATE_EXPANDED) {
                HomeLogging.loggingViewMap(applicationContext, lastSelectedQSItem!!.tag.toString().lowercase())
                binding.homeNestedScrollview.smoothScrollTo(0, 0)
                mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED)
            } else {
                HomeLogging.loggingViewList(applicationContext, lastSelectedQSItem!!.tag.toString().lowercase())
                val srpIntent = SRPIntent(this)
                srpIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                srpIntent.clearFilters(true)
                srpIntent.setBackEnabled(true)
                srpIntent.setBottomSheetExpanded()
                srpIntent.setSearchTerm(mSearchParameters.searchTerm)
                if (mSearchParameters.isGasSrp()) {
                    srpIntent.setSrpTypeGas()
                }
                startActivityWithLocationCheck(srpIntent)
            }
        } else if (v.getId() == R.id.srp_fab_redo_search) {
            HomeLogging.loggingRedoSearch(this)
            onRedoSearch()
        } else if (v.getId() == R.id.srp_fab_center_map) {
            // Without permission it requests it. With permission, the camera moves to the map's
            // own location fix, but only once mapCenterLatLng has been recorded.
            HomeLogging.loggingCenterMapToUserLocation(this)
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
            internalBrowser.setTitle("People Search Made Easy")
            internalBrowser.setUrl("https://people.listings.example/whitepages/?re=app_people_search&hnb=1")
            internalBrowser.setUrlInternal(true)
            startActivity(internalBrowser)
        }
    }

   // Order matters: the companion flag is published before super.onCreate, and the binding is
   // inflated before any listener or task touches views. The session listener is added before
   // downloadCheapGas gives mSearchParameters its first value, so onSessionChanged checks that it
   // is initialized. The map arrives asynchronously, so the first gas results may be drawn before
   // or after mGoogleMap is set.
   override fun onCreate(savedInstanceState: Bundle?)
   {
      currentBottomNavId = R.id.action_home
      isCreated = mIsCreated
      super.onCreate(savedInstanceState)

      window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE

      // Records the time of the last home view in preferences named after this class.
      val prefs = getSharedPreferences(HomeActivity::class.java.canonicalName, Context.MODE_PRIVATE)
      val editor = prefs.edit()
      editor.putLong("last_view", System.currentTimeMillis())
      editor.apply()

      //for checking if user can get notifications:
      AndroidPermissionManager.isNotificationPermissionEnabled(this)

      googleHelper?.setGoogleLocationListener(this)

      binding = ActivityHomeBinding.inflate(layoutInflater)
      val view = binding.root
      setContentView(view)
      // Bottom padding keeps the content above the bottom navigation.
      contentView.setPadding(0, 0, 0, bottomNavHeight)
      binding.homeWhatSrch.setOnClickListener(this)
      binding.homeWhereSrch.setOnClickListener(this)
      setLocationField()
      execBG(BG_SETUP_POPUPS)

      addQuickActionButtons()

      Data.appSession().addListener(this)
      Data.homeSession().addListener(this)
      mReceiver = HomeBroadcastReceiver()
      updateBroadcastListeners()
      registerNetworkChangedCallbacks()
      if (Data.appSession().location != null)
      {
         execBG(BG_GET_FEATURED_COUPONS)
      }
      val session = Data.appSession()
      session.updateHistory = true
      ViewUtil.addOnClickListeners(window.decorView, LogClickListener.get(this))
      // The sheet opens half expanded at 35% of its parent, peeks at the dimension's height, and
      // when fully expanded stops 10% of the screen height below the top.
      mBottomSheetBehavior = BottomSheetBehavior.from(binding.bottomSheet)

      mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HALF_EXPANDED)
      mBottomSheetBehavior.setFitToContents(false)
      mBottomSheetBehavior.setHalfExpandedRatio(0.35f)
      mBottomSheetBehavior.setPeekHeight((resources.getDimension(R.dimen.home_bottom_sheet_peek_height)).toInt())
      mBottomSheetBehavior.setExpandedOffset(getBottomSheetDialogHeight90())
      mBottomSheetBehavior.addBottomSheetCallback(object: BottomSheetBehavior.BottomSheetCallback()
      {
         // Map padding follows the sheet as slideOffset times the sheet height, so 0.5 of 1000 px
         // gives 500 px, while the camera stays on mapCenterLatLng. Nothing happens without a
         // session location. Dragging returns before the map buttons are updated, and settling
         // counts as map view while the padding is below the full sheet height.
         override fun onSlide(bottomSheet: View, slideOffset: Float)
         {
            showRedoSearchButton(false)
            if (Data.appSession().location != null)
            {
               val bottomSheetHeight = bottomSheet.height.toFloat()
               val mapPaddingBottom = slideOffset * bottomSheetHeight
               when (mBottomSheetBehavior.getState())
               {
                  BottomSheetBehavior.STATE_DRAGGING ->
                  {
                     setMapPaddingBottom(mapPaddingBottom)
                     if (mapCenterLatLng != null)
                     {
                        mGoogleMap?.moveCamera(CameraUpdateFactory.newLatLng(mapCenterLatLng!!))
                     }
                     return
                  }
                  BottomSheetBehavior.STATE_SETTLING ->
                  {
                     setMapPaddingBottom(mapPaddingBottom)
                     if (mapCenterLatLng != null)
                     {
                        mGoogleMap?.moveCamera(CameraUpdateFactory.newLatLng(mapCenterLatLng!!))
                     }
                     mSearchParameters.mIsMapView = (mapPaddingBottom < bottomSheetHeight)
                  }
                  BottomSheetBehavior.STATE_EXPANDED -> mSearchParameters.mIsMapView = false
                  BottomSheetBehavior.STATE_COLLAPSED -> mSearchParameters.mIsMapView = true
                  else ->
                  {
                     return
                  }
               }
               showHideMapButtons()
            }
         }

         // Each resting state sets the map logo margin, first to 0 and then to 120 or 90, and the
         // quick-search row is hidden only while the sheet is collapsed.
         override fun onStateChanged(bottomSheet: View, newState: Int)
         {
            when (newState)
            {
               BottomSheetBehavior.STATE_COLLAPSED ->
               {
                  ViewUtil.setGoogleMapLogoBottomMargin(this@HomeActivity, binding.googleMap, 0)
                  ViewUtil.setGoogleMapLogoBottomMargin(this@HomeActivity, binding.googleMap, 120)
               }
               BottomSheetBehavior.STATE_HIDDEN ->
               {
                  ViewUtil.setGoogleMapLogoBottomMargin(this@HomeActivity, binding.googleMap, 0)
                  ViewUtil.setGoogleMapLogoBottomMargin(this@HomeActivity, binding.googleMap, 120)
               }
               BottomSheetBehavior.STATE_HALF_EXPANDED ->
               {
                  ViewUtil.setGoogleMapLogoBottomMargin(this@HomeActivity, binding.googleMap, 0)
                  ViewUtil.setGoogleMapLogoBottomMargin(this@HomeActivity, binding.googleMap, 90)
               }
               else ->
               {
               }
            }
            binding.hsvHomeQuickSearch.visibility = if (newState == BottomSheetBehavior.STATE_COLLAPSED) View.GONE else View.VISIBLE
         }
      })

      // The MapView must receive onCreate before getMapAsync; onResume is forwarded inside the
      // callback.
      binding.googleMap.onCreate(savedInstanceState)
      // Once the map is ready: the location dot without its button, zoom controls on, the camera
      // at the last device location at zoom 13, and this activity as the marker, camera and map
      // click listener.
      binding.googleMap.getMapAsync(activity@{ googleMap: GoogleMap ->
         googleMap.uiSettings.isMapToolbarEnabled = false
         googleMap.uiSettings.isZoomControlsEnabled = false
         if (AndroidPermissionManager.isLocationPermissionGranted(this))
         {
            try
            {
               googleMap.isMyLocationEnabled = true
            }
            catch (se: SecurityException)
            {
               se.printStackTrace()
            }
            googleMap.uiSettings.isMyLocationButtonEnabled = false
         }
         googleMap.uiSettings.isZoomControlsEnabled = true
         googleMap.uiSettings.setAllGesturesEnabled(true)
         // Kept where the markers read it, so the cheap gas found after this draws its stations and cards.
         mGoogleMap = googleMap
         val lastDeviceLocation = Data.appSession().lastDeviceLocation
         if (lastDeviceLocation != null)
         {
            val lastLatLng = LatLng(lastDeviceLocation.latitude, lastDeviceLocation.longitude)
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(lastLatLng, 13f))
         }
         binding.googleMap.onResume()
         googleMap.setOnMarkerClickListener(this@HomeActivity)
         googleMap.setOnCameraChangeListener(this@HomeActivity)
         googleMap.setOnMapClickListener(this@HomeActivity)
      }
      )

      mSmallMarkerIcon = ViewUtil.getBitmapDescriptor(this, R.drawable.ic_station_logo_texaco)

      mLargeMarkerIcon = ViewUtil.getBitmapDescriptor(this, R.drawable.ic_station_logo_texaco)
      binding.srpFabCenterMap.setOnClickListener(this)
      binding.srpFabRedoSearch.setOnClickListener(this)

      // Creates the analytics request id, then starts the first gas search, which the preselected
      // gas button reflects.
      logYPCSTPageCreate()
      downloadCheapGas()

      hideBusinessViewPager()
      binding.homePeopleSearchFindBotton.setOnClickListener(this)
      // Back while a card is showing (sheet hidden) closes the card and restores the sheet.
      // Otherwise it calls setM_goToHomeActivityBeforeExit(false), and finishAffinity closes this
      // activity and those below it in the task.
      onBackPressedDispatcher.addCallback(this, object: OnBackPressedCallback(true)
      {
         override fun handleOnBackPressed()
         {
            if (mBottomSheetBehavior!!.state == BottomSheetBehavior.STATE_HIDDEN)
            {
               binding.homeNestedScrollview.smoothScrollTo(0, 0)
               hideBusinessViewPager()
               mBottomSheetBehavior!!.setDraggable(true)
               val marker = lastSelectedMarker
               // lastSelectedMarker may be null if the map was redrawn while the sheet was hidden;
               // then no icon is restored. The tag decides which icon setter restores the
               // unselected look.
               if (marker != null && marker.tag !is GasStation)
               {
                  setBusinessMarkerIcon(marker, false)
               }
               else if (marker != null)
               {
                  setGasMarkerIcon(marker, false)
               }
               mBottomSheetBehavior!!.setState(BottomSheetBehavior.STATE_HALF_EXPANDED)
            }
            else
            {
               setM_goToHomeActivityBeforeExit(false)
               finishAffinity()
            }
         }
      })
   }

   // Undoes onCreate's registrations: location updates, the network callback (set to null so it is
   // not unregistered twice), the local receiver and both session listeners.
   override fun onDestroy()
   {
      googleHelper?.removeLocationUpdates()
      networkCallback?.let {
         (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).unregisterNetworkCallback(it)
         networkCallback = null
      }
      LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver)
      Data.appSession().removeListener(this)
      Data.homeSession().removeListener(this)
      super.onDestroy()
   }

   override fun onGasListingsDownloadSuccessful(result: GasPricesResult?)
   {
      runOnUiThread(Runnable { showGasListingsOnMap(result, this) })
   }

   // Only the first device fix is applied; mLocation stays set afterwards, so later updates do not
   // overwrite the session location.
   override fun onGoogleLocationUpdate(deviceLoc: android.location.Location?)
   {
      if (mLocation == null)
      {
         mLocation = GoogleUtil.parseGoogleLocation(this, deviceLoc)
         Data.appSession().location = mLocation
      }
   }

    // On the UI thread this stores the status and hides the spinner. Status 1 or 3 clears the map.
    // Status 4 also empties the drawn lists and rebuilds the map and pager, so the empty card can
    // show it. Status 2 changes only the stored status.
    override fun onListingsDownloadFailed(status: Int) {
        runOnUiThread {
            mDownloadStatus = status
            hideProgressDialog()
            when (status) {
                1, 3 ->  //Reset the map
                    clearMap()
                4 ->
                    runOnUiThread {

                        mViewPagerInitialPosition = 0

                        if (mBusinesses != null) mBusinesses!!.clear()

                        if (mGasStations != null) mGasStations!!.clear()

                        clearMap()

                        onUpdateMapView(0)
                    }
            }
        }
    }

    // A map tap while the sheet is visible scrolls its content to the top and collapses it; while
    // a card is showing, the tap is ignored.
    override fun onMapClick(latLng: LatLng) {
        if (mBottomSheetBehavior.state != BottomSheetBehavior.STATE_HIDDEN) {
            //Reset ScrollView to the top before changing the state
            binding.homeNestedScrollview.smoothScrollTo(0, 0)
            mBottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
        }
    }

    // Returning true consumes the click, so the map skips its default centring and info window.
    override fun onMarkerClick(marker: Marker): Boolean {

        if (selectMarker(marker)) {
            HomeLogging.loggingMapMarker(this, marker.tag as Business?)
        }

        return true
    }

    override fun onPageScrollStateChanged(state: Int) {
        //DO NOTHING
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        //DO NOTHING
    }

    // Finds the marker whose stored index equals the page and selects it, keeping map and pager in
    // step when cards are swiped.
    override fun onPageSelected(position: Int) {

        for (marker in mMarkersHash!!.keys) {
            if (position == mMarkersHash!![marker]) {
                selectMarker(marker)
                break
            }
        }

    }


    // Request code 7 re-runs the popup checks after a permission answer.
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == 7) {
            execBG(BG_SETUP_POPUPS)
        }
    }

    // setLocationField runs only while location is not denied. History is refetched once for each
    // time the updateHistory flag is set, which happens in onCreate and on user changes.
    override fun onResume() {
        super.onResume()

        val isLocationPermissionOrSettingDenied = googleHelper?.isLocationPermissionOrSettingDenied!!
        if (!isLocationPermissionOrSettingDenied) {
            setLocationField()
        }

        if (Data.appSession().updateHistory) {
            Data.appSession().updateHistory = false
            execBG(BG_GET_USER_HISTORY)
        }

        Data.userSettings().firstTimeRunningApp().set(false)

        // Draws the stored home gas result again on every resume.
        runTaskGasUpdate()

        // After the first resume the companion isCreated turns false for the screens that read it.
        mIsCreated = false
        isCreated = mIsCreated

    }

    // A location change refreshes the where-field, the search location, the selected quick search
    // and the coupons. mSearchParameters is checked first because onCreate adds this listener
    // before downloadCheapGas assigns it.
    override fun onSessionChanged(session: Session, property: String) {
        if (session is AppSession) {
            when (property) {
                AppSession.LOCATION -> {
                    execUI(UI_LOCATION_UPDATE)

                    if (this::mSearchParameters.isInitialized) mSearchParameters.searchLocation = Data.appSession().location

                    if (lastSelectedQSItem != null) onClickActionBaseItem(lastSelectedQSItem!!)

                    //Update FeaturedCoupons on the News Feed
                    execBG(BG_GET_FEATURED_COUPONS)
                }
            }

            when (property) {
                AppSession.LOCATION_INVALID -> // Ask User to Enter Location
                    execUI(UI_LOCATION_INVALID)
            }// Check User Account
            when {
                // A user change counts toward email verification only while the activity is
                // started, and only for an unverified account. Unlike runTaskSetupPopups, a count
                // of 1 does not trigger; only 3, 6, 9 and so on do. History is then marked stale
                // and refetched.
                property == AppSession.USER -> {
                    if (mIsStarted) {
                        val count = Data.appSettings().emailVerificationPopupCounter().get()
                        Data.appSettings().emailVerificationPopupCounter().set(count + 1)
                        //Check Verification Status
                        if (!isAccountVerified && count + 1 >= 3 && (count + 1) % 3 == 0) {
                            mShowEmailVerification = true
                            showAccountVerification(false)
                        }
                    }

                    Data.appSession().updateHistory = true
                    execBG(BG_GET_USER_HISTORY)
                }
            }
        } else if (session is HomeSession) {
            when (property) {
                HomeSession.GAS -> execUI(UI_GAS_UPDATE)
                HomeSession.SURVEY -> execBG(BG_SURVEY_POPUP)
            }
        }

    }

    // With a location, home gas is fetched when none is stored and is otherwise just drawn again.
    override fun onStart() {
        super.onStart()
        mIsStarted = true
        // Check Location Exist
        if (Data.appSession().location != null) {
            if (Data.homeSession().gas == null) {
                execBG(BG_GAS_REQUEST)
            } else {
                execUI(UI_GAS_UPDATE)
            }
        }
        logYPCSTPageStart()

        FirebaseUserActions.getInstance(this).start(getIndexApiAction())
    }

    override fun onStop() {
        FirebaseUserActions.getInstance(this).end(getIndexApiAction())
        super.onStop()
        mIsStarted = false
    }


    // Ids passed to execBG and execUI are handled here. Any exception from a handler is printed
    // and swallowed, so a failing task never reaches its caller, and unknown ids go to the
    // superclass.
    override fun runTask(bgTask: Int, vararg params: Any?) {
        try {
            when (bgTask) {
                // Shared entry point for a quick search; mSearchParameters decides between the gas
                // and business downloads.
                BG_REQUEST_DATA_SRP -> {
                    runOnUiThread { showRedoSearchButton(false) }

                    if (mSearchParameters.isGasSrp()) {
                        downloadGasSrp()
                    } else {
                        downloadBusinessSRP()
                    }
                }
                UI_ENTER_LOCATION -> runTaskEnterLocation(*params)
                BG_START_ACTIVITY -> runTaskStartActivity(*params)
                BG_GAS_REQUEST -> runTaskGasRequest()
                UI_GAS_UPDATE -> runTaskGasUpdate()
                UI_LOCATION_UPDATE -> runTaskLocationUpdate()
                UI_LOCATION_INVALID -> runTaskLocationInvalid()
                BG_SURVEY_POPUP -> runTaskSurveyPopup()
                UI_RATE_ME_POPUP -> runTaskRateMePopup()
                BG_PRIVACY_POLICY_DIALOG -> runTaskPrivacyPolicyDialog()
                BG_UPGRADE_POPUP -> runTaskUpgradePopup()
                BG_DELETE_REVIEW_POPUP -> runTaskDeleteLocalReviewPopup()
                BG_GET_LOCATION -> runTaskGetLocation()
                BG_SETUP_POPUPS -> runTaskSetupPopups()
                BG_GET_USER_FAVORITES -> runTaskGetUserFavoriteData()
                UI_FAVORITES_UPDATED -> runTaskUpdatedFavoritesUI()
                BG_GET_USER_HISTORY -> runTaskGetUserHistoryData()
                UI_HISTORY_UPDATED -> runTaskUpdatedHistoryUI()
                BG_USER_LOGIN -> runTaskUserLogin()
                BG_GET_FEATURED_COUPONS -> runTaskGetFeaturedCoupons()
                UI_SHOW_FEATURED_COUPONS -> runTaskShowFeaturedCoupons()
                SET_LOCATION_TO_LA -> runTaskSetLocationToLA()
                // The redo-search button sends no Location (the map centre is already in the
                // session); a location picked on the search screen comes as params[0].
                BG_REDO_SEARCH -> runTaskRedoSearch(params.getOrNull(0) as Location?)
                else -> super.runTask(bgTask, *params)
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

    }

    /**
     * BroadcastReceiver to perform task after receive Broadcast event from the other part of application
     */
    private inner class HomeBroadcastReceiver : BroadcastReceiver() {

        /**
         * The same action at 0 and 3 ms runs once, but at 0 and 5 ms it runs twice, and a
         * different action always runs. Favorite changes refetch favorites, and a cleared history
         * item refetches history.
         */
        override fun onReceive(context: Context, intent: Intent) {

            val action = intent.action

            // Ignore the same action when it arrives again within 5 ms
            if (previousAction != action || System.currentTimeMillis() - previousActionTimeStamp >= 5) {
                previousAction = action
                previousActionTimeStamp = System.currentTimeMillis()

                if (action == YPBroadcast.FAVORITE_BUSINESS_ADDED || action == YPBroadcast.FAVORITE_BUSINESS_REMOVED) {
                    execBG(BG_GET_USER_FAVORITES)
                } else if (action == YPBroadcast.MYHISTORY_CLEAR_ITEM) {
                    execBG(BG_GET_USER_HISTORY)
                }
            }

        }
    }

}
