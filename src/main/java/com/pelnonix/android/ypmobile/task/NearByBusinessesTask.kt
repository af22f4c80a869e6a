/*
 * Wraps a SyndicationTask aimed at the nearby-businesses path, with an h parameter of 30 fixed at
 * construction; setLocation adds lat and lon, and execute parses the reply into a
 * BusinessSearchResult.
 */
package com.pelnonix.android.ypmobile.task

import android.content.Context

import com.pelnonix.android.task.Task
import com.pelnonix.android.ypmobile.data.BusinessSearchResult

import org.json.JSONException

class NearByBusinessesTask(context: Context?) : Task<BusinessSearchResult>() {

    private val mTask: SyndicationTask = SyndicationTask(context)

    init {
        mTask.setPath("v2/consumer/businesses/nearby")
        mTask.setParam("h", 30)
    }

    @Throws(JSONException::class)
    override fun execute(): BusinessSearchResult {
        return BusinessSearchResult.parse(mTask.execute())
    }

    fun setLocation(lat: Double, lng: Double) {
        // Coordinates are sent as their default Double text, e.g. 40.5 becomes "40.5".
        mTask.setParam("lat", lat.toString())
        mTask.setParam("lon", lng.toString())
    }
}
