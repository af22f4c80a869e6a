/*
 * Holds one business suggestion from an autosuggest response. parse or parseArray build it from
 * JSON, it is stored as a keyed data blob, and CREATOR rebuilds it from a Parcel. parse maps JSON
 * names onto fields, some under other names, and marshall and unmarshall use their own key set, so
 * a JSON name, its blob key and its field must change together. promoPoints is nested as its own
 * blob.
 */
package com.pelnonix.android.ypmobile.data

import android.os.Parcel
import android.os.Parcelable
import com.pelnonix.android.data.DataBlob
import com.pelnonix.android.data.DataBlobStream
import com.pelnonix.android.util.JSONUtil
import org.json.JSONArray
import org.json.JSONObject

class AutoSuggestBusiness : DataBlob() {
    @JvmField var addressText: String? = null
    @JvmField var collection: String? = null
    @JvmField var distance = 0.0
    @JvmField var postalCity: String? = null
    @JvmField var source: String? = null
    var state: String? = null
    @JvmField var suggestion: String? = null
    @JvmField var ypid: String? = null
    @JvmField var zip: String? = null
    /**
     * Set by parse from the rateable JSON value and stored under the blob key rateable.
     */
    @JvmField var isPtaRatebale = false
    @JvmField var promoPoints: PromoPoints? = null

    /**
     * Writes every field under snake-case keys that unmarshall reads back. collection and state
     * are stored as collection and state even though parse reads primary_collection and
     * directory_state.
     */
    override fun marshall(): ByteArray {
        val dataBlobStream = DataBlobStream()
        dataBlobStream.write("address_text", this.addressText)
        dataBlobStream.write("distance", this.distance)
        dataBlobStream.write("collection", this.collection)
        dataBlobStream.write("postal_city", this.postalCity)
        dataBlobStream.write("source", this.source)
        dataBlobStream.write("state", this.state)
        dataBlobStream.write("suggestion", this.suggestion)
        dataBlobStream.write("ypid", this.ypid)
        dataBlobStream.write("zip", this.zip)
        dataBlobStream.write("rateable", this.isPtaRatebale)
        dataBlobStream.write("promo_points", this.promoPoints)
        return dataBlobStream.marshall()
    }

    override fun unmarshall(bytes: ByteArray?) {
        val dataBlobStream = DataBlobStream(bytes)
        this.addressText = dataBlobStream.readString("address_text")
        this.distance = dataBlobStream.readDouble("distance")
        this.collection = dataBlobStream.readString("collection")
        this.postalCity = dataBlobStream.readString("postal_city")
        this.source = dataBlobStream.readString("source")
        this.state = dataBlobStream.readString("state")
        this.suggestion = dataBlobStream.readString("suggestion")
        this.ypid = dataBlobStream.readString("ypid")
        this.zip = dataBlobStream.readString("zip")
        this.isPtaRatebale = dataBlobStream.readBoolean("rateable")
        // readDataBlob rebuilds the nested PromoPoints from its own bytes stored under
        // promo_points.
        this.promoPoints = dataBlobStream.readDataBlob("promo_points", PromoPoints::class.java)
    }

    companion object {

        @JvmField val CREATOR: Parcelable.Creator<AutoSuggestBusiness> = object : Parcelable.Creator<AutoSuggestBusiness> {
            public override fun createFromParcel(`in`: Parcel): AutoSuggestBusiness {
                val autoSuggestBusiness = AutoSuggestBusiness()
                autoSuggestBusiness.readFromParcel(`in`)
                return autoSuggestBusiness
            }

            public override fun newArray(size: Int): Array<AutoSuggestBusiness?> {
                return arrayOfNulls<AutoSuggestBusiness>(size)
            }
        }

        public fun parse(json: JSONObject): AutoSuggestBusiness {
            val autoSuggestBusiness = AutoSuggestBusiness()
            autoSuggestBusiness.addressText =
                JSONUtil.optString(json, "address_text")
            // org.json optDouble returns 0.0 here when distance is missing or not a number.
            autoSuggestBusiness.distance =
                json.optDouble("distance", 0.0)
            autoSuggestBusiness.collection =
                JSONUtil.optString(json, "primary_collection")
            autoSuggestBusiness.postalCity =
                JSONUtil.optString(json, "postal_city")
            autoSuggestBusiness.source =
                JSONUtil.optString(json, "source")
            autoSuggestBusiness.state =
                JSONUtil.optString(json, "directory_state")
            autoSuggestBusiness.suggestion =
                JSONUtil.optString(json, "suggestion")
            autoSuggestBusiness.ypid =
                JSONUtil.optString(json, "ypid")
            autoSuggestBusiness.zip =
                JSONUtil.optString(json, "zip")
            // Example: "true", "TRUE" or "1" give true; "yes", "0" or any other text gives false.
            autoSuggestBusiness.isPtaRatebale = JSONUtil.optString(json, "rateable").let { "true".equals(it, true) || it == "1" }
            // promo_points is parsed only when it is a JSON object; otherwise promoPoints stays
            // null.
            autoSuggestBusiness.promoPoints = json.optJSONObject("promo_points")?.let { PromoPoints.parse(it) }

            return autoSuggestBusiness
        }

        /**
         * Returns null for a null array. Otherwise the result has the same length as the input,
         * and each slot holds the parsed business, or null when that element is not a JSON object.
         * Example: [object, "x", object] gives [business, null, business], so callers must check
         * each slot.
         */
        public fun parseArray(array: JSONArray?): Array<AutoSuggestBusiness?>? {
            if (array == null) {
                return null
            }
            val autoSuggestBusinessArr = arrayOfNulls<AutoSuggestBusiness>(array.length())
            val length = array.length()
            for (i in 0 until length) {
                val item = array.optJSONObject(i)
                if (item != null) {
                    autoSuggestBusinessArr[i] = parse(item)
                }
            }
            return autoSuggestBusinessArr
        }
    }
}
