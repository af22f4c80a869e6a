/*
 * Produces click bundles for the four bottom navigation items. logYPCSTClick and logADMSClick
 * share one id-to-link-type table: the first writes it as linkType, the second as prop6 and eVar6
 * plus a page name. The page name comes from activity, a single shared field set through
 * setActivity, so it reflects whichever screen made the last call.
 */
package com.pelnonix.android.ypmobile.log

import android.os.Bundle
import android.text.TextUtils

import com.pelnonix.android.ypmobile.HomeActivity
import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.UGCActivity
import com.pelnonix.android.ypmobile.bpp.BPPActivity
import com.pelnonix.android.ypmobile.coupon.CouponSRPActivity
import com.pelnonix.android.ypmobile.favorite.FavoritesActivity
import com.pelnonix.android.ypmobile.me.UserProfileActivity
import com.pelnonix.android.ypmobile.search.SearchActivity
import com.pelnonix.android.ypmobile.srp.SRPActivity

object BottomNavigationLogging {
    /**
     * Holds a simple class name that addADMSPageName compares with each screen's simpleName; null
     * or an unlisted name adds no page name.
     */
    private var activity: String? = null

    @JvmStatic
    fun setActivity(clsName: String?) {
        activity = clsName
    }

    @JvmStatic
    fun logYPCSTClick(id: Int, data: Bundle?): Bundle? {
        var result: Bundle
        var linkType: String
        when (id) {
            R.id.action_deals -> {
                linkType = "1584"
                result = Bundle()
                result.putString("linkType", linkType)
            }

            R.id.action_home -> {
                linkType = "291"
                result = Bundle()
                result.putString("linkType", linkType)
            }

            R.id.action_me -> {
                linkType = "1494"
                result = Bundle()
                result.putString("linkType", linkType)
            }

            R.id.action_search -> {
                linkType = "1668"
                result = Bundle()
                result.putString("linkType", linkType)
            }

            else -> return null
        }
        return result
    }

    /**
     * Writes the page name into the bundle passed in and returns that same bundle. For example,
     * activity "FavoritesActivity" yields prop8 and eVar8 "favorites".
     */
    private fun addADMSPageName(data: Bundle): Bundle {
        var pageName = ""
        if (HomeActivity::class.java.simpleName == activity) {
            pageName = "home"
        } else if (CouponSRPActivity::class.java.simpleName == activity) {
            pageName = "search_results_deals"
        } else if (UserProfileActivity::class.java.simpleName == activity) {
            pageName = "account_mystuff"
        } else if (SRPActivity::class.java.simpleName == activity) {
            pageName = "search_results"
        } else if (BPPActivity::class.java.simpleName == activity) {
            pageName = "MIP_business_detail"
        } else if (UGCActivity::class.java.simpleName == activity) {
            pageName = "quick_action_page"
        } else if (SearchActivity::class.java.simpleName == activity) {
            pageName = "search_interface"
        } else if (FavoritesActivity::class.java.simpleName == activity) {
            pageName = "favorites"
        }
        if (!TextUtils.isEmpty(pageName)) {
            data.putString("prop8", pageName)
            data.putString("eVar8", pageName)
        }
        return data
    }

    @JvmStatic
    fun logADMSClick(id: Int, data: Bundle?): Bundle? {
        var result: Bundle? = null
        var linkType: String?
        when (id) {
            R.id.action_deals -> {
                linkType = "1584"
                result = Bundle()
                result.putString("prop6", linkType)
                result.putString("eVar6", linkType)
            }

            R.id.action_home -> {
                linkType = "291"
                result = Bundle()
                result.putString("prop6", linkType)
                result.putString("eVar6", linkType)
            }

            R.id.action_me -> {
                linkType = "1494"
                result = Bundle()
                result.putString("prop6", linkType)
                result.putString("eVar6", linkType)
            }

            R.id.action_search -> {
                linkType = "1668"
                result = Bundle()
                result.putString("prop6", linkType)
                result.putString("eVar6", linkType)
            }

            else -> {}
        }
        if (result != null) {
            result = addADMSPageName(result)
        }
        return result
    }
}
