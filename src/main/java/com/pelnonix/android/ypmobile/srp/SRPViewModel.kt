/*
 * Drives a search results page: parseIntent fills the shared SearchParameters from an Intent, and
 * the download methods hand those parameters to SRPViewImpl together with this object as the
 * callback. When a business page arrives, the first page of a new search sets up the paging state
 * in mSyndicationExtra and the ad queue. Every business page then adds its listings and ad copies
 * to mSrpListItems, pushes only the new rows to the update listener and logs impressions. Gas
 * results instead replace the whole list, with ads spaced through it. clearListAndMapData and
 * redoSearchOnMap mark the next result as a new search.
 */
package com.pelnonix.android.ypmobile.srp

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.appindexing.Action
import com.google.firebase.appindexing.builders.Actions
import com.pelnonix.android.data.DataBlob
import com.pelnonix.android.libhelper.firebaseanalytics.FirebaseAnalyticsHelper
import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.data.AdMPL
import com.pelnonix.android.ypmobile.data.AdPMP
import com.pelnonix.android.ypmobile.data.AdPPC
import com.pelnonix.android.ypmobile.data.AddBusiness
import com.pelnonix.android.ypmobile.data.Business
import com.pelnonix.android.ypmobile.data.BusinessImpression
import com.pelnonix.android.ypmobile.data.BusinessLegal
import com.pelnonix.android.ypmobile.data.BusinessSearchResult
import com.pelnonix.android.ypmobile.data.BusinessSyndicationExtra
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.data.GasPricesResult
import com.pelnonix.android.ypmobile.data.GasStation
import com.pelnonix.android.ypmobile.data.ListProgressBar
import com.pelnonix.android.ypmobile.data.Location
import com.pelnonix.android.ypmobile.gas.GasSrpFooter
import com.pelnonix.android.ypmobile.log.SRPLogging
import com.pelnonix.android.ypmobile.srp.listeners.ReverseGeoLocationListener
import com.pelnonix.android.ypmobile.srp.listeners.SrpDownloadListener
import com.pelnonix.android.ypmobile.srp.listeners.SrpViewModelListener
import java.util.Queue
import java.util.UUID
import java.util.concurrent.ExecutorService

/**
 * Suppresses the lint check that asks a Parcelable for a CREATOR; the companion object declares
 * none, and writeToParcel defines the write order.
 */
@SuppressLint("ParcelCreator")
class SRPViewModel(private val mContext: Context, private val mViewModelListener: SrpViewModelListener?, service: ExecutorService) : Parcelable, SrpDownloadListener, ReverseGeoLocationListener {

    /**
     * Query state shared by every download task; parseIntent, setSelectedFilter and voice-search
     * handling change it in place.
     */
    @JvmField
    var mSearchParameters: SearchParameters = SearchParameters()

    /**
     * Comes from the first page of a new search; its totalDownloaded is the paging offset and
     * grows by each page's listing count.
     */
    @JvmField
    var mSyndicationExtra: BusinessSyndicationExtra? = null

    val mBusinesses: ArrayList<Business> = arrayListOf()
    val mGasStations: ArrayList<GasStation> = arrayListOf()
    /**
     * Rows built for the latest business page only: cleared at the start of each page, then
     * appended to mSrpListItems and sent to the update listener.
     */
    private val mAddMoreListItems: ArrayList<DataBlob> = arrayListOf()
    /**
     * Items whose impressions are logged for the current page; emptied right after logging.
     */
    private val mTrackingNewItemList: ArrayList<DataBlob> = arrayListOf()

    /**
     * Every download, geolocation and list-update task is started through this helper, which is
     * built with the ExecutorService that was passed in.
     */
    private val mSrpViewImpl: SRPViewImpl = SRPViewImpl(mContext, service)

    /**
     * Separate from the constructor listener: only this one receives list updates, and while it is
     * null no update is pushed.
     */
    private var mSrpUpdateListViewListener: SrpViewModelListener? = null

