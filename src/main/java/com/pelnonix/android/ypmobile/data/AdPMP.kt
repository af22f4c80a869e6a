/*
 * Builds a paid ad, a Business subclass, from a JSON object whose keys differ from the
 * listing-style ads, such as title, ad_id, destination and display URLs, and extension ids. parse
 * copies these into fields, trims the ad id by hand and falls back to listing_id. It then stores
 * the chosen id and the search result id in a new BusinessImpression. marshall and unmarshall
 * carry only eight text fields through a keyed blob, and CREATOR rebuilds an instance from a
 * Parcel.
 */
package com.pelnonix.android.ypmobile.data

import android.os.Parcel
import android.os.Parcelable
import com.pelnonix.android.data.DataBlobStream
import com.pelnonix.android.util.JSONUtil
import org.json.JSONObject

class AdPMP : Business(), Cloneable {
    var address1: String? = null
    private var claimed: String? = null
    var description1: String? = null
    var description2: String? = null
    var destinationUrl: String? = null
    var displayImageUrl: String? = null
    var displayUrl: String? = null
    var phoneExtensionId: String? = null
    var displayImageExtensionId: String? = null
    var addressExtensionId: String? = null
    @JvmField
    var latitude: Double = 0.toDouble()
    @JvmField
    var longitude: Double = 0.toDouble()
    @JvmField
    var name: String? = null
    @JvmField
    var state: String? = null
    @JvmField
    var city: String? = null
    @JvmField
    var zip: String? = null
    var cost: String? = null
    var campaignId: String? = null
    var trackingRequestUrl: String? = null

    /**
     * Only these eight fields are written, and their keys must match the reads in unmarshall.
     */
    override fun marshall(): ByteArray {
        val blobOut = DataBlobStream()
        blobOut.write("claimed", this.claimed)
        blobOut.write("description1", this.description1)
        blobOut.write("description2", this.description2)
        blobOut.write("listingType", this.listingType)
        blobOut.write("name", this.name)
        blobOut.write("destinationUrl", this.destinationUrl)
        blobOut.write("displayUrl", this.displayUrl)
        blobOut.write("displayImageUrl", this.displayImageUrl)
        return blobOut.marshall()
    }

    override fun unmarshall(blob: ByteArray?) {
        // Reads back the same eight keys; address, phone, coordinates, cost, campaign and tracking
        // data are not restored from a blob.
        val blobIn = DataBlobStream(blob)
        this.claimed = blobIn.readString("claimed")
        this.description1 = blobIn.readString("description1")
        this.description2 = blobIn.readString("description2")
        this.listingType = blobIn.readString("listingType")
        this.name = blobIn.readString("name")
        this.destinationUrl = blobIn.readString("destinationUrl")
        this.displayUrl = blobIn.readString("displayUrl")
        this.displayImageUrl = blobIn.readString("displayImageUrl")
    }

    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        return super<Business>.clone()
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<*> = object : Parcelable.Creator<AdPMP?> {
            override fun createFromParcel(source: Parcel): AdPMP? {
                // Creates an empty ad and fills it from the Parcel through readFromParcel.
                val result = AdPMP()
                result.readFromParcel(source)
                return result
            }

            override fun newArray(size: Int): Array<AdPMP?> {
                return arrayOfNulls(size)
            }
        }

