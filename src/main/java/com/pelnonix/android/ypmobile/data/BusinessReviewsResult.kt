/*
 * Wraps a set of reviews with the total_available count read from JSON by parse. The reviews are
 * stored as a nested blob array when the object is round-tripped through DataBlob parcelling.
 */
package com.pelnonix.android.ypmobile.data

import android.os.Parcel
import android.os.Parcelable
import com.pelnonix.android.data.DataBlob
import com.pelnonix.android.data.DataBlobStream
import org.json.JSONObject

class BusinessReviewsResult : DataBlob() {
    @JvmField
    var reviews: Array<Review>? = null

    @JvmField
    var totalAvailable: Int = 0

    public override fun marshall(): ByteArray {
        val stream = DataBlobStream()
        stream.write("reviews", reviews)
        stream.write("totalAvailable", totalAvailable)
        return stream.marshall()
    }

    public override fun unmarshall(data: ByteArray?) {
        val stream = DataBlobStream(data)
        // Review::class.java is passed so the stream can rebuild each element as a Review.
        reviews = stream.readDataBlobArray<Review>("reviews", Review::class.java)
        totalAvailable = stream.readInt("totalAvailable")
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<*> = object : Parcelable.Creator<BusinessReviewsResult> {
            override fun createFromParcel(source: Parcel): BusinessReviewsResult {
                val `object` = BusinessReviewsResult()
                `object`.readFromParcel(source)
                return `object`
            }

            override fun newArray(size: Int): Array<BusinessReviewsResult?> {
                return arrayOfNulls(size)
            }
        }

        fun parse(json: JSONObject): BusinessReviewsResult? {
            val array = json.optJSONArray("business_reviews")
            val result = BusinessReviewsResult()
            // This count is read separately from the array, so it can differ from reviews.size;
            // when "business_reviews" is absent, reviews stays null rather than empty.
            result.totalAvailable = json.optInt("total_available")
            if (array != null) {
                result.reviews = Review.parseArray(array)
            }
            return result
        }
    }
}
