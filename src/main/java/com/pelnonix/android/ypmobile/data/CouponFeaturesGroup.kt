/*
 * Builds a named group of coupons by collecting the coupons of each business listed under "group"
 * in JSON. Each business's details are copied onto its coupons so every coupon can be shown on its
 * own. The group's name, type and tracking moi come from the same JSON object. marshall and
 * unmarshall store all four fields under matching keys for parcelling.
 */
package com.pelnonix.android.ypmobile.data

import android.os.Parcel
import android.os.Parcelable
import com.pelnonix.android.data.DataBlob
import com.pelnonix.android.data.DataBlobStream
import com.pelnonix.android.util.JSONUtil
import org.json.JSONException
import org.json.JSONObject

class CouponFeaturesGroup : DataBlob() {
    @JvmField
    var coupons: Array<BusinessCoupon?>? = null

    var name: String? = null

    var type: String? = null

    var moi: String? = null

    public override fun marshall(): ByteArray {
        val stream = DataBlobStream()
        stream.write("coupons", coupons)
        stream.write("moi", moi)
        stream.write("name", name)
        stream.write("type", type)
        return stream.marshall()
    }

    public override fun unmarshall(data: ByteArray?) {
        val stream = DataBlobStream(data)
        coupons = stream.readDataBlobArray<BusinessCoupon>("coupons", BusinessCoupon::class.java)
        moi = stream.readString("moi")
        name = stream.readString("name")
        type = stream.readString("type")
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<*> = object : Parcelable.Creator<CouponFeaturesGroup> {
            override fun createFromParcel(source: Parcel): CouponFeaturesGroup {
                val `object` = CouponFeaturesGroup()
                `object`.readFromParcel(source)
                return `object`
            }

            override fun newArray(size: Int): Array<CouponFeaturesGroup?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Writes into the coupon objects themselves, so the same instances inside the business's
         * own coupon list see these values too.
         */
        private fun constructCouponObject(coupon: BusinessCoupon, business: Business) {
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

        @Throws(JSONException::class)
        fun parse(json: JSONObject): CouponFeaturesGroup? {
            val array = json.optJSONArray("group")
            val group = CouponFeaturesGroup()
            // When this yields null, coupons stays null instead of becoming an empty array.
            val businesses = Business.parseArray(array)
            if (businesses != null) {
                val coupons: ArrayList<BusinessCoupon> = ArrayList<BusinessCoupon>()
                for (b in businesses) {
                    val listingCoupons = b.coupons
                    if (listingCoupons != null) {
                        for (coupon in listingCoupons) {
                            constructCouponObject(coupon, b)
                            // Caps the group at 40 coupons. The check comes after
                            // constructCouponObject, so once the cap is reached, each later
                            // business still has its first coupon filled in before the inner loop
                            // breaks, and the outer loop keeps going. For example, businesses with
                            // 30 and 15 coupons give all 30 plus the first 10 of the second.
                            if (coupons.size >= 40) {
                                break
                            }
                            coupons.add(coupon)
                        }
                    }
                }
                group.coupons = coupons.toTypedArray<BusinessCoupon?>()
            }
            group.name = JSONUtil.optString(json, "name")
            group.type = JSONUtil.optString(json, "type")
            // moi is read only from the nested "tracking" object and stays null when that object
            // is missing.
            val tracking = json.optJSONObject("tracking")
            if (tracking != null) {
                group.moi = JSONUtil.optString(tracking, "moi")
            }
            return group
        }
    }
}
