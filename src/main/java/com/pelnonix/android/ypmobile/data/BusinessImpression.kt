/*
 * Carries the identifiers of one listing impression: the source, impression, listing, request,
 * search-result, listing and heading codes. parse reads them from JSON string keys, and marshall
 * and unmarshall store them under the field names. clone gives a copy that can be changed field by
 * field without touching the original. The Parcelable CREATOR rebuilds an instance through the
 * inherited readFromParcel.
 */
package com.pelnonix.android.ypmobile.data

import android.os.Parcel
import android.os.Parcelable
import com.pelnonix.android.data.DataBlob
import com.pelnonix.android.data.DataBlobStream
import com.pelnonix.android.util.JSONUtil
import org.json.JSONObject

class BusinessImpression : DataBlob(), Cloneable {

    /**
     * Filled from the JSON key "source".
     */
    var contentProvider: String?=null
    @JvmField var impressionId: String?=null
    @JvmField var listingId: String?=null
    @JvmField
    var requestId: String?=null
    /**
     * Filled from the JSON key "srid".
     */
    var srId: String?=null
    @JvmField var ypId: String?=null
    @JvmField var headingCode: String?=null

    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        return super.clone()
    }

    /**
     * Each key is the field's own name, so unmarshall must use the same seven keys to read them
     * back.
     */
    override fun marshall(): ByteArray {
        val stream = DataBlobStream()
        stream.write("contentProvider", contentProvider)
        stream.write("impressionId", impressionId)
        stream.write("listingId", listingId)
        stream.write("requestId", requestId)
        stream.write("srId", srId)
        stream.write("ypId", ypId)
        stream.write("headingCode", headingCode)
        return stream.marshall()
    }

    override fun unmarshall(bb: ByteArray?) {
        val stream = DataBlobStream(bb)
        contentProvider = stream.readString("contentProvider")
        impressionId = stream.readString("impressionId")
        listingId = stream.readString("listingId")
        requestId = stream.readString("requestId")
        srId = stream.readString("srId")
        ypId = stream.readString("ypId")
        headingCode = stream.readString("headingCode")
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<BusinessImpression> = object : Parcelable.Creator<BusinessImpression> {
            // Makes an empty instance and lets the inherited readFromParcel fill it.
            override fun createFromParcel(`in`: Parcel): BusinessImpression {
                val bi = BusinessImpression()
                bi.readFromParcel(`in`)
                return bi
            }

            override fun newArray(size: Int): Array<BusinessImpression?> {
                return arrayOfNulls(size)
            }
        }

        @JvmStatic
        fun parse(`object`: JSONObject?): BusinessImpression {
            val bi = BusinessImpression()
            bi.contentProvider = JSONUtil.optString(`object`!!, "source")
            bi.impressionId = JSONUtil.optString(`object`, "impression_id")
            bi.listingId = JSONUtil.optString(`object`, "listing_id")
            bi.requestId = JSONUtil.optString(`object`, "request_id")
            bi.srId = JSONUtil.optString(`object`, "srid")
            bi.ypId = JSONUtil.optString(`object`, "ypid")
            bi.headingCode = JSONUtil.optString(`object`, "heading_code")

            return bi
        }
    }
}
