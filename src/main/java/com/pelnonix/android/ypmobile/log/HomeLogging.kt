/*
 * Builds click-tracking bundles for home-screen actions and either sends them or hands them back
 * to the caller. Each loggingX/logX function fills one Bundle with a code under prop6 and eVar6
 * plus page keys and passes it to Log.admsClick, then sends a second Bundle holding only linkType
 * to Log.ypcstClick. loggingBusinessClick and loggingMapMarker also pick an "events" value from
 * the business's tier and listing type. logADMSClick and logYPCSTClick do not send anything: they
 * map a view id and an input Bundle to a properties Bundle and return it, or return null when
 * nothing matches.
 */
package com.pelnonix.android.ypmobile.log

import android.content.Context
import android.os.Bundle
import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.data.AdMPL
import com.pelnonix.android.ypmobile.data.Business
import com.pelnonix.android.ypmobile.util.LogUtil

/**
 * Holds no state; every call builds new Bundles, so the functions can be called in any order
 * without affecting one another.
 */
object HomeLogging {

    /**
     * The same code, 2300, goes into prop6, eVar6 and the second bundle's linkType. A null tag is
     * stored as a null value under prop26, not skipped.
     */
    fun loggingBusinessViewAll(context: Context?, tag: String?) {
        // The two bundles are separate objects, so admsClick never sees linkType and ypcstClick
        // never sees the prop/eVar keys.
        val admsClickBundle = Bundle()
        admsClickBundle.putString("prop6", "2300")
        admsClickBundle.putString("eVar6", "2300")
        admsClickBundle.putString("prop26", tag)
        admsClickBundle.putString("prop8", "home")
        admsClickBundle.putString("eVar8", "home")
        Log.admsClick(context, admsClickBundle)

        val ypcstClickBundle = Bundle()
        ypcstClickBundle.putString("linkType", "2300")
        Log.ypcstClick(context, ypcstClickBundle)
    }

    /**
     * Same shape as loggingBusinessViewAll with code 2479, but with no prop26 because no tag is
     * taken.
     */
    fun loggingCouponViewAll(context: Context?) {
        val admsClickBundle = Bundle()
        admsClickBundle.putString("prop6", "2479")
        admsClickBundle.putString("eVar6", "2479")
        admsClickBundle.putString("prop8", "home")
        admsClickBundle.putString("eVar8", "home")
        Log.admsClick(context, admsClickBundle)

        val ypcstClickBundle = Bundle()
        ypcstClickBundle.putString("linkType", "2479")
        Log.ypcstClick(context, ypcstClickBundle)
    }

    /**
     * Sends code 1299 to both sinks with the home page keys and no tag.
     */
    fun loggingRedoSearch(context: Context?) {
        val admsClickBundle = Bundle()
        admsClickBundle.putString("prop6", "1299")
        admsClickBundle.putString("eVar6", "1299")
        admsClickBundle.putString("prop8", "home")
        admsClickBundle.putString("eVar8", "home")
        Log.admsClick(context, admsClickBundle)

        val ypcstClickBundle = Bundle()
        ypcstClickBundle.putString("linkType", "1299")
        Log.ypcstClick(context, ypcstClickBundle)
    }

    /**
     * Sends code 315 to both sinks with the home page keys and no tag.
     */
    fun loggingCenterMapToUserLocation(context: Context?) {
        val admsClickBundle = Bundle()
        admsClickBundle.putString("prop6", "315")
        admsClickBundle.putString("eVar6", "315")
        admsClickBundle.putString("prop8", "home")
        admsClickBundle.putString("eVar8", "home")
        Log.admsClick(context, admsClickBundle)

        val ypcstClickBundle = Bundle()
        ypcstClickBundle.putString("linkType", "315")
        Log.ypcstClick(context, ypcstClickBundle)
    }

    /**
     * Code 1171 with the caller's tag in prop26. logADMSClick and logYPCSTClick also use 1171 for
     * morenearby_listitem.
     */
    fun loggingQuickSearchClick(context: Context?, tag: String?) {
        val admsClickBundle = Bundle()
        admsClickBundle.putString("prop6", "1171")
        admsClickBundle.putString("eVar6", "1171")
        admsClickBundle.putString("prop26", tag)
        admsClickBundle.putString("prop8", "home")
        admsClickBundle.putString("eVar8", "home")
        Log.admsClick(context, admsClickBundle)

        val ypcstClickBundle = Bundle()
        ypcstClickBundle.putString("linkType", "1171")
        Log.ypcstClick(context, ypcstClickBundle)
    }

