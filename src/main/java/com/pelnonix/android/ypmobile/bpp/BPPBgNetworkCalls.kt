/*
 * Runs the business-profile screen's network work (directions, short URL, notes, geocoding the
 * serving city, My Book add and remove, tracking calls) and stores the results in the BPPViewModel
 * tied to the activity's tab. Public methods pass an index, and sometimes arguments, to execBG.
 * runTask maps that index to a private task method. Each task reads the current business from the
 * view model, runs a task object's execute, writes results back and may notify mCallBack with a
 * result code. Exceptions are printed and swallowed, so a failed task leaves the model unchanged
 * and sends no callback.
 */
package com.pelnonix.android.ypmobile.bpp

import android.content.Context
import androidx.annotation.WorkerThread
import com.pelnonix.android.libhelper.google.AndroidPermissionManager
import com.pelnonix.android.util.AppUtil
import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.YPBroadcast
import com.pelnonix.android.ypmobile.data.Business
import com.pelnonix.android.ypmobile.data.BusinessNote
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.task.DirectionsTask
import com.pelnonix.android.ypmobile.task.GoogleGeoTask
import com.pelnonix.android.ypmobile.task.PhoneCallTrackingTask
import com.pelnonix.android.ypmobile.task.ShortUrlTask
import com.pelnonix.android.ypmobile.task.TripAdvisorTrackingTask
import com.pelnonix.android.ypmobile.task.favorite.FavoriteBusinessesAddTask
import com.pelnonix.android.ypmobile.task.favorite.FavoriteBusinessesDeleteTask
import com.pelnonix.android.ypmobile.task.favorite.FavoriteNotesGetTask
import com.pelnonix.android.ypmobile.util.TasksUtils
import java.io.File

