/*
 * Builds a request to Uber's v1/estimates/price endpoint: the constructor reads the base URL and
 * server token from string resources, callers set the four trip coordinates, and execute parses
 * the reply into an UberPriceEstimator.
 */
package com.pelnonix.android.ypmobile.task

import android.content.Context
import com.pelnonix.android.task.HttpTask
import com.pelnonix.android.task.Task
import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.data.UberPriceEstimator
import org.json.JSONObject

class UberGetPriceDetailTask(context: Context) : Task<UberPriceEstimator>() {
    // Requests a price estimate from the Uber API, authenticated with the server token
    private val m_task: HttpTask

    init {
        val url = context.getString(R.string.uber_url)
        m_task = HttpTask(url)
        m_task.setPath("v1/estimates/price")

        setServerToken(context)
    }

    override fun execute(): UberPriceEstimator {
        val results = m_task.execute()
        // The response bytes must be non-null; Kotlin decodes them as UTF-8 before they are parsed
        // as a JSON object.
        val string = String(results!!)
        return UberPriceEstimator.parse(JSONObject(string))
    }

    // For Uber server authentication
    private fun setServerToken(context: Context) {
        val url = context.getString(R.string.uber_server_token)
        m_task.setParam("server_token", url)
    }

    // Trip start and end coordinates
    fun setPickupLatitude(latitude: Double) {
        m_task.setParam("start_latitude", latitude)
    }

    fun setPickupLongitude(longitude: Double) {
        m_task.setParam("start_longitude", longitude)
    }

    fun setDropoffLatitude(latitude: Double) {
        m_task.setParam("end_latitude", latitude)
    }

    fun setDropoffLongitude(longitude: Double) {
        m_task.setParam("end_longitude", longitude)
    }
}
