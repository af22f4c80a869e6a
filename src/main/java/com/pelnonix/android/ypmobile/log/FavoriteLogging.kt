/*
 * Turns clicks on favorites screens into analytics bundles. logYPCSTClick writes a linkType,
 * sometimes with the business parcelable, and logADMSClick writes prop6/eVar6 and prop8/eVar8
 * pairs, plus events for the notes and coupons rows. Both return null for ids they do not handle.
 * Both choose the category link type the same way, from the role and type of the category read out
 * of the data bundle.
 */
package com.pelnonix.android.ypmobile.log

import android.os.Bundle

import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.data.Business
import com.pelnonix.android.ypmobile.data.FavoriteCategory
import com.pelnonix.android.ypmobile.util.LogUtil

object FavoriteLogging {
    @JvmStatic
    fun logYPCSTClick(id: Int, data: Bundle?): Bundle? {
        val linkType: String?
        var result: Bundle
        var category: FavoriteCategory
        var business: Business
        var isEarlyAdopter: Boolean
        val role: String?
        when (id) {
            R.id.mybook_addcategory_griditem -> {
                linkType = "537"
                result = Bundle()
                result.putString("linkType", linkType)
            }
            R.id.mybook_category_griditem -> {
                category = data?.getParcelable("category")!!
                isEarlyAdopter = ("USER_DEFINED" == category.type)
                role = category.role
                // The role check comes first: a role of "F" in any case gives 584, even for a
                // user-defined category. Otherwise USER_DEFINED gives 540 and any other type gives
                // 488.
                linkType = if ("F".equals(role, ignoreCase = true)) {
                    "584"
                } else if (isEarlyAdopter) {
                    "540"
                } else {
                    "488"
                }
                result = Bundle()
                result.putString("linkType", linkType)
            }
            R.id.mybook_businesses_listitem -> {
                business = data?.getParcelable("business")!!
                linkType = null
                result = Bundle()
                // A business with no external URL is logged as 1600 and one with a URL as 1601;
                // the business itself is added to the result.
                if (business.externalUrl == null) {
                    result.putString("linkType", "1600")
                } else {
                    result.putString("linkType", "1601")
                }
                result.putParcelable("business", business)
            }
            R.id.mybook_notes_listitem -> {
                business = data?.getParcelable("business")!!
                linkType = null
                result = Bundle()
                result.putString("linkType", "1600")
                result.putParcelable("business", business)
            }
            R.id.mybook_coupons_listitem -> {
                linkType = "4"
                result = Bundle()
                result.putString("linkType", linkType)
            }
            R.id.favorite_business_button_notes -> {
                business = data?.getParcelable("business")!!
                // The link type follows whether the business already has a note: 512 if so, 511 if
                // not.
                linkType = if (business.hasNote) {
                    "512"
                } else {
                    "511"
                }
                result = Bundle()
                result.putString("linkType", linkType)
            }
            else -> return null
        }
        return result
    }

    @JvmStatic
    fun logADMSClick(id: Int, data: Bundle?): Bundle? {
        val linkType: String?
        var result: Bundle
        var pageName: String
        var category: FavoriteCategory
        var isEarlyAdopter: Boolean
        val role: String?
        var business: Business?
        var clickEvents: String
        when (id) {
            R.id.mybook_addcategory_griditem -> {
                linkType = "537"
                result = Bundle()
                pageName = "mybook_collection"
                result.putString("prop6", linkType)
                result.putString("eVar6", linkType)
                result.putString("prop8", pageName)
                result.putString("eVar8", pageName)
            }
            R.id.mybook_category_griditem -> {
                category = data?.getParcelable("category")!!
                isEarlyAdopter = ("USER_DEFINED" == category.type)
                role = category.role
                // Same role-then-type choice as in logYPCSTClick, e.g. a USER_DEFINED category
                // with role "f" still gives 584.
                linkType = if ("F".equals(role, ignoreCase = true)) {
                    "584"
                } else if (isEarlyAdopter) {
                    "540"
                } else {
                    "488"
                }
                result = Bundle()
                pageName = "mybook_collection"
                result.putString("prop6", linkType)
                result.putString("eVar6", linkType)
                result.putString("prop8", pageName)
                result.putString("eVar8", pageName)
            }
            R.id.mybook_notes_listitem -> {
                // Unlike in logYPCSTClick, the business is optional here and passed, possibly
                // null, to LogUtil.getClickEvents, whose result becomes the events value.
                business = data?.getParcelable("business")
                clickEvents = LogUtil.getClickEvents(business)
                result = Bundle()
                result.putString("prop6", "1600")
                result.putString("eVar6", "1600")
                result.putString("prop8", "mybook_all_notes")
                result.putString("eVar8", "mybook_all_notes")
                result.putString("events", clickEvents)
            }
            R.id.mybook_coupons_listitem -> {
                business = data?.getParcelable("business")
                clickEvents = LogUtil.getClickEvents(business)
                result = Bundle()
                result.putString("prop6", "4")
                result.putString("eVar6", "4")
                result.putString("prop8", "mybook_coupons_collection")
                result.putString("eVar8", "mybook_coupons_collection")
                // Only the coupons item adds prop69.
                result.putString("prop69", "coupons")
                result.putString("events", clickEvents)
            }
            else -> return null
        }
        return result
    }
}
