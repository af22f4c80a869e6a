/*
 * Models one call-to-action for a business, with its type, wording, link, destination and date
 * range as strings. It is filled from JSON by parse or parseArray, or restored from a
 * DataBlobStream blob. parseArray calls parse for each object in a JSON array, and marshall and
 * unmarshall keep the same snake_case keys so every value survives a round trip.
 */
package com.pelnonix.android.ypmobile.data

import android.os.Parcel
import android.os.Parcelable

import com.pelnonix.android.data.DataBlob
import com.pelnonix.android.data.DataBlobStream
import com.pelnonix.android.util.JSONUtil

import org.json.JSONArray
import org.json.JSONObject

/**
 * startDate and endDate are kept as the raw strings from JSON; nothing here parses them as dates.
 */
class BusinessCTA : DataBlob {
    @JvmField
    var ctaType: String?
    @JvmField
    var description: String?
    var destination: String?
    var endDate: String?
    var startDate: String?
    @JvmField
    var text: String?
    @JvmField
    var url: String?

    constructor() {
        ctaType = null
        description = null
        destination = null
        endDate = null
        startDate = null
        text = null
        url = null
    }

    override fun marshall(): ByteArray {
        return DataBlobStream().run {
            write("cta_type", ctaType)
            write("description", description)
            write("destination", destination)
            write("end_date", endDate)
            write("start_date", startDate)
            write("text", text)
            write("url", url)
            marshall()
        }
    }

    override fun unmarshall(blob: ByteArray?) {
        DataBlobStream(blob).run {
            ctaType = readString("cta_type")
            description = readString("description")
            destination = readString("destination")
            endDate = readString("end_date")
            startDate = readString("start_date")
            text = readString("text")
            url = readString("url")
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<BusinessCTA?> = object : Parcelable.Creator<BusinessCTA?> {
            override fun createFromParcel(source: Parcel): BusinessCTA {
                return BusinessCTA().also {
                    it.readFromParcel(source)
                }
            }

            override fun newArray(size: Int): Array<BusinessCTA?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Though the parameter is nullable, the json!! on the first read throws
         * NullPointerException when it is null, so callers must pass an object.
         */
        fun parse(json: JSONObject?): BusinessCTA {
            return BusinessCTA().also {
                it.ctaType = JSONUtil.optString(json!!, "cta_type")
                it.description = JSONUtil.optString(json, "description")
                it.destination = JSONUtil.optString(json, "destination")
                it.endDate = JSONUtil.optString(json, "end_date")
                it.startDate = JSONUtil.optString(json, "start_date")
                it.text = JSONUtil.optString(json, "text")
                it.url = JSONUtil.optString(json, "url")

                // A text field holding the literal string null, in any letter case, becomes a real
                // null so it is not shown as text.
                if ("null".equals(it.text, ignoreCase = true)) {
                    it.text = null
                }
            }
        }

        /**
         * The result always has the JSON array's length; a position whose element is not an object
         * stays null, so [{...}, 5] gives a two-slot array with slot 1 null.
         */
        fun parseArray(json: JSONArray): Array<BusinessCTA?> {
            return arrayOfNulls<BusinessCTA>(json.length()).also {
                for (i in 0 until json.length()) {
                    json.optJSONObject(i)?.let {
                        parse(it)
                    }?.also { cta ->
                        it[i] = cta
                    }
                }
            }
        }
    }
}
