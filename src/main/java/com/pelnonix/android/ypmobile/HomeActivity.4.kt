package com.pelnonix.android.ypmobile

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.text.TextUtils
import android.view.View
import androidx.viewpager.widget.ViewPager
import com.google.android.gms.maps.GoogleMap
import com.pelnonix.android.libhelper.google.AndroidPermissionManager
import com.pelnonix.android.libhelper.google.IAndroidPermissionListener
import com.pelnonix.android.libhelper.google.IGoogleLocationListener
import com.pelnonix.android.task.ActivityResultTask
import com.pelnonix.android.task.DialogTask
import com.pelnonix.android.ypmobile.data.Business
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.data.GasPricesResult
import com.pelnonix.android.ypmobile.data.GasStation
import com.pelnonix.android.ypmobile.data.Location
import com.pelnonix.android.ypmobile.data.MyHistoryActivitiesResult
import com.pelnonix.android.ypmobile.data.Session
import com.pelnonix.android.ypmobile.data.User
import com.pelnonix.android.ypmobile.data.YPUserAction.ACTION_ID
import com.pelnonix.android.ypmobile.databinding.ActivityHomeBinding
import com.pelnonix.android.ypmobile.dialog.DeleteLocalReviewDialog
import com.pelnonix.android.ypmobile.dialog.PrivacyPolicyChangedDialog
import com.pelnonix.android.ypmobile.dialog.RateTheAppDialog
import com.pelnonix.android.ypmobile.intent.SearchIntent
import com.pelnonix.android.ypmobile.listeners.ButtonClickListener
import com.pelnonix.android.ypmobile.srp.SearchParameters
import com.pelnonix.android.ypmobile.srp.listeners.SrpDownloadListener
import com.pelnonix.android.ypmobile.task.CouponsSearchTask
import com.pelnonix.android.ypmobile.task.GasPriceTask
import com.pelnonix.android.ypmobile.task.MyHistoryBusinessesTask
import com.pelnonix.android.ypmobile.task.favorite.FavoriteBusinessesGetTask
import com.pelnonix.android.ypmobile.util.BuildUtil
import com.pelnonix.android.ypmobile.util.GoogleUtil
import com.pelnonix.android.ypmobile.util.LocalStorageUtil
import com.pelnonix.android.ypmobile.util.ToastUtil
import com.pelnonix.android.ypmobile.util.UIUtil
import com.pelnonix.android.ypmobile.view.HomeGasGridItem
import com.pelnonix.android.ypmobile.view.HomeHistoryGridItem
import com.pelnonix.android.ypmobile.view.QuickSearchGridItem

