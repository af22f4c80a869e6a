/*
 * Builds a paid ad listing, a Business subclass, from a JSON object and keeps a subset of it in a
 * keyed data blob or a Parcel. parse fills the inherited Business fields and the ad-only fields.
 * It turns several empty strings into null so that callers test only for null. It also builds a
 * BusinessImpression that carries the tracking ids. Only seven keys go through marshall and
 * unmarshall, so fields such as slogan, phone, rating and trackingRequestUrl do not survive a blob
 * round trip.
 */
package com.pelnonix.android.ypmobile.data

import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import com.pelnonix.android.data.DataBlobStream
import com.pelnonix.android.util.JSONUtil
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class AdMPL : Business(), Cloneable {
    var address1: String? = null
    var alternateLocation: String? = null
    var imageType: String? = null
    @JvmField
    var slogan: String? = null
    var thumbnailImage: String? = null
    var trackingRequestUrl: String? = null
    var ypid: String? = null

    /**
     * The keys written here must match the ones read in unmarshall; slogan, alternateLocation and
     * trackingRequestUrl are not stored.
     */
    override fun marshall(): ByteArray {
        val blobOut = DataBlobStream()
        blobOut.write("address", this.address)
        blobOut.write("address_line1", this.address1)
        blobOut.write("impression", this.impression)
        blobOut.write("name", this.name)
        blobOut.write("ypid", this.ypid)
        blobOut.write("imageType", this.imageType)
        blobOut.write("thumbnailImage", this.thumbnailImage)
        return blobOut.marshall()
    }

    override fun unmarshall(blob: ByteArray?) {
        val blobIn = DataBlobStream(blob)
        this.address = blobIn.readString("address")
        this.address1 = blobIn.readString("address_line1")
        // The impression is stored as a nested blob, so the target class is passed to rebuild it
        // as a BusinessImpression.
        this.impression = blobIn.readDataBlob(
            "impression",
            BusinessImpression::class.java
        ) as BusinessImpression?
        this.name = blobIn.readString("name")
        this.ypid = blobIn.readString("ypid")
        this.imageType = blobIn.readString("imageType")
        this.thumbnailImage = blobIn.readString("thumbnailImage")
    }

    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        // Cloning is delegated to Business, so the copy holds whatever Business.clone produces.
        return super<Business>.clone()
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<*> = object : Parcelable.Creator<AdMPL?> {
            override fun createFromParcel(source: Parcel): AdMPL? {
                // Creates an empty ad and fills it from the Parcel through readFromParcel.
                val result = AdMPL()
                result.readFromParcel(source)
                return result
            }

            override fun newArray(size: Int): Array<AdMPL?> {
                return arrayOfNulls(size)
            }
        }

        @JvmStatic
        fun parse(
            json: JSONObject,
            trackingRequestUrl: String?
        ): AdMPL {
            val ad = AdMPL()

            // Every ad built by this parser is marked paid.
            ad.isPaid = true

            val address: JSONObject? = json.optJSONObject("address")
            // The address block is read only when "address" is a non-empty object; otherwise the
            // address fields and coordinates are not set here.
            if ((address != null) && (address.length() > 0)) {
                ad.address1 = JSONUtil.optString(address, "address_line1")
                if (!TextUtils.isEmpty(ad.address1)) {
                    ad.state = JSONUtil.optString(address, "state")
                    ad.city = JSONUtil.optString(address, "city")
                    ad.zip = JSONUtil.optString(address, "postal_code")
                    // A display address is composed only when address_line1 is non-empty; for
                    // example "1 Main St", city "Springfield" and state "IL" give "1 Main St,
                    // Springfield, IL".
                    ad.address = ad.address1 + ", " + ad.city + ", " + ad.state
                } else {
                    ad.address = null
                }
                ad.latitude = address.optDouble("latitude", 0.0)
                ad.longitude = address.optDouble("longitude", 0.0)
            }

            ad.averageRating = json.optDouble("average_rating", 0.0)
            // The top-level city, together with state and zip further down, overwrites the values
            // taken from the nested address, but the composed address string keeps the nested
            // values.
            ad.city = JSONUtil.optString(json, "city")
            ad.claimed = JSONUtil.optString(json, "claimed")
            // An empty claimed string becomes null.
            if (ad.claimed != null && ad.claimed!!.length == 0) {
                ad.claimed = null
            }
            // A single-element array holds the first category's anchor text, and that element may
            // be null.
            ad.displayCategories = arrayOf(parseCategoryLinks(json))
            ad.distance = json.optDouble("distance", 0.0)
            ad.externalUrl = parseExternalUrl(json)
            // has_menu_text is a numeric flag: any non-zero value means true, and a missing key
            // reads as 0, which means false.
            ad.hasMenu = json.optInt("has_menu_text", 0) != 0
            ad.headingText = parseCategoryLinks(json)
            ad.inMyBook = json.optBoolean("in_my_book")
            ad.listingType = JSONUtil.optString(json, "listing_type")
            // org.json optString returns an empty string for a missing key, so mappable is set
            // true only for "N" or "false" in any letter case; otherwise it is not assigned here.
            val omitAddress: String = json.optString("omit_address")
            if ("N".equals(omitAddress, ignoreCase = true)
                || "false".equals(omitAddress, ignoreCase = true)
            ) {
                ad.mappable = true
            }
            ad.name = JSONUtil.optString(json, "name")
            ad.phone = JSONUtil.optString(json, "phone")
            ad.rateable = true
            ad.ratingCount = json.optInt("rating_count")
            ad.restaurantPrice = json.optInt("price_range")
            ad.state = JSONUtil.optString(json, "state")
            ad.theaterId = JSONUtil.optString(json, "tms_source_id")
            ad.photosDisplayAllowed = true
            // An empty theater id becomes null, as do the empty video image URL and the empty 360
            // tour id below.
            if (ad.theaterId != null && ad.theaterId!!.length == 0) {
                ad.theaterId = null
            }
            ad.videoImageUrl = JSONUtil.optString(json, "video_image_url")
            if (ad.videoImageUrl != null && ad.videoImageUrl!!.length == 0) {
                ad.videoImageUrl = null
            }
            ad.yp360Id = JSONUtil.optString(json, "tour_id")
            if (ad.yp360Id != null && ad.yp360Id!!.length == 0) {
                ad.yp360Id = null
            }
            ad.zip = JSONUtil.optString(json, "zip")

            // org.json optBoolean is true only for boolean true or the string "true" in any case,
            // so an omit_address of "N" neither hides nor keeps the address here.
            if (json.optBoolean("omit_address")) {
                ad.address = null
            }
            if (json.optBoolean("omit_phone")) {
                ad.phone = null
            }

            // json.optString gives an empty string, not null, when ypid is missing.
            ad.ypid = json.optString("ypid")
            val listingId = JSONUtil.optString(json, "listing_id")

            ad.impression = BusinessImpression()
            ad.impression.listingId = listingId
            ad.impression.impressionId = JSONUtil.optString(json, "iid")
            // The search result id comes from tracking.result_id when present, and from the
            // top-level srid otherwise.
            val tracking: JSONObject? = json.optJSONObject("tracking")
            if (tracking != null && tracking.has("result_id")) {
                ad.impression.srId = JSONUtil.optString(tracking, "result_id")
            } else {
                ad.impression.srId = JSONUtil.optString(json, "srid")
            }
            ad.impression.ypId = JSONUtil.optString(json, "ypid")

            ad.alternateLocation = JSONUtil.optString(json, "alternate_location")
            ad.slogan = JSONUtil.optString(json, "slogan")

            ad.trackingRequestUrl = trackingRequestUrl

            val thumbnailObject: JSONObject? = json.optJSONObject("thumbnail_link")
            if (thumbnailObject != null) {
                // imageType is set only when "type" exists; image_url falls back to an empty
                // string through org.json optString.
                if (thumbnailObject.has("type")) {
                    ad.imageType = thumbnailObject.optString("type")
                }
                ad.thumbnailImage = thumbnailObject.optString("image_url")
            }

            ad.seniorityYears = json.optInt("seniority_years", 0)

            ad.yearEstablished = json.optString("year")
            // When "year" is empty or missing, year_established is used instead.
            if (ad.yearEstablished == null || ad.yearEstablished!!.length == 0) {
                ad.yearEstablished = json.optString("year_established")
            }

            return ad
        }

        fun parseCategoryLinks(json: JSONObject): String? {
            try {
                // getJSONArray throws when category_links is missing or not an array; the
                // exception is caught and logged, and the method returns null.
                val categoryLinks: JSONArray = json.getJSONArray("category_links")
                if ((categoryLinks != null) && (categoryLinks.length() > 0)) {
                    // Only the first category link is used.
                    val categoryLink: JSONObject = categoryLinks.getJSONObject(0)
                    return JSONUtil.optString(categoryLink, "anchor_text")
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            return null
        }

        fun parseExternalUrl(json: JSONObject): String? {
            // website_url is returned only when use_external_url is true, and null otherwise.
            if (json.optBoolean("use_external_url")) {
                return JSONUtil.optString(json, "website_url")
            }
            return null
        }
    }
}
