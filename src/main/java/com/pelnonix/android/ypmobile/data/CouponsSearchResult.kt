/*
 * Extends the business search result with a flat list of every coupon across the returned
 * businesses. parse reads the listings from either of two JSON layouts. flattenCoupons then copies
 * each business's details onto its coupons and joins them in business order. getBusiness maps an
 * index in that flat list back to its business, so businesses and their coupon arrays must not
 * change after flattening.
 */
package com.pelnonix.android.ypmobile.data

import android.os.Parcel
import android.os.Parcelable
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class CouponsSearchResult : BusinessSearchResult() {
    @JvmField var coupons: ArrayList<BusinessCoupon?>? = null

    private fun copyBusinessInformation(coupon: BusinessCoupon, business: Business) {
        coupon.name = business.name
        coupon.address = business.address
        coupon.city = business.city
        coupon.state = business.state
        coupon.zip = business.zip
        coupon.phone = business.phone
        coupon.distance = business.distance
        coupon.averageRating = business.averageRating
        coupon.ratingCount = business.ratingCount
        coupon.impression = business.impression
        coupon.tier = business.tier
        coupon.listingType = business.listingType
    }

    fun flattenCoupons() {
        if (businesses == null) {
            this.coupons = null
            return
        }

        coupons = ArrayList<BusinessCoupon?>()
        for (business in businesses) {
            val listingCoupons = business.coupons
            if (listingCoupons != null) {
                for (coupon in listingCoupons) {
                    copyBusinessInformation(coupon, business)
                }
                // The added elements are the same coupon objects the business holds, so the copied
                // fields appear in both places.
                coupons!!.addAll(ArrayList<BusinessCoupon?>(listOf(*listingCoupons)))
            }
        }
    }

    /**
     * The business that offers coupon i of the flattened list, or null past its end.
     */
    fun getBusiness(i: Int): Business? {
        var n = i
        // Walks the businesses, subtracting each one's coupon count; with A holding 2 coupons and
        // B holding 3, i = 3 skips A (n becomes 1) and lands on B. A business with no coupon array
        // counts as 0.
        for (business in businesses ?: return null) {
            val count = business.coupons?.size ?: 0
            if (n < count) return business
            n -= count
        }
        return null
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<*> = object : Parcelable.Creator<CouponsSearchResult> {
            override fun createFromParcel(source: Parcel): CouponsSearchResult {
                val `object` = CouponsSearchResult()
                `object`.readFromParcel(source)
                return `object`
            }

            override fun newArray(size: Int): Array<CouponsSearchResult?> {
                return arrayOfNulls(size)
            }
        }

        @Throws(JSONException::class)
        fun parse(json: JSONObject): CouponsSearchResult? {
            val array: JSONArray?
            if (json.has("search_result")) {
                val body = json.optJSONObject("search_result")
                array = body.optJSONArray("business_listings")
            } else {
                array = json.optJSONArray("businesses")
            }

            val result = CouponsSearchResult()
            result.syndicationExtra = BusinessSyndicationExtra.parse(json)
            if (array != null) {
                result.businesses = Business.parseArray(array)
            }
            // Called even when no listings were parsed; if businesses is still null, this leaves
            // coupons null.
            result.flattenCoupons()
            return result
        }
    }
}
