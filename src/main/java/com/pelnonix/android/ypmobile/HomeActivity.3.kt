package com.pelnonix.android.ypmobile

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Point
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.viewpager.widget.ViewPager
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.firebase.appindexing.Action
import com.google.firebase.appindexing.builders.Actions
import com.pelnonix.android.libhelper.google.AndroidPermissionManager
import com.pelnonix.android.libhelper.google.IAndroidPermissionListener
import com.pelnonix.android.libhelper.google.IGoogleLocationListener
import com.pelnonix.android.task.SelfTask
import com.pelnonix.android.task.Tasks
import com.pelnonix.android.util.AppUtil
import com.pelnonix.android.util.ViewUtil
import com.pelnonix.android.ypmobile.data.BusinessSearchResult
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.data.GasPricesResult
import com.pelnonix.android.ypmobile.data.GasStation
import com.pelnonix.android.ypmobile.data.Location
import com.pelnonix.android.ypmobile.data.Session
import com.pelnonix.android.ypmobile.databinding.ActivityHomeBinding
import com.pelnonix.android.ypmobile.intent.SRPIntent
import com.pelnonix.android.ypmobile.intent.WebViewIntent
import com.pelnonix.android.ypmobile.listeners.ButtonClickListener
import com.pelnonix.android.ypmobile.log.Log
import com.pelnonix.android.ypmobile.log.SRPLogging
import com.pelnonix.android.ypmobile.srp.SearchParameters
import com.pelnonix.android.ypmobile.srp.listeners.SrpDownloadListener
import com.pelnonix.android.ypmobile.task.GasPriceTask
import com.pelnonix.android.ypmobile.util.ToastUtil
import com.pelnonix.android.ypmobile.view.QuickSearchGridItem
import java.net.UnknownHostException
import java.util.ArrayList
import java.util.HashMap
import java.util.UUID

