/*
 * Builds the strings that go into YPCST tracking: click-event lists, an install date, auto-suggest
 * picks, and the per-result "pf" and "moi" strings for a search results page. Three private
 * builders each turn one business, PMP ad or PPC ad into a comma-separated feature list. The
 * logBusinessSRPYpcstImpression overloads join those lists with "_" and put them, along with the
 * businesses, into the caller's Bundle. The object holds no state, so its methods can be called in
 * any order.
 */
package com.pelnonix.android.ypmobile.util

import android.os.Bundle
import com.pelnonix.android.data.DataBlob
import com.pelnonix.android.ypmobile.data.AdMPL
import com.pelnonix.android.ypmobile.data.AdPMP
import com.pelnonix.android.ypmobile.data.AdPPC
import com.pelnonix.android.ypmobile.data.AdSense
import com.pelnonix.android.ypmobile.data.Business
import com.pelnonix.android.ypmobile.data.GasStation
import java.util.Calendar

object LogUtil {


    /**
     * An auto-suggest pick for YPCST: the typed text, the suggestions shown (joined by "|"), the
     * 1-based position picked and the picked text, joined by ":".
     */
    @JvmStatic
    fun getAutoSuggestForYpcstLogging(typed: String?, suggestions: List<String?>, position: Int, picked: String?): String {
        // Null text becomes empty and the position becomes 1-based: typed "pi", suggestions pizza
        // and pie, position 1 and picked "pie" give "pi:pizza|pie:2:pie".
        return listOf(typed ?: "", suggestions.joinToString("|"), (position + 1).toString(), picked ?: "").joinToString(":")
    }

    @JvmStatic
    fun formatInstallDate(milliseconds: Long): String {
        val mCalendar = Calendar.getInstance()
        mCalendar.timeInMillis = milliseconds
        // Calendar.MONTH counts from 0, hence the +1. The year keeps only its last two digits and
        // nothing is zero-padded, so month field 2 and day 5 give "3/5/" followed by the shortened
        // year.
        return (mCalendar.get(Calendar.MONTH) + 1).toString() + "/" + mCalendar.get(Calendar.DAY_OF_MONTH) + "/" + mCalendar.get(Calendar.YEAR) % 100
    }

    @JvmStatic
    fun getCategoryCode(business: Business?): String? {
        return business?.impression?.headingCode
    }

    @JvmStatic
    fun getClickEvents(business: Business?): String {
        val tier = business?.tier
        var additionalClickEvent = "event66"
        // Tier is checked before listing type, so a "free" listing with tier 90 still gets
        // event68. Tier 75 gives "event3,event68", a free listing with tier 10 gives
        // "event3,event67", and anything else gives "event3,event66".
        if (tier!! in 70..79 || tier == 90) {
            additionalClickEvent = "event68"
        } else if ("free" == business?.listingType) {
            additionalClickEvent = "event67"
        }
        return "event3,$additionalClickEvent"
    }

    /**
     * Constructs blue team pf string for business srp. You must NOT use this method for sponsored businesses
     * Use {@link #getYpcstPmpAdFeatures(AdPMP)} or {@link #getYpcstPpcAdFeatures(AdPPC)} instead.
     */
    private fun getYpcstBusinessSRPFeatures(business: Business?): StringBuilder {
        // Tokens are appended in a fixed order, each followed by a comma, and the trailing comma
        // is dropped at the end: a couponed business with a rating and nothing else gives
        // "coupon,score".
        val blueTeamPf = StringBuilder()

        if (business?.couponFlag!!) {
            blueTeamPf.append("coupon,")
        }

        // Only the first match among restaurant menu, products and services is recorded.
        if (UIUtil.hasRestaurantMenu(business)) {
            blueTeamPf.append("menu,")
        } else if (UIUtil.hasProducts(business)) {
            blueTeamPf.append("product-menu,")
        } else if (UIUtil.hasServices(business)) {
            blueTeamPf.append("service-menu,")
        }

        // partner data
        if (business.features != null) {
            val features = business.features
            val actions = features!!.actions
            if (actions != null && actions.orderOnline) {
                blueTeamPf.append("grub_hub,")
            }
        }

        if (business.features != null) {
            val features = business.features
            val actions = features!!.actions
            if (actions != null && actions.hasMovieTimes) {
                if (actions.isMovieTicketing) {
                    blueTeamPf.append("showtimes-tickets,")
                } else {
                    blueTeamPf.append("showtimes,")
                }
            }
        }

        if (business.photos != null && business.photosDisplayAllowed) {
            blueTeamPf.append("photo-gallery,")
        }

        if (business.averageRating > 0) {
            blueTeamPf.append("score,")
        }

        if (business.chainedValue != null) {
            blueTeamPf.append("chain-collapse,")
        }

        if (business.menuSnippet != null) {
            blueTeamPf.append("menu-snippet,")
        }

        // A TripAdvisor entry with a positive rating takes precedence; bbb is written only when
        // there is no such rating.
        if (business.tripAdvisor != null && business.tripAdvisor.rating > 0) {
            blueTeamPf.append("tripadvisor,")
        } else if (business.features != null && business.features.bbb_grade != null) {
            blueTeamPf.append("bbb,")
        }

        if (business.isPreferred) {
            blueTeamPf.append("preferred,")
        }

        // to remove any dangling
        val endIndex = blueTeamPf.lastIndexOf(",")
        // Every token ends in a comma, so the last comma is always the trailing one; an empty
        // builder gives -1 and is left unchanged.
        if (endIndex > 0) {
            blueTeamPf.deleteCharAt(endIndex)
        }

        return blueTeamPf
    }

