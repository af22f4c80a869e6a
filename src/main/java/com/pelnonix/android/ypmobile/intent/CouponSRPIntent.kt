/*
 * Builds the single-top Intent for CouponSRPActivity, carrying a launch-source int and a search
 * term as extras.
 */
package com.pelnonix.android.ypmobile.intent

import android.content.Context
import android.content.Intent

import com.pelnonix.android.ypmobile.coupon.CouponSRPActivity

class CouponSRPIntent(context: Context?) : Intent(context, CouponSRPActivity::class.java) {

    companion object {}

    init {
        addFlags(FLAG_ACTIVITY_SINGLE_TOP)
    }

    fun setLaunchedFrom(launchedFrom: Int) {
        putExtra("launchedFrom", launchedFrom)
    }

    fun setSearchTerm(searchTerm: String?) {
        putExtra("searchTerm", searchTerm)
    }
}
