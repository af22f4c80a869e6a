/*
 * Builds the Intent for a business page activity, either a given class or the one
 * BPPUtil.getBPPActivity returns. Its setters store values as extras under fixed keys and do not
 * depend on each other, so they can be called in any order before launch.
 */
package com.pelnonix.android.ypmobile.intent

import android.content.Context
import android.content.Intent

import com.pelnonix.android.ypmobile.bpp.BPPUtil
import com.pelnonix.android.ypmobile.data.Business

class BPPIntent(context: Context?, clsActivity: Class<*>?) :
    Intent(context, clsActivity) {

    /**
     * Opens the business page of the current bottom-navigation tab.
     */
    constructor(context: Context?) : this(context, BPPUtil.getBPPActivity())

    companion object

    fun anchorToReview(anchorToReview: Boolean) {
        putExtra("anchorToReview", anchorToReview)
    }

    fun removeSingleTop() {
        // Masks out FLAG_ACTIVITY_SINGLE_TOP with an AND of its inverse and leaves every other
        // flag as it was. If the bit was not set, nothing changes.
        setFlags(flags and Intent.FLAG_ACTIVITY_SINGLE_TOP.inv())
    }

    fun setAnchorToCoupon(anchorToCoupon: Boolean) {
        putExtra("anchorToCoupon", anchorToCoupon)
    }

    fun setBppType(bppType: Int) {
        putExtra("bppType", bppType)
    }

    fun setBusiness(business: Business?) {
        putExtra("business", business)
    }

    /**
     * The extra key is isLaunchedThroughDeepLink with a capital L, and readers must use that exact
     * spelling.
     */
    fun setLaunchedThroughDeeplink(launchedThroughDeeplink: Boolean) {
        putExtra("isLaunchedThroughDeepLink", launchedThroughDeeplink)
    }

    fun setListingId(listingId: String?) {
        putExtra("listingId", listingId)
    }

    fun setYPId(ypId: String?) {
        putExtra("ypid", ypId)
    }

    fun setPointsCollected(points: Int) {
        putExtra("pointsCollected", points)
    }

    fun setRetainData(retainData: Boolean) {
        putExtra("retainData", retainData)
    }

    fun setReviewActionType(reviewActionType: Int) {
        putExtra("reviewActionType", reviewActionType)
    }

    /**
     * The search term and the isMenu flag are always written together.
     */
    fun setSearchTerm(searchTerm: String?, isMenu: Boolean) {
        putExtra("searchTerm", searchTerm)
        putExtra("isMenu", isMenu)
    }

    /**
     * This value is stored under the key fromCoupon.
     */
    fun fromCouponsSearch(fromCouponsSearch: Boolean) {
        putExtra("fromCoupon", fromCouponsSearch)
    }
}