    /**
     * Use for PMP SRP items
     */
    private fun getYpcstPmpAdFeatures(adPMP: AdPMP): StringBuilder {
        val blueTeamPf = StringBuilder()

        if (UIUtil.hasDescription(adPMP)) {
            blueTeamPf.append("business-description,")
        }
        if (UIUtil.hasDisplayWebsite(adPMP)) {
            blueTeamPf.append("website,")
        }
        if (UIUtil.hasDestinationWebsite(adPMP)) {
            blueTeamPf.append("custom-link,")
        }
        if (UIUtil.hasAddress(adPMP)) {
            blueTeamPf.append("address,")
        }

        // to remove any dangling
        val endIndex = blueTeamPf.lastIndexOf(",")
        if (endIndex > 0) {
            blueTeamPf.deleteCharAt(endIndex)
        }

        return blueTeamPf
    }

    /**
     * Use for PPC SRP items
     */
    private fun getYpcstPpcAdFeatures(adPPC: AdPPC): StringBuilder {
        val blueTeamPf = StringBuilder()

        if (UIUtil.hasDescription(adPPC)) {
            blueTeamPf.append("business-description,")
        }
        if (UIUtil.hasPhone(adPPC)) {
            blueTeamPf.append("phone,")
        }

        // to remove any dangling
        val endIndex = blueTeamPf.lastIndexOf(",")
        if (endIndex > 0) {
            blueTeamPf.deleteCharAt(endIndex)
        }

        return blueTeamPf
    }

    fun getClickEvents(jTier: Int): String {
        var additionalClickEvent = "event67"
        // Unlike the Business overload, there is no event66 case: tiers 70 to 79 and 90 give
        // event68, and every other tier gives event67.
        if (jTier in 70L..79L || jTier == 90) {
            additionalClickEvent = "event68"
        }
        return "event3,$additionalClickEvent"
    }

    fun getSourceCode(business: Business?): String? {

        // adding source code
        var sourceCode: String? = null
        // Returns null unless the business, its features and their actions are all present.
        if (business?.features?.actions != null) {
            sourceCode = business.features!!.actions!!.sourceCode
        }

        return sourceCode
    }

    fun logBusinessSRPYpcstImpression(ypcst: Bundle, listItems: ArrayList<DataBlob>, adIndex: Int) {
        // currentAdIndex counts ad slots across the page, starting from the caller's adIndex. PPC,
        // PMP, AdSense and MPL items each take one slot; an ad in slot 1 or lower is coded "111"
        // and later ones "133".
        var currentAdIndex = adIndex
        val blueTeamPf = StringBuilder()
        val greenTeamMoi = StringBuilder()

        val businesses = arrayOfNulls<Business>(listItems.size)
        for ((i,result) in listItems.withIndex()) {
            businesses[i] = (result as Business)
            // The AdPPC and AdPMP checks come before the plain-business branch, so these ads get
            // their own feature builders instead of the business one.
            if (result is AdPPC) {
                blueTeamPf.append(getYpcstPpcAdFeatures(result))
                greenTeamMoi.append(if (currentAdIndex <= 1) "111" else "133")
                currentAdIndex++
            } else if (result is AdPMP) {
                blueTeamPf.append(getYpcstPmpAdFeatures(result))
                greenTeamMoi.append(if (currentAdIndex <= 1) "111" else "133")
                currentAdIndex++
            } else {
                blueTeamPf.append(getYpcstBusinessSRPFeatures(result))
                // A GasStation item is coded "1" when isGasStation is set and "111" otherwise, and
                // it takes no ad slot.
                if (result is GasStation) {
                    // GasStations
                    greenTeamMoi.append(if (result.isGasStation) "1" else "111")
                } else if (result is AdSense || result is AdMPL) {
                    // Adsense and MPL
                    greenTeamMoi.append(if (currentAdIndex <= 1) "111" else "133")
                    currentAdIndex++
                } //regular biz
                else {
                    greenTeamMoi.append("1")
                }
            }
            // Each item adds a "_" even when its feature list is empty, so the segments in pf and
            // moi line up with the businesses array. For example, adIndex 1 with a PPC ad, a
            // regular business and an AdSense item gives moi "111_1_133".
            blueTeamPf.append("_")
            greenTeamMoi.append("_")
        }

        // to remove dangling _
        val pfEndIndex = blueTeamPf.lastIndexOf("_")
        // Removes the separator after the last item. With a single item whose feature list is
        // empty, the builder is just "_" at index 0, which this check leaves in place.
        if (pfEndIndex > 0) {
            blueTeamPf.deleteCharAt(pfEndIndex)
        }
        // to remove dangling _
        val moiEndIndex = greenTeamMoi.lastIndexOf("_")
        if (moiEndIndex > 0) {
            greenTeamMoi.deleteCharAt(moiEndIndex)
        }

        // The Bundle is filled in place, and the businesses array keeps the same order as the pf
        // and moi segments.
        ypcst.putString("pf", blueTeamPf.toString())
        ypcst.putString("moi", greenTeamMoi.toString())
        ypcst.putParcelableArray("businesses", businesses)
    }

    /**
     * Writes only pf and businesses, with no moi string, and runs every entry through the
     * plain-business feature builder.
     */
    fun logBusinessSRPYpcstImpression(ypcst: Bundle, businesses: Array<Business>) {
        val blueTeamPf = StringBuilder()

        for (result in businesses) {
            blueTeamPf.append(getYpcstBusinessSRPFeatures(result))
            blueTeamPf.append("_")
        }

        //to remove last underscore
        val endIndex = blueTeamPf.lastIndexOf("_")
        if (endIndex > 0) {
            blueTeamPf.deleteCharAt(endIndex)
        }

        ypcst.putString("pf", blueTeamPf.toString())
        ypcst.putParcelableArray("businesses", businesses)
    }
}
