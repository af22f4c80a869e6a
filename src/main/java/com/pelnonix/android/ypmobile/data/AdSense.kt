/*
 * Models an ad slot as a Business subtype holding a channel and a query term, built from JSON by
 * parse and stored as a keyed blob that also nests the impression. parse attaches a new empty
 * BusinessImpression, so every instance it returns has an impression set.
 */
package com.pelnonix.android.ypmobile.data

import android.os.Parcel
import android.os.Parcelable
import com.pelnonix.android.data.DataBlobStream
import com.pelnonix.android.util.JSONUtil
import org.json.JSONObject

class AdSense : Business(), Cloneable {
    var channel: String? = null
    var googleQueryTerm: String? = null

    override fun marshall(): ByteArray? {
        val dataBlobStream = DataBlobStream()
        dataBlobStream.write("channel", this.channel)
        dataBlobStream.write("googleQueryTerm", this.googleQueryTerm)
        dataBlobStream.write("impression", this.impression)
        return dataBlobStream.marshall()
    }

    override fun unmarshall(bytes: ByteArray?) {
        val dataBlobStream = DataBlobStream(bytes)
        this.channel = dataBlobStream.readString("channel")
        this.googleQueryTerm = dataBlobStream.readString("googleQueryTerm")
        // The nested blob is read back with the BusinessImpression class and cast to a nullable
        // BusinessImpression.
        this.impression = dataBlobStream.readDataBlob(
            "impression",
            BusinessImpression::class.java
        ) as BusinessImpression?
    }

    public override fun clone(): Any {
        return super<Business>.clone()
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<AdSense> = object : Parcelable.Creator<AdSense> {
            // Starts empty and lets the inherited readFromParcel fill it.
            public override fun createFromParcel(`in`: Parcel): AdSense {
                val adSense = AdSense()
                adSense.readFromParcel(`in`)
                return adSense
            }

            public override fun newArray(size: Int): Array<AdSense?> {
                return arrayOfNulls(size)
            }
        }

        @JvmStatic
        public fun parse(json: JSONObject?, trackingUrl: String?): AdSense {
            val adSense = AdSense()
            // json is asserted non-null here, so a null argument throws NullPointerException
            // before any field is set.
            adSense.channel = JSONUtil.optString(json!!, "channel")
            adSense.googleQueryTerm = JSONUtil.optString(json, "google_query_term")
            adSense.impression = BusinessImpression()
            return adSense
        }
    }
}
