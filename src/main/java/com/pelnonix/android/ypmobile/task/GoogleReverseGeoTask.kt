/*
 * Reverse geocodes the coordinates given to setLatitude and setLongitude (both 0.0 until set) into
 * one Location, built by GoogleUtil.parseGoogleAddress from the first Geocoder result. Each of
 * these ends in NoLocationException: no result, a null or empty parse, an IOException, or an
 * IllegalArgumentException.
 */
package com.pelnonix.android.ypmobile.task

import android.content.Context
import android.location.Geocoder
import com.pelnonix.android.task.Task
import com.pelnonix.android.ypmobile.data.Location
import com.pelnonix.android.ypmobile.exception.NoLocationException
import com.pelnonix.android.ypmobile.util.GoogleUtil
import java.io.IOException

open class GoogleReverseGeoTask(private val m_context: Context?)  : Task<Location>() {

    private var m_latitude:Double = 0.0
    private var m_longitude:Double = 0.0

    fun setLatitude(latitude:Double) {
        m_latitude = latitude
    }

    fun setLongitude(longitude:Double) {
        m_longitude = longitude
    }

    override fun execute(): Location {
        return try {
            val geocoder = Geocoder(m_context!!)
            val addressList = geocoder.getFromLocation(m_latitude, m_longitude, 1)!!

            // An empty list passes null to parseGoogleAddress. A null return falls through to the
            // throw below, and an empty array throws here.
            val location: Location? = GoogleUtil.parseGoogleAddress(if (addressList.isEmpty()) null else addressList[0])?.run {
                if(isEmpty()) throw NoLocationException()
                this[0]!!
            }

            return location ?: throw NoLocationException()

        } catch (e: IOException) {
            throw NoLocationException()
        } catch (e: java.lang.IllegalArgumentException) {
            throw NoLocationException()
        }
    }
}
