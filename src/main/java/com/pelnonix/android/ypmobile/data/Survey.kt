/*
 * Holds a survey's description and url, built from JSON by parse and stored as two keyed string
 * fields for storage and for parcel transfer through CREATOR.
 */
package com.pelnonix.android.ypmobile.data

import android.os.Parcel
import android.os.Parcelable
import com.pelnonix.android.data.DataBlob
import com.pelnonix.android.data.DataBlobStream
import com.pelnonix.android.util.JSONUtil
import org.json.JSONObject

class Survey : DataBlob() {

    var description: String? = null
    var url: String? = null

    /**
     * The description and url keys must match those read in unmarshall.
     */
    override fun marshall(): ByteArray? {
        val stream: DataBlobStream = DataBlobStream()
        stream.write("description", description)
        stream.write("url", url)
        return stream.marshall()
    }

    override fun unmarshall(bs: ByteArray?) {
        val stream = DataBlobStream(bs)
        description = stream.readString("description")
        url = stream.readString("url")
    }

    companion object {

        /**
         * Unlike the other parse functions here, this one is exposed to Java as a static method.
         * It never returns null or rejects input; each field takes whatever JSONUtil.optString
         * gives for its key.
         */
        @JvmStatic
        fun parse(json: JSONObject): Survey = Survey().apply {
            description = JSONUtil.optString(json, "description")
            url = JSONUtil.optString(json, "url")
        }

        /**
         * Starts from an empty Survey and fills it through the inherited readFromParcel.
         */
        @JvmField val CREATOR: Parcelable.Creator<Survey> = object : Parcelable.Creator<Survey> {
            override fun createFromParcel(source: Parcel): Survey {
                return Survey().apply {
                    readFromParcel(source)
                }
            }

            override fun newArray(size: Int): Array<Survey?> {
                return arrayOfNulls(size)
            }
        }

    }
}