class BPPBgNetworkCalls(
    private val mContext: Context,
    private val mCallBack: BPPDownloadListener?
) : TasksUtils() {
    /**
     * Casting mContext to BPPActivity means construction only works with that activity; its tabId
     * selects the view model shared with the screen, which every task reads the business from and
     * writes results into.
     */
    private val mBppViewModel: BPPViewModel = BPPViewModel.getInstance((mContext as BPPActivity).tabId)

    /**
     * runTask maps index 6 to runTaskMyBookDirectlyAdd.
     */
    fun addToMyBook() {
        execBG(6)
    }

    private fun downloadDirections(vararg digits: Any?) {
        var lat: Double
        var lng: Double
        // Passed coordinates must be two Doubles at positions 0 and 1; with no arguments the
        // destination is the view model's business.
        if (digits.isNotEmpty()) {
            lat = digits[0] as Double
            lng = digits[1] as Double
        } else {
            val business = mBppViewModel.business!!
            lat = business.latitude
            lng = business.longitude
        }
        // Without location permission and enabled location services, no request is made and no
        // callback fires.
        if (!AndroidPermissionManager.isLocationPermissionGranted(mContext)
            || !AppUtil.isLocationEnabled(mContext)
        ) {
            return
        }
        val deviceLocation = Data.appSession().lastDeviceLocation
        val startLat: Double
        val startLng: Double
        // The last device fix is preferred and the session location is the fallback; with neither,
        // the method returns quietly.
        if (deviceLocation == null) {
            val startingLocation = Data.appSession().location
            if (startingLocation == null) {
                return
            }
            startLat = startingLocation.latitude
            startLng = startingLocation.longitude
        } else {
            startLat = deviceLocation.latitude
            startLng = deviceLocation.longitude
        }
        val task = DirectionsTask(mContext)
        task.setStartLocation(startLat, startLng)
        task.setEndLocation(lat, lng)
        try {
            val data = task.execute()
            mBppViewModel.directionsData = data
            // Callback code 1 tells the listener that directionsData is filled; if execute throws,
            // the callback is skipped.
            if (mCallBack != null) {
                mCallBack.onDownloadSuccessful(1)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @WorkerThread
    private fun downloadShortUrl() {
        val task = ShortUrlTask(mContext)
        val business = mBppViewModel.business!!
        val impression = business.impression
        // The listing page address ends with the impression's ypId.
        task.setLongUrl("http://www.listings.example/listings/mip/" + impression?.ypId)
        try {
            val shortUrl = task.execute()
            // The short URL is only stored in the view model; no callback reports it.
            mBppViewModel.shortUrl = shortUrl
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Passes the destination as params to index 1, so downloadDirections takes its argument branch
     * instead of the business coordinates.
     */
    fun downloadDistanceData(lat: Double, lng: Double) {
        execBG(1, lat, lng)
    }

    @WorkerThread
    private fun runTaskDownloadNotes() {
        val business = mBppViewModel.business
        try {
            val task = FavoriteNotesGetTask(mContext)
            task.setYpid(business!!.impression!!.ypId)
            // The response is cached per listing as notes_<ypId> in the external cache directory.
            task.setCacheFile(File(mContext.externalCacheDir, "notes_" + business.impression!!.ypId))
            val rspObj = task.execute()
            val notes = rspObj.optJSONArray("notes")
            // A missing or empty notes array sets notes to null, so notes from an earlier load do
            // not linger.
            if (notes != null && notes.length() > 0) {
                mBppViewModel.setNotes(BusinessNote.parseArray(notes))
            } else mBppViewModel.setNotes(null)
            if (mCallBack != null) {
                mCallBack.onDownloadSuccessful(7)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @WorkerThread
    private fun runTaskGetServingCityLatLng() {
        val business = mBppViewModel.business
        val task = GoogleGeoTask(mContext)
        // The session's location wins over the business address; otherwise city "Austin" and state
        // "TX" give "Austin,TX", city alone gives "Austin", state alone gives "TX", and neither
        // ends the task without a request.
        val address: String = if (Data.appSession().location != null) {
            val location = Data.appSession().location!!
            String.format("%s,%s", location.city, location.state)
        } else {
            val city = business!!.city
            val state = business.state
            if (city != null && state != null) {
                String.format("%s,%s", city, state)
            } else if (city != null) {
                String.format("%s", city)
            } else if (state == null) {
                return
            } else String.format("%s", state)
        }
        task.setAddress(address)
        try {
            val location = task.execute()
            // Only the first geocoding result is used, and callback 8 fires only when it is
            // non-null.
            if (location != null && location[0] != null) {
                mBppViewModel.servingLocation = location[0]!!
                mCallBack!!.onDownloadSuccessful(8)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @WorkerThread
    private fun runTaskLoadTATrackingPixel() {
        val url = mContext.getString(R.string.ta_tracking_pixel_url)
        try {
            val task = TripAdvisorTrackingTask(url)
            task.execute()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @WorkerThread
    private fun runTaskMyBookDirectlyAdd() {
        val business = mBppViewModel.business
        try {
            val task = FavoriteBusinessesAddTask(mContext)
            task.setBusiness(business!!)
            val rspObj = task.execute()
            // The business is updated before callback 5 and the broadcast, so listeners see the
            // new inMyBook flag and the collections parsed from the add response.
            business.inMyBook = true
            business.collections = Business.parse(rspObj).collections
            mCallBack?.onDownloadSuccessful(5)
            YPBroadcast.myBookBusinessAdded(mContext, business, -1)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @WorkerThread
    private fun runTaskMyBookRemove() {
        val business = mBppViewModel.business
        try {
            val task = FavoriteBusinessesDeleteTask(mContext)
            task.setYpid(business!!.impression!!.ypId)
            task.execute()
            // The deletion is recorded in the mip session before callback 6 and the broadcast, so
            // listeners read the updated session.
            Data.mipSession().setMyBookBusinessDeleted(business.impression!!.ypId)
            mCallBack?.onDownloadSuccessful(6)
            YPBroadcast.myBookBusinessRemoved(mContext, business, -1)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @WorkerThread
    private fun runTaskUploadCallTracking() {
        val business = mBppViewModel.business
        val impression = business?.impression
        // Listings without a ypId are not tracked; this upload sends no callback.
        if (impression!!.ypId == null) {
            return
        }
        val task = PhoneCallTrackingTask(mContext)
        task.setPhoneNumber(business?.phone)
        task.setYpId(business?.impression!!.ypId)
        try {
            task.execute()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun downloadNotes() {
        execBG(7)
    }

    fun loadTripAdvisorTrackingPixel() {
        execBG(9)
    }

    /**
     * Queues index 11, whose task reports back with callback code 6 rather than 11.
     */
    fun removeFromMybook() {
        execBG(11)
    }

    fun uploadCallTracking() {
        execBG(8)
    }

    /**
     * Unknown indices go to TasksUtils.runTask; exceptions, including failed !! assertions inside
     * a task, are printed and swallowed here.
     */
    override fun runTask(index: Int, vararg params: Any?) {
        try {
            when (index) {
                1 -> downloadDirections(*params)
                6 -> runTaskMyBookDirectlyAdd()
                11 -> runTaskMyBookRemove()
                8 -> runTaskUploadCallTracking()
                9 -> runTaskLoadTATrackingPixel()
                3 -> downloadShortUrl()
                7 -> runTaskDownloadNotes()
                10 -> runTaskGetServingCityLatLng()
                else -> super.runTask(index, *params)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    companion object
}