    /**
     * Ad queue taken from the first page of a new search and used by later pages as well.
     */
    private var mBusinessSRPAds: Queue<Business>? = null

    /**
     * Public flag that decides whether the first-page setup runs, whether an empty result shows a
     * zero state, and whether analytics are sent.
     */
    var mIsNewSearch = true
    @JvmField
    var mSrpListItems: ArrayList<DataBlob> = arrayListOf()
    /**
     * Request id of the last non-empty business page, used in impression and page-view logging;
     * stays empty until such a page arrives.
     */
    var mRequestId: String = ""
        private set

    private var mShowTopRecommendedBar = false

    /**
     * Returns a copy of the next queued ad, or null when the result has no businesses, the queue
     * is empty or cloning fails. The result is only checked for businesses; the ads come from
     * mBusinessSRPAds.
     */
    private fun appendAd(result: BusinessSearchResult?): Business? {
        if (result?.businesses != null && result.businesses.isNotEmpty()) {
            val businessSRPAds = getBusinessSRPAds()
            if (businessSRPAds != null) {
                try {
                    // The copy gets its own cloned impression with a fresh UUID, so each placement
                    // logs a separate impression and the queued ad's impression stays unchanged.
                    val tempAd = businessSRPAds.clone() as Business
                    val impressionId = UUID.randomUUID().toString()
                    val impression = businessSRPAds.impression.clone() as BusinessImpression
                    impression.impressionId = impressionId
                    tempAd.impression = impression
                    return tempAd
                } catch (e: CloneNotSupportedException) {
                    e.printStackTrace()
                }
            }
        }
        return null
    }

    /**
     * Unlike the business version, this reads the ad queue from the result on every call.
     */
    private fun appendAd(result: GasPricesResult?): GasStation? {
        if (result?.gasStations != null && result.gasStations.isNotEmpty()) {
            val gasStationAd = getGasSRPAds(result.businessSRPAds as Queue<GasStation>?)
            if (gasStationAd != null) {
                try {
                    val tempAd = gasStationAd.clone() as GasStation
                    val impressionId = UUID.randomUUID().toString()
                    val impression = gasStationAd.impression.clone() as BusinessImpression
                    impression.impressionId = impressionId
                    tempAd.impression = impression
                    return tempAd
                } catch (e: CloneNotSupportedException) {
                    e.printStackTrace()
                }
            }
        }
        return null
    }

    /**
     * Joins the selected filters, skipping any whose key contains "Open Now". For example, filters
     * Rating/4 and Price/2 give "Rating:4,Price:2," and then "Rating:4,Price:2" once the trailing
     * comma is removed. With no filters the result is "". The order follows the map's iteration
     * order.
     */
    private fun generateFilterRefinements(): String {
        val stringRefinement = StringBuilder()
        for (filterInfo in mSearchParameters.mSelectedFilters.values) {
            if (!filterInfo.key.contains("Open Now")) {
                val temp = String.format("%s:%s,", filterInfo.key, filterInfo.value)
                stringRefinement.append(temp)
            }
        }
        val lastIndex = stringRefinement.lastIndexOf(",")
        if (lastIndex > 0) {
            stringRefinement.deleteCharAt(lastIndex)
        }
        return stringRefinement.toString()
    }

    /**
     * Builds the base URI, then "city-state/" if a location exists, then the search term. For
     * example, base + "Austin-TX/plumbers".
     */
    private fun getAppindexingUrl(location: Location?): String {
        val uri = mContext.getString(R.string.google_appindexing_uri)
        val appindexingUri = StringBuilder(uri)
        location?.let {
            appindexingUri.append(it.city)
            appindexingUri.append("-")
            appindexingUri.append(it.state)
            appindexingUri.append("/")
        }
        appindexingUri.append(mSearchParameters.searchTerm)
        return appindexingUri.toString()
    }

