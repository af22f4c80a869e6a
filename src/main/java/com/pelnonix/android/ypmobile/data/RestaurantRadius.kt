/*
 * Holds a geo type and a radius for restaurant searches, parsed from JSON, stored through
 * marshall/unmarshall under matching keys, and restored from a Parcel by CREATOR.
 */
package com.pelnonix.android.ypmobile.data

import android.os.Parcel
import android.os.Parcelable
import com.pelnonix.android.data.DataBlob
import com.pelnonix.android.data.DataBlobStream
import org.json.JSONObject

/**
 * RestaurantRadius information.
 */
class RestaurantRadius : DataBlob() {
    /**
     * Starts empty, so isTypePoint is false until a type is set.
     */
    var geoType = ""

    var radius: Double = 0.toDouble()

    fun isTypePoint(): Boolean {
        // The comparison ignores case, so "POINT" and "Point" both count as a point.
        return "point".compareTo(geoType, true) == 0
    }

    override fun marshall(): ByteArray {
        val stream = DataBlobStream()

        // Write properties.
        stream.write("geoType", geoType)
        stream.write("radius", radius)

        return stream.marshall()
    }

    override fun unmarshall(bs: ByteArray?) {
        val stream = DataBlobStream(bs)

        // Read properties.
        geoType = stream.readString("geoType")

        // Read back under the same key as marshall writes it.
        radius = stream.readDouble("radius")
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<RestaurantRadius> = object : Parcelable.Creator<RestaurantRadius> {
            override fun createFromParcel(parcel: Parcel): RestaurantRadius {
                val dataBlob = RestaurantRadius()
                dataBlob.readFromParcel(parcel)

                return dataBlob
            }

            override fun newArray(size: Int): Array<RestaurantRadius?> {
                return arrayOfNulls(size)
            }
        }

        fun parse(json: JSONObject): RestaurantRadius {
            val radius = RestaurantRadius()

            // optString gives "" for a missing key.
            radius.geoType = json.optString("geo_type")
            // optDouble gives NaN when "radius" is missing or not numeric, so radius can be NaN.
            radius.radius = json.optDouble("radius")

            return radius
        }
    }
}
