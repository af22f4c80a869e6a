/*
 * Models a paid pay-per-click listing as a Business subtype that parse builds from a JSON ad
 * object, which can be stored as a keyed data blob, parcelled and cloned. Only parse fills the
 * tracking URL and the impression ids. marshall and unmarshall carry just the five text fields, so
 * a blob round trip keeps claimed, the two descriptions, name and phone.
 */
package com.pelnonix.android.ypmobile.data

import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import com.pelnonix.android.data.DataBlobStream
import com.pelnonix.android.util.JSONUtil
import org.json.JSONObject

class AdPPC : Business(), Cloneable {
    /**
     * Set to null rather than left empty when the source has no claimed value; see parse.
     */
    private var claimed: String? = null
    var description1: String? = null
    var description2: String? = null
    @JvmField
    var name: String? = null
    @JvmField
    var phone: String? = null
    var trackingRequestUrl: String? = null

    /**
     * Writes five string entries by key; trackingRequestUrl, listing type and the impression are
     * not part of the blob.
     */
    override fun marshall(): ByteArray? {
        val dataBlobStream = DataBlobStream()
        dataBlobStream.write("claimed", this.claimed)
        dataBlobStream.write("description1", this.description1)
        dataBlobStream.write("description2", this.description2)
        dataBlobStream.write("name", this.name)
        dataBlobStream.write("phone", this.phone)
        return dataBlobStream.marshall()
    }

    /**
     * Reads back the same five keys that marshall writes; every other field keeps the value this
     * object already had.
     */
    override fun unmarshall(bytes: ByteArray?) {
        val dataBlobStream = DataBlobStream(bytes)
        this.claimed = dataBlobStream.readString("claimed")
        this.description1 = dataBlobStream.readString("description1")
        this.description2 = dataBlobStream.readString("description2")
        this.name = dataBlobStream.readString("name")
        this.phone = dataBlobStream.readString("phone")
    }

    public override fun clone(): Any {
        return super<Business>.clone()
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<AdPPC> = object : Parcelable.Creator<AdPPC> {
            // Starts from an empty ad and lets the inherited readFromParcel fill it.
            public override fun createFromParcel(`in`: Parcel): AdPPC {
                val adPPC = AdPPC()
                adPPC.readFromParcel(`in`)
                return adPPC
            }

            public override fun newArray(size: Int): Array<AdPPC?> {
                return arrayOfNulls(size)
            }
        }

        @JvmStatic
        public fun parse(json: JSONObject, trackingUrl: String?): AdPPC {
            val adPPC = AdPPC()
            // Every ad built here is marked paid, whatever the JSON contains.
            adPPC.isPaid = true
            adPPC.claimed = JSONUtil.optString(json, "claimed")
            if (adPPC.claimed.isNullOrEmpty()) {
                adPPC.claimed = null
            }
            adPPC.description1 = JSONUtil.optString(json, "description1")
            adPPC.description2 = JSONUtil.optString(json, "description2")
            adPPC.listingType = JSONUtil.optString(json, "listingType")
            adPPC.name = JSONUtil.optString(json, "name")
            adPPC.phone = JSONUtil.optString(json, "phone")
            // Fall back to the ypid when no listing id is given
            var listingOrYpId = JSONUtil.optString(json, "listing_id")
            if (TextUtils.isEmpty(listingOrYpId)) {
                listingOrYpId = JSONUtil.optString(json, "ypid")
            }
            adPPC.trackingRequestUrl = trackingUrl
            adPPC.impression = BusinessImpression().apply {
                listingId= listingOrYpId
            }
            adPPC.impression.ypId= JSONUtil.optString(json, "ypid")
            val tracking = json.optJSONObject("tracking")
            // Example: with no listing_id, ypid "7" and tracking {"result_id":"r1"}, the
            // impression gets listingId "7", ypId "7" and srId "r1"; if tracking lacks result_id,
            // srId comes from the top-level srid.
            if (tracking != null && tracking.has("result_id")) {
                adPPC.impression.srId= JSONUtil.optString(tracking, "result_id")
            } else {
                adPPC.impression.srId= JSONUtil.optString(json, "srid")
            }
            return adPPC
        }
    }
}