    /**
     * Polls while more than one ad remains and only peeks at the last one, so the last ad is
     * reused. A queue A,B,C gives A, B, C, C, C…
     */
    private fun getBusinessSRPAds(): Business? {
        mBusinessSRPAds?.let {
            if (it.size > 0) {
                return if (it.size > 1) it.poll() else it.peek()
            }
        }
        return null
    }

    private fun getGasSRPAds(queue: Queue<GasStation>?): GasStation? {
        if (queue != null && queue.size > 0) {
            return if (queue.size > 1) queue.poll() else queue.peek()
        }
        return null
    }

    /**
     * Marks as selected each slim filter whose value matches actionType (ignoring case), keyed by
     * its label. With a non-empty actionType, the result must carry a syndicationExtra.
     */
    private fun setSelectedFilter(result: BusinessSearchResult) {
        if (!TextUtils.isEmpty(mSearchParameters.actionType)) {
            val filter = result.syndicationExtra!!.slimFilters
            val filterSize = filter.size
            for (i in 0 until filterSize) {
                val filterInfo = filter[i]
                if (filterInfo.value.equals(mSearchParameters.actionType, ignoreCase = true)) {
                    mSearchParameters.mSelectedFilters[filterInfo.label] = filterInfo
                }
            }
        }
    }

