/*
 * Holds an editorial caption with its icon and icon id. parse fills it from a JSON object, it is
 * stored as a DataBlob, marshall and unmarshall use the same three keys, and CREATOR rebuilds an
 * instance through readFromParcel.
 */
package com.pelnonix.android.ypmobile.data

import android.os.Parcel
import android.os.Parcelable
import com.pelnonix.android.data.DataBlob
import com.pelnonix.android.data.DataBlobStream
import com.pelnonix.android.util.JSONUtil
import org.json.JSONObject

class BusinessEditorial : DataBlob() {
    @JvmField var caption: String? = null
    @JvmField var icon: String? = null
    var iconId: String? = null

    override fun marshall(): ByteArray {
        val dataBlobStream = DataBlobStream()
        dataBlobStream.write("caption", this.caption)
        dataBlobStream.write("icon", this.icon)
        dataBlobStream.write("iconId", this.iconId)
        return dataBlobStream.marshall()
    }

    override fun unmarshall(bytes: ByteArray?) {
        val dataBlobStream = DataBlobStream(bytes)
        this.caption = dataBlobStream.readString("caption")
        this.icon = dataBlobStream.readString("icon")
        this.iconId = dataBlobStream.readString("iconId")
    }


    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<*> = object : Parcelable.Creator<BusinessEditorial?> {
            override fun createFromParcel(parcel: Parcel): BusinessEditorial {
                val editorial = BusinessEditorial()
                editorial.readFromParcel(parcel)
                return editorial
            }

            override fun newArray(size: Int): kotlin.Array<BusinessEditorial?>?
            {
                return arrayOfNulls(size)
            }
        }

        /**
         * json must not be null: the !! throws NullPointerException before any field is set. The
         * JSON key icon_id fills iconId, while the blob stores it under iconId.
         */
        @JvmStatic
        fun parse(json: JSONObject?): BusinessEditorial {
            val businessEditorial = BusinessEditorial()
            businessEditorial.caption = JSONUtil.optString(json!!, "caption")
            businessEditorial.icon = JSONUtil.optString(json, "icon")
            businessEditorial.iconId = JSONUtil.optString(json, "icon_id")
            return businessEditorial
        }
    }
}
