/*
 * Builds the Intent for CouponSearchActivity with no flags added.
 */
package com.pelnonix.android.ypmobile.intent

import android.content.Context
import android.content.Intent

import com.pelnonix.android.ypmobile.coupon.CouponSearchActivity

class CouponSearchIntent(context: Context?) : Intent(context, CouponSearchActivity::class.java) {

    companion object

    /**
     * Only true writes the loc extra. A false value leaves it absent, so readers see false only
     * through their default value.
     */
    fun isLocationSearch(isLocationSearch: Boolean) {
        if (isLocationSearch)
            putExtra("loc", true)
    }
}