    /**
     * Resets the list state so the next business page counts as a new search. mSyndicationExtra
     * and the ad queue stay until that page replaces them.
     */
    fun clearListAndMapData() {
        mIsNewSearch = true
        mSrpListItems.clear()
        mBusinesses?.clear()
        mGasStations?.clear()
        mAddMoreListItems.clear()
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The offset is totalDownloaded when paging and 0 for a new search or before any extra exists.
     * Refinements are rebuilt from the current filters on every call. The constructor listener
     * must be non-null when isNewSearch is true.
     */
    fun downloadSrpData(isMapView: Boolean, isNewSearch: Boolean) {
        val offset = if (mSyndicationExtra != null && !isNewSearch) mSyndicationExtra!!.totalDownloaded else 0
        mSearchParameters.filterRefinements = generateFilterRefinements()
        mSrpViewImpl.runTaskSrpDownload(mSearchParameters, isMapView, this, offset)
        if (isNewSearch) mViewModelListener!!.onStartLoading()
    }

    /**
     * Title is the search term with its first letter in upper case, plus " - city, state" when a
     * session location exists. For example, "pizza" becomes "Pizza - Austin, TX", or "Pizza - TX"
     * with an empty city. The search term must be non-empty, because setCharAt(0) needs a first
     * character.
     */
    fun getAppindexingAction(): Action {
        val actionTitleSb = StringBuilder(mSearchParameters.searchTerm)
        actionTitleSb.setCharAt(0, Character.toUpperCase(actionTitleSb[0]))
        val location = Data.appSession().location
        location?.let {
            actionTitleSb.append(" - ")
            if (!TextUtils.isEmpty(location.city)) {
                actionTitleSb.append(it.city)
                actionTitleSb.append(", ")
            }
            actionTitleSb.append(it.state)
        }
        return Actions.newView(actionTitleSb.toString(), getAppindexingUrl(location))
    }

    /**
     * Counts pages of 10 and returns 0 while the list is empty. 30 downloaded gives 3. 25
     * downloaded gives 2, or 3 once totalAvailable equals totalDownloaded, because the partial
     * last page is then counted.
     */
    fun getCurrentPageNumber(): Int {
        var pageNumber = 0
        if (mSrpListItems.size > 0) {
            pageNumber = mSyndicationExtra!!.totalDownloaded / 10
            if (mSyndicationExtra!!.totalDownloaded == mSyndicationExtra!!.totalAvailable) {
                if (mSyndicationExtra!!.totalDownloaded % 10 > 0) pageNumber++
            }
        }
        return pageNumber
    }

    /**
     * Resolves the manual location before downloading, always from offset 0.
     */
    fun getLocationAndDownloadSrpData(isMapView: Boolean, showLoading: Boolean) {
        mSrpViewImpl.runTaskEnterManualLocation(mSearchParameters, isMapView, this, 0)
        if (showLoading) mViewModelListener!!.onStartLoading()
    }

    /**
     * True for any blob that is none of the eight listed ad, footer, legal, progress or gas kinds.
     */
    fun isBusinessListing(blob: DataBlob): Boolean {
        return blob !is AdMPL
                && blob !is AdPPC
                && blob !is AdPMP
                && blob !is AddBusiness
                && blob !is ListProgressBar
                && blob !is BusinessLegal
                && blob !is GasStation
                && blob !is GasSrpFooter
    }

    fun isResultRestaurant(): Boolean {
        return mSyndicationExtra != null && mSyndicationExtra!!.isRestaurant
    }

    override fun onBusinessListingsDownloadSuccessful(result: BusinessSearchResult?) {
        var firstAdPosition = 0
        // An empty new search shows zero state 4 and clears the filtered flag; an empty later page
        // changes nothing apart from the page-view log at the end.
        if (result?.businesses == null || result.businesses.isEmpty()) {
            if (mIsNewSearch) {
                mViewModelListener!!.onZeroState(4)
                if (mSearchParameters.isFilteredSearch) {
                    mSearchParameters.isFilteredSearch = false
                }
            }
        } else {
            setSelectedFilter(result)
            SRPLogging.setMListItemSize(result.businesses.size)
            mViewModelListener!!.onFinishLoading()

            mAddMoreListItems.clear()

            // First-page setup: the disclaimer row takes precedence, otherwise the gas suggestion
            // bar, otherwise did-you-mean. The ad queue is replaced and a leading ad is placed
            // before the listings.
            if (mSyndicationExtra == null || mIsNewSearch) {
                mSyndicationExtra = result.syndicationExtra
                mShowTopRecommendedBar = result.showTopRecommended
                if (mSyndicationExtra != null) {
                    if (mSearchParameters.isVoiceSearch) {
                        if (!TextUtils.isEmpty(mSyndicationExtra!!.searchedTerm)) {
                            mSearchParameters.searchTerm = mSyndicationExtra!!.searchedTerm
                        }
                    }
                    if (mSyndicationExtra!!.showSearchDisclaimer) {
                        mAddMoreListItems.add(BusinessLegal())
                    } else {
                        if (mSyndicationExtra!!.gasPrices) {
                            mSrpViewImpl.runTaskShowNearbyGasSuggestionBar(mViewModelListener)
                        } else if (!TextUtils.isEmpty(mSyndicationExtra!!.didYouMean)) {
                            mSrpViewImpl.runTaskShowDidYouMean(mSyndicationExtra!!.didYouMean, mViewModelListener)
                        }
                    }
                }
                mBusinessSRPAds = if (result.m_businessSRPAds != null && result.m_businessSRPAds.size > 0) result.m_businessSRPAds as Queue<Business> else null
                val business = appendAd(result)
                if (business != null) {
                    mAddMoreListItems.add(business)
                    mTrackingNewItemList.add(business)
                    // Counts the ads added for this page; the count is passed to impression
                    // logging.
                    firstAdPosition++
                }
            }

            mAddMoreListItems.addAll(listOf(*result.businesses))
            mTrackingNewItemList.addAll(listOf(*result.businesses))

            val totalShown = result.businesses.size

            // Relies on mSyndicationExtra having been set by this page or an earlier one.
            mSyndicationExtra!!.totalDownloaded += totalShown
            // check totalAvailable set to totalDownloaded if pagination return < 10
            if (totalShown < 10) {
                // For example, 7 listings after 20 makes totalDownloaded and totalAvailable both
                // 27, which marks the end of paging.
                mSyndicationExtra!!.totalAvailable = mSyndicationExtra!!.totalDownloaded
            }
            // append add business
            if (mSyndicationExtra!!.totalDownloaded % 40 == 0) {
                // With pages of 10, totalDownloaded reaches 40, 80 and so on after every fourth
                // page, and each time an add-business row is appended.
                mSrpViewImpl.appendAddBusiness(result, mAddMoreListItems, mSearchParameters.isTopRatedSrp)
            }

            if (result.businesses.size > 2) {
                // Only pages with more than two businesses get a trailing ad.
                val trailingAd = appendAd(result)
                if (trailingAd != null) {
                    mAddMoreListItems.add(trailingAd)
                    mTrackingNewItemList.add(trailingAd)
                    firstAdPosition++
                }
            }

            if (mAddMoreListItems.size > 0) mSrpListItems.addAll(mAddMoreListItems)

            // Sent only for a new search; the search term must be non-null here.
            if (mIsNewSearch) FirebaseAnalyticsHelper.getInstance(mContext)!!.eventPerformSearch(result, mSearchParameters.searchTerm!!, mSearchParameters.isAutoSuggestSearch)

            if (mSrpUpdateListViewListener != null) {
                // Sends only this page's rows, not the whole list.
                mSrpViewImpl.runTaskUpdateList(mSrpUpdateListViewListener, mAddMoreListItems)
            }

            mRequestId = result.requestId

            // Runs after totalDownloaded is updated, so the page number includes this page.
            SRPLogging.loggingImpression(mContext, mTrackingNewItemList, firstAdPosition, mRequestId, getCurrentPageNumber())
            mTrackingNewItemList.clear()

            mSearchParameters.isFilteredSearch = false
        }
        // Logged for every business callback, including empty ones.
        SRPLogging.loggingPageViews(mContext, this, mRequestId)
    }

    /**
     * A gas result replaces the whole list and tracking list; an empty result changes nothing and
     * shows no zero state.
     */
    override fun onGasListingsDownloadSuccessful(result: GasPricesResult?) {
        var firstAdPosition = 0
        if (result?.gasStations != null && result.gasStations.size > 0) {
            mViewModelListener!!.onFinishLoading()
            result.getGasStationsSorted()
            mSrpListItems.clear()
            mTrackingNewItemList.clear()
            mSrpListItems.addAll(listOf(*result.gasStations))
            mTrackingNewItemList.addAll(listOf(*result.gasStations))

            // Ads go at indices 6, 13, 20… of the growing list. With 14 stations: an ad at 6 makes
            // 15 rows, an ad at 13 makes 16, and 20 stops the loop. A missing ad still advances
            // the index by 7. Both lists start with the same stations and get the same inserts, so
            // their indices stay aligned.
            var adPosition = 6
            while (adPosition < mSrpListItems.size) {
                val ad = appendAd(result)
                if (ad != null) {
                    mSrpListItems.add(adPosition, ad)
                    mTrackingNewItemList.add(adPosition, ad)
                    firstAdPosition++
                }
                adPosition += 7
            }

            if (mIsNewSearch) FirebaseAnalyticsHelper.getInstance(mContext)!!.eventPerformGasSearch(result, mSearchParameters.searchTerm, mSearchParameters.isAutoSuggestSearch)

            if (mSrpUpdateListViewListener != null) {
                mSrpViewImpl.runTaskUpdateList(mSrpUpdateListViewListener, mSrpListItems)
            }
            val requestId = result.requestId
            SRPLogging.loggingImpression(mContext, mTrackingNewItemList, firstAdPosition, requestId, 0)
        }
    }

    /**
     * The constructor listener must be non-null here.
     */
    override fun onListingsDownloadFailed(errorCode: Int) {
        mViewModelListener!!.onZeroState(errorCode)
    }

    /**
     * The location argument is not used; the method clears the lists and starts a new map-view
     * download.
     */
    override fun onReverseGeoLocationFound(location: Location?) {
        clearListAndMapData()
        downloadSrpData(true, true)
    }

    /**
     * Must run before any download, since every task reads these parameters. srpType 2 marks the
     * session as a gas search and applies GasGrade when present. Action and sort are set only when
     * those extras exist. The filled parameters are then shared with SRPLogging.
     */
    fun parseIntent(intent: Intent) {
        mSearchParameters.mIsMapView = false
        mSearchParameters.searchTerm = intent.getStringExtra("searchTerm")
        mSearchParameters.isVoiceSearch = intent.getBooleanExtra("isVoiceSearch", false)
        mSearchParameters.downloadAds = intent.getBooleanExtra("downloadAds", true)
        mSearchParameters.chainId = intent.getStringExtra("chainId")
        mSearchParameters.chainSearchRadius = intent.getStringExtra("searchRadius")
        mSearchParameters.chainMyBookLocation = intent.getParcelableExtra("chainMyBookLocation")
        mSearchParameters.isCategorySearch = intent.getBooleanExtra("isCategorySearch", false)
        mSearchParameters.chainNearByCategory = intent.getStringExtra("nearbyCategory")
        mSearchParameters.restaurantFilter = intent.getParcelableExtra("restaurantFilter")
        mSearchParameters.restaurantType = intent.getStringExtra("restaurantType")
        mSearchParameters.isMenuSearch = intent.getBooleanExtra("isMenuSearch", false)
        mSearchParameters.searchLocation = intent.getParcelableExtra("location")
        mSearchParameters.topRatedCategory = intent.getStringExtra("topRatedCategory")
        mSearchParameters.isTopRatedSrp = !TextUtils.isEmpty(mSearchParameters.topRatedCategory)
        mSearchParameters.srpType = intent.getIntExtra("srpType", 0)
        if (mSearchParameters.srpType == 2) {
            Data.srpSession().setGasSrp(true)
            val param = intent.getStringExtra("GasGrade")
            if (!TextUtils.isEmpty(param)) mSearchParameters.setGasGrade(param!!)
        } else {
            Data.srpSession().setGasSrp(false)
        }
        if (intent.hasExtra("action")) mSearchParameters.actionType = intent.getStringExtra("action")!!
        if (intent.hasExtra("sort")) mSearchParameters.setSortType(intent.getStringExtra("sort")!!)
        mSearchParameters.searchTypeId = intent.getStringExtra("searchTypeId")
        mSearchParameters.isChainFromMybook = intent.getBooleanExtra("chainFromMyBook", false)
        mSearchParameters.isBackEnabled = intent.getBooleanExtra("isBackEnabled", false)
        mSearchParameters.loggingProp7 = intent.getStringExtra("loggingProp7")
        mSearchParameters.isAutoSuggestSearch = intent.getBooleanExtra("IsAutoSuggestSearch", false)
        SRPLogging.setMSearchParameters(mSearchParameters)
    }

    /**
     * The reverse-geolocation callback, onReverseGeoLocationFound, clears the data and downloads
     * again.
     */
    fun redoSearchOnMap(lng: LatLng?) {
        mIsNewSearch = true
        mSrpViewImpl.runTaskReverseGeoLocation(lng, this)
    }

    fun setUpdateListViewListener(srpUpdateListViewListener: SrpViewModelListener?) {
        mSrpUpdateListViewListener = srpUpdateListViewListener
    }

    /**
     * Writes the extra, a 1/0 byte for the top-recommended bar, a presence byte and then the list;
     * a reader must use the same order.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeValue(mSyndicationExtra)
        dest.writeByte((if (mShowTopRecommendedBar) 1 else 0).toByte())
        if (mSrpListItems == null) {
            dest.writeByte(0.toByte())
        } else {
            dest.writeByte(1.toByte())
            dest.writeList(mSrpListItems)
        }
    }

    companion object {

    }
}