    /**
     * Sends code 1294 to both sinks with the home page keys and no tag.
     */
    fun loggingPeopleSearchClick(context: Context?) {
        val admsClickBundle = Bundle()
        admsClickBundle.putString("prop6", "1294")
        admsClickBundle.putString("eVar6", "1294")
        admsClickBundle.putString("prop8", "home")
        admsClickBundle.putString("eVar8", "home")
        Log.admsClick(context, admsClickBundle)

        val ypcstClickBundle = Bundle()
        ypcstClickBundle.putString("linkType", "1294")
        Log.ypcstClick(context, ypcstClickBundle)
    }

    /**
     * Unlike the view-all and quick-search functions, tag is a non-null String here. Key order
     * inside a Bundle does not matter, since values are read back by key.
     */
    fun loggingViewList(context: Context?, tag: String) {
        val admsClickBundle = Bundle()
        admsClickBundle.putString("prop26", tag)
        admsClickBundle.putString("prop6", "1221")
        admsClickBundle.putString("eVar6", "1221")
        admsClickBundle.putString("prop8", "home")
        admsClickBundle.putString("eVar8", "home")
        Log.admsClick(context, admsClickBundle)

        val ypcstClickBundle = Bundle()
        ypcstClickBundle.putString("linkType", "1221")
        Log.ypcstClick(context, ypcstClickBundle)
    }

    /**
     * Mirrors loggingViewList with code 1233 in place of 1221.
     */
    fun loggingViewMap(context: Context?, tag: String) {
        val admsClickBundle = Bundle()
        admsClickBundle.putString("prop26", tag)
        admsClickBundle.putString("prop6", "1233")
        admsClickBundle.putString("eVar6", "1233")
        admsClickBundle.putString("prop8", "home")
        admsClickBundle.putString("eVar8", "home")
        Log.admsClick(context, admsClickBundle)

        val ypcstClickBundle = Bundle()
        ypcstClickBundle.putString("linkType", "1233")
        Log.ypcstClick(context, ypcstClickBundle)
    }

    /**
     * Sends code 2648 to both sinks with the home page keys and no tag.
     */
    fun loggingFloatingMicrophoneClick(context: Context?) {
        val admsClickBundle = Bundle()
        admsClickBundle.putString("prop6", "2648")
        admsClickBundle.putString("eVar6", "2648")
        admsClickBundle.putString("prop8", "home")
        admsClickBundle.putString("eVar8", "home")
        Log.admsClick(context, admsClickBundle)

        val ypcstClickBundle = Bundle()
        ypcstClickBundle.putString("linkType", "2648")
        Log.ypcstClick(context, ypcstClickBundle)
    }

    /**
     * Uses code 1600 like loggingBusinessClick, but with prop26 fixed to "map" and the heading
     * code in prop65 instead of an events value. business is non-null, so no null handling is
     * needed.
     */
    fun logMapCardClick(context: Context?, business: Business) {
        val admsClickBundle = Bundle()
        admsClickBundle.putString("prop6", "1600")
        admsClickBundle.putString("eVar6", "1600")
        admsClickBundle.putString("prop65", business.impression.headingCode)
        admsClickBundle.putString("prop26", "map")
        admsClickBundle.putString("prop8", "home")
        admsClickBundle.putString("eVar8", "home")
        // This adms bundle also carries linkType 1600, the same key the ypcst bundle uses.
        admsClickBundle.putString("linkType", "1600")
        Log.admsClick(context, admsClickBundle)

        val ypcstClickBundle = Bundle()
        ypcstClickBundle.putString("linkType", "1600")
        Log.ypcstClick(context, ypcstClickBundle)
    }

    @JvmStatic
    fun loggingBusinessClick(context: Context?, tag: String?, business: Business?) {
        val admsClickBundle = Bundle()
        admsClickBundle.putString("prop6", "1600")
        admsClickBundle.putString("eVar6", "1600")
        // An AdMPL always gets "event3,event66", whatever its tier or listingType.
        if (business !is AdMPL) {
            // IntRange(70, 79) includes both ends, and contains on a null Int? returns false.
            // Examples: tier 75 or tier 90 gives event68; tier 80 with listingType "free" gives
            // event67; tier 80 with any other listingType, or a null business, gives event66.
            if (IntRange(70, 79).contains(business?.tier) || business?.tier == 90) {
                admsClickBundle.putString("events", "event3,event68")
            } else {
                // The literal is on the left, so a null listingType just compares unequal and
                // falls to event66.
                if ("free" == business?.listingType) {
                    admsClickBundle.putString("events", "event3,event67")
                } else {
                    admsClickBundle.putString("events", "event3,event66")
                }
            }
        } else {
            admsClickBundle.putString("events", "event3,event66")
        }

        admsClickBundle.putString("prop26", tag)
        admsClickBundle.putString("prop8", "home")
        admsClickBundle.putString("eVar8", "home")
        Log.admsClick(context, admsClickBundle)
        val ypcstClickBundle = Bundle()
        ypcstClickBundle.putString("linkType", "1600")
        Log.ypcstClick(context, ypcstClickBundle)
    }

