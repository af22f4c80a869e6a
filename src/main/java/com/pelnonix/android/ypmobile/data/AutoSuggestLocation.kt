/*
 * Holds one location suggestion, its display text and centroid, built from JSON or from a keyed
 * data blob or Parcel. The history flag is set only by parse. marshall and unmarshall carry just
 * address and centroid, so a blob round trip leaves isFromHistory at its initial false.
 */
package com.pelnonix.android.ypmobile.data

import android.os.Parcel
import android.os.Parcelable
import com.pelnonix.android.data.DataBlob
import com.pelnonix.android.data.DataBlobStream
import org.json.JSONArray
import org.json.JSONObject

class AutoSuggestLocation : DataBlob() {
    @JvmField var address: String? = null
    @JvmField var centroid: String? = null
    var isFromHistory = false

    override fun marshall(): ByteArray {
        val dataBlobStream = DataBlobStream()
        // The address is stored under suggestion, the same name the JSON uses.
        dataBlobStream.write("suggestion", this.address)
        dataBlobStream.write("centroid", this.centroid)
        return dataBlobStream.marshall()
    }

    override fun unmarshall(bytes: ByteArray?) {
        val dataBlobStream = DataBlobStream(bytes)
        this.address = dataBlobStream.readString("suggestion")
        this.centroid = dataBlobStream.readString("centroid")
    }

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<AutoSuggestLocation> = object : Parcelable.Creator<AutoSuggestLocation> {
            public override fun createFromParcel(`in`: Parcel): AutoSuggestLocation {
                val autoSuggestLocation = AutoSuggestLocation()
                autoSuggestLocation.readFromParcel(`in`)
                return autoSuggestLocation
            }

            public override fun newArray(size: Int): Array<AutoSuggestLocation?> {
                return arrayOfNulls<AutoSuggestLocation>(size)
            }
        }

        public fun parse(json: JSONObject): AutoSuggestLocation {
            val autoSuggestLocation = AutoSuggestLocation()
            // org.json optString gives an empty string for a missing key, so address and centroid
            // are non-null after parse; optBoolean gives false when isFromHistory is missing.
            autoSuggestLocation.address = json.optString("suggestion")
            autoSuggestLocation.centroid = json.optString("centroid")
            autoSuggestLocation.isFromHistory = json.optBoolean("isFromHistory")
            return autoSuggestLocation
        }

        /**
         * The result has the same shape as the input: null input gives null, and elements that are
         * not JSON objects leave null slots.
         */
        public fun parseArray(array: JSONArray?): Array<AutoSuggestLocation?>? {
            if (array == null) {
                return null
            }
            val autoSuggestLocationArr = arrayOfNulls<AutoSuggestLocation>(array.length())
            val length = array.length()
            for (i in 0 until length) {
                val item = array.optJSONObject(i)
                if (item != null) {
                    autoSuggestLocationArr[i] = parse(item)
                }
            }
            return autoSuggestLocationArr
        }
    }
}
