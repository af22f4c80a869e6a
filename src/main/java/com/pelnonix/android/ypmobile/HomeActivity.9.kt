package com.pelnonix.android.ypmobile

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.view.View
import androidx.viewpager.widget.ViewPager
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.firebase.appindexing.FirebaseUserActions
import com.pelnonix.android.libhelper.google.IAndroidPermissionListener
import com.pelnonix.android.libhelper.google.IGoogleLocationListener
import com.pelnonix.android.ypmobile.data.Business
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.data.Location
import com.pelnonix.android.ypmobile.data.Session
import com.pelnonix.android.ypmobile.data.session.AppSession
import com.pelnonix.android.ypmobile.data.session.HomeSession
import com.pelnonix.android.ypmobile.databinding.ActivityHomeBinding
import com.pelnonix.android.ypmobile.listeners.ButtonClickListener
import com.pelnonix.android.ypmobile.log.HomeLogging
import com.pelnonix.android.ypmobile.srp.SearchParameters
import com.pelnonix.android.ypmobile.srp.listeners.SrpDownloadListener
import com.pelnonix.android.ypmobile.view.QuickSearchGridItem

class HomeActivity : YPContainerActivity(), IGoogleLocationListener, View.OnClickListener, Session.Listener, IAndroidPermissionListener,
        SrpDownloadListener, GoogleMap.OnMarkerClickListener, ViewPager.OnPageChangeListener, ButtonClickListener, GoogleMap.OnCameraChangeListener,
        GoogleMap.OnMapClickListener {

    private var mDownloadStatus: Int = 0
    private var mBusinesses: ArrayList<*>? = null
    private var mGasStations: ArrayList<*>? = null
    private lateinit var binding: ActivityHomeBinding
    private var mMarkersHash: HashMap<Marker, Int>? = null
    private lateinit var mSearchParameters: SearchParameters
    private var mViewPagerInitialPosition: Int = 0
    private lateinit var mBottomSheetBehavior: BottomSheetBehavior<*>
    private var lastSelectedQSItem: QuickSearchGridItem? = null
    private var previousAction: String? = null
    private var previousActionTimeStamp = System.currentTimeMillis()
    private var mIsCreated = false
    private var mIsStarted = false
    private var mShowEmailVerification = false

    override fun onListingsDownloadFailed(status: Int) {
        runOnUiThread {
            mDownloadStatus = status
            hideProgressDialog()
            when (status) {
                // Statuses 1 and 3 only clear the map. The lists and pager position stay as they
                // are.
                1, 3 ->  //Reset the map
                    clearMap()
                // Status 4 also empties both result lists and rewinds the pager to position 0
                // before redrawing the map with no results. This already runs on the UI thread, so
                // the inner block runs at once.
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

    override fun onMapClick(latLng: LatLng) {
        if (mBottomSheetBehavior.state != BottomSheetBehavior.STATE_HIDDEN) {
            //Reset ScrollView to the top before changing the state
            binding.homeNestedScrollview.smoothScrollTo(0, 0)
            // The sheet is collapsed, not hidden, so it stays on screen after a map tap.
            mBottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
        }
    }

    override fun onMarkerClick(marker: Marker): Boolean {

        // Logging happens only when selectMarker reports true.
        if (selectMarker(marker)) {
            HomeLogging.loggingMapMarker(this, marker.tag as Business?)
        }

        // Returning true consumes the click, so the map's default marker handling does not run.
        return true
    }

    override fun onPageScrollStateChanged(state: Int) {
        //DO NOTHING
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        //DO NOTHING
    }

    override fun onPageSelected(position: Int) {

        // Marker values are pager positions. The first marker with the selected position is
        // chosen. If none matches, nothing is selected.
        for (marker in mMarkersHash!!.keys) {
            if (position == mMarkersHash!![marker]) {
                selectMarker(marker)
                break
            }
        }

    }


    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Popups are set up once request code 7 answers, whatever the grant results are.
        if (requestCode == 7) {
            execBG(BG_SETUP_POPUPS)
        }
    }

    override fun onResume() {
        super.onResume()

        val isLocationPermissionOrSettingDenied = googleHelper?.isLocationPermissionOrSettingDenied!!
        if (!isLocationPermissionOrSettingDenied) {
            setLocationField()
        }

        // The flag is cleared before the fetch is queued, so a later resume does not fetch again
        // unless something raises it.
        if (Data.appSession().updateHistory) {
            Data.appSession().updateHistory = false
            execBG(BG_GET_USER_HISTORY)
        }

        Data.userSettings().firstTimeRunningApp().set(false)

        runTaskGasUpdate()

        mIsCreated = false

    }

    override fun onSessionChanged(session: Session, property: String) {
        if (session is AppSession) {
            when (property) {
                AppSession.LOCATION -> {
                    execUI(UI_LOCATION_UPDATE)

                    // mSearchParameters is lateinit, so it is written only once it has been set.
                    // Reading it earlier would throw.
                    if (this::mSearchParameters.isInitialized) mSearchParameters.searchLocation = Data.appSession().location

                    // Repeats the last quick search item so its results follow the new location.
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

                    // The flag is raised along with the fetch, and onResume clears it and fetches
                    // again.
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

        // Started here and ended in onStop, so each visible period is one indexing action.
        FirebaseUserActions.getInstance(this).start(indexApiAction)
    }

    override fun onStop() {
        // Ends the action started in onStart before the activity stops.
        FirebaseUserActions.getInstance(this).end(indexApiAction)
        super.onStop()
        mIsStarted = false
    }


    /**
     * Any exception from a task is printed and swallowed, so a failed task never reaches the
     * caller. Ids not listed fall through to the parent class.
     */
    override fun runTask(bgTask: Int, vararg params: Any) {
        try {
            when (bgTask) {
                BG_REQUEST_DATA_SRP -> {
                    runOnUiThread { showRedoSearchButton(false) }

                    if (mSearchParameters.isGasSrp) {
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
                // params[0] must be a Location. Otherwise the cast or index fails and is only
                // printed.
                BG_REDO_SEARCH -> runTaskRedoSearch(params[0] as Location)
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

    /**
     * UI and BG ids share one dispatch in runTask, so no two may have the same value.
     */
    companion object {

        // UI Task
        private val UI_GAS_UPDATE = 4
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
    }

}