    /**
     * Unlike loggingBusinessClick, this requires business to be non-null. A null value is not an
     * AdMPL, so it enters the first branch and business!! throws a NullPointerException.
     */
    fun loggingMapMarker(context: Context?, business: Business?) {

        val admsClickBundle = Bundle()
        // The safe-call chain yields null if business or impression is null, and that null is
        // stored under prop65.
        val headingCode = business?.impression?.headingCode
        admsClickBundle.putString("prop65", headingCode)
        admsClickBundle.putString("prop6", "81")
        admsClickBundle.putString("eVar6", "81")
        admsClickBundle.putString("prop8", "home")
        admsClickBundle.putString("eVar8", "home")
        if (business !is AdMPL) {
            // These are the same tier bands as in loggingBusinessClick (70 to 79 inclusive, or
            // exactly 90), written as comparisons. After the !!, smart cast lets later uses of
            // business skip the null check.
            if (70 <= business!!.tier && business.tier < 80 || business.tier == 90) {
                admsClickBundle.putString("events", "event3,event68")
            } else {
                if ("free" == business.listingType) {
                    admsClickBundle.putString("events", "event3,event67")
                } else {
                    admsClickBundle.putString("events", "event3,event66")
                }
            }
        } else {
            admsClickBundle.putString("events", "event3,event66")
        }
        Log.admsClick(context, admsClickBundle)
        val ypcstClickBundle = Bundle()
        ypcstClickBundle.putString("linkType", "81")
        Log.ypcstClick(context, ypcstClickBundle)
    }

