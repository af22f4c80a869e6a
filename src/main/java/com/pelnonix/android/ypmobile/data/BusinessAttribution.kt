/*
 * Holds the credit text, source code, logo URL and source name shown for a business listing, taken
 * from the listing JSON by parse or restored from a DataBlobStream blob. parse prefers the first
 * object of appearance_attributions and falls back to the listing_attribution_* string arrays only
 * when that object is absent. marshall and unmarshall share the same four keys, written and read
 * in the same order.
 */
package com.pelnonix.android.ypmobile.data

import android.os.Parcel
import android.os.Parcelable

import com.pelnonix.android.data.DataBlob
import com.pelnonix.android.data.DataBlobStream
import com.pelnonix.android.util.JSONUtil

import org.json.JSONObject

class BusinessAttribution : DataBlob {
    var attributionText: String?
    var attributionSourceCode: String?
    var attributionUrl: String?
    var attributionSource: String?

    constructor() {
        attributionText = null
        attributionSourceCode = null
        attributionUrl = null
        attributionSource = null
    }

    override fun marshall(): ByteArray {
        return DataBlobStream().run {
            write("attributionText", attributionText)
            write("attributionSourceCode", attributionSourceCode)
            write("attributionSource", attributionSource)
            write("attributionUrl", attributionUrl)
            marshall()
        }
    }

    override fun unmarshall(blob: ByteArray?) {
        DataBlobStream(blob).run {
            attributionText = readString("attributionText")
            attributionSourceCode = readString("attributionSourceCode")
            attributionSource = readString("attributionSource")
            attributionUrl = readString("attributionUrl")
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<BusinessAttribution?> = object : Parcelable.Creator<BusinessAttribution?> {
            // Begins from the all-null constructor state before the inherited readFromParcel fills
            // the fields.
            override fun createFromParcel(source: Parcel): BusinessAttribution {
                return BusinessAttribution().also {
                    it.readFromParcel(source)
                }
            }

            override fun newArray(size: Int): Array<BusinessAttribution?> {
                return arrayOfNulls(size)
            }
        }

        @JvmStatic
        fun parse(json: JSONObject): BusinessAttribution {
            // Returns early from parse with the first appearance attribution, so the fallback
            // below never mixes with it; a missing array, or one whose first element is not an
            // object, falls through to the fallback.
            return BusinessAttribution().also {
                val attributionArray = json.optJSONArray("appearance_attributions")

                if (attributionArray != null) {
                    attributionArray.optJSONObject(0)?.let { attributionJSON ->
                        it.attributionText = attributionJSON.optString("appearance_attribution_text")
                        it.attributionSourceCode = attributionJSON.optString("appearance_attribution_source_code")
                        it.attributionUrl = attributionJSON.optString("appearance_attribution_logo")
                        // attributionSource is set only on this path; the listing-level fallback
                        // has no matching array, so it stays null there.
                        it.attributionSource = attributionJSON.optString("attribution_source")
                        return it
                    }
                }

                // Falls back to the listing-level attribution fields
                val attributionTextArray = JSONUtil.optStringArray(json, "listing_attribution_text")
                val attributionSourceCodeArray = JSONUtil.optStringArray(json, "listing_attribution_source_code")
                val attributionLogoArray = JSONUtil.optStringArray(json, "listing_attribution_logo")

                // Each array is checked separately and only its first element is used, so a
                // listing can get text without a logo URL or the reverse.
                if (attributionTextArray != null) {
                    it.attributionText = attributionTextArray[0]
                }

                if (attributionSourceCodeArray != null) {
                    it.attributionSourceCode = attributionSourceCodeArray[0]
                }

                if (attributionLogoArray != null) {
                    it.attributionUrl = attributionLogoArray[0]
                }
            }
        }
    }
}
