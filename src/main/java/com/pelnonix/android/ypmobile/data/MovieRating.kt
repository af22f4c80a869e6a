/*
 * Holds one movie rating as four strings. parse copies them from JSON with optString, so a missing
 * key becomes "", and it always returns a rating despite its nullable return type. marshall and
 * unmarshall store the fields under matching keys, and CREATOR restores a rating from a Parcel
 * through readFromParcel.
 */
package com.pelnonix.android.ypmobile.data

import android.os.Parcel
import android.os.Parcelable
import com.pelnonix.android.data.DataBlob
import com.pelnonix.android.data.DataBlobStream
import org.json.JSONObject

/**
 * The movie rating.
 */
class MovieRating : DataBlob() {
    @JvmField
    var ratingsBody: String? = null
    @JvmField
    var code: String? = null
    var area: String? = null
    var quality: String? = null

    /**
     * The key names must stay in step with unmarshall.
     */
    override fun marshall(): ByteArray {
        val stream = DataBlobStream()

        // Write properties.
        stream.write("ratingsBody", ratingsBody)
        stream.write("code", code)
        stream.write("area", area)
        stream.write("quality", quality)

        return stream.marshall()
    }

    override fun unmarshall(bs: ByteArray?) {
        val stream = DataBlobStream(bs)

        // Read properties.
        ratingsBody = stream.readString("ratingsBody")
        code = stream.readString("code")
        area = stream.readString("area")
        quality = stream.readString("quality")
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<MovieRating> = object : Parcelable.Creator<MovieRating> {
            override fun createFromParcel(parcel: Parcel): MovieRating {
                val dataBlob = MovieRating()
                dataBlob.readFromParcel(parcel)

                return dataBlob
            }

            override fun newArray(size: Int): Array<MovieRating?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Never returns null, so the null checks in Movie.parse do not drop ratings.
         */
        fun parse(json: JSONObject): MovieRating? {
            val rating = MovieRating()

            rating.ratingsBody = json.optString("ratings_body")
            rating.code = json.optString("code")
            rating.area = json.optString("area")
            rating.quality = json.optString("quality")

            return rating
        }
    }
}