    /**
     * Returns the properties instead of sending them, so the caller decides what to do with them.
     * The result is null when id matches no branch, including home_quicksearch_griditem, which
     * only logYPCSTClick handles. It is also null when a mybook tile type is not recognised.
     */
    @JvmStatic
    fun logADMSClick(id: Int, bundle: Bundle?): Bundle? {
        var properties: Bundle? = null
        val cta: String
        when (id) {

            R.id.home_mybook_griditem -> {
                properties = Bundle()
                // getInt returns 0 for a missing key, so type is null only when bundle is null.
                // Both cases fall through to return null unless the value matches a tile.
                val type = bundle?.getInt("type")
                // Every mybook category tile shares the same code
                if (type != null && type == R.drawable.ic_mybook_category_car
                    || (type != null && type == R.drawable.ic_mybook_category_community || type != null && type == R.drawable.ic_mybook_category_coupons
                            || type != null && type == R.drawable.ic_mybook_category_food || type != null && type == R.drawable.ic_mybook_category_fun
                            || type != null && type == R.drawable.ic_mybook_category_health || type != null && type == R.drawable.ic_mybook_category_home
                            || type != null && type == R.drawable.ic_mybook_category_pets || type != null && type == R.drawable.ic_mybook_category_services
                            || type != null && type == R.drawable.ic_mybook_category_shopping || type != null && type == R.drawable.ic_mybook_category_travel
                            || type != null && type == R.drawable.ic_mybook_category_other)
                ) {
                    cta = "488"
                } else if (type != null && type == -1) {
                    cta = "537"
                } else if (type != null && type == -2) {
                    cta = "540"
                } else if (type != null && type == -3) {
                    cta = "584"
                } else
                    return null
                // Only the mybook branch sets pagename. cta is a val assigned exactly once on each
                // path that reaches this point.
                properties.putString("prop6", cta)
                properties.putString("eVar6", cta)
                properties.putString("prop8", "home")
                properties.putString("eVar8", "home")
                properties.putString("pagename", "home")
            }

            // The business and coupon list items share one branch. The id is looked at again only
            // when the type string matches none of the named contexts.
            R.id.home_nearby_business_listitem,
            R.id.home_nearby_coupon_listitem -> {
                properties = Bundle()
                val adContext = bundle?.getString("type")
                val businessBundle: Business? = bundle?.getParcelable("business")
                // businessBundle!! throws if bundle is null or has no "business" entry. The events
                // and category code are computed before any branching, so every path here requires
                // a business.
                val events = LogUtil.getClickEvents(businessBundle!!)
                val categoryCode = LogUtil.getCategoryCode(businessBundle)
                // Example: a coupon item with type "recently_viewed" gets cta 484 and prop26
                // "recently_viewed". The same item with a null or unknown type goes to the
                // fallback and gets 1584 with prop26 "coupons".
                if ("people_also_viewed" == adContext) {
                    cta = "1166"
                    properties.putString("prop6", cta)
                    properties.putString("eVar6", cta)
                } else if ("more_like_this" == adContext) {
                    cta = "1165"
                    properties.putString("prop6", cta)
                    properties.putString("eVar6", cta)
                } else if ("recently_viewed" == adContext) {
                    cta = "484"
                    properties.putString("prop6", cta)
                    properties.putString("eVar6", cta)
                } else if ("coupons_nearby" == adContext) {
                    cta = "483"
                    properties.putString("prop6", cta)
                    properties.putString("eVar6", cta)
                } else if ("you_might_like" == adContext) {
                    cta = "1600"
                    properties.putString("prop6", cta)
                    properties.putString("eVar6", cta)
                } else {
                    // In the fallback, prop26 is a fixed section name ("listings" or "coupons")
                    // instead of the context string.
                    val pei: String
                    if (id == R.id.home_nearby_business_listitem) {
                        cta = "1600"
                        properties.putString("prop6", cta)
                        properties.putString("eVar6", cta)
                        pei = "listings"
                    } else if (id == R.id.home_nearby_coupon_listitem) {
                        cta = "1584"
                        properties.putString("prop6", cta)
                        properties.putString("eVar6", cta)
                        pei = "coupons"
                    } else
                        return null
                    properties.putString("prop8", "home")
                    properties.putString("eVar8", "home")
                    properties.putString("prop26", pei)
                    properties.putString("prop65", categoryCode)
                    properties.putString("events", events)
                    // The early return skips the shared puts below, which would otherwise
                    // overwrite prop26 with the unmatched or null adContext.
                    return properties
                }
                // For the named contexts, the context string itself becomes prop26 and the home
                // page keys are added.
                properties.putString("prop8", "home")
                properties.putString("eVar8", "home")
                properties.putString("prop26", adContext)
                properties.putString("prop65", categoryCode)
                properties.putString("events", events)
            }

            // This branch has no context switch and always uses 2093. It also needs a "business"
            // entry, for the same reason as the list items above.
            R.id.home_geoaware_business_listitem -> {
                properties = Bundle()
                val businessBundle: Business? = bundle?.getParcelable("business")
                val events = LogUtil.getClickEvents(businessBundle!!)
                val categoryCode = LogUtil.getCategoryCode(businessBundle)
                cta = "2093"
                properties.putString("prop6", cta)
                properties.putString("eVar6", cta)
                properties.putString("prop8", "mybook_geo_awareness")
                properties.putString("eVar8", "mybook_geo_awareness")
                properties.putString("prop65", categoryCode)
                properties.putString("events", events)
            }

            // Uses the edit_home_category page keys rather than home, and reads nothing from
            // bundle.
            R.id.addqs_listitem -> {
                properties = Bundle()
                cta = "1655"
                properties.putString("prop6", cta)
                properties.putString("eVar6", cta)
                properties.putString("prop8", "edit_home_category")
                properties.putString("eVar8", "edit_home_category")
            }
            // Code 1171 with the more_nearby page keys; bundle is ignored.
            R.id.morenearby_listitem -> {
                properties = Bundle()
                cta = "1171"
                properties.putString("prop6", cta)
                properties.putString("eVar6", cta)
                properties.putString("prop8", "more_nearby")
                properties.putString("eVar8", "more_nearby")
            }

            // Search fields: the what field uses 101 and the where field uses 292, both on the
            // home page keys.
            R.id.home_what_srch -> {
                properties = Bundle()
                cta = "101"
                properties.putString("prop6", cta)
                properties.putString("eVar6", cta)
                properties.putString("prop8", "home")
                properties.putString("eVar8", "home")
            }
            R.id.home_where_srch -> {
                properties = Bundle()
                cta = "292"
                properties.putString("prop6", cta)
                properties.putString("eVar6", cta)
                properties.putString("prop8", "home")
                properties.putString("eVar8", "home")
            }
        }
        // properties is still null here only when id matched none of the branches.
        return properties
    }

