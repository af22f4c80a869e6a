/*
 * Loads one business's details by ypid (and optionally lid) through a wrapped SyndicationTask and
 * returns the parsed Business. Both constructors set the same fixed parameters: history recording,
 * ratings[h]=5, review images, an image limit of 100 and fix_gallery. execute parses the
 * "business" object and stamps its impression with the reply's request_id. It then copies business
 * fields onto the business's own coupons, and flattens the coupons of every related business into
 * one relatedCoupons array.
 */
package com.pelnonix.android.ypmobile.task

import android.content.Context
import com.pelnonix.android.task.Task
import com.pelnonix.android.util.JSONUtil
import com.pelnonix.android.ypmobile.data.AccessToken
import com.pelnonix.android.ypmobile.data.Business
import com.pelnonix.android.ypmobile.data.BusinessCoupon
import com.pelnonix.android.ypmobile.data.BusinessImpression
import org.json.JSONException
import org.json.JSONObject

class BusinessDetailsTask : Task<Business> {

    private val mTask: SyndicationTask

    constructor(context: Context?, ypid: String?) {
        this.mTask = SyndicationTask(context)
        this.mTask.setPath("v2/consumer/business")
        this.mTask.setParam("ypid", ypid)
        this.mTask.setParam("record_history", "true")
        this.mTask.setParam("ratings[h]", 5)
        this.mTask.setParam("include_review_images", true)
        this.mTask.setParam("images_limit", 100)
        this.mTask.setParam("fix_gallery", "true")
    }

    /**
     * Same setup as the ypid-only constructor, plus the lid parameter.
     */
    constructor(context: Context?, ypid: String?, lid: String?) {
        this.mTask = SyndicationTask(context)
        this.mTask.setPath("v2/consumer/business")
        this.mTask.setParam("ypid", ypid)
        this.mTask.setParam("lid", lid)
        this.mTask.setParam("record_history", "true")
        this.mTask.setParam("ratings[h]", 5)
        this.mTask.setParam("include_review_images", true)
        this.mTask.setParam("images_limit", 100)
        this.mTask.setParam("fix_gallery", "true")
    }

    /**
     * Copies the parent business's display fields and impression onto each of its own coupons.
     * This lets a coupon be shown without its Business object.
     */
    private fun copyBusinessInformation(coupons: Array<BusinessCoupon>, business: Business) {
        coupons.forEach {
            it.apply {
                name = business.name
                address = business.address
                city = business.city
                state = business.state
                zip = business.zip
                phone = business.phone
                distance = business.distance
                averageRating = business.averageRating
                ratingCount = business.ratingCount
                impression = business.impression
            }
        }
    }

    /**
     * Fills each related coupon from the raw JSON of the business it came from, because no parsed
     * Business exists for related entries. The `!!` throws on a null element. Missing distance and
     * average_rating become 0.0.
     */
    private fun parseAndcopyBusinessInformation(coupons: Array<BusinessCoupon?>, json: JSONObject) {
        coupons.forEach {
            it!!.apply {
                name = JSONUtil.optString(json, "name")
                address = JSONUtil.optString(json, "address")
                city = JSONUtil.optString(json, "city")
                state = JSONUtil.optString(json, "state")
                zip = JSONUtil.optString(json, "zip")
                phone = JSONUtil.optString(json, "phone")
                distance = json.optDouble("distance", 0.0)
                averageRating = json.optDouble("average_rating", 0.0)
                ratingCount = json.optInt("rating_count")
                val impressionData = json.optJSONObject("impression_data")
                // Prefers the nested impression_data object. Without it, the impression is parsed
                // from the business JSON itself.
                impression = if (impressionData != null) BusinessImpression.parse(impressionData)
                        else BusinessImpression.parse(json)
            }
        }
    }


    @Throws(JSONException::class)
    override fun execute(): Business {
        val jsonObject = this.mTask.execute()
        // getJSONObject throws JSONException when the reply has no "business" object, so execute
        // fails instead of returning a partial result.
        val business = Business.parse(jsonObject.getJSONObject("business"))
        business.impression.requestId = jsonObject.optString("request_id")
        val coupons = business.coupons
        if (coupons != null) {
            copyBusinessInformation(coupons, business)
        }
        // related_coupons is only present when requested through setRelatedCoupons. When present,
        // the coupons of all related businesses are merged in order. For example, two businesses
        // with 2 and 3 coupons give 5 entries.
        val relatedCouponsArray = jsonObject.optJSONArray("related_coupons")
        val relatedCouponList = mutableListOf<BusinessCoupon?>()
        if (relatedCouponsArray != null) {
            for (i in 0 until relatedCouponsArray.length()) {
                val relatedBusiness = relatedCouponsArray.getJSONObject(i)
                val relatedCouponsJson = relatedBusiness.optJSONArray("coupons")
                if (relatedCouponsJson != null) {
                    val relatedCoupons = BusinessCoupon.parseArray(relatedCouponsJson)
                    parseAndcopyBusinessInformation(relatedCoupons, relatedBusiness)
                    relatedCouponList.addAll(relatedCoupons.toMutableList())
                }
            }
            // Only fill in related coupons when the business has none yet.
            if (business.relatedCoupons == null) {
                // If the array exists but no related business has coupons, this assigns an empty
                // array rather than leaving null.
                business.relatedCoupons = relatedCouponList.toTypedArray()
            }
        }

        return business
    }

    fun setAccessToken(accessToken: AccessToken) {
        this.mTask.setParam("oauth_token", accessToken.token)
    }

    fun setRelatedCoupons() {
        // Enables the related_coupons section that execute reads.
        this.mTask.setParam("include_related_coupons", true)
    }

    fun setPromoId(promoId: Int) {
        this.mTask.setParam("promo_id", promoId)
    }

    /** Asks for the business's PTA promo points with the details. */
    fun setIncludePromo(includePromo: Boolean) {
        this.mTask.setParam("include_promo", includePromo)
    }
}
