/*
 * Holds which booking and ordering actions a business listing offers, along with their links and a
 * source code. It is built either from the listing JSON through parse or from a DataBlobStream
 * blob through unmarshall. parse fills the flags and URLs in a fixed order, and each helper it
 * calls writes sourceCode as a side effect, so the final value comes from the last non-empty
 * action array read. marshall and unmarshall must use the same keys for a value to survive a round
 * trip.
 */
package com.pelnonix.android.ypmobile.data

import android.os.Parcel
import android.os.Parcelable

import com.pelnonix.android.data.DataBlob
import com.pelnonix.android.data.DataBlobStream

import org.json.JSONObject

class BusinessActions : DataBlob {
    @JvmField
    var hasMovieTimes: Boolean
    @JvmField
    var isMovieTicketing: Boolean
    @JvmField
    var orderOnline: Boolean
    @JvmField
    var reservations: Boolean
    @JvmField
    var hasScheduling: Boolean
    @JvmField
    var orderOnlineURL: String?
    @JvmField
    var reservationURL: String?
    @JvmField
    var schedulingURL: String?
    @JvmField
    var sourceCode: String?

    constructor() {
        hasMovieTimes = false
        isMovieTicketing = false
        orderOnline = false
        reservations = false
        hasScheduling = false
        orderOnlineURL = null
        reservationURL = null
        schedulingURL = null
        sourceCode = null
    }

    /**
     * Writes each field under its own key and returns the stream's bytes, so a field added here
     * needs the same key in unmarshall.
     */
    override fun marshall(): ByteArray {
        return DataBlobStream().run {
            write("hasMovieTimes", hasMovieTimes)
            write("isMovieTicketing", isMovieTicketing)
            write("orderOnline", orderOnline)
            write("reservations", reservations)
            write("hasScheduling", hasScheduling)
            write("orderOnlineURL", orderOnlineURL)
            write("reservationURL", reservationURL)
            write("schedulingURL", schedulingURL)
            write("sourceCode", sourceCode)
            marshall()
        }
    }

    override fun unmarshall(blob: ByteArray?) {
        DataBlobStream(blob).run {
            hasMovieTimes = readBoolean("hasMovieTimes")
            isMovieTicketing = readBoolean("isMovieTicketing")
            orderOnline = readBoolean("orderOnline")
            reservations = readBoolean("reservations")
            hasScheduling = readBoolean("hasScheduling")
            orderOnlineURL = readString("orderOnlineURL")
            reservationURL = readString("reservationURL")
            schedulingURL = readString("schedulingURL")
            sourceCode = readString("sourceCode")
        }
    }

    companion object {
        @JvmField
        val CREATOR : Parcelable.Creator<BusinessActions?> = object : Parcelable.Creator<BusinessActions?> {
            // Starts from the all-false, all-null constructor defaults and lets the inherited
            // readFromParcel fill the fields.
            override fun createFromParcel(source: Parcel): BusinessActions {
                return BusinessActions().also {
                    it.readFromParcel(source)
                }
            }

            override fun newArray(size: Int): Array<BusinessActions?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Without an actions object every field keeps its default. A flag is true whenever its key
         * holds an array, even an empty one, while the URL needs at least one entry: order_online:
         * [] gives orderOnline true and orderOnlineURL null.
         */
        fun parse(json: JSONObject): BusinessActions {
            return BusinessActions().apply {
                json.optJSONObject("actions")?.let { actionsJSON ->
                    hasMovieTimes = actionsJSON.optJSONArray("movie_times") != null
                    // Runs before the parseURL calls, so a source code found under movie_ticketing
                    // is overwritten by any later action that has a first entry; with both
                    // movie_ticketing and scheduling present, sourceCode ends up with the
                    // scheduling entry's value.
                    isMovieTicketing = parseMovieTicketingSourceCode(actionsJSON, this)
                    orderOnline = actionsJSON.optJSONArray("order_online") != null
                    orderOnlineURL = parseURL(actionsJSON, this, "order_online")
                    reservations = actionsJSON.optJSONArray("reservations") != null
                    reservationURL = parseURL(actionsJSON, this, "reservations")
                    hasScheduling = actionsJSON.optJSONArray("scheduling") != null
                    schedulingURL = parseURL(actionsJSON, this, "scheduling")
                }
            }
        }

        private fun parseMovieTicketingSourceCode(actionsJSON: JSONObject, businessActions: BusinessActions): Boolean {
            val movieTicketingArray = actionsJSON.optJSONArray("movie_ticketing")
            return if (movieTicketingArray == null || movieTicketingArray.length() == 0) {
                false
            } else {
                businessActions.sourceCode = movieTicketingArray.optJSONObject(0).optString("source_code")
                true
            }
        }

        /**
         * Reads only the first entry of the named array; a missing or empty array yields null and
         * leaves sourceCode untouched.
         */
        private fun parseURL(actionsJSON: JSONObject, businessActions: BusinessActions, type: String): String? {
            return actionsJSON.optJSONArray(type)?.takeIf {
                it.length() != 0
            }?.let { array ->
                array.optJSONObject(0).let {
                    val url = it.optString("url")
                    businessActions.sourceCode = it.optString("source_code")

                    // The comparison sees the source code written just above, so each action's URL
                    // is judged by its own entry; on a match a source parameter is appended with a
                    // leading ampersand rather than a question mark.
                    if ("PUP".equals(businessActions.sourceCode, ignoreCase = true)) {
                        String.format("%s&source=yp_android", url)
                    } else {
                        url
                    }
                }
            }
        }
    }
}