    /**
     * Builds the linkType bundle that matches logADMSClick for the same ids and returns it without
     * sending. Some branches also pass the business through, and the result is null for unknown
     * ids or an unmatched mybook tile.
     */
    @JvmStatic
    fun logYPCSTClick(id: Int, bundle: Bundle?): Bundle? {
        var linkName: String = ""
        var properties: Bundle? = null
        when (id) {

            R.id.addqs_listitem -> {
                properties = Bundle()
                linkName = "1655"
                properties.putString("linkType", linkName)
            }

            R.id.home_mybook_griditem -> {
                properties = Bundle()
                // The tile codes here match those in logADMSClick.
                val type = bundle?.getInt("type")
                // Every mybook category tile shares the same code
                if (type != null && type == R.drawable.ic_mybook_category_car
                    || (type != null && type == R.drawable.ic_mybook_category_community || type != null && type == R.drawable.ic_mybook_category_coupons
                            || type != null && type == R.drawable.ic_mybook_category_food || type != null && type == R.drawable.ic_mybook_category_fun
                            || type != null && type == R.drawable.ic_mybook_category_health || type != null && type == R.drawable.ic_mybook_category_home
                            || type != null && type == R.drawable.ic_mybook_category_pets || type != null && type == R.drawable.ic_mybook_category_services
                            || type != null && type == R.drawable.ic_mybook_category_shopping || type != null && type == R.drawable.ic_mybook_category_travel
                            || type != null && type == R.drawable.ic_mybook_category_other)
                ) {
                    linkName = "488"
                } else if (type != null && type == -1) {
                    linkName = "537"
                } else if (type != null && type == -2) {
                    linkName = "540"
                } else if (type != null && type == -3) {
                    linkName = "584"
                } else
                    return null
                properties.putString("linkType", linkName)
                // Only the mybook branch adds moi, always "117".
                properties.putString("moi", "117")

            }

            // The code depends on whether the business has an external URL: null gives 1600,
            // anything else gives 1601. The business object is copied into the result under the
            // same key, and businessBundle!! throws when it is missing.
            R.id.home_nearby_business_listitem -> {
                properties = Bundle()
                val businessBundle: Business? = bundle?.getParcelable("business")
                if (businessBundle!!.externalUrl == null) {
                    linkName = "1600"
                } else {
                    linkName = "1601"
                }
                properties.putString("linkType", linkName)
                properties.putParcelable("business", businessBundle)
            }

            // Always uses 483, whatever the type string. The business is required and is passed
            // through.
            R.id.home_nearby_coupon_listitem -> {
                properties = Bundle()
                val businessBundle: Business? = bundle?.getParcelable("business")
                properties.putString("linkType", "483")
                properties.putParcelable("business", businessBundle!!)
            }

            // Uses 2093, the same code as the geoaware branch of logADMSClick, and passes the
            // business through.
            R.id.home_geoaware_business_listitem -> {
                properties = Bundle()
                val businessBundle: Business? = bundle?.getParcelable("business")
                linkName = "2093"
                properties.putString("linkType",
                    linkName
                )
                properties.putParcelable("business", businessBundle!!)
            }
            // Handles both quick-search grids in one branch. "morenearby" gives 1228, "addnew"
            // gives 1697, and any other value, including a null bundle or type, gives 481.
            R.id.home_quicksearch_griditem, R.id.search_quicksearch_griditem -> {
                properties = Bundle()
                val type = bundle?.getString("type")
                if ("morenearby" == type) {
                    linkName = "1228"
                } else if ("addnew" == type) {
                    linkName = "1697"
                } else {
                    linkName = "481"
                }
                properties.putString("linkType", linkName)
            }
            // Code 1171, matching logADMSClick and loggingQuickSearchClick.
            R.id.morenearby_listitem  -> {
                properties = Bundle()
                linkName = "1171"
                properties.putString("linkType", linkName)
            }
            // The same search-field codes as logADMSClick: 101 for the what field and 292 for the
            // where field.
            R.id.home_what_srch -> {
                properties = Bundle()
                linkName = "101"
                properties.putString("linkType", linkName)
            }
            R.id.home_where_srch -> {
                properties = Bundle()
                linkName = "292"
                properties.putString("linkType", linkName)
            }
        }
        // Returns null only when id matched no branch. The mybook branch returns null on its own
        // before reaching this point.
        return properties
    }

}
