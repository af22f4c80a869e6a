/*
 * Extends Image with one display tag and a primary rank, and offers two orderings: the natural
 * order by primary and tagComparator by tag. The JSON constructor reduces the tag list to a single
 * string through setTag. marshall and unmarshall add the two extra keys on top of the stream that
 * Image produces.
 */
package com.pelnonix.android.ypmobile.data

import android.os.Parcel
import android.os.Parcelable
import com.pelnonix.android.data.DataBlobStream
import com.pelnonix.android.util.JSONUtil
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class BusinessPhoto : Image, Comparable<BusinessPhoto> {
    var tags: String? = null
        private set
    override var primary = 0

    /**
     * A higher primary sorts first: comparing a photo with primary 0 against one with primary 1
     * gives 1, which places the first photo after the second.
     */
    override fun compareTo(another: BusinessPhoto): Int {
        return another.primary - primary
    }

    constructor() : super()
    constructor(image: Image?) : super(image)
    constructor(json: JSONObject) : super(json) {
        tags = setTag(JSONUtil.optStringArray(json, "tags"))
        primary = json.optInt("primary")
    }

    override fun marshall(): ByteArray {
        val stream = DataBlobStream()
        // Seeds the stream with the superclass's keys, so one byte array carries both the Image
        // fields and the two fields added here.
        stream.unmarshall(super.marshall())
        stream.write("tags", tags)
        stream.write("primary", primary)
        return stream.marshall()
    }

    override fun unmarshall(`in`: ByteArray?) {
        super.unmarshall(`in`)
        // Reads the same bytes a second time to get the subclass keys after Image has taken its
        // own.
        val stream = DataBlobStream(`in`)
        tags = stream.readString("tags")
        primary = stream.readInt("primary")
    }

    companion object {
        /**
         * The prefix "a" keeps every other tag below "cover" and "profile" under tagComparator,
         * because 'a' sorts before 'c' and 'p'; for ["menu"] this returns "amenu", and a null or
         * empty list gives "", which sorts last.
         */
        private fun setTag(tags: Array<String>?): String {
            if (tags != null && tags.isNotEmpty()) {
                if (listOf(*tags).contains("profile")) {
                    return "profile"
                } else if (listOf(*tags).contains("cover")) {
                    return "cover"
                } else if (tags.isNotEmpty()) {
                    return "a" + tags[0]
                }
            }
            return ""
        }

        // Sorts by tag in descending order, so "profile" and "cover" photos come before the rest
        val tagComparator: Comparator<BusinessPhoto> = Comparator { a, b ->
            if (b.tags != null && a.tags != null) {
                b.tags!!.compareTo((a.tags)!!)
            } else {
                0
            }
        }

        fun parse(json: JSONObject): BusinessPhoto {
            return BusinessPhoto(json)
        }

        @JvmStatic
        fun parseJSONArray(json: JSONArray): Array<BusinessPhoto> {
            val photos = ArrayList<BusinessPhoto>(json.length())
            for (i in 0 until json.length()) {
                try {
                    photos.add(parse(json.getJSONObject(i)))
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
            return photos.toTypedArray()
        }

        @JvmField
        val CREATOR: Parcelable.Creator<*> = object : Parcelable.Creator<BusinessPhoto> {
            override fun createFromParcel(source: Parcel): BusinessPhoto {
                val `object` = BusinessPhoto()
                `object`.readFromParcel(source)
                return `object`
            }

            override fun newArray(size: Int): Array<BusinessPhoto?> {
                return arrayOfNulls(size)
            }
        }
    }
}