class HomeActivity :
    YPContainerActivity(),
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
    private lateinit var binding: ActivityHomeBinding

    var mSrpListItems: ArrayList<*>? = null

    private var mMarkersHash: HashMap<Marker?, Any?>? = null

    private var mGasStations: ArrayList<*>? = null

    private var mGoogleMap: GoogleMap? = null

    private val findCheapGas: String = YPApp.getApplicationContext().getString(R.string.find_cheap_gas_simple_key)

    private var lastSelectedQSItem: QuickSearchGridItem? = null

    private lateinit var mSearchParameters: SearchParameters

    private var mBottomSheetBehavior: BottomSheetBehavior<*>? = null

    private var mCameraStartPos: LatLngBounds? = null

    private var mapCenterLatLng: LatLng? = null

    private var mYpcstRequestId: String? = null

    // Runs on a background thread: fetches the cheapest gas stations around the search location.
    private fun downloadGasSrp() {
        // Explicit search parameters win. The session location is the fallback, and if both are
        // null the call fails with code 3.
        val searchLocation = if (mSearchParameters.searchLocation != null) {
            mSearchParameters.searchLocation
        } else {
            Data.appSession().location
        }
        if (searchLocation != null) {
            showProgressDialog()
            val task = GasPriceTask(this, mSearchParameters)
            task.setLocation(searchLocation)
            task.setSort(Data.userSettings().gasSort().get())
            task.setLimit(10)
            task.setGasGrade(mSearchParameters.gasGrade)
            try {
                val gasResult = task.execute()
                hideProgressDialog()
                // Thread.interrupted() also clears the flag. A cancelled download returns here and
                // leaves the session untouched. The progress bar is already hidden by then.
                if (Thread.interrupted()) {
                    return
                }
                // The session is updated before the emptiness check, so an empty result still
                // replaces the earlier gas result and location.
                Data.srpSession().setGasSrp(true)
                Data.srpSession().setGasResult(gasResult)
                Data.srpSession().setCurrentSearchResultsLocation(searchLocation.latitude, searchLocation.longitude)
                Data.homeSession().setGas(gasResult)
                execBG(4)
                // A null or empty station list is reported as failure code 4 even though the
                // session was already updated.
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

    private fun getBottomSheetDialogHeight90(): Int {
        // This returns a tenth of the screen height. For example, 2000 px gives 200.
        return ViewUtil.getScreenHeight() * 10 / 100
    }

    private fun getCurrentMapLatLng(): LatLng? {
        return if (mGoogleMap != null && mGoogleMap != null && mGoogleMap!!.cameraPosition != null) {
            mGoogleMap!!.cameraPosition.target
        } else {
            null
        }
    }

    private fun getIndexApiAction(): Action {
        return Actions.newView("NewHome", "http://[ENTER-YOUR-URL-HERE]")
    }

    private fun hideBusinessViewPager() {
        // A zero-size layout hides the pager while it stays in the layout.
        val lp = CoordinatorLayout.LayoutParams(0, 0)
        binding.businessPager.layoutParams = lp
    }

    private fun hideProgressDialog() {
        // Called from the background download, so view and map changes are posted to the UI
        // thread.
        runOnUiThread {
            binding.loadingProgressbar.visibility = View.GONE
            mGoogleMap?.uiSettings?.isScrollGesturesEnabled = true
            mGoogleMap?.uiSettings?.isZoomGesturesEnabled = true
        }
    }

    private fun logGasAdClick(marker: Marker) {
        // The marker's stored value is its index into mGasStations. A marker missing from
        // mMarkersHash fails the Int cast.
        val gasStation = mGasStations!![mMarkersHash!![marker] as Int] as GasStation
        if (!gasStation.isGasStation) {
            SRPLogging.loggingBusinessNameClick(this, gasStation, mMarkersHash!![marker] as Int, false)
        }
    }

    private fun logYPCSTPageCreate() {
        // The id is created once per activity instance and reused for later page logs.
        if (mYpcstRequestId == null) {
            mYpcstRequestId = UUID.randomUUID().toString()
        }
        Log.ypcstSetRequestId(applicationContext, "100", mYpcstRequestId)
    }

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

    private fun mapMoveCamera(builder: LatLngBounds.Builder) {
        // Bottom padding keeps markers out from under the bottom sheet and the bottom navigation.
        mGoogleMap?.setPadding(0, 0, 0, getBottomSheetDialogHeight90() + bottomNavHeight)
        // build() throws when no point was included. In that case the padding is already applied
        // but the camera stays where it was.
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
        // Height excludes the status bar, and the 72 dp frame keeps markers off the edges.
        val height: Int = ViewUtil.getScreenHeight() - ViewUtil.getStatusBarHeight(this)
        val frame: Int = ViewUtil.convertDp(72, this)
        mGoogleMap!!.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, width, height, frame))
        // The centre is a plain average. For example, latitudes 34.2 and 34.0 give 34.1.
        val latLng = LatLng(
            (bounds.northeast.latitude + bounds.southwest.latitude) / 2.0,
            (bounds.northeast.longitude + bounds.southwest.longitude) / 2.0
        )
        // Tight bounds, such as a single marker, would zoom in very close, so zoom is capped at 13
        // around the bounds' centre.
        if (mGoogleMap!!.cameraPosition.zoom > 13f) {
            mGoogleMap!!.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 13f))
        }
    }

    private fun onActivityRequestLocation(resultCode: Int, it: Intent?) {
        if (resultCode == RESULT_OK && it != null) {
            // A missing location extra throws here.
            val location = it.getParcelableExtra<Parcelable>("location")!! as Location

            execBG(60, location)
        }
    }

    private fun onActivityResultVoice(resultCode: Int, it: Intent?) {
        if (resultCode == RESULT_OK && it != null) {
            val tempResult = it.getStringArrayListExtra("android.speech.extra.RESULTS")

            if (tempResult != null && !tempResult.isEmpty()) {
                val voiceSearchTerm = tempResult[0]
                if (AppUtil.isNearbySearch(voiceSearchTerm)) {
                    Data.srpSession().setLastSearchTerm(AppUtil.trimSearchTerm(voiceSearchTerm))
                    // For a nearby search, any session location whose source is not 0 is dropped
                    // before searching.
                    if (Data.appSession().location != null && Data.appSession().location?.source != 0) {
                        Data.appSession().location = null
                    }
                    if (!googleHelper?.isLocationPermissionOrSettingDenied!!) {
                        // When the request reports true, the search runs through task 14 with the
                        // location stripped from the term. Otherwise control falls through to the
                        // plain search below.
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
                // Non-nearby terms, a denied permission or a false request all end here with the
                // trimmed term.
                val i = SRPIntent(this)
                i.setLoggingProp7("home_search_term")
                Data.srpSession().setLastSearchTerm(AppUtil.trimSearchTerm(voiceSearchTerm))
                i.setSearchVoiceTerms(AppUtil.trimSearchTerm(voiceSearchTerm))
                i.setBottomSheetExpanded()
                startActivity(i)
            }
        }
    }

    private fun onClickActionBaseItem(v: View) {
        if (mBottomSheetBehavior != null) {
            // An expanded sheet drops to half height so the map stays visible for the results.
            if (mBottomSheetBehavior!!.state == BottomSheetBehavior.STATE_EXPANDED) {
                mBottomSheetBehavior!!.state = BottomSheetBehavior.STATE_HALF_EXPANDED
            }
        }

        runOnUiThread {
            // The previous item is deselected first so that only one quick search item stays
            // selected.
            lastSelectedQSItem?.isSelected = false

            lastSelectedQSItem = v as QuickSearchGridItem?
            lastSelectedQSItem?.isSelected = true

            val tag = v!!.getTag()
            // Each tap starts from fresh parameters holding the current session location, so
            // earlier terms or gas grade do not carry over.
            mSearchParameters = SearchParameters()
            mSearchParameters.searchLocation = Data.appSession().location
            when {
                // The gas key starts the gas flow and any other string becomes a search term. A
                // non-string tag changes the selection only.
                tag is String && findCheapGas == tag -> downloadCheapGas()
                tag is String -> {
                    Data.srpSession().setLastSearchTerm(tag as String?)
                    mSearchParameters.searchTerm = tag as String?
                    execBG(50)
                }
            }
        }
    }

    private fun onClickPrivacyPolicyView() {
        val URL_PRIVACY_POLICY = getString(R.string.privacy_policy_changed)
        val webViewIntent = WebViewIntent(this)
        webViewIntent.setTitle("Privacy Policy")
        webViewIntent.setUrl(URL_PRIVACY_POLICY)
        webViewIntent.setUrlInternal(true)
        startActivity(webViewIntent)
    }

    private fun onClickSearchVoice() {
        try {
            // Request code 0 returns the spoken results to the voice result handler.
            startActivityForResult(AppUtil.getVoiceRecognizerIntent(), 0)
        } catch (anfe: ActivityNotFoundException) {
            val toastUtil = ToastUtil(this)
            toastUtil.showCustomMessage("Oops! That function isn't available. Try typing instead.", 3500L)
        }
    }

    private fun onRedoSearch() {
        val location = getCurrentMapLatLng()

        if (location != null) {
            val myLocation = Location()
            // The map centre replaces the session location as an accurate location with source 2.
            myLocation.fullName = "Current Map Location"
            myLocation.latitude = location.latitude
            myLocation.longitude = location.longitude
            myLocation.accurate = true
            myLocation.source = 2

            Data.appSession().location = myLocation

            execBG(60)
        }
    }


    private fun onUpdateMapView(scrollToIndex: Int) {
        if (mGoogleMap != null) {
            // This one-shot listener records the visible bounds and centre once the camera first
            // settles after the update, then removes itself.
            mGoogleMap!!.setOnCameraIdleListener {
                mCameraStartPos = mGoogleMap?.projection?.visibleRegion?.latLngBounds
                mapCenterLatLng = mGoogleMap?.cameraPosition!!.target
                mGoogleMap?.setOnCameraIdleListener(null)
            }
        }

        addMarkers(scrollToIndex)

        setupViewPager()
    }

    companion object {
        private fun onBusinessListingsDownloadSuccessfulLambda15(searchResult: BusinessSearchResult?, activity: HomeActivity) {
            val results = searchResult?.businesses
            if (results != null) {
                // A null business list keeps the previous items but still redraws the map. The gas
                // variant below skips the redraw instead.
                activity.mSrpListItems = results.toCollection(ArrayList())
            }
            activity.onUpdateMapView(0)
        }

        private fun onGasListingsDownloadSuccessfulLambda16(result: GasPricesResult?, activity: HomeActivity) {
            val gasStations = result?.gasStations
            if (gasStations != null) {
                activity.mSrpListItems = gasStations.toCollection(ArrayList())
                activity.onUpdateMapView(0)
            }
        }
    }
}
