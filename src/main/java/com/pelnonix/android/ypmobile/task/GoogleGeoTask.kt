/*
 * Looks up places for the text given to setAddress with Android's Geocoder and turns the result
 * into Location objects through GoogleUtil.parseGoogleAddresses. A leading "@" marks "lat,lng"
 * coordinates, which are reverse geocoded to at most one result. Any other text is a name search
 * for up to five results. IOException and IllegalArgumentException both become
 * NoLocationException.
 */
package com.pelnonix.android.ypmobile.task

import android.content.Context
import android.location.Geocoder
import com.pelnonix.android.task.Task
import com.pelnonix.android.ypmobile.data.Location
import com.pelnonix.android.ypmobile.exception.NoLocationException
import com.pelnonix.android.ypmobile.util.GoogleUtil
import java.io.IOException

open class GoogleGeoTask(private val m_context: Context?) : Task<Array<Location>?>() {

    private var m_address: String? = null

    fun setAddress(address: String?) {
        m_address = address
    }

    @Throws(NoLocationException::class)
    override fun execute(): Array<Location>? {
        return try {

            val geocoder = Geocoder(m_context!!)

            //m_address format : @lat,lng
            val addresses = if (m_address!!.contains("@")) {
                // Overwrites the stored address, so it no longer starts with "@" after this call.
                m_address = m_address!!.substring(1)
                m_address!!.run {
                    // Fewer than two comma parts give null addresses. A non-numeric part throws
                    // NumberFormatException, which is an IllegalArgumentException, so it ends as
                    // NoLocationException.
                    split(",").toTypedArray().takeIf { it.size >= 2 }
                        ?.let { geocoder.getFromLocation(it[0].toDouble(), it[1].toDouble(), 1) }
                }
            } else {
                //m_address format : address string
                geocoder.getFromLocationName(m_address!!, 5)
            }

            // An empty list returns an empty array at once, while a null list still goes on to
            // parseGoogleAddresses.
            if (addresses != null) {
                if (addresses.isEmpty()) {
                    return emptyArray()
                }
            }

            GoogleUtil.parseGoogleAddresses(addresses)

        } catch (e: IOException) {
            throw NoLocationException()
        } catch (e: java.lang.IllegalArgumentException) {
            throw NoLocationException()
        }
    }
}
