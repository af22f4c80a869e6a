package com.pelnonix.android.ypmobile

import android.text.TextUtils
import android.view.View
import androidx.viewpager.widget.ViewPager
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.pelnonix.android.libhelper.google.IAndroidPermissionListener
import com.pelnonix.android.libhelper.google.IGoogleLocationListener
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.data.Session
import com.pelnonix.android.ypmobile.exception.HttpTaskResponseException
import com.pelnonix.android.ypmobile.listeners.ButtonClickListener
import com.pelnonix.android.ypmobile.srp.SearchParameters
import com.pelnonix.android.ypmobile.srp.listeners.SrpDownloadListener
import com.pelnonix.android.ypmobile.task.BusinessSearchTask
import java.net.UnknownHostException
import java.util.HashMap
import java.util.UUID

class HomeActivity : YPContainerActivity(), IGoogleLocationListener, View.OnClickListener,
        Session.Listener, IAndroidPermissionListener, SrpDownloadListener, GoogleMap.OnMarkerClickListener,
        ViewPager.OnPageChangeListener, ButtonClickListener, GoogleMap.OnCameraChangeListener,
        GoogleMap.OnMapClickListener {

	/**
	 * Markers currently placed on the map.
	 */
	private var mMarkersHash: HashMap<Any?, Any?>? = null

	/**
	 * Bounds of the map that the redo search check measures camera movement against.
	 */
	private var mCameraStartPos: LatLngBounds? = null

	private var mGoogleMap: GoogleMap? = null

	private lateinit var mSearchParameters: SearchParameters

	private var lastSelectedMarker: Marker? = null


	/**
	 * Determine if the redo search button should be displayed.  If the latng has changed by a certain threshold, show it.
	 * @param lng - the latng of the center of the map
	 */
	private fun checkRedoSearch(lng: LatLng) {
		// With no start bounds there is nothing to measure against, so no check is made. clearMap
		// resets these bounds.
		val edgeRect = mCameraStartPos ?: return
		val middleLat = (edgeRect.northeast.latitude + edgeRect.southwest.latitude) / 2
		val middleLng = (edgeRect.northeast.longitude + edgeRect.southwest.longitude) / 2

		val mapLatRadius = Math.abs(edgeRect.northeast.latitude - edgeRect.southwest.latitude)
		val mapLngRadius = Math.abs(edgeRect.northeast.longitude - edgeRect.southwest.longitude)

		val deltaLat = Math.abs(lng.latitude - middleLat)
		val deltaLng = Math.abs(lng.longitude - middleLng)
		// Shows the button once the center moves more than 40% of the start span on either axis.
		// The "radius" values are the full northeast-to-southwest span. Example: with a 0.1°
		// latitude span, a 0.05° shift gives 5 > 4, so the button shows.
		if (100*deltaLat > mapLatRadius*40 || 100*deltaLng > mapLngRadius*40) {
			showRedoSearchButton(true)
		}
	}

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
		val searchLocation = if (mSearchParameters.searchLocation != null)
			mSearchParameters.searchLocation
		else
			Data.appSession().location

		// A voice search goes ahead without a location; any other search needs one.
		if (searchLocation == null && !mSearchParameters.isVoiceSearch) {
			return
		}

		val task = BusinessSearchTask(this, mSearchParameters.isVoiceSearch, mSearchParameters.recordHistory(), false, !mSearchParameters.isTopRatedSrp)
		val requestId = UUID.randomUUID().toString()
		Data.srpSession().isGasSrp = false
		if (mSearchParameters.isCategorySearch) {
			task.searchCategory = mSearchParameters.searchTerm!!
		} else if (mSearchParameters.isChainSearch && !mSearchParameters.isTopRatedSrp) {
			task.setChainSearch(mSearchParameters.chainId, mSearchParameters.chainSearchRadius)
		} else if (mSearchParameters.isMenuSearch) {
			task.isMenuSearch = true
			task.searchTerm = mSearchParameters.searchTerm
		} else if (mSearchParameters.wasMenuSearch) {
			// Reuses the last search term and falls back to "Restaurants" when it is empty.
			if (!TextUtils.isEmpty(Data.srpSession().lastSearchTerm))
				task.searchTerm = Data.srpSession().lastSearchTerm
			else
				task.searchTerm = "Restaurants"
		} else {
			task.searchTerm = mSearchParameters.searchTerm
		}
		// The chain MyBook location overrides the search location unless this is a top-rated
		// search.
		if (mSearchParameters.chainMyBookLocation != null && !mSearchParameters.isTopRatedSrp) {
			task.setLocation(mSearchParameters.chainMyBookLocation!!)
		} else if (searchLocation == null) {
			// Only reached for a voice search with no location, because all other searches without
			// a location have already returned.
			task.setLocation("Los angeles ca")
		} else {
			task.setLocation(searchLocation)
		}
		task.setRequestId(requestId)
		task.setSort(mSearchParameters.sortType)
		if (mSearchParameters.isOpenNow) {
			task.openNowBusiness = mSearchParameters.isOpenNow
		}
		task.limit = 10
		task.offset = 0
		task.setFilterRefinements(mSearchParameters.filterRefinements)
		if (mSearchParameters.isRestaurantSearch) {
			task.setRestaurantFilter(mSearchParameters.restaurantFilter)
		} else {
			task.dealsOnly = mSearchParameters.dealsOnly

			// Closed businesses are allowed only when open-now is off.
			task.setAllowClosedBusiness(!mSearchParameters.isOpenNow)
		}
		if (!TextUtils.isEmpty(mSearchParameters.actionType)) {
			task.setFilterAction(mSearchParameters.actionType)
		}
		val user = Data.appSession().getUser()
		if (user != null && user.isSignedInToYP) {
			task.setAccessToken(user.accessToken)
		}

		if (mSearchParameters.searchTypeId != null) {
			task.setSearchTypeId(mSearchParameters.searchTypeId)
		}
		try {
			showProgressDialog()
			val result = task.execute()
			hideProgressDialog()
			// Thread.interrupted() also clears the interrupt flag. Results of an interrupted
			// download are dropped.
			if (Thread.interrupted()) {
				return
			}
			val sSession = Data.srpSession()
			sSession.setCurrentSearchResultsLocation(searchLocation!!.latitude, searchLocation.longitude)
			onBusinessListingsDownloadSuccessful(result)
			if (!mSearchParameters.isMenuSearch)
				Data.srpSession().lastSearchTerm = mSearchParameters.searchTerm
			else
				Data.srpSession().lastNoneMenuRestaurantSearchTerm = mSearchParameters.searchTerm
			execBG(3)
		} catch (e: UnknownHostException) {
			// A host that cannot be resolved reports code 1; every other failure reports code 2.
			onListingsDownloadFailed(1)
		} catch (e: HttpTaskResponseException) {
			// An HTTP error response is handled as a successful download with no result.
			onBusinessListingsDownloadSuccessful(null)
		} catch (e: Exception) {
			onListingsDownloadFailed(2)
			e.printStackTrace()
		}
	}

	private fun downloadCheapGas() {
		Data.srpSession().lastSearchTerm = getString(R.string.gas_stations)
		// Replaces the parameters outright, so earlier filters and sort are dropped.
		mSearchParameters = SearchParameters()
		mSearchParameters.srpType = 2
		mSearchParameters.isGasSrp = true
		mSearchParameters.searchTerm = getString(R.string.gas_stations)
		mSearchParameters.searchLocation = Data.appSession().getLocation()
		execBG(50)
	}
}
