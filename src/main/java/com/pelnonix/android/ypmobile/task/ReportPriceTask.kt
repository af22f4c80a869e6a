/*
 * Posts a user's fuel price report to a fixed prices path through a SyndicationTask. Each setter
 * adds request params, and execute sends them and discards the JSON reply. The path is set in the
 * constructor, so setters may be called in any order before execute.
 */
package com.pelnonix.android.ypmobile.task

import android.content.Context

import com.pelnonix.android.task.Task
import com.pelnonix.android.ypmobile.data.AccessToken

import java.text.NumberFormat
import java.util.Locale

class ReportPriceTask(context: Context?) : Task<Void>() {

    private val mTask: SyndicationTask

    init {
        mTask = SyndicationTask(context)
        mTask.setPath("v2/fuel/prices")
        mTask.setRequestMethod("POST")
    }

    override fun execute(): Void? {
        // The parsed reply is ignored, and only a thrown exception tells the caller that the
        // report failed.
        mTask.execute()
        return null
    }

    fun setAccessToken(accessToken: AccessToken) {
        mTask.setParam("access_token", accessToken.token)
    }

    fun setDeviceLocation(lat: Double, lon: Double) {
        // Coordinates are sent under gps_lat and gps_lon, not lat and lon, so
        // SyndicationTask.setParam applies no geo_accuracy check to them.
        mTask.setParam("gps_lat", lat)
        mTask.setParam("gps_lon", lon)
    }

    fun setPrices(type: String?, regular: Double, midgrade: Double, premium: Double, diesel: Double) {
        // US-locale formatter with at most three fraction digits: 3.4567 becomes "3.457", with a
        // dot decimal mark and no grouping separators.
        val nf = NumberFormat.getInstance(Locale.US)
        nf.maximumFractionDigits = 3;
        nf.isGroupingUsed = false
        mTask.setParam("prices[type]", type)
        // Only positive prices are sent, and 0 or a negative value leaves that grade out. With
        // regular 3.4567 and diesel 0, only prices[regular]=3.457 is added alongside prices[type].
        if (regular > 0) {
            mTask.setParam("prices[regular]", nf.format(regular))
        }
        if (midgrade > 0){
            mTask.setParam("prices[mid_grade]", nf.format(midgrade))
        }
        if (premium > 0) {
            mTask.setParam("prices[premium]", nf.format(premium))
        }
        if (diesel > 0) {
            mTask.setParam("prices[diesel]", nf.format(diesel))
        }
    }

    fun setTimeFromViewToSubmit(time: Long) {
        mTask.setParam("time_from_view_to_submit", time.toLong())
    }

    fun setUserId(userId: String?) {
        mTask.setParam("user_id", userId)
    }

    fun setYPId(id: String?) {
        mTask.setParam("ypid", id)
    }

}
