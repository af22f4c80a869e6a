/*
 * Drives the search-results screen's background work: starting and cancelling listing downloads,
 * My Book add and remove, reverse geocoding, call tracking, and dialogs, toasts and list updates.
 * The public runTask* methods pack their arguments into untyped vararg arrays tagged with an
 * integer task code. runTask switches on that code to a private worker that casts the arguments
 * back by position, so the order each runTask* method passes must match what its worker reads.
 * Listing downloads run through a single Future on the injected executor, so starting a new one
 * cancels the previous one, and results or numeric failure codes go back to an
 * SrpDownloadListener. Other work is handed to execBG or execUI from TasksUtils, and outcomes are
 * shared through the Data sessions and YPBroadcast.
 */
package com.pelnonix.android.ypmobile.srp

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.text.TextUtils

import com.google.android.gms.maps.model.LatLng
import com.pelnonix.android.data.DataBlob
import com.pelnonix.android.task.ActivityResultTask
import com.pelnonix.android.task.DialogTask
import com.pelnonix.android.task.SelfTask
import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.YPBroadcast
import com.pelnonix.android.ypmobile.data.AddBusiness
import com.pelnonix.android.ypmobile.data.Business
import com.pelnonix.android.ypmobile.data.BusinessSearchResult
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.data.Location
import com.pelnonix.android.ypmobile.data.YPUserAction
import com.pelnonix.android.ypmobile.dialog.EnterManualLocationDialog
import com.pelnonix.android.ypmobile.dialog.MyBookDeleteBusinessDialog2
import com.pelnonix.android.ypmobile.dialog.RateTheAppDialog
import com.pelnonix.android.ypmobile.exception.HttpTaskResponseException
import com.pelnonix.android.ypmobile.intent.SearchIntent
import com.pelnonix.android.ypmobile.srp.listeners.ReverseGeoLocationListener
import com.pelnonix.android.ypmobile.srp.listeners.SrpDownloadListener
import com.pelnonix.android.ypmobile.srp.listeners.SrpViewModelListener
import com.pelnonix.android.ypmobile.task.BusinessSearchTask
import com.pelnonix.android.ypmobile.task.GasPriceTask
import com.pelnonix.android.ypmobile.task.GoogleReverseGeoTask
import com.pelnonix.android.ypmobile.task.PhoneCallTrackingTask
import com.pelnonix.android.ypmobile.task.favorite.FavoriteBusinessesAddTask
import com.pelnonix.android.ypmobile.task.favorite.FavoriteBusinessesDeleteTask
import com.pelnonix.android.ypmobile.util.BuildUtil
import com.pelnonix.android.ypmobile.util.RateMeDialogUtil
import com.pelnonix.android.ypmobile.util.TasksUtils
import com.pelnonix.android.ypmobile.util.ToastUtil
import com.pelnonix.android.ypmobile.util.UIUtil

import java.io.IOException
import java.net.UnknownHostException
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future

/**
 * Several workers cast the held Context to Activity to show dialogs, await activity results or
 * finish, so those paths need an Activity context.
 */
class SRPViewImpl(private val mContext: Context) : TasksUtils() {

    /**
     * Holds only the latest listing download. runTaskSrpDownload cancels it with interruption
     * before submitting a new one, and the download workers check the interrupt flag so they can
     * drop stale results.
     */
    private var mSrpDownloadTask: Future<*>? = null
    /**
     * This is null when the one-argument constructor is used. runTaskSrpDownload dereferences it
     * with !!, so starting downloads needs the two-argument constructor.
     */
    private var mExecutor: ExecutorService? = null

    companion object {
        /**
         * Static and shared by all instances, it records the parameters of the most recent
         * download request. runTaskSrpDownload sets it, and downloadGasSrp sets it again.
         */
        @JvmField
        var srpSearchParameters: SearchParameters? = null
    }


    constructor(context: Context, executor: ExecutorService) : this(context) {
        mExecutor = executor
    }


