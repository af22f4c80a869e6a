/*
 * Holds one coupon offer and its business details, built from a coupon JSON object by parse or
 * parseArray and passed between components as a DataBlob. parse reads the top-level coupon keys,
 * then optional nested objects for the code, attributes, personalization and business. A field
 * keeps its default when its source is absent. marshall writes the stored fields under fixed keys,
 * unmarshall reads the same keys back, and CREATOR rebuilds an instance from a Parcel through
 * readFromParcel. Coupon options are themselves BusinessCoupon instances, so parsing recurses into
 * them through parseArray, and they are stored and restored as a DataBlob array.
 */
package com.pelnonix.android.ypmobile.data

import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import com.pelnonix.android.data.DataBlob
import com.pelnonix.android.data.DataBlobStream
import com.pelnonix.android.util.JSONUtil
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class BusinessCoupon : DataBlob() {
    @JvmField var address: String? = null
    @JvmField var averageRating = 0.0
    /**
     * Set only by parse; marshall and unmarshall have no key for it, so it is not carried in the
     * blob.
     */
    var business: Business? = null
    @JvmField var city: String? = null
    var couponCode: String? = null
    /**
     * Nested offers from coupon_attributes.coupon_options. Null when that key is absent or its
     * array is empty; an entry is null where the array item is not a JSON object.
     */
    @JvmField var couponOptions: Array<BusinessCoupon?>? = null
    var descBullets: String? = null
    var descHeader: String? = null
    @JvmField
    var description: String? = null
    var disclaimer: String? = null
    /**
     * Whole-number percentage as text after roundValue, e.g. "33.3" becomes "33"; null when the
     * source is empty.
     */
    @JvmField var discountPercentage: String? = null
    var discountPriceDollars: String? = null
    @JvmField var distance = 0.0
    /**
     * Boxed and nullable, but parse always sets it (0.0 by default), and marshall requires it to
     * be non-null.
     */
    @JvmField var estimatedDollars: Double? = null
    @JvmField
    var expirationDate: String? = null
    @JvmField var id: String? = null
    /**
     * Taken from coupon_image_url, or from coupon_full_image_path when that is empty.
     */
    @JvmField var imageUrl: String? = null
    @JvmField var impression: BusinessImpression? = null
    /**
     * True only when personalization.in_my_book is true; stays false when personalization is
     * missing.
     */
    @JvmField var inMyBook = false
    @JvmField var listingType: String? = null
    @JvmField var name: String? = null
    @JvmField var phone: String? = null
    @JvmField var ratingCount = 0
    @JvmField var sourceCode: String? = null
    @JvmField var state: String? = null
    @JvmField var tier = 0
    @JvmField var title: String? = null
    @JvmField
    var url: String? = null
    @JvmField var zip: String? = null

    /**
     * Writes every field except business under a key that unmarshall reads back. estimatedDollars
     * must be non-null here or the !! throws; that always holds after parse. Keys such as bizName
     * and source_code differ from the JSON keys parse reads, so they belong to this blob format
     * only.
     */
    override fun marshall(): ByteArray {
        val dataBlobStream = DataBlobStream()
        dataBlobStream.write("couponCode", this.couponCode)
        dataBlobStream.write("id", this.id)
        dataBlobStream.write("source_code", this.sourceCode)
        dataBlobStream.write("url", this.url)
        dataBlobStream.write("title", this.title)
        dataBlobStream.write("description", this.description)
        dataBlobStream.write("disclaimer", this.disclaimer)
        dataBlobStream.write("expiration_date", this.expirationDate)
        dataBlobStream.write("estimated_dollars", this.estimatedDollars!!.toDouble())
        dataBlobStream.write("discount_percentage", this.discountPercentage)
        dataBlobStream.write("description_bullets", this.descBullets)
        dataBlobStream.write("description_header", this.descHeader)
        dataBlobStream.write("imageUrl", this.imageUrl)
        dataBlobStream.write("discount_price_dollars", this.discountPriceDollars)
        dataBlobStream.write("inMyBook", this.inMyBook)
        dataBlobStream.write("bizName", this.name)
        dataBlobStream.write("bizAddress", this.address)
        dataBlobStream.write("bizCity", this.city)
        dataBlobStream.write("bizState", this.state)
        dataBlobStream.write("bizZip", this.zip)
        dataBlobStream.write("bizPhone", this.phone)
        dataBlobStream.write("bizDistance", this.distance)
        dataBlobStream.write("bizAvgRating", this.averageRating)
        dataBlobStream.write("bizRatingCount", this.ratingCount)
        dataBlobStream.write("bizImpression", this.impression)
        dataBlobStream.write("bizTier", this.tier)
        dataBlobStream.write("bizListingType", this.listingType)
        dataBlobStream.write("coupon_options", this.couponOptions)
        return dataBlobStream.marshall()
    }

    /**
     * Restores fields from bytes written by marshall, reading each value under the key marshall
     * used, so a field added to one method needs the same key in the other. business is not read
     * and keeps whatever value it had.
     */
    override fun unmarshall(bytes: ByteArray?) {
        val dataBlobStream = DataBlobStream(bytes)
        this.couponCode = dataBlobStream.readString("couponCode")
        this.id = dataBlobStream.readString("id")
        this.sourceCode = dataBlobStream.readString("source_code")
        this.url = dataBlobStream.readString("url")
        this.title = dataBlobStream.readString("title")
        this.description = dataBlobStream.readString("description")
        this.disclaimer = dataBlobStream.readString("disclaimer")
        this.expirationDate = dataBlobStream.readString("expiration_date")
        this.estimatedDollars = dataBlobStream.readDouble("estimated_dollars")
        this.discountPercentage = dataBlobStream.readString("discount_percentage")
        this.descBullets = dataBlobStream.readString("description_bullets")
        this.descHeader = dataBlobStream.readString("description_header")
        this.imageUrl = dataBlobStream.readString("imageUrl")
        this.discountPriceDollars = dataBlobStream.readString("discount_price_dollars")
        this.inMyBook = dataBlobStream.readBoolean("inMyBook")
        this.name = dataBlobStream.readString("bizName")
        this.address = dataBlobStream.readString("bizAddress")
        this.city = dataBlobStream.readString("bizCity")
        this.state = dataBlobStream.readString("bizState")
        this.zip = dataBlobStream.readString("bizZip")
        this.phone = dataBlobStream.readString("bizPhone")
        this.distance = dataBlobStream.readDouble("bizDistance")
        this.averageRating = dataBlobStream.readDouble("bizAvgRating")
        this.ratingCount = dataBlobStream.readInt("bizRatingCount")
        this.impression =
            dataBlobStream.readDataBlob("bizImpression", BusinessImpression::class.java) as BusinessImpression?
        this.tier = dataBlobStream.readInt("bizTier")
        this.listingType = dataBlobStream.readString("bizListingType")
        // Options were written as BusinessCoupon blobs, so they are read back with this same class
        // and cast to its array type.
        this.couponOptions = dataBlobStream.readDataBlobArray(
            "coupon_options",
            BusinessCoupon::class.java
        ) as Array<BusinessCoupon?>?
    }


    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<*> = object : Parcelable.Creator<BusinessCoupon?> {
            // Builds an empty coupon and lets readFromParcel fill it from the parcel.
            override fun createFromParcel(parcel: Parcel): BusinessCoupon {
                val businessCoupon = BusinessCoupon()
                businessCoupon.readFromParcel(parcel)
                return businessCoupon
            }

            override fun newArray(i: Int): kotlin.Array<BusinessCoupon?>?
            {
                return arrayOfNulls(i)
            }
        }



        /**
         * Reads coupon_attrs.coupon_code and trims every character up to ' ' from both ends, the
         * same rule String.trim uses. Returns null when the object or the code is missing, or when
         * the trimmed code is empty.
         */
        private fun parseCouponCode(json: JSONObject): String? {
            val attrs =
                json.optJSONObject("coupon_attrs") ?: return null
            val code: CharSequence = JSONUtil.optString(attrs, "coupon_code") ?: return null
            // Trim leading and trailing characters <= ' '
            var length = code.length - 1
            var startFound = false
            var i = 0
            while (i <= length) {
                val index = if (!startFound) i else length
                val charAt = code[index]
                val isBlank = charAt <= ' '
                if (!startFound) {
                    if (!isBlank) {
                        startFound = true
                    } else {
                        i++
                    }
                } else if (!isBlank) {
                    break
                } else {
                    length--
                }
            }
            // For an empty or all-blank code the loop ends with i past length, so the subsequence
            // is empty and null is returned.
            val trimmed = code.subSequence(i, length + 1).toString()
            return if (trimmed.length == 0) null else trimmed
        }

        private fun parseCouponOptions(jsonArray: JSONArray?): Array<BusinessCoupon?>? {
            // An empty array gives null rather than a zero-length array, so callers see one "no
            // options" value.
            return if (jsonArray == null || jsonArray.length() <= 0) null else parseArray(jsonArray)
        }

        private fun roundValue(str: String?): String? {
            return if (TextUtils.isEmpty(str)) {
                null
            } else java.lang.Math.round(str!!.toDouble()).toString()
        }

        /**
         * Builds a coupon from one JSON object; nested objects that are missing leave their fields
         * at defaults.
         */
        @JvmStatic
        fun parse(json: JSONObject): BusinessCoupon {
            val businessCoupon = BusinessCoupon()
            businessCoupon.couponCode = parseCouponCode(json)
            businessCoupon.id = JSONUtil.optString(json, "id")
            businessCoupon.sourceCode = JSONUtil.optString(json, "coupon_source_code")
            businessCoupon.url = JSONUtil.optString(json, "coupon_url")
            businessCoupon.title = JSONUtil.optString(json, "coupon_title")
            businessCoupon.description = JSONUtil.optString(json, "coupon_description")
            businessCoupon.disclaimer = JSONUtil.optString(json, "coupon_disclaimer")
            businessCoupon.expirationDate =
                JSONUtil.optString(json, "coupon_expiration_date")
            // optDouble gives 0.0 when the key is missing or not numeric, so estimatedDollars is
            // never null after parse.
            businessCoupon.estimatedDollars =
                java.lang.Double.valueOf(json.optDouble("coupon_estimated_dollars", 0.0))
            val attributes = json.optJSONObject("coupon_attributes")
            if (attributes != null) {
                // couponOptions is set only when the key exists; otherwise it stays null.
                if (attributes.has("coupon_options")) {
                    businessCoupon.couponOptions =
                        parseCouponOptions(attributes.optJSONArray("coupon_options"))
                }
                businessCoupon.discountPercentage =
                    JSONUtil.optString(attributes, "coupon_discount_percentage")
                // The raw percentage text is replaced by its rounded form before it is stored.
                businessCoupon.discountPercentage =
                    roundValue(businessCoupon.discountPercentage)
                businessCoupon.descBullets =
                    JSONUtil.optString(attributes, "coupon_desc_bullets")
                businessCoupon.descHeader =
                    JSONUtil.optString(attributes, "coupon_desc_header")
                businessCoupon.imageUrl =
                    JSONUtil.optString(attributes, "coupon_image_url")
                if (TextUtils.isEmpty(businessCoupon.imageUrl)) {
                    businessCoupon.imageUrl = JSONUtil.optString(
                        attributes,
                        "coupon_full_image_path"
                    )
                }
                businessCoupon.discountPriceDollars =
                    JSONUtil.optString(attributes, "coupon_price_dollars")
            }
            val personalization = json.optJSONObject("personalization")
            if (personalization != null) {
                businessCoupon.inMyBook = personalization.optBoolean("in_my_book")
            }
            // getJSONObject throws JSONException when business is missing or not an object. The
            // exception is swallowed, so the coupon is still returned with business left null.
            try {
                businessCoupon.business =
                    Business.parse(json.getJSONObject("business"))
            } catch (e: JSONException) {
            }
            return businessCoupon
        }

        /**
         * Returns an array the same length as the input, with null wherever an item is not a JSON
         * object; e.g. [obj, 5, obj] gives [coupon, null, coupon].
         */
        @JvmStatic
        fun parseArray(jsonArray: JSONArray): Array<BusinessCoupon?> {
            val businessCouponArr: kotlin.Array<BusinessCoupon?> =
                arrayOfNulls(jsonArray.length())
            for (index in 0 until jsonArray.length()) {
                val item: JSONObject? = jsonArray.optJSONObject(index)
                if (item != null) {
                    businessCouponArr[index] = parse(item)
                }
            }
            return businessCouponArr
        }
    }
}
