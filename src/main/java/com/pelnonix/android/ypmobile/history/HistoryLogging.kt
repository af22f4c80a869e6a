/*
 * Sends analytics events for the history screen to two channels through Log: an ADMS bundle of
 * prop and eVar pairs, and a YPCST bundle keyed by linkType or moi. Each public method builds
 * fresh Bundles, fills them with fixed codes plus the caller's page name, and hands them off. Most
 * of them return without logging when pageName is empty. The two tab methods share logTabClick,
 * which also sends an ADMS page view after the click. No state is kept between calls, so the
 * methods can be called in any order.
 */
package com.pelnonix.android.ypmobile.history

import android.content.Context
import android.os.Bundle

import com.pelnonix.android.ypmobile.data.MyHistoryBusiness
import com.pelnonix.android.ypmobile.log.Log
import com.pelnonix.android.ypmobile.util.LogUtil

object HistoryLogging {
    /**
     * Logs the page view as a click. The same code goes into both prop6 and eVar6, and the page
     * name goes into both prop8 and eVar8. Then the code alone goes to YPCST as linkType. An empty
     * page name logs nothing.
     */
    fun loggingHistoryPageView(context: Context?, pageName: String) {
        if (pageName != "") {
            val adbKeyValuePairs = Bundle()
            adbKeyValuePairs.putString("prop6", "1209")
            adbKeyValuePairs.putString("eVar6", "1209")
            adbKeyValuePairs.putString("prop8", pageName)
            adbKeyValuePairs.putString("eVar8", pageName)
            Log.admsClick(context, adbKeyValuePairs)

            val ypcstKeyValuePairs = Bundle()
            ypcstKeyValuePairs.putString("linkType", "1209")
            Log.ypcstClick(context, ypcstKeyValuePairs)
        }
    }

    /**
     * Logs a tap on a history business, returning early on an empty page name or a null business.
     * The click code depends only on whether business.business.externalUrl is non-null: non-null
     * gives 1601 and null gives 1600. The same test picks the YPCST linkType below, so the two
     * channels always carry the same code.
     */
    @JvmStatic
    fun logBusinessItemClick(business: MyHistoryBusiness?, context: Context?, pageName: String) {
        if (pageName == "" || business == null)
            return

        val adbKeyValuePairs = Bundle()
        var eventType: String? = business.business.externalUrl
        if (eventType != null) {
            adbKeyValuePairs.putString("prop6", "1601")
            adbKeyValuePairs.putString("eVar6", "1601")
        } else {
            adbKeyValuePairs.putString("prop6", "1600")
            adbKeyValuePairs.putString("eVar6", "1600")
        }
        adbKeyValuePairs.putString("prop8", pageName)
        adbKeyValuePairs.putString("eVar8", pageName)
        // The events value comes from LogUtil.getClickEvents applied to the inner business.
        adbKeyValuePairs.putString("events", LogUtil.getClickEvents(business.business))
        Log.admsClick(context, adbKeyValuePairs)

        val ypcstKeyValuePairs = Bundle()
        // The YPCST click carries the whole business as a Parcelable plus a fixed moi of 117, the
        // same pair that logMyHistoryBusinesses sends.
        ypcstKeyValuePairs.putParcelable("business", business.business)
        ypcstKeyValuePairs.putString("moi", "117")
        if (eventType != null) {
            ypcstKeyValuePairs.putString("linkType", "1601")
        } else {
            ypcstKeyValuePairs.putString("linkType", "1600")
        }
        Log.ypcstClick(context, ypcstKeyValuePairs)
    }

    //YPCST impression for each biz item
    @JvmStatic
    fun logMyHistoryBusinesses(myHistoryBusiness: MyHistoryBusiness, context: Context?, adsPageName: String?) {
        // There is no page-name check here, so every call logs one YPCST impression with the
        // business and moi 117.
        val ypcstKeyValuePairs = Bundle()
        ypcstKeyValuePairs.putParcelable("business", myHistoryBusiness.business)
        ypcstKeyValuePairs.putString("moi", "117")
        Log.ypcstImpression(context, ypcstKeyValuePairs)
    }

    /**
     * Logs a tap on the clear control with code 373 to both channels, in the same shape as
     * loggingHistoryPageView. An empty page name logs nothing.
     */
    @JvmStatic
    fun logClearButtonClick(context: Context?, pageName: String) {
        if (pageName == "") return
        val adbKeyValuePairs = Bundle()
        adbKeyValuePairs.putString("prop6", "373")
        adbKeyValuePairs.putString("eVar6", "373")
        adbKeyValuePairs.putString("prop8", pageName)
        adbKeyValuePairs.putString("eVar8", pageName)
        Log.admsClick(context, adbKeyValuePairs)

        val ypcstKeyValuePairs = Bundle()
        ypcstKeyValuePairs.putString("linkType", "373")
        Log.ypcstClick(context, ypcstKeyValuePairs)
    }

    /**
     * Logs only to ADMS, with the page name suffixed by _searchbox in prop7; a page named Recent
     * gives Recent_searchbox.
     */
    @JvmStatic
    fun logSearchFieldClick(context: Context?, pageName: String) {
        if (pageName == "") return
        val adbKeyValuePairs = Bundle()
        adbKeyValuePairs.putString("prop7", pageName + "_searchbox")
        Log.admsClick(context, adbKeyValuePairs)
    }

    /**
     * The business tab uses code 469, and logTabClick does the rest.
     */
    @JvmStatic
    fun logBusinessTabClick(count: Int, context: Context?, pageName: String) = logTabClick("469", count, context, pageName)

    /**
     * The searches tab uses code 470, and logTabClick does the rest.
     */
    @JvmStatic
    fun logSearchesTabClick(count: Int, context: Context?, pageName: String) = logTabClick("470", count, context, pageName)

    /** A tab click under [code], with the count in prop68 when above 0, then the tab's page view. */
    private fun logTabClick(code: String, count: Int, context: Context?, pageName: String) {
        if (pageName == "") return
        val adbKeyValuePairs = Bundle()
        adbKeyValuePairs.putString("prop6", code)
        adbKeyValuePairs.putString("eVar6", code)
        adbKeyValuePairs.putString("prop8", pageName)
        adbKeyValuePairs.putString("eVar8", pageName)
        // A count of 0 or below leaves prop68 out entirely rather than sending 0; a count of 3
        // gives prop68 = "3".
        if (count > 0) adbKeyValuePairs.putString("prop68", count.toString())
        Log.admsClick(context, adbKeyValuePairs)
        // The page view is sent after the click, so it goes out second, and it carries only the
        // page name.
        val pageTracking = Bundle()
        pageTracking.putString("pageName", pageName)
        Log.admsPageView(context, pageTracking)
    }
}