    /**
     * Dispatches by task code, and each worker reads args by position. Any exception, including a
     * failed cast from a mismatched argument list, is printed and swallowed here, so listeners get
     * no callback in that case. Codes not listed fall through to TasksUtils.
     */
    override fun runTask(taskType: Int, vararg args: Any?) {
        try {
            when (taskType) {
                0 -> {

                    // Code 0 serves both download kinds: gas parameters go to the gas worker and
                    // everything else to the business worker, and both receive the same four
                    // arguments.
                    val searchParameters = args[0] as SearchParameters
                    if (searchParameters.isGasSrp()) {
                        downloadGasSrp(*args)
                    } else {
                        downloadBusinessSRP(*args)
                    }
                }
                2 -> updateListView(*args)
                3 -> deleteBusinessFromMybook(*args)
                4 -> addBusinessToMybook(*args)
                5 -> showToast(*args)
                6 -> showRateMePopUp()
                7 -> getReverseGeoLocation(*args)
                8 -> showDidYouMeanView(*args)
                9 -> showNearbyGasSuggestionBar(*args)
                50 -> uploadCallTracking(*args)
                2000 -> enterManualLocation(*args)
                else -> super.runTask(taskType, *args)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * Because the running download is cancelled before the new one is submitted, a rapid second
     * search or a fetch-more replaces the first. The cancelled worker returns quietly when it sees
     * the interrupt after its request completes.
     */
    fun runTaskSrpDownload(
        searchParameters: SearchParameters,
        isFetchMore: Boolean,
        listener: SrpDownloadListener?,
        offset: Int
    ) {

        if (mSrpDownloadTask != null) {
            mSrpDownloadTask!!.cancel(true)
            mSrpDownloadTask = null
        }

        // Set before submission, so other code sees the new parameters while the download is still
        // running.
        srpSearchParameters = searchParameters

        // The argument order here (parameters, fetch-more flag, listener, offset) is what
        // downloadBusinessSRP reads as args[0] to args[3]; downloadGasSrp uses only args[0] and
        // args[2].
        mSrpDownloadTask = mExecutor!!.submit(
            SelfTask(
                this,
                0,
                searchParameters,
                isFetchMore,
                listener,
                offset
            ) as Callable<*>
        )


    }

    /**
     * Code 2 routes to updateListView, which casts the list back to List<DataBlob>.
     */
    fun runTaskUpdateList(listener: SrpViewModelListener?, list: List<DataBlob>?) {
        execUI(2, listener, list)
    }

    fun runTaskUploadCallTracking(business: Business) {
        // Sends the phone number and the ypId, which uploadCallTracking reads as args[0] and
        // args[1].
        execBG(
            50,
            business.phone,
            business.impression.ypId
        )
    }

    /**
     * The position is carried through to the My Book broadcasts so receivers can find the affected
     * row.
     */
    fun runTaskRemoveFromMyBook(business: Business?, position: Int) {
        execBG(3, business, position)
    }

    fun runTaskAddToMyBook(business: Business?, position: Int) {
        execBG(4, business, position)
    }

    fun runTaskShowToast(message: String?) {
        execUI(5, message)
    }

    fun runTaskShowRateMePopup() {
        // The popup is queued only when RateMeDialogUtil allows it, and showRateMePopUp adds its
        // own check for a dialog already on screen.
        if (RateMeDialogUtil.showRateMeDialog()) {
            execBG(6)
        }
    }

    fun runTaskEnterManualLocation(
        searchParameters: SearchParameters?,
        isFetchMore: Boolean,
        listener: SrpDownloadListener?,
        offset: Int
    ) {
        // Uses the same argument order as runTaskSrpDownload, so enterManualLocation can pass the
        // values straight into a new download once a location is chosen.
        execBG(
            2000,
            searchParameters,
            isFetchMore,
            listener,
            offset
        )
    }

    fun runTaskReverseGeoLocation(latLng: LatLng?, listener: ReverseGeoLocationListener?) {
        execBG(7, latLng, listener)
    }

    fun runTaskShowDidYouMean(didYouMeanString: String?, listener: SrpViewModelListener?) {
        execUI(8, didYouMeanString, listener)
    }

    fun runTaskShowNearbyGasSuggestionBar(listener: SrpViewModelListener?) {
        execUI(9, listener)
    }

    /**
     * This is private so that access is forced to go through [runTaskSrpDownload]
     * This way the correct fields are set.
     */
    private fun downloadBusinessSRP(vararg args: Any?) {
        // An explicit search location takes precedence over the session's current location.
        var location: Location?
        val param = args[0] as SearchParameters
        location = if (param.searchLocation != null) {
            param.searchLocation
        } else {
            Data.appSession().location
        }

        val isFetchMore = args[1] as Boolean
        val listener = args[2] as SrpDownloadListener
        val offset = args[3] as Int

        // Voice searches may proceed without a location; any other search without one fails with
        // code 3.
        if (location == null && !param.isVoiceSearch) {
            // no location
            listener.onListingsDownloadFailed(3)
        } else {
            val task = BusinessSearchTask(
                mContext,
                param.isVoiceSearch,
                param.recordHistory(),
                isFetchMore,
                !param.isTopRatedSrp
            )
            val requestId = UUID.randomUUID().toString()
            // Exactly one of category, chain or term search is configured. Top-rated chain
            // requests skip the chain branch and fall through to a term search.
            if (param.isCategorySearch) {
                val category = param.searchTerm
                task.setSearchCategory(convertCategoryToSearchTerm(category!!))
            } else if (param.isChainSearch() && !param.isTopRatedSrp) {
                task.setChainSearch(param.chainId, param.chainSearchRadius)
            } else {
                val searchTerm: String? = if (param.isMenuSearch) {
                    task.setMenuSearch(true)
                    param.searchTerm
                } else {
                    // After leaving a menu search, the previous lastSearchTerm is reused, or
                    // "Restaurants" if none is stored.
                    if (param.wasMenuSearch) {
                        if (!TextUtils.isEmpty(Data.srpSession().lastSearchTerm)) Data.srpSession().lastSearchTerm else "Restaurants"
                    } else {
                        param.searchTerm
                    }
                }
                task.setSearchTerm(searchTerm)
            }
            val chainMyBookLocation = param.chainMyBookLocation
            // Location precedence is a chain My Book location (except for top-rated), then the
            // resolved location, then a fixed text location that is reached only by a voice search
            // with no location.
            if (chainMyBookLocation != null && !param.isTopRatedSrp) {
                task.setLocation(chainMyBookLocation)
            } else if (location == null) {
                task.setLocation("Los angeles ca")
            } else {
                task.setLocation(location)
            }
            task.setRequestId(requestId)
            task.setSort(param.sortType)

            // The open-now flag is sent only when it is set.
            if (param.isOpenNow) {
                task.setOpenNowBusiness(param.isOpenNow)
            }
            // Pages are fixed at 10 results, and the caller's offset selects the page.
            task.setLimit(10)
            task.setOffset(offset)
            task.setFilterRefinements(param.filterRefinements)
            // Restaurant searches send the restaurant filter. Other searches send the deals flag
            // and allow closed businesses unless open-now was requested.
            if (param.isRestaurantSearch()) {
                task.setRestaurantFilter(param.restaurantFilter)
            } else {
                task.setDealsOnly(param.dealsOnly)
                task.setAllowClosedBusiness(!param.isOpenNow)
            }
            if (!TextUtils.isEmpty(param.actionType)) {
                task.setFilterAction(param.actionType)
            }
            val user = Data.appSession().user
            // The access token is attached only for a signed-in user.
            if (user != null && user.isSignedInToYP()) {
                val accessToken = user.accessToken
                task.setAccessToken(accessToken)
            }
            if (param.searchTypeId != null) {
                task.setSearchTypeId(param.searchTypeId)
            }


            try {
                var resp = task.execute()
                // We have finished task
                if (Thread.interrupted()) {
                    return  // Simple cancel
                }

                // The results location is recorded only when a real location was used, not when
                // the text fallback was sent.
                if (location != null) {
                    Data.srpSession().setCurrentSearchResultsLocation(
                        location.latitude,
                        location.longitude
                    )
                }
                listener.onBusinessListingsDownloadSuccessful(resp)
                // Menu searches leave lastSearchTerm unchanged, so the wasMenuSearch branch above
                // can restore the term used before the menu search. Their own term is stored in
                // lastNoneMenuRestaurantSearchTerm.
                if (!param.isMenuSearch) {
                    Data.srpSession().lastSearchTerm = param.searchTerm
                } else {
                    Data.srpSession().lastNoneMenuRestaurantSearchTerm = param.searchTerm
                }
            } catch (ex: UnknownHostException) {
                // no network connection
                listener.onListingsDownloadFailed(1)

            } catch (exception: HttpTaskResponseException) {
                // An HTTP error response is reported as a success with a null result rather than
                // as a failure code. The codes that are sent are 1 for an unknown host and 2 for
                // anything else.
                listener.onBusinessListingsDownloadSuccessful(null)
            } catch (e: Exception) {
                // unknown error
                listener.onListingsDownloadFailed(2)
                e.printStackTrace()
            }

        }
    }

    /**
     * Only categories starting with "All " (case-sensitive) are rewritten; others are returned
     * unchanged. For example, "All Arts/Crafts" becomes "Arts/Crafts", then "Arts and Crafts",
     * then "Arts_and_Crafts", then "browse_arts_and_crafts". The slash is replaced before the
     * spaces, so the spaces it inserts also become underscores, while "&" becomes "and" without
     * added spaces, so "All Bars & Pubs" gives "browse_bars_and_pubs".
     */
    private fun convertCategoryToSearchTerm(category: String): String {
        var category = category
        val prefix = "All "
        val len = prefix.length

        if (category.regionMatches(0, prefix, 0, len)) {

            category = category.substring(len)
            category = category.replace("&", "and")
            category = category.replace("/", " and ")
            category = category.replace(" ", "_")
            // Locale.ROOT keeps the lowercasing independent of the device language.
            category = category.lowercase(Locale.ROOT)
            category = "browse_$category"
        }

        return category
    }

    /**
     * This is private so that access is forced to go through [runTaskSrpDownload]
     * This way the correct fields are set.
     */
    private fun downloadGasSrp(vararg args: Any?) {
        var location: Location?
        val param = args[0] as SearchParameters
        // Set again here so the shared parameters match the gas request.
        srpSearchParameters = param
        location = if (param.searchLocation != null) {
            param.searchLocation
        } else {
            Data.appSession().location
        }

        val listener = args[2] as SrpDownloadListener

        // Unlike the business search, there is no voice-search exception: any gas search without a
        // location fails with code 3.
        if (location == null) {
            // no location
            val error = 3
            listener.onListingsDownloadFailed(error)
        } else {

            val task = GasPriceTask(mContext, param)

            task.setLocation(location)
            // The sort order comes from the user's saved gas setting, not from the search
            // parameters.
            task.setSort(Data.userSettings().gasSort().get())
            task.setGasGrade(param.getGasGrade())
            try {
                var resp = task.execute()


                // We have finished task
                if (Thread.interrupted()) {
                    return  // Simple cancel
                }

                // The result, location and term are stored before the empty check, so they are
                // kept even when the listener then receives code 4.
                Data.srpSession().gasResult = resp
                Data.srpSession().setCurrentSearchResultsLocation(
                    location!!.latitude,
                    location.longitude
                )
                Data.srpSession().lastSearchTerm = mContext.getString(R.string.gas_stations)


                var list = resp.gasStations
                // A null or empty station list is reported as failure code 4 rather than as an
                // empty success.
                if (list == null || list.size == 0) {
                    // no gas stations found
                    listener.onListingsDownloadFailed(4)
                } else {
                    listener.onGasListingsDownloadSuccessful(resp)
                }
            } catch (ex: UnknownHostException) {

                // no network connection
                listener.onListingsDownloadFailed(1)

            } catch (e: Exception) {

                // unknown error
                listener.onListingsDownloadFailed(2)
                e.printStackTrace()
            }

        }
    }


    /**
     * Appends one AddBusiness row after a non-empty page of businesses unless hidden; a null
     * result or an empty list adds nothing. The list is cast to MutableList<Any> so the marker can
     * be added to a list whose element type is unknown.
     */
    fun appendAddBusiness(
        result: BusinessSearchResult?,
        mSrpListItems: MutableList<*>,
        hideAddBusiness: Boolean
    ) {
        if (result?.businesses != null && result.businesses.size != 0 && !hideAddBusiness) {
            (mSrpListItems as MutableList<Any>).add(AddBusiness())
        }
    }

    /**
     * Runs the add request, then copies the collections parsed from the response onto the caller's
     * Business so the shown object reflects the save. The session update and broadcasts happen
     * only after the request and parsing succeed. Any failure shows a generic error dialog and
     * leaves the business unchanged.
     */
    private fun addBusinessToMybook(vararg args: Any?) {
        val business = args[0] as Business
        val position = args[1] as Int
        try {
            val task = FavoriteBusinessesAddTask(mContext)
            task.setBusiness(business)
            val resp = task.execute()
            // update collection name
            val savedBusiness = Business.parse(resp)
            business.collections = savedBusiness.collections
            business.inMyBook = true
            Data.mipSession().setMyBookBusinessAdded(business.impression.ypId)
            // Broadcasts the specific addition with its list position before the general My Book
            // change.
            YPBroadcast.myBookBusinessAdded(mContext, business, position)
            YPBroadcast.myBookChanged(mContext)
            // Goes through task code 5 rather than calling showToast directly.
            runTaskShowToast(UIUtil.formatMybookAdded(business.collections).toString())
        } catch (e: Exception) {
            showMessageDialog("Error. Please try again.")
            e.printStackTrace()
        }
    }

    private fun deleteBusinessFromMybook(vararg args: Any?) {
        try {
            val business = args[0] as Business
            val position = args[1] as Int


            // The delete needs confirmation first; any answer other than the positive button stops
            // before the request is sent.
            val deleteDialog = DialogTask(mContext as Activity)
            deleteDialog.setDialog(MyBookDeleteBusinessDialog2::class.java)
            val resp = deleteDialog.execute()
            if (resp != DialogInterface.BUTTON_POSITIVE) {
                return
            }
            val task = FavoriteBusinessesDeleteTask(mContext)
            task.setYpid(business.impression.ypId)
            task.execute()

            // Local state is cleared only after the delete request returns without throwing.
            business.inMyBook = false
            business.collections = null
            YPBroadcast.myBookBusinessRemoved(mContext, business, position)
            YPBroadcast.myBookChanged(mContext)
            runTaskShowToast(UIUtil.formatMybookRemoved(business).toString())

        } catch (e: IOException) {
            // IOException is caught before the general handler so that network problems get their
            // own message.
            showMessageDialog("Uh oh. Minor network issue.")
            e.printStackTrace()
        } catch (e: Exception) {
            showMessageDialog("Error. Please try again.")
            e.printStackTrace()
        }

    }

    private fun updateListView(vararg args: Any?) {
        val listener = args[0] as SrpViewModelListener
        val list = args[1] as List<DataBlob>
        listener.onUpdateListView(list)
    }

    private fun showToast(vararg args: Any?) {
        // TextUtils.isEmpty already covers null; the explicit null check lets Kotlin treat message
        // as non-null. The toast is shown for 3500 ms.
        val message = args[0] as String?
        if (!TextUtils.isEmpty(message) && message != null) {
            ToastUtil(mContext).showCustomMessage(message, 3500L)
        }
    }

    private fun showRateMePopUp() {
        val dialogTask = DialogTask(mContext as Activity)
        // Does nothing if another dialog is already showing.
        if (dialogTask.isDialogInForeground) {
            return
        }
        try {
            dialogTask.setDialog(RateTheAppDialog::class.java)
            val response = dialogTask.execute()
            // The positive button opens the store page and records a rating, the negative button
            // records a refusal, and any other response records may-rate-later.
            when (response) {
                DialogInterface.BUTTON_POSITIVE -> {
                    run {
                        mContext.startActivity(
                            BuildUtil.getStoreIntent(
                                mContext,
                                mContext.packageName
                            )
                        )
                        Data.ypUserAction()
                            .addUserAction(
                                YPUserAction.ACTION_ID.YPUserActionRatedTheApp,
                                false,
                                false
                            )
                    }
                }
                DialogInterface.BUTTON_NEGATIVE -> {
                    run {
                        Data.ypUserAction()
                            .addUserAction(
                                YPUserAction.ACTION_ID.YPUserActionRefusedToRate,
                                false,
                                false
                            )
                    }
                }
                else -> {
                    run {
                        Data.ypUserAction()
                            .addUserAction(
                                YPUserAction.ACTION_ID.YPUserActionMayRateLater,
                                false,
                                false
                            )
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    private fun getReverseGeoLocation(vararg args: Any?) {
        val latLng = args[0] as LatLng
        val listener = args[1] as ReverseGeoLocationListener

        val task = GoogleReverseGeoTask(mContext);

        task.setLatitude(latLng.latitude)
        task.setLongitude(latLng.longitude)
        var location: Location? = null

        try {
            // location is assigned before fullName is set, so if only the address formatting
            // fails, the geocoded result is kept.
            var resp = task.execute();
            location = resp
            location.fullName =
                // city and state only
                UIUtil.formatAddress(
                    null,
                    location.city,
                    location.state,
                    null
                );
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // If geocoding failed, a placeholder Location named "Current Map Location" is used, so the
        // listener always receives a location.
        if (location == null) {
            location = Location()
            location.fullName = "Current Map Location"
        }
        // The requested coordinates overwrite whatever the geocoder returned, and the result
        // replaces the app session's location before the listener is notified.
        location.latitude = latLng.latitude
        location.longitude = latLng.longitude
        location.accurate = true
        location.source = 2
        Data.appSession().location = location

        listener.onReverseGeoLocationFound(location)


    }

    private fun showDidYouMeanView(vararg args: Any?) {
        val didYouMeanString = args[0] as String
        val listener = args[1] as SrpViewModelListener
        listener.showDidYouMeanMessage(didYouMeanString)
    }

    private fun showNearbyGasSuggestionBar(vararg args: Any?) {
        val listener = args[0] as SrpViewModelListener
        listener.showNearByGasSuggestionBar()
    }

    /**
     * Failures are only printed, and the caller gets no result either way.
     */
    private fun uploadCallTracking(vararg args: Any?) {
        val phoneNumber = args[0] as String
        val ypId = args[1] as String
        val task = PhoneCallTrackingTask(mContext)
        task.setPhoneNumber(phoneNumber)
        task.setYpId(ypId)
        try {
            task.execute()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun enterManualLocation(vararg args: Any?) {
        try {
            val searchParameters = args[0] as SearchParameters
            val isFetchMore = args[1] as Boolean
            val listener = args[2] as SrpDownloadListener
            val offset = args[3] as Int

            // Returns early, without starting a download, if a dialog is already showing.
            val dialogTask = DialogTask(mContext as Activity)
            if (dialogTask.isDialogInForeground) {
                return
            }
            dialogTask.setDialog(EnterManualLocationDialog::class.java)
            // The dialog's answer is not checked; the location search screen opens next
            // regardless.
            dialogTask.execute()

            val locationIntent = ActivityResultTask(mContext)
            val searchIntent = SearchIntent(mContext)
            searchIntent.setSearchTypeLocation()
            locationIntent.setIntent(searchIntent)
            val basicResponse = locationIntent.execute()
            // When a location is chosen, it is stored in the app session and the download restarts
            // with the original parameters, so the worker finds a session location unless the
            // parameters carry their own. A cancelled or empty result finishes the Activity.
            if (basicResponse.code == Activity.RESULT_OK && basicResponse.data != null) {
                val location = basicResponse.data!!.getParcelableExtra<Location>("location")
                Data.appSession().location = location
                runTaskSrpDownload(searchParameters, isFetchMore, listener, offset)
            } else {
                (mContext as Activity).finish()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }
}
