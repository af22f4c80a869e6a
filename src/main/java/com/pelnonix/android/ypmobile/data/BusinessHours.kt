/*
 * Holds a listing's opening hours in two parts: today's time ranges, each stored as one
 * "open;close" string, and a per-entry details array of Hours objects. parse builds both parts
 * from JSON, and either part stays null when its source array is absent. marshall and unmarshall
 * store the two arrays under the keys "today" and "details".
 */
package com.pelnonix.android.ypmobile.data

import android.os.Parcel
import android.os.Parcelable
import com.pelnonix.android.data.DataBlob
import com.pelnonix.android.data.DataBlobStream
import org.json.JSONObject

class BusinessHours : DataBlob() {

    @JvmField
    var today: Array<String?>? = null
    @JvmField
    var details: Array<Hours?>? = null

    override fun marshall(): ByteArray {
        val stream = DataBlobStream()
        stream.write("today", today)
        stream.write("details", details)
        return stream.marshall()
    }

    override fun unmarshall(bb: ByteArray?) {
        val stream = DataBlobStream(bb)
        today = stream.readStringArray("today")
        details = stream.readDataBlobArray("details", Hours::class.java!!) as Array<Hours?>?
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<BusinessHours> = object : Parcelable.Creator<BusinessHours> {
            override fun createFromParcel(`in`: Parcel): BusinessHours {
                val bh = BusinessHours()
                bh.readFromParcel(`in`)
                return bh
            }

            override fun newArray(size: Int): Array<BusinessHours?> {
                return arrayOfNulls(size)
            }
        }

        @JvmStatic
        fun parse(`object`: JSONObject): BusinessHours {
            val bh = BusinessHours()
            var today = `object`.optJSONObject("today")
            if (today == null) {
                today = `object`.optJSONObject("Today")
            }
            val hours = if (today != null)
                today.optJSONArray("hours") ?: today.optJSONArray("Hours")
            else
                null
            var jArr: Array<String?>? = null
            if (hours != null) {
                // One slot per range. For example, [["9:00","17:00"]] becomes the single string
                // "9:00;17:00".
                jArr = arrayOfNulls(hours.length())
                // Open Time;Close Time
                for (i in jArr.indices) {
                    val hour = hours.optJSONArray(i)
                    // optString gives an empty string for a missing position, so a one-element
                    // range becomes "9:00;".
                    jArr[i] = hour.optString(0) + ";" + hour.optString(1)
                }
            }
            val array = `object`.optJSONArray("details") ?: `object`.optJSONArray("Details")
            // Sized to the details array, with each slot filled by Hours.parse. It stays null when
            // neither details key exists.
            var hr = array?.let { arrayOfNulls<Hours>(it.length()) }
            if (array != null) {
                val length = array.length()
                for (i in 0 until length) {
                    hr?.set(i, Hours.parse(array.optJSONObject(i)))
                }
            }
            bh.today = jArr
            bh.details = hr
            return bh
        }
    }
}
