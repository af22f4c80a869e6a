/*
 * Builds the Intent for CouponDetailActivity with single-top and clear-top flags. The companion
 * holds the extra keys and exposes them through getters, so code that reads the Intent can use the
 * same strings these setters write.
 */
package com.pelnonix.android.ypmobile.intent

import android.content.Context
import android.content.Intent

import com.pelnonix.android.ypmobile.coupon.CouponDetailActivity
import com.pelnonix.android.ypmobile.data.Business
import com.pelnonix.android.ypmobile.data.BusinessCoupon

class CouponMIPIntent(context : Context?) : Intent(context , CouponDetailActivity::class.java) {

    /**
     * The keys are private vars reachable only through the getters below. Their values, spelling
     * included, are the exact strings that go into the Intent.
     */
    companion object {
        private var KEY_BUSINESS = "business"
        private var KEY_COUPONS = "coupons"
        private var KEY_COUPON = "coupon"
        private var KEY_COUPON_INDEX = "couponIndex"
        private var KEY_COUPON_CATEGORY = "couponCategoty"
        private var KEY_IS_CATEGORY_SEARCH = "isCategotySearch"

        fun getKEY_BUSINESS() : String{
            return KEY_BUSINESS
        }

        fun getKEY_COUPON() : String{
            return KEY_COUPON
        }

        fun getKEY_COUPONS() : String{
            return KEY_COUPONS
        }
        fun getKEY_COUPON_CATEGORY() : String{
            return KEY_COUPON_CATEGORY
        }

        fun getKEY_COUPON_INDEX() : String{
            return KEY_COUPON_INDEX
        }

        fun getKEY_IS_CATEGORY_SEARCH() : String{
            return KEY_IS_CATEGORY_SEARCH
        }
    }

    init {
        addFlags(FLAG_ACTIVITY_SINGLE_TOP)
        addFlags(FLAG_ACTIVITY_CLEAR_TOP)
    }

    fun setCoupons(coupons : Array<BusinessCoupon>?) {
        putExtra(KEY_COUPONS , coupons)
    }

    fun setCoupon(coupon : BusinessCoupon?) {
        putExtra(KEY_COUPON , coupon)
    }

    /**
     * The index is stored as given, with no range check against the coupons array.
     */
    fun setCouponIndex(couponIndex : Int) {
        putExtra(KEY_COUPON_INDEX , couponIndex)
    }

    /**
     * The category and the category-search flag are written as a pair.
     */
    fun setCouponsCategory(couponsCategory : String?, isCategotySearch : Boolean) {
        putExtra(KEY_COUPON_CATEGORY , couponsCategory)
        putExtra(KEY_IS_CATEGORY_SEARCH , isCategotySearch)
    }

    /** Shows the coupons of one business. */
    fun setBusiness(business: Business?) {
        // Only the coupons array is stored, under the coupons key. A null business stores a null
        // coupons extra.
        setCoupons(business?.coupons)
    }
}