class HomeActivity : YPContainerActivity(),
        IGoogleLocationListener,
        View.OnClickListener,
        Session.Listener,
        IAndroidPermissionListener,
        SrpDownloadListener,
        GoogleMap.OnMarkerClickListener,
        ViewPager.OnPageChangeListener,
        ButtonClickListener,
        GoogleMap.OnCameraChangeListener,
        GoogleMap.OnMapClickListener {

    companion object {
        /**
         * Extra key set on this activity's intent when a network is lost.
         */
        private const val INTENT_WAS_CONNECTION_LOST = "wasConnectionLost"

        // Task ids passed to execBG() / execUI()
        private const val ACTION_ENTER_LOCATION = 2
        private const val ACTION_UPDATE_GAS_BACKGROUND_LAYOUT = 4
        private const val ACTION_UPDATE_LOCATION_GOOGLE_HELPER = 5
        private const val ACTION_FAVORITES_GET_USER_DATA = 18
        private const val ACTION_HISTORY_GET_USER_HISTORY_BUSINESSES_DATA = 20
        private const val ACTION_USER_HISTORY_DELETE_REVIEWS_POPUP = 21
        private const val ACTION_UPDATE_QUICKRSCH_COUPONS = 23

    }

    private lateinit var binding: ActivityHomeBinding

    private var lastSelectedQSItem: QuickSearchGridItem? = null

    lateinit var mSrpListItems: ArrayList<GasStation>

    private lateinit var mSearchParameters: SearchParameters
    private var mFavoriteBusinesses: Array<Business>? = null
    private var mHistoryBusinessesList: MyHistoryActivitiesResult? = null
    private var mCoupons: ArrayList<*>? = null
    private var mGoogleMap: GoogleMap? = null

    /**
     * Both transports go into one request, so the callback fires for a network that has either
     * cellular or Wi-Fi.
     */
    private fun registerNetworkChangedCallbacks() {
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val builder = NetworkRequest.Builder()
        builder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
        builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI)

        connectivityManager.registerNetworkCallback(builder.build(), object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                super.onAvailable(network)
                // The flag lives on this activity's own intent, so a quick-search click is only
                // replayed for an availability that follows a loss, not on first registration.
                if (intent.getBooleanExtra(INTENT_WAS_CONNECTION_LOST, false)) {
                    // Cleared before replaying, so one loss leads to at most one replay even if
                    // several networks become available.
                    intent.removeExtra(INTENT_WAS_CONNECTION_LOST);
                    if(lastSelectedQSItem != null)
                        onClickActionBaseItem(lastSelectedQSItem!!)
                }
            }

            override fun onLost(network: Network) {
                super.onLost(network)
                intent.putExtra(INTENT_WAS_CONNECTION_LOST, true)
            }
        })
    }

    private fun resetBusinessHistoryItem(business: Business) {
        // Nothing to reset when there is no history or it is empty.
        if (mHistoryBusinessesList == null || mHistoryBusinessesList!!.businesses == null || mHistoryBusinessesList!!.businesses!!.isEmpty()) {
            return
        }

        val len = binding.homeBusinessHistoryCarouselContent.getChildCount()
        for (i in 0 until len) {
            // Every child is cast to HomeHistoryGridItem, and its business must be non-null. Ids
            // match ignoring case, and only the first matching item has its rating reset.
            if ((binding.homeBusinessHistoryCarouselContent.getChildAt(i) as HomeHistoryGridItem).business!!.impression.ypId.equals(business.impression.ypId, ignoreCase = true)) {
                (binding.homeBusinessHistoryCarouselContent.getChildAt(i) as HomeHistoryGridItem).setRating(0)
                break
            }
        }
    }

    private fun reviewSubmittedConfirmationToast(business: Business?) {
        val user: User? = Data.appSession().user

        // The toast is shown only to verified users. In that case business must be non-null.
        if (user != null && user.profile.verified) {
            var message = getString(R.string.review_submitted_for_business)
            message = String.format(message, user.profile.displayName, business!!.name)

            ToastUtil(this).showCustomMessage(message, 3500)
        }
    }

    private fun runTaskDeleteLocalReviewPopup() {
        val task = DialogTask(this)
        if (task.isDialogInForeground == false) {
            try {
                task.setDialog(DeleteLocalReviewDialog::class.java)

                val result = task.execute()
                // Local reviews are cleared on every path. The positive button hands this to the
                // background task, and any other result deletes them right away.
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

    private fun runTaskEnterLocation(vararg params: Any?) {
        try {

            // params[0] must be the Intent that is handed on to the ACTION_ENTER_LOCATION UI step.
            // A missing or wrong argument ends up in the catch below.
            val extra = params[0] as Intent
            val task = ActivityResultTask(this)
            val intent = SearchIntent(this)
            intent.setSearchTypeLocation()
            task.setIntent(intent)

            val result = task.execute()
            // Cancelling or returning no data leaves the session location unchanged.
            if (result.code == RESULT_OK && result.data != null) {
                val location = result.data!!.getParcelableExtra<Location?>("location")

                Data.appSession().setLocation(location)
                execUI(ACTION_ENTER_LOCATION, extra)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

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
            // Runs even on failure. A failed request stores null, which clears the previous gas
            // result, and the UI is always refreshed.
            Data.homeSession().setGas(result)
            execUI(ACTION_UPDATE_GAS_BACKGROUND_LAYOUT)
        }

    }

    private fun runTaskGasUpdate() {
        val item = binding.homeQuickAct1stRow.getChildAt(0) as? HomeGasGridItem

        if (item == null) {
            return
        }

        // Placeholders are written first so that every early return below leaves the tile showing
        // no price rather than stale data.
        item.setStationName("- - -")
        item.setStationPrice(-1.0)

        val result = Data.homeSession().gas

        if (result == null || result.gasRankings == null) {
            return
        }

        var grade: String? = Data.userSettings().gasGrade().get()
        var station: GasStation? = null

        // Picks the first station, in list order, whose positive price is at or under the best
        // cutoff for the grade. With a cutoff of 3.10 and prices [0, 3.25, 3.05], the 3.05 station
        // is chosen, since 0 is skipped as no price.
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

        // The search parameters are rebuilt only when a qualifying station exists.
        mSearchParameters = SearchParameters()
        // SRP type for gas station results
        mSearchParameters.setSrpType(2)
        mSearchParameters.searchTerm = getString(R.string.gas_stations)
        mSearchParameters.setGasSrp(true)
        mSearchParameters.setSearchLocation(Data.appSession().location)

        // The list is copied and the map updated on the UI thread.
        runOnUiThread {
            mSrpListItems = ArrayList(result.gasStations.toList())
            onUpdateMapView(0)
        }
    }

    private fun runTaskGetFeaturedCoupons() {
        val location: Location? = Data.appSession().location

        // Without a location no coupon UI update is triggered at all.
        if (location == null) {
            return
        }

        val task = CouponsSearchTask(this)

        // Requests the first 5 coupons around the session location.
        task.setSearchTerm("All", true)
        task.setLatitude(location.latitude)
        task.setLongitude(location.longitude)
        task.setOffset(0)
        task.setLimit(5)
        task.setCouponTypeGroupon()

        try {
            val taskResult = task.execute()
            // On failure mCoupons keeps its previous value, and the UI step below still runs.
            mCoupons = taskResult.coupons
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            execUI(ACTION_UPDATE_QUICKRSCH_COUPONS)
        }
    }

    private fun runTaskGetLocation() {
        val session = Data.appSession()

        // An existing session location wins. Otherwise the last known fused location is used. If
        // there is none, the location settings check is started only when permission or settings
        // were not already denied.
        if (session.location == null) {

            val googleHelper = googleHelper
            val googleLatestlocation = googleHelper?.lastLocation

            if (googleLatestlocation != null) {
                val location = GoogleUtil.parseGoogleLocation(this, googleLatestlocation)

                session.setLocation(location)
            } else {
                val permissionStatusDenied = googleHelper!!.isLocationPermissionOrSettingDenied
                if(!permissionStatusDenied) {
                    googleHelper.checkLocationSettings(this)
                }
            }
        }

        // The UI update runs whether or not a location was found.
        execUI(ACTION_UPDATE_LOCATION_GOOGLE_HELPER)
    }

    private fun runTaskGetUserFavoriteData() {
        try {
            val task = FavoriteBusinessesGetTask(this)
            task.setOffset(0)
            // First 6 favorites, most recent activity first. An empty array is stored as null.
            task.setLimit(6)
            task.setSort("activity")
            task.setOrder("desc")

            val result = task.execute()

            val businessesObject = result.optJSONArray("businesses")
            mFavoriteBusinesses = if ((businessesObject != null) && (businessesObject.length() > 0))  Business.parseArray(businessesObject) else null
        } catch (ignored: Exception) {
        } finally {
            // The UI step always runs. After an exception mFavoriteBusinesses keeps its previous
            // value.
            execUI(ACTION_FAVORITES_GET_USER_DATA)
        }
    }

    private fun runTaskGetUserHistoryData() {
        val task = MyHistoryBusinessesTask(this)

        task.setLimit(10)

        try {
            mHistoryBusinessesList = task.execute()
            // Unlike favorites, the UI step runs only when the history request succeeds.
            execUI(ACTION_HISTORY_GET_USER_HISTORY_BUSINESSES_DATA)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun runTaskLocationInvalid() {
        binding.homeWhereSrch.setText(R.string.enter_location)
    }

    private fun runTaskLocationUpdate() {
        val location: Location? = Data.appSession().location

        if (location == null) {
            return
        }

        var address = ""

        // Only source 0 builds a "city, region" address, preferring the state code over the state
        // name. A non-empty fullName overrides it for any source.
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
                // Permission can be revoked between the check and this call, which then throws
                // SecurityException.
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
            // Resumes the map view once the GoogleMap is available.
            binding.googleMap.onResume()
        }
        binding.homeWhereSrch.setText(address)
    }

    private fun runTaskPrivacyPolicyDialog() {
        val task = DialogTask(this)
        if (!task.isDialogInForeground) {
            try {
                task.setDialog(PrivacyPolicyChangedDialog::class.java)
                val result = task.execute() as Int
                // Neutral only marks the dialog as seen. Positive also turns the policy flag off
                // and opens the policy view. Any other result leaves the dialog unseen.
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
                    // Neutral and any other result, such as dismissal, are both recorded as "may
                    // rate later".
                    DialogInterface.BUTTON_NEUTRAL -> Data.ypUserAction().addUserAction(ACTION_ID.YPUserActionMayRateLater, false, false)
                    DialogInterface.BUTTON_NEGATIVE -> Data.ypUserAction().addUserAction(ACTION_ID.YPUserActionRefusedToRate, false, false)
                    else -> Data.ypUserAction().addUserAction(ACTION_ID.YPUserActionMayRateLater, false, false)
                }

            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

}
