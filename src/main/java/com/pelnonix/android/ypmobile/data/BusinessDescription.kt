/*
 * Holds descriptive details of a business: text sections, an amenity list, weekly hours, a website
 * and extra links. parse copies flat JSON keys, builds a seven-entry Monday-to-Sunday hours array
 * from a nested hours object, and turns additional_urls objects into plain strings. marshall and
 * unmarshall store and restore every field under matching keys, and CREATOR rebuilds an instance
 * from a Parcel through readFromParcel.
 */
package com.pelnonix.android.ypmobile.data

import android.os.Parcel
import android.os.Parcelable
import com.pelnonix.android.data.DataBlob
import com.pelnonix.android.data.DataBlobStream
import com.pelnonix.android.util.JSONUtil
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class BusinessDescription : DataBlob() {
    /**
     * One string per additional_urls entry, holding its destination or else its value; null where
     * an entry has neither.
     */
    var additionalUrls: Array<String?>? = null
    @JvmField
    var amenities: Array<String?>? = null
    @JvmField
    var email: String? = null
    @JvmField
    var generalInfo: String? = null
    @JvmField
    var languagesSpoken: String? = null
    @JvmField
    var locationDescription: String? = null
    @JvmField
    var opHours: String? = null
    @JvmField
    var payment: String? = null
    @JvmField
    var services: String? = null
    @JvmField
    var slogan: String? = null
    /**
     * Seven trimmed entries, index 0 for Monday through 6 for Sunday, or null when the nested
     * hours object is absent.
     */
    @JvmField
    var structuredHours: Array<String?>? = null
    @JvmField
    var website: String? = null

    /**
     * The three array fields use the array form of write, matched by readStringArray in
     * unmarshall; the other fields are single strings.
     */
    override fun marshall(): ByteArray {
        val dataBlobStream = DataBlobStream()
        dataBlobStream.write("amenities", this.amenities)
        dataBlobStream.write("generalInfo", this.generalInfo)
        dataBlobStream.write("languagesSpoken", this.languagesSpoken)
        dataBlobStream.write("locationDescription", this.locationDescription)
        dataBlobStream.write("opHours", this.opHours)
        dataBlobStream.write("payment", this.payment)
        dataBlobStream.write("services", this.services)
        dataBlobStream.write("slogan", this.slogan)
        dataBlobStream.write("structuredHours", this.structuredHours)
        dataBlobStream.write("website", this.website)
        dataBlobStream.write("email", this.email)
        dataBlobStream.write("additionalUrls", this.additionalUrls)
        return dataBlobStream.marshall()
    }

    /**
     * Reads each key marshall wrote. Array keys must be read with readStringArray and text keys
     * with readString, or the values will not match what was stored.
     */
    override fun unmarshall(bytes: ByteArray?) {
        val dataBlobStream = DataBlobStream(bytes)
        this.amenities = dataBlobStream.readStringArray("amenities")
        this.generalInfo = dataBlobStream.readString("generalInfo")
        this.languagesSpoken = dataBlobStream.readString("languagesSpoken")
        this.locationDescription = dataBlobStream.readString("locationDescription")
        this.opHours = dataBlobStream.readString("opHours")
        this.payment = dataBlobStream.readString("payment")
        this.services = dataBlobStream.readString("services")
        this.slogan = dataBlobStream.readString("slogan")
        this.structuredHours = dataBlobStream.readStringArray("structuredHours")
        this.website = dataBlobStream.readString("website")
        this.email = dataBlobStream.readString("email")
        this.additionalUrls = dataBlobStream.readStringArray("additionalUrls")
    }


    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<*> = object : Parcelable.Creator<BusinessDescription?> {
            override fun createFromParcel(parcel: Parcel): BusinessDescription {
                val description = BusinessDescription()
                description.readFromParcel(parcel)
                return description
            }

            override fun newArray(size: Int): Array<BusinessDescription?> {
                return arrayOfNulls(size)
            }
        }



        /**
         * Follows hours_xltd, then default, then standard_hours, and returns null as soon as any
         * of the three objects is missing.
         */
        private fun parseStructuredHours(json: JSONObject): Array<String?>? {
            val hours = json.optJSONObject("hours_xltd")

            if (hours == null) {
                return null
            }

            val defaultHours = hours.optJSONObject("default")
            if (defaultHours == null) {
                return null
            }

            val standardHours =
                defaultHours.optJSONObject("standard_hours")
            if (standardHours == null) {
                return null
            }

            // Slots follow the order of names, so a day's index here is its index in
            // structuredHours.
            val strArr: Array<String?> = arrayOfNulls(7)
            val names: Array<String> = arrayOf(
                "monday",
                "tuesday",
                "wednesday",
                "thursday",
                "friday",
                "saturday",
                "sunday"
            )
            var i = 0
            for (index in names.indices) {
                // org.json optString returns an empty string for a missing day, so an absent day
                // is stored as "".
                var optString: String? = standardHours.optString(names[index])
                if (optString == null) {
                    optString = ""
                }
                // Trim leading and trailing characters <= ' '
                var length = optString.length - 1
                var startFound = false
                var start = 0
                while (start <= length) {
                    val charIndex = if (!startFound) start else length
                    val charAt = optString[charIndex]
                    val isBlank = charAt <= ' '
                    if (!startFound) {
                        if (!isBlank) {
                            startFound = true
                        } else {
                            start++
                        }
                    } else if (!isBlank) {
                        break
                    } else {
                        length--
                    }
                }
                optString = optString.subSequence(start, length + 1).toString()
                strArr[index] = optString
                i++
            }
            if (i <= 0) {
                return null
            }
            return strArr
        }

        /**
         * Declares JSONException because getJSONObject throws it when an additional_urls entry is
         * not a JSON object.
         */
        @JvmStatic
        @Throws(JSONException::class)
        fun parse(json: JSONObject): BusinessDescription {
            val urls = json.optJSONArray("additional_urls")
            val businessDescription = BusinessDescription()
            businessDescription.amenities =
                JSONUtil.optStringArray(json, "amenities")
            businessDescription.generalInfo =
                JSONUtil.optString(json, "general_info")
            businessDescription.languagesSpoken =
                JSONUtil.optString(json, "languages_spoken")
            businessDescription.locationDescription =
                JSONUtil.optString(json, "location_description")
            businessDescription.opHours = JSONUtil.optString(json, "op_hours")
            businessDescription.payment =
                JSONUtil.optString(json, "payment_text")
            businessDescription.services = JSONUtil.optString(json, "services")
            businessDescription.slogan = JSONUtil.optString(json, "slogan")
            businessDescription.email = JSONUtil.optString(json, "email")
            businessDescription.structuredHours = parseStructuredHours(json)
            // Each entry uses destination when present, else value. An entry with neither stays
            // null, so the array keeps the same length and order as the JSON.
            if (urls != null && urls.length() > 0) {
                businessDescription.additionalUrls = arrayOfNulls(urls.length())
                val length = urls.length()
                for (i in 0 until length) {
                    val urlObject = urls.getJSONObject(i)
                    if (urlObject.has("destination")) {
                        businessDescription.additionalUrls!![i] =
                            urlObject.optString("destination")
                    } else if (urlObject.has("value")) {
                        businessDescription.additionalUrls!![i] =
                            urlObject.optString("value")
                    }
                }
                // website comes only from the first entry's destination key, not its value; e.g.
                // [{"value":"a"},{"destination":"b"}] gives additionalUrls ["a","b"] but reads
                // website from the first entry.
                val firstUrl = urls.optJSONObject(0)
                if (firstUrl != null) {
                    businessDescription.website =
                        JSONUtil.optString(firstUrl, "destination")
                }
            }
            return businessDescription
        }
    }
}
