/*
 * Holds one batch of user reviews together with a request id and a total of helpful votes. parse
 * builds it from a JSON response. marshall and unmarshall write and read the same three fields by
 * string key through DataBlobStream. CREATOR rebuilds an instance from a Parcel through
 * readFromParcel.
 */
package com.pelnonix.android.ypmobile.data

import android.os.Parcel
import android.os.Parcelable
import com.pelnonix.android.data.DataBlob
import com.pelnonix.android.data.DataBlobStream
import org.json.JSONObject

class UserReviewsResult : DataBlob() {
    var reviews: Array<Review>? = null
    var requestId: String? = null
    @JvmField var totalHelpfulVotes = 0

    /**
     * The keys written here must match the keys that unmarshall reads, or the field comes back
     * empty after a round trip.
     */
    override fun marshall(): ByteArray {
        val dbs = DataBlobStream()
        dbs.write("reviews", reviews)
        dbs.write("requestId", requestId)
        dbs.write("total_helpful_votes", totalHelpfulVotes)
        return dbs.marshall()
    }

    override fun unmarshall(bytes: ByteArray?) {
        val dbs = DataBlobStream(bytes)
        // readDataBlobArray is given Review's class but returns an untyped array, so it is cast
        // back to Array<Review>.
        @Suppress("UNCHECKED_CAST")
        reviews = dbs.readDataBlobArray("reviews", Review::class.java) as Array<Review>?
        requestId = dbs.readString("requestId")
        totalHelpfulVotes = dbs.readInt("total_helpful_votes")
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<UserReviewsResult> = object : Parcelable.Creator<UserReviewsResult> {
            override fun createFromParcel(source: Parcel): UserReviewsResult {
                val dbs = UserReviewsResult()
                dbs.readFromParcel(source)
                return dbs
            }

            override fun newArray(size: Int): Array<UserReviewsResult?> {
                return arrayOfNulls(size)
            }
        }

        fun parse(json: JSONObject): UserReviewsResult {
            // The array under "ratings" is used first, and "reviews" only when "ratings" is
            // absent; if both are missing, reviews stays null.
            var reviewsArray = json.optJSONArray("ratings")
            if (reviewsArray == null) reviewsArray = json.optJSONArray("reviews")
            val result = UserReviewsResult()
            if (reviewsArray != null) result.reviews = Review.parseArray(reviewsArray)
            // org.json's optString gives an empty string, not null, when "request_id" is absent,
            // and optInt gives 0 for a missing vote total.
            result.requestId = json.optString("request_id")
            result.totalHelpfulVotes = json.optInt("total_helpful_votes")
            return result
        }
    }
}