        @JvmStatic
        fun parse(
            json: JSONObject,
            trackingRequestUrl: String?
        ): AdPMP {
            val ad = AdPMP()

            // Every ad built by this parser is marked paid.
            ad.isPaid = true

            ad.claimed = JSONUtil.optString(json, "claimed")
            // An empty claimed string becomes null.
            if (ad.claimed != null && ad.claimed!!.length == 0) {
                ad.claimed = null
            }
            ad.description1 = JSONUtil.optString(json, "description1")
            ad.description2 = JSONUtil.optString(json, "description2")
            ad.listingType = JSONUtil.optString(json, "listing_type")
            // The ad's display name comes from "title", not "name".
            ad.name = JSONUtil.optString(json, "title")

            // trim whitespace from the ad id, falling back to the listing id
            var listingId = JSONUtil.optString(json, "ad_id")
            if (listingId != null) {
                var start = 0
                var end = listingId.length - 1
                var startFound = false
                var endFound = false
                // Moves start forward past leading whitespace, then moves end backward past
                // trailing whitespace; for example "  123 " ends with start 2 and end 4, which
                // gives "123".
                while ((start <= end) && !(startFound && endFound)) {
                    val startC = listingId[if (!startFound) start else end]
                    // Any character at or below the space character, control characters included,
                    // counts as whitespace.
                    val isLeadingWhitespace = startC <= ' '
                    if (!startFound) {
                        if (!isLeadingWhitespace) {
                            startFound = true
                        } else {
                            start++
                        }
                    } else {
                        // The same test is reused for the character at end once the start has been
                        // found.
                        val isTrailingWhitespace = isLeadingWhitespace
                        if (!isTrailingWhitespace) {
                            endFound = true
                        } else {
                            end--
                        }
                    }
                }
                // An all-whitespace id pushes start past end, so the subsequence is empty; for
                // example "  " gives start 2 and end 1, which yields "".
                listingId = listingId.subSequence(start, end + 1).toString()
                if (listingId.length == 0) {
                    listingId = null
                }
            }
            if (listingId == null) {
                // With no usable ad_id, listing_id is tried next, and an empty result is then
                // turned into null.
                listingId = JSONUtil.optString(json, "listing_id")
            }
            if (listingId != null && listingId.length == 0) {
                listingId = null
            }

            ad.trackingRequestUrl = trackingRequestUrl
            ad.destinationUrl = JSONUtil.optString(json, "destination_url")
            ad.displayUrl = JSONUtil.optString(json, "display_url")

            // displayImageUrl is set only when thumbnail_link exists; if that value is not an
            // object, the safe call yields null.
            if (json.has("thumbnail_link")) {
                ad.displayImageUrl =
                    json.optJSONObject("thumbnail_link")?.optString("image_url")
            }

            ad.phone = JSONUtil.optString(json, "phone")
            ad.displayImageExtensionId = JSONUtil.optString(json, "display_image_extension_id")
            ad.phoneExtensionId = JSONUtil.optString(json, "phone_extension_id")

            val address: JSONObject? = json.optJSONObject("address")
            // The address block is read only when "address" is a non-empty object; coordinates
            // default to 0.0.
            if ((address != null) && (address.length() > 0)) {
                ad.address = JSONUtil.optString(address, "label")
                ad.address1 = JSONUtil.optString(address, "address_line1")
                ad.state = JSONUtil.optString(address, "state")
                ad.city = JSONUtil.optString(address, "city")
                ad.zip = JSONUtil.optString(address, "postal_code")
                ad.addressExtensionId = JSONUtil.optString(address, "extension_id")
                ad.latitude = address.optDouble("latitude", 0.0)
                ad.longitude = address.optDouble("longitude", 0.0)
            }

            // Only srId and listingId are filled on this impression.
            ad.impression = BusinessImpression()
            val tracking: JSONObject? = json.optJSONObject("tracking")
            if (tracking != null && tracking.has("result_id")) {
                // The search result id comes from tracking.result_id when present, and from the
                // top-level srid otherwise.
                ad.impression.srId = JSONUtil.optString(tracking, "result_id")
            } else {
                ad.impression.srId = JSONUtil.optString(json, "srid")
            }
            ad.impression.listingId = listingId
            ad.cost = JSONUtil.optString(json, "price")
            ad.campaignId = JSONUtil.optString(json, "campaign_id")

            ad.averageRating = json.optDouble("average_rating", 0.0)
            ad.ratingCount = json.optInt("rating_count")

            return ad
        }
    }
}
