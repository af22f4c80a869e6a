/*
 * Builds analytics Bundles for the search-results screens and sends them through Log's ADMS and
 * YPCST click, impression and page-view calls. A single object holds mutable state shared by every
 * caller: the current SearchParameters, the list size and the page names chosen by the setters.
 * Callers must set that state first, because loggingGetAMDSPageName and the stored page names feed
 * prop8/eVar8 and the YPCST pageId of every later event. Most click methods send a pair of
 * bundles. The ADMS bundle carries the link code in prop6/eVar6, the page name in prop8/eVar8 and
 * often an events list. The YPCST bundle carries the same link code under linkType.
 */
package com.pelnonix.android.ypmobile.log

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import com.pelnonix.android.data.DataBlob
import com.pelnonix.android.task.Tasks
import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.data.AdMPL
import com.pelnonix.android.ypmobile.data.AdPPC
import com.pelnonix.android.ypmobile.data.Business
import com.pelnonix.android.ypmobile.data.BusinessSyndicationExtra
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.srp.SRPViewModel
import com.pelnonix.android.ypmobile.srp.SearchParameters
import com.pelnonix.android.ypmobile.task.PhoneCallTrackingTask
import com.pelnonix.android.ypmobile.util.LogUtil
import com.pelnonix.android.ypmobile.util.UIUtil
import java.util.ArrayList
import java.util.HashSet

/**
 * One process-wide instance, so a page name or search parameters set by one screen are still in
 * place when another screen logs, until a setter replaces them.
 */
object SRPLogging {
    /**
     * Read by loggingGetAMDSPageName and loggingPageViews; stays null until setMSearchParameters
     * is called.
     */
    private var mSearchParameters: SearchParameters? = null
    /**
     * Only consulted for the mybook chain search, where 0 selects the no-result page name.
     */
    private var mListItemSize: Int = 0
    /**
     * The ypcst and adms pairs below are written together by setBusinessSRPPageName; the ypcst
     * value becomes the YPCST pageId of gas page views.
     */
    private var ypcstBusinessSRPPageName: String? = null
    private var admsBusinessSRPPageName: String? = null
    /**
     * Backups taken on entering map mode (case 3) and copied back by case 4.
     */
    private var ypcstBusinessSRPPageNameRestore: String? = null
    private var admsBusinessSRPPageNameRestore: String? = null
    /**
     * Readable from anywhere, but only setFilterPageName writes it; loggingFilterClick sends it as
     * prop8/eVar8.
     */
    @JvmStatic
    var admsFilterPageName: String? = null
        private set
        get() = field
    /**
     * Written alongside admsFilterPageName; every case of setFilterPageName currently stores "2".
     */
    @JvmStatic
    var ypcstFilterPageId: String? = null
        private set
        get() = field

    /**
     * Must be called with a non-null value before loggingPageViews, which dereferences the stored
     * parameters with !!.
     */
    fun setMSearchParameters(param: SearchParameters?) {
        mSearchParameters = param
    }

    fun setMListItemSize(listItemSize: Int) {
        mListItemSize = listItemSize
    }

    /**
     * Business srp page name, prop8
     */
    fun setBusinessSRPPageName(pageName: Int) {
        // Each mode writes both names except case 6, which changes only the YPCST name and leaves
        // the ADMS name from the previous mode. Any unlisted number clears both to null.
        when (pageName) {
            1 -> {
                admsBusinessSRPPageName = "search_results"
                ypcstBusinessSRPPageName = "1"
            }
            2 -> {
                admsBusinessSRPPageName = "search_results_menu"
                ypcstBusinessSRPPageName = "1"
            }
            3 -> {//Map View mode, set backups just in case come back
                // Saving before overwriting is what lets case 4 return to the exact list-mode
                // names; calling 4 without an earlier 3 restores whatever the backups hold,
                // possibly null.
                admsBusinessSRPPageNameRestore = admsBusinessSRPPageName
                ypcstBusinessSRPPageNameRestore = ypcstBusinessSRPPageName

                admsBusinessSRPPageName = "search_results_map"
                ypcstBusinessSRPPageName = "1"
            }
            4 -> {//Back button to List View mode, restore
                admsBusinessSRPPageName = admsBusinessSRPPageNameRestore
                ypcstBusinessSRPPageName = ypcstBusinessSRPPageNameRestore
            }
            5 -> {
                admsBusinessSRPPageName = "search_results_chain"
                ypcstBusinessSRPPageName = "648"
            }
            6 -> ypcstBusinessSRPPageName = "645"
            else -> {
                admsBusinessSRPPageName = null
                ypcstBusinessSRPPageName = null
            }
        }
    }

    /**
     * Filter page name, prop8
     */
    @JvmStatic
    fun setFilterPageName(pageName: Int) {
        // Values other than 0, 1 and 2 leave both filter names unchanged, so the previous filter
        // screen's name would still be logged.
        when (pageName) {
            0 -> {
                admsFilterPageName = "search_results_filter"
                ypcstFilterPageId = "2"
            }
            1 -> {
                admsFilterPageName = "restaurant_wizard"
                ypcstFilterPageId = "2"
            }
            2 -> {
                admsFilterPageName = "search_result_gas_filter"
                ypcstFilterPageId = "2"
            }
        }
    }

    /**
     * The older filter screens' clicks: the clicked view's id name is the link, with "_on" when
     * the click turned a choice on.
     */
    @JvmStatic
    fun loggingFilterClick(context: Context, viewId: Int, checked: Boolean) {
        // getResourceEntryName turns the id into its resource name, so a checkbox with entry name
        // "open_now" that was just checked logs "open_now_on".
        loggingFilterClick(context, context.resources.getResourceEntryName(viewId) + if (checked) "_on" else "")
    }

    /**
     * Unlike the other click methods, the page name here comes from admsFilterPageName, so
     * setFilterPageName should run before this for prop8/eVar8 to be non-null.
     */
    fun loggingFilterClick(context: Context?, filterCode: String?) {
        val admsBundle = Bundle()
        admsBundle.putString("prop6", filterCode)
        admsBundle.putString("eVar6", filterCode)
        admsBundle.putString("prop8", admsFilterPageName)
        admsBundle.putString("eVar8", admsFilterPageName)
        Log.admsClick(context, admsBundle)

        val ypcstBundle = Bundle()
        ypcstBundle.putString("linkType", filterCode)
        Log.ypcstClick(context, ypcstBundle)
    }

    /**
     * This and the small methods below only pick a fixed link code and hand it to logGenericLog.
     */
    fun loggingAddBusinessClick(context: Context?) {
        logGenericLog(context, "1786")
    }

    fun loggingCenterMapToUserLocation(context: Context?) {
        logGenericLog(context, "315")
    }

    fun loggingDisclosureClick(context: Context?) {
        logGenericLog(context, "2465")
    }

    fun loggingDisclosureLetUsKnowClick(context: Context?) {
        logGenericLog(context, "2539")
    }

    fun loggingFilterIconClick(context: Context?) {
        logGenericLog(context, "1070")
    }

    /**
     * Uses the stored admsBusinessSRPPageName for prop8/eVar8 rather than the page name derived
     * from the search parameters.
     */
    @JvmStatic
    fun logCouponsClick(context: Context?) {
        val admsBundle = Bundle()
        admsBundle.putString("prop6", "2537")
        admsBundle.putString("eVar6", "2537")
        admsBundle.putString("prop8", admsBusinessSRPPageName)
        admsBundle.putString("eVar8", admsBusinessSRPPageName)
        Log.admsClick(context, admsBundle)

        val ypcstBundle = Bundle()
        ypcstBundle.putString("linkType", "2537")
        Log.ypcstClick(context, ypcstBundle)
    }

    @JvmStatic
    fun loggingAddToMybookClick(context: Context?, business: Business?) {
        // The events string starts from LogUtil.getClickEvents for the business, and ",event52" is
        // appended to it.
        val pageName = loggingGetAMDSPageName()
        val admsBundle = getADMSBundle("471", pageName)
        var clickEvents = LogUtil.getClickEvents(business)
        clickEvents += ",event52"
        admsBundle.putString("events", clickEvents)
        Log.admsClick(context, admsBundle)

        val ypcstBundle = getYPCSTBundle("471")
        ypcstBundle.putParcelable("business", business)
        Log.ypcstClick(context, ypcstBundle)
    }

    @JvmStatic
    fun loggingRemoveMybookClick(context: Context?, business: Business?) {
        // Unlike the add case, no events key is put, so the ADMS bundle holds only the link code
        // and page name.
        val pageName = loggingGetAMDSPageName()
        val admsBundle = getADMSBundle("1774", pageName)
        Log.admsClick(context, admsBundle)

        val ypcstBundle = getYPCSTBundle("1774")
        ypcstBundle.putParcelable("business", business)
        Log.ypcstClick(context, ypcstBundle)
    }

    @JvmStatic
    fun loggingBusinessNameClick(context: Context?,
                                 biz: Business,
                                 position: Int,
                                 fromPreferredSlot: Boolean) {
        // Every name click starts with event3; exactly one of event66, event68 or event67 is
        // appended below.
        val clickEvent = StringBuilder()
        clickEvent.append("event3")

        //Click code depends on the slot, ad type and external link
        val isAd = biz is AdMPL
        val hasExternalLink = biz.externalUrl != null
        // Resulting codes: ad from the preferred slot gives 1633; non-ad from the preferred slot
        // keeps 1600; non-ad with an external URL gives 1601, without one 1600; ad with an
        // external URL gives 467, without one 1633.
        var clickCode = "1600"
        if (fromPreferredSlot) {
            if (isAd) {
                clickCode = "1633"
            }
        }
        else if (!isAd) {
            if (hasExternalLink) {
                clickCode = "1601"
            }
        }
        else if (hasExternalLink) {
            clickCode = "467"
        }
        else {
            clickCode = "1633"
        }

        // The same click code goes to both ADMS and YPCST so the two systems agree on which link
        // was tapped.
        val admsBundle = getADMSBundle(clickCode, loggingGetAMDSPageName())
        if (isAd) {
            admsBundle.putString("prop26", "srp_ad_spot")
        }

        // An ad always counts as event66, whatever its tier. Otherwise a tier of 70 to 79 or
        // exactly 90 gives event68, e.g. tier 75 gives "event3,event68". A non-free listing gives
        // event66 and also carries its listingId in prop53. A free one gives event67.
        if (isAd) {
            clickEvent.append(",event66")
        }
        else if (biz.tier >= 70 && biz.tier < 80 || biz.tier == 90) {
            clickEvent.append(",event68")
        }
        else if ("free" != biz.listingType) {
            clickEvent.append(",event66")
            if (biz.impression?.listingId != null) {
                admsBundle.putString("prop53", biz.impression?.listingId)
            }
        }
        else {
            clickEvent.append(",event67")
        }

        // headingCode is read only when the impression is present, and prop65 is left unset
        // otherwise.
        if (biz.impression?.headingCode != null) {
            admsBundle.putString("prop65", biz.impression.headingCode)
        }
        // prop63 carries the position the caller passed, as a string, e.g. 3 becomes "3".
        admsBundle.putString("prop63", position.toString())
        admsBundle.putString("prop66", loggingGetADMSBusinessFeature(biz))
        admsBundle.putString("events", clickEvent.toString())
        Log.admsClick(context, admsBundle)

        val ypcstBundle = getYPCSTBundle(clickCode)
        ypcstBundle.putParcelable("business", biz)
        // This flag is set for business taps here and in loggingActionBaseButtonClick.
        ypcstBundle.putBoolean("srp_business_clicked", true)
        Log.ypcstClick(context, ypcstBundle)
    }

    /**
     * Comma separated list of the features a business shows, prop66
     */
    fun loggingGetADMSBusinessFeature(biz: Business): String? {
        // Checks run in a fixed order, so a business with coupons and a phone yields
        // "coupon,phone," and, after the trailing comma is removed, "coupon,phone".
        val s = StringBuilder()
        val separator = ","
        if (biz.couponFlag) {
            s.append("coupon")
            s.append(separator)
        }
        if (UIUtil.hasRestaurantMenu(biz)) {
            s.append("menu")
            s.append(separator)
        }
        if (biz.theaterId != null) {
            s.append("showtimes")
            s.append(separator)
        }
        if (biz.photos != null) {
            s.append("photo")
            s.append(separator)
        }
        if (biz.displayCategories != null) {
            s.append("category")
            s.append(separator)
        }
        if (biz.rateable && biz.ratingCount > 0) {
            s.append("ratings")
            s.append(separator)
        }
        if (biz.restaurantPrice > 0) {
            s.append("cost")
            s.append(separator)
        }
        if (biz.chainedValue != null) {
            s.append("chain")
            s.append(separator)
        }
        if (biz.externalUrl != null) {
            s.append("more_info_link")
            s.append(separator)
        }
        if (biz.phone != null) {
            s.append("phone")
            s.append(separator)
        }
        if (biz.isPreferred) {
            s.append("preferred")
            s.append(separator)
        }

        // Only the final comma is deleted. A business with none of the features leaves the builder
        // empty, and the method then returns null rather than an empty string.
        val indexOfLastComma = s.lastIndexOf(separator)
        if (indexOfLastComma > 0) {
            s.deleteCharAt(indexOfLastComma)
        }
        if (s.length != 0) {
            return s.toString()
        }
        else {
            return null
        }
    }

    /**
     * Only the toolbar search field and icon produce a bundle, with link code 101 and the stored
     * business page name. Any other id returns null.
     */
    @JvmStatic
    fun logADMSClick(resId: Int, bundle: Bundle?): Bundle? {
        var clickBundle: Bundle? = null
        when (resId) {
            R.id.toolbar_search_field, R.id.toolbar_search_icon -> {
                clickBundle = Bundle()
                clickBundle.putString("prop6", "101")
                clickBundle.putString("eVar6", "101")
                clickBundle.putString("prop8", admsBusinessSRPPageName)
                clickBundle.putString("eVar8", admsBusinessSRPPageName)
            }
            else -> {
            }
        }
        return clickBundle
    }

    /**
     * YPCST counterpart of logADMSClick: code 101 for the same two toolbar ids, null for every
     * other id.
     */
    @JvmStatic
    fun logYPCSTClick(resId: Int, bundle: Bundle?): Bundle? {
        var clickBundle: Bundle? = null
        when (resId) {
            R.id.toolbar_search_field, R.id.toolbar_search_icon -> {
                clickBundle = Bundle()
                clickBundle.putString("linkType", "101")
            }
            else -> {
            }
        }
        return clickBundle
    }

    /**
     * Branch order sets priority. Gas beats mybook chains, which beat chain, menu, map and
     * top-rated, and plain "search_results" is the fallback. A gas search in map mode gives
     * "search_results_gas_map" even when it is also marked as a chain search.
     */
    fun loggingGetAMDSPageName(): String {
        val preferencesPageName: String
        // With no parameters set, the name is always "search_results".
        if (mSearchParameters != null) {
            preferencesPageName = if (mSearchParameters!!.isGasSrp()) {
                if (mSearchParameters!!.mIsMapView) {
                    "search_results_gas_map"
                }
                else {
                    "search_results_gas"
                }
            }
            else if (mSearchParameters!!.isChainFromMybook) {
                // For mybook chain searches an empty list wins over map mode, so 0 items gives the
                // no_result name even on the map.
                if (mListItemSize == 0) {
                    "search_results_mybook_chains_nearby_no_result"
                }
                else {
                    if (mSearchParameters!!.mIsMapView) {
                        "search_results_mybook_chains_nearby_map"
                    }
                    else {
                        "search_results_mybook_chains_nearby"
                    }
                }
            }
            else if (mSearchParameters!!.isChainSearch()) {
                "search_results_chain"
            }
            else if (mSearchParameters!!.isMenuSearch) {
                "search_results_menu"
            }
            else if (mSearchParameters!!.mIsMapView) {
                "search_results_map"
            }
            else if (mSearchParameters!!.isTopRatedSrp) {
                "search_results_toprated"
            }
            else {
                "search_results"
            }
        }
        else {
            preferencesPageName = "search_results"
        }
        return preferencesPageName
    }

    /**
     * Concatenate the sortBy & filters items and other search params into loggingProp27
     */
    fun generateConcatStringOfFiltersForLogging(srpViewModel: SRPViewModel,
                                                bPutSearchTerm: Boolean,
                                                bLookForSpell: Boolean) {
        // Builds the comma-separated value that loggingPageViews later sends as prop27 and then
        // clears.
        val selections = StringBuilder()
        //For gas search log the sorting option and the grade
        if (srpViewModel.mSearchParameters.isGasSrp()) {
            // Gas searches log only the saved sort and grade user settings, joined by a comma; the
            // search term, sort label and filters are not added.
            srpViewModel.mSearchParameters.loggingProp27 =
                "${Data.userSettings().gasSort().get()},${Data.userSettings().gasGrade().get()}"
        }
        else {
            // The search term is prepended only for restaurant searches, or restaurant results,
            // when the caller asks for it, and never when restaurantType is "1".
            if ((srpViewModel.mSearchParameters.isRestaurantSearch() || srpViewModel.isResultRestaurant()) && bPutSearchTerm) {
                val restSearchCategoryId = srpViewModel.mSearchParameters.restaurantType
                // Example: term "Mexican Restaurants", sort "distance" and one selected filter key
                // "open_now" end up as "Mexican,Distance,open_now".
                if (restSearchCategoryId == null || restSearchCategoryId != "1") {
                    var searchTerm = srpViewModel.mSearchParameters.searchTerm
                    if (searchTerm != null) {
                        searchTerm = trimCuisineTermForLogging(searchTerm)
                    }
                    selections.append(searchTerm)
                    selections.append(",")
                }
            }
            //1. Add sort by
            appendSortBy(srpViewModel, selections)

            //2. Add filters
            val keys = srpViewModel.mSearchParameters.mSelectedFilters.keys
            // Filters contribute their map keys in the map's iteration order, each followed by a
            // comma.
            for (key in keys) {
                selections.append(key)
                selections.append(",")
            }

            // Remove the last comma
            val lastCommaIndex = selections.lastIndexOf(",")
            // Only the final comma is removed; the previous value of loggingProp27 is always
            // replaced, even by an empty string when nothing was appended.
            if (lastCommaIndex > 0) {
                selections.deleteCharAt(lastCommaIndex)
            }
            srpViewModel.mSearchParameters.loggingProp27 = selections.toString()
        }
    }

    /**
     * Shortens known cuisine category names for logging
     */
    private fun trimCuisineTermForLogging(cuisineSearchTerm: String): String {
        // Only the five listed category names are shortened; every other term is returned
        // unchanged. The breakfast case sets the variable instead of returning, but it reaches the
        // same return.
        var cuisineSearch = cuisineSearchTerm
        when (cuisineSearch) {
            "Breakfast, Brunch & Lunch Restaurants" -> {
                cuisineSearch = "Breakfast"
            }
            "Fast Food Restaurants" -> return "Fast Food"
            "Coffee Shops" -> return "Coffee"
            "Mexican Restaurants" -> return "Mexican"
            "Chinese Restaurants" -> return "Chinese"
        }
        return cuisineSearch
    }

    /**
     * Helper function to generate the first element of filter logged i.e. the sortBy
     */
    private fun appendSortBy(srpViewModel: SRPViewModel, selections: StringBuilder) {
        var tmp: String? = null
        val token = ","

        // Only the sort types relevance, name and distance add a label; any other sort type adds
        // nothing, so the filter keys then come first.
        when (srpViewModel.mSearchParameters.sortType) {
            "relevance" -> {
                tmp = "Best Match"
                selections.append(tmp)
                selections.append(token)
            }
            "name" -> {
                tmp = "Name"
                selections.append(tmp)
                selections.append(token)
            }
            "distance" -> {
                tmp = "Distance"
                selections.append(tmp)
                selections.append(token)
            }
            else -> {
            }
        }
    }

    /**
     * ***************************ADMS/YPCST conversion methods with Bundle representation *********************************
     */
    fun getADMSBundle(pageLink: String?, pageName: String?): Bundle {
        // An empty or null link code leaves prop6/eVar6 out entirely, which loggingImpression
        // relies on by passing "". The page name is always put, even when null.
        val b = Bundle()
        if (!TextUtils.isEmpty(pageLink)) {
            b.putString("prop6", pageLink)
            b.putString("eVar6", pageLink)
        }
        b.putString("prop8", pageName)
        b.putString("eVar8", pageName)


        return b
    }

    /**
     * The link code is stored as given, including null.
     */
    fun getYPCSTBundle(pageLink: String?): Bundle {
        val b = Bundle()
        b.putString("linkType", pageLink)
        return b
    }

    /**
     * @param context
     * @param pageLink used for both ADMS click & YPCST click
     */
    fun logGenericLog(context: Context?, pageLink: String?) {
        // Sends one ADMS click with the derived page name and one YPCST click, both carrying the
        // same link code.
        val pageName = loggingGetAMDSPageName()
        Log.admsClick(context, getADMSBundle(pageLink, pageName))
        Log.ypcstClick(context, getYPCSTBundle(pageLink))
    }

    fun loggingMenuArrowClick(context: Context?) {
        logGenericLog(context, "2514")
    }

    fun loggingMenuSearchClick(context: Context?) {
        logGenericLog(context, "1582")
    }

    /**
     * No page name is attached, so prop8/eVar8 are absent from this ADMS click, unlike
     * loggingFilterClick.
     */
    fun loggingSlimFilterClick(context: Context?, filterCode: String?) {
        val admsBundle = Bundle()
        admsBundle.putString("prop6", filterCode)
        admsBundle.putString("eVar6", filterCode)
        Log.admsClick(context, admsBundle)

        val ypcstBundle = Bundle()
        ypcstBundle.putString("linkType", filterCode)
        Log.ypcstClick(context, ypcstBundle)
    }

    /**
     * Sends two ADMS clicks for one pin tap. The first has only the code and page name; the second
     * adds the listing event and heading code.
     */
    fun loggingMapPinClick(context: Context?, biz: Business?) {
        val admsBundle = getADMSBundle("81",
            loggingGetAMDSPageName())
        Log.admsClick(context, admsBundle)

        // The second bundle's events follow the same tier and listing-type rules as
        // loggingBusinessNameClick.
        val admsBundle2 = Bundle()

        val featureCode: String
        if ((biz is AdMPL)) {
            featureCode = "event3,event66"
            admsBundle2.putString("events", featureCode)
        }
        else {
            // Only an AdMPL is handled without dereferencing biz, so a null biz reaches this
            // branch and the !! throws. Callers must pass a business.
            if (biz!!.tier >= 70 && biz.tier <= 79 || biz.tier == 90) {
                featureCode = "event3,event68"
                admsBundle2.putString("events", featureCode)
            }
            else if (("free" != biz.listingType)) {
                featureCode = "event3,event66"
                admsBundle2.putString("events", featureCode)
            }
            else {
                featureCode = "event3,event67"
                admsBundle2.putString("events", featureCode)
            }
        }
        // Put even when null, so prop65 may be present with a null value.
        admsBundle2.putString("prop65", biz?.impression?.headingCode)

        admsBundle2.putString("prop6", "81")
        admsBundle2.putString("eVar6", "81")
        // The page name is derived twice here; both calls read the same shared state and give the
        // same string.
        admsBundle2.putString("prop8", loggingGetAMDSPageName())
        admsBundle2.putString("eVar8", loggingGetAMDSPageName())
        Log.admsClick(context, admsBundle2)

        val ypcstBundle = Bundle()
        ypcstBundle.putString("linkType", "81")
        Log.ypcstClick(context, ypcstBundle)
    }

    fun loggingRedoSearch(context: Context?) {
        logGenericLog(context, "1299")
    }

    /**
     * The link code depends on the flag: 1233 when isMapView is true, 1221 when it is false.
     */
    fun loggingListMapFlipperClick(context: Context?, isMapView: Boolean) {
        logGenericLog(context,
            if (isMapView) "1233" else "1221")
    }

    /**
     * The events string is fixed rather than derived from the business, so every swipe counts as a
     * paid-listing call (event66).
     */
    fun loggingSwipeToCall(context: Context?, business: Business?) {
        val admsBundle = getADMSBundle("394",
            loggingGetAMDSPageName())
        admsBundle.putString("events",
            "event3,event20,event66")
        Log.admsClick(context, admsBundle)

        val ypcstBundle = getYPCSTBundle("394")
        ypcstBundle.putParcelable("business", business)
        Log.ypcstClick(context, ypcstBundle)
    }

    /**
     * PPC ads always log as an ad spot with event66, and the ad object itself goes to YPCST under
     * the key "adPPC" rather than "business".
     */
    @JvmStatic
    fun loggingPPCBusinessClick(context: Context?, adPPC: AdPPC?, position: Int) {
        val admsBundle = getADMSBundle("1314",
            loggingGetAMDSPageName())
        admsBundle.putString("events",
            "event3,event66")

        admsBundle.putString("prop26", "srp_ad_spot")

        admsBundle.putString("prop63", position.toString())
        Log.admsClick(context, admsBundle)

        val ypcstBundle = getYPCSTBundle("1314")
        ypcstBundle.putParcelable("adPPC", adPPC)

        Log.ypcstClick(context, ypcstBundle)
    }

    /**
     * Same code as an ordinary listing tap (1600) but with no business or events attached.
     */
    @JvmStatic
    fun loggingGasListingClick(context: Context?) {
        val admsBundle = Bundle()
        admsBundle.putString("prop6", "1600")
        admsBundle.putString("eVar6", "1600")
        admsBundle.putString("prop8", loggingGetAMDSPageName())
        admsBundle.putString("eVar8", loggingGetAMDSPageName())
        Log.admsClick(context, admsBundle)

        val ypcstBundle = Bundle()
        ypcstBundle.putString("linkType", "1600")
        Log.ypcstClick(context, ypcstBundle)
    }


    /**
     * @param typeOfAction the action type of the tapped business button
     */
    @JvmStatic
    fun loggingActionBaseButtonClick(context: Context?,
                                     typeOfAction: String?,
                                     business: Business?) {
        // Only the listed action types produce a label; an unknown or null type leaves it empty,
        // and then nothing at all is logged.
        val actionLabel: String
        // Link code 523 is the default used by reservations, order_online and scheduling; website
        // and the two movie actions override it.
        var prop6 = "523"
        var events = LogUtil.getClickEvents(business)

        // Example: "visit_website" sets the label to "website" and the code to 2536, and appends
        // ",event19" to the business click events.
        if (typeOfAction != null) {
            when (typeOfAction) {
                "reservations" -> {
                    actionLabel = "booktable"
                }

                "visit_website" -> {
                    actionLabel = "website"
                    prop6 = "2536"
                    events = events + "," + "event19"
                }

                "order_online" -> {
                    actionLabel = "orderonline"
                }

                "scheduling" -> {
                    actionLabel = "scheduling"
                }

                "movie_ticketing" -> {
                    actionLabel = "showtime-tickets"
                    prop6 = "1268"
                }

                "movie_times" -> {
                    actionLabel = "showtimes"
                    prop6 = "1267"
                }

                else -> actionLabel = ""
            }
        }
        else {
            actionLabel = ""
        }

        // The label also goes out as prop66, replacing the feature list that
        // loggingBusinessNameClick puts under that key.
        if (!TextUtils.isEmpty(actionLabel)) {
            val admsBundle = getADMSBundle(prop6, loggingGetAMDSPageName())
            admsBundle.putString("pagename", loggingGetAMDSPageName())
            // prop74/prop53 are added only for listings whose type is set and is not "free",
            // compared without case; prop33/prop75 below are added for every listing.
            if (business?.listingType != null && !business.listingType.equals("free", ignoreCase = true)) {
                admsBundle.putString("prop74", business.impression?.ypId)
                admsBundle.putString("prop53", business.impression?.listingId)
            }
            admsBundle.putString("prop33", business?.impression?.listingId)
            admsBundle.putString("prop75", business?.impression?.ypId)

            admsBundle.putString("prop65", LogUtil.getCategoryCode(business))
            admsBundle.putString("prop66", actionLabel)

            admsBundle.putString("prop11", LogUtil.getSourceCode(business))
            admsBundle.putString("events", events)
            Log.admsClick(context, admsBundle)

            val ypcstBundle = getYPCSTBundle(prop6)
            ypcstBundle.putParcelable("business", business)

            ypcstBundle.putBoolean("srp_business_clicked", true)
            Log.ypcstClick(context, ypcstBundle)
        }
    }

    /**
     * @param context
     */
    @JvmStatic
    fun clickToCallTracking(context: Context?, business: Business) {
        // Code 82 with event20 placed in front of the business click events.
        var admsBundle = SRPLogging.getADMSBundle("82",
            SRPLogging.loggingGetAMDSPageName())
        admsBundle.putString("events",
            "event20," + LogUtil.getClickEvents(business))
        // The same paid-listing rule as in loggingActionBaseButtonClick: prop74/prop53 only when
        // listingType is set and is not "free".
        if (business.listingType != null && !business.listingType.equals("free", ignoreCase = true)) {
            admsBundle.putString("prop74", business.impression?.ypId)
            admsBundle.putString("prop53", business.impression?.listingId)
        }
        admsBundle.putString("prop33", business.impression?.listingId)
        admsBundle.putString("prop75", business.impression?.ypId)
        Log.admsClick(context, admsBundle)

        val ypcstBundle = SRPLogging.getYPCSTBundle("82")
        ypcstBundle.putParcelable("business", business)
        // The phone number is attached as link_id only when it is non-empty.
        if (!TextUtils.isEmpty(business.phone)) {
            ypcstBundle.putString("link_id", business.phone)
        }
        Log.ypcstClick(context, ypcstBundle)

        //Additional call tracking runs in the background
        val waitTask = PhoneCallTrackingTask(context)
        // The tracking task gets the phone and ypId only when each is non-empty, so it may run
        // with neither set.
        if (!TextUtils.isEmpty(business.phone)) {
            waitTask.setPhoneNumber(business.phone)
        }
        if (!TextUtils.isEmpty(business.impression?.ypId)) {
            waitTask.setYpId(business.impression?.ypId)
        }
        // Scheduling happens after both clicks are logged. An exception from execBG is only
        // printed, so the method still returns normally.
        try {
            Tasks.execBG(waitTask)
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
    }

    /**
     * @param context
     */
    @JvmStatic
    fun clickToDirectionTracking(context: Context?, business: Business) {
        // Mirrors clickToCallTracking with code 14, but sends no events and starts no background
        // task; the address instead of the phone becomes link_id.
        val admsBundle = SRPLogging.getADMSBundle("14",
            SRPLogging.loggingGetAMDSPageName())
        if (business.listingType != null && !business.listingType.equals("free", ignoreCase = true)) {
            admsBundle.putString("prop74", business.impression?.ypId)
            admsBundle.putString("prop53", business.impression?.listingId)
        }
        admsBundle.putString("prop33", business.impression?.listingId)
        admsBundle.putString("prop75", business.impression?.ypId)
        Log.admsClick(context, admsBundle)

        val ypcstBundle = SRPLogging.getYPCSTBundle("14")
        ypcstBundle.putParcelable("business", business)
        if (!TextUtils.isEmpty(business.address)) {
            ypcstBundle.putString("link_id", business.address)
        }
        Log.ypcstClick(context, ypcstBundle)
    }

    /**
     * Mapping: no extra or zero downloaded results gives "1", CATEGORY_SEARCH gives "3",
     * NAME_SEARCH gives "2", and any other type gives "4". Search types are compared ignoring
     * case.
     */
    fun loggingGetYPCSTPageId(syndicationExtra: BusinessSyndicationExtra?): String {
        var pageId = "4"
        // Check For Zero Result
        if (syndicationExtra == null || syndicationExtra.totalDownloaded == 0) {
            // The zero-result check comes first, so a category search that downloaded nothing
            // still logs "1".
            pageId = "1"
        }
        else {
            // Should return page ID according to Search Type
            val searchType = syndicationExtra.searchType
            // compareTo with ignoreCase returns 0 on a case-insensitive match, so
            // "category_search" also selects "3".
            if (searchType.compareTo("CATEGORY_SEARCH", ignoreCase = true) == 0) {
                pageId = "3"
            }
            else if (syndicationExtra.searchType.compareTo("NAME_SEARCH", ignoreCase = true) == 0) {
                pageId = "2"
            }
        }
        return pageId
    }

    /**
     * @param pageNum page number of the loaded results
     */
    fun loggingImpression(context: Context?,
                          newListItems: ArrayList<DataBlob>,
                          prevListSize: Int,
                          requestId: String?,
                          pageNum: Int) {
        // An empty list logs nothing to either system.
        if (newListItems.size == 0) {
            return
        }
        //ADMS
        var admsBundle = SRPLogging.getADMSBundle("", SRPLogging.loggingGetAMDSPageName())
        // prop35 is the list size minus prevListSize: with 30 items now and 20 before, prop34 is
        // "20", prop35 "10" and prop37 "30".
        admsBundle.putString("prop52", pageNum.toString())
        admsBundle.putString("prop34",
            prevListSize.toString())
        admsBundle.putString("prop35",
            (newListItems.size - prevListSize).toString())
        admsBundle.putString("prop37", newListItems.size.toString())
        Log.admsImpression(context, admsBundle)


        //YPCST
        var ypcstBundle = Bundle()
        // The page's item details are added to the YPCST bundle by LogUtil, together with the
        // request id and page number.
        ypcstBundle.putString("requestId", requestId)
        LogUtil.logBusinessSRPYpcstImpression(ypcstBundle, newListItems, pageNum)
        Log.ypcstImpression(context, ypcstBundle)
    }

    /**
     * Page views logging for ADMS and YPCST
     *
     * @param context
     * @param srpViewModel
     * @param requestId request id passed on to YPCST
     */
    fun loggingPageViews(context: Context?, srpViewModel: SRPViewModel, requestId: String?) {
        // Sends one ADMS page view and one YPCST page view per call; the loggingProp27 value built
        // by generateConcatStringOfFiltersForLogging is consumed here.
        val admsBundle = Bundle()

        var pageName = loggingGetAMDSPageName()
        // The mybook chains list page is reported under its map name.
        if (pageName == "search_results_mybook_chains_nearby") {
            pageName = "search_results_mybook_chains_nearby_map"
        }
        // A filtered search with an empty list overrides every other page name with
        // "search_results_no_results". This line needs the stored search parameters to be
        // non-null.
        if (mSearchParameters!!.isFilteredSearch && srpViewModel.mSrpListItems.size == 0) {
            pageName = "search_results_no_results"
        }
        admsBundle.putString("pageName", pageName)


        // prop60 is set only when at least one feature was found; the function returns null for an
        // empty result.
        val uniqueFeatures = loggingGetSRPUniqueFeatures(srpViewModel)
        if (uniqueFeatures != null) {
            admsBundle.putString("prop60", uniqueFeatures)
        }

        // events starts as event53 for top-rated and event1 otherwise, but a pending loggingProp27
        // further down replaces it with event8.
        if (srpViewModel.mSearchParameters.isTopRatedSrp) {
            admsBundle.putString("events", "event53")
            admsBundle.putString("prop27", "promo_rating")
        }
        else {
            admsBundle.putString("events", "event1")
        }

        // prop3 is set only for location sources 0 and 1; any other source leaves it out but still
        // logs prop2.
        val savedLocation = Data.appSession().location
        if (savedLocation != null) {
            when (savedLocation.source) {
                0 -> admsBundle.putString("prop3", "current_location")
                1 -> admsBundle.putString("prop3", "entered_location")
            }

            val location = StringBuilder()

            // City "Austin" and state "TX" give "Austin, TX"; a city with no state gives "Austin,
            // ".
            if (!TextUtils.isEmpty(savedLocation.city)) {
                location.append(savedLocation.city)
                location.append(", ")
            }
            if (!TextUtils.isEmpty(savedLocation.state)) {
                location.append(savedLocation.state)
            }
            //Fall back to the full name when neither city nor state is known
            if (location.length > 0) {
                admsBundle.putString("prop2", location.toString())
            }
            else {
                admsBundle.putString("prop2", savedLocation.fullName)
            }
        }

        // prop1 carries the raw search term, not the trimmed cuisine form used in prop27.
        if (srpViewModel.mSearchParameters.searchTerm != null) {
            admsBundle.putString("prop1", srpViewModel.mSearchParameters.searchTerm)
        }
        var proposedWizardPropName: String?
        if (srpViewModel.mSearchParameters.isMenuSearch) {
            // Bundle.putString replaces any earlier value under the same key. The prop50 logged is
            // therefore the last one written among this block and the two blocks after it.
            proposedWizardPropName = "menu_wizard_search_term"
            admsBundle.putString("prop50", proposedWizardPropName)
        }
        else if ((srpViewModel.mSearchParameters.isRestaurantSearch())) {
            proposedWizardPropName = "restaurant_wizard_search_term"
            admsBundle.putString("prop50", proposedWizardPropName)
        }
        else {
            // When loggingProp7 is null, the search type decides between category and name term
            // labels; with neither present, prop50 is not set here.
            proposedWizardPropName = srpViewModel.mSearchParameters.loggingProp7
            if (proposedWizardPropName == null) {
                if (srpViewModel.mSyndicationExtra != null) {
                    val searchType = srpViewModel.mSyndicationExtra!!.searchType
                    if (searchType != null) {
                        proposedWizardPropName = if (searchType.compareTo("CATEGORY_SEARCH",
                                ignoreCase = true) == 0)
                            "category_search_term"
                        else
                            "name_search_term"
                        admsBundle.putString("prop50", proposedWizardPropName)
                    }
                }
            }
            else {
                admsBundle.putString("prop50", proposedWizardPropName)
            }
        }

        // This overrides the value chosen just above: loggingProp7 wins whenever it is set, even
        // for menu and restaurant searches.
        if (srpViewModel.mSearchParameters.loggingProp7 != null) {
            admsBundle.putString("prop50",
                srpViewModel.mSearchParameters.loggingProp7)
        }
        else if (srpViewModel.mSyndicationExtra != null) {
            val searchType = srpViewModel.mSyndicationExtra!!.searchType
            if (searchType != null) {
                admsBundle.putString("prop50",
                    if (searchType.compareTo("CATEGORY_SEARCH",
                            ignoreCase = true) == 0)
                        "category_search_term"
                    else
                        "name_search_term")
            }
        }

        // prop20 is filled from the syndication extra's heading codes whenever they are present.
        if (srpViewModel.mSyndicationExtra != null) {
            if (srpViewModel.mSyndicationExtra!!.headingsCode != null) {
                admsBundle.putString("prop20",
                    srpViewModel.mSyndicationExtra!!.headingsCode)
            }
        }

        // Whenever a search type is present, this final write sets prop50 to "category" or "name"
        // and replaces the values chosen above.
        if (srpViewModel.mSyndicationExtra != null) {
            val searchType = srpViewModel.mSyndicationExtra!!.searchType
            if (searchType != null) {
                admsBundle.putString("prop50",
                    if (searchType.compareTo("CATEGORY_SEARCH",
                            ignoreCase = true) == 0) "category"
                    else "name")
            }
        }

        // Clearing the value after sending it means a later page view for the same search, e.g. on
        // returning to the screen, sends the base events again without prop27.
        if (srpViewModel.mSearchParameters.loggingProp27 != null) {
            admsBundle.putString("events", "event8")
            admsBundle.putString("prop27", srpViewModel.mSearchParameters.loggingProp27)
            // Clear it to make sure it will only be logged once
            srpViewModel.mSearchParameters.loggingProp27 = null
        }
        Log.admsPageView(context, admsBundle)


        // The YPCST page view for gas searches carries only the page id stored by
        // setBusinessSRPPageName, without a request id or page number.
        val bundle = Bundle()
        if (srpViewModel.mSearchParameters.isGasSrp()) {
            bundle.putString("pageId", ypcstBusinessSRPPageName)
        }
        else {
            // Other searches derive the page id from the syndication extra and register the
            // request id with it before the page view is sent.
            val pageId = loggingGetYPCSTPageId(srpViewModel.mSyndicationExtra)
            val pageNum = srpViewModel.getCurrentPageNumber()
            Log.ypcstSetRequestId(context, pageId, requestId)
            bundle.putString("requestId", requestId)
            bundle.putInt("page_number", pageNum)
            bundle.putString("pageId", pageId)
        }
        Log.ypcstPageView(context, bundle)
    }

    /**
     * Unlike loggingGetADMSBusinessFeature, this covers the whole result list. Each feature is
     * reported once if any business has it, and non-Business rows are skipped.
     */
    fun loggingGetSRPUniqueFeatures(srpViewModel: SRPViewModel): String? {
        // HashSets drop duplicates but do not keep insertion order, so the order of features in
        // the result string can differ from the order of the checks.
        val uniqueBizFeatures = HashSet<String>()
        val uniqueActionFeatures = HashSet<String>()
        var present: String

        val itemCount = srpViewModel.mSrpListItems.size
        var bizWithActions = false
        // Each row is cast to DataBlob before the type check; only Business rows contribute.
        for (p in 0 until itemCount) {
            val srpListItem = srpViewModel.mSrpListItems[p] as DataBlob
            if (srpListItem is Business) {
                val biz = srpListItem
                if (biz.couponFlag) {
                    uniqueBizFeatures.add("coupon")
                }
                if (UIUtil.hasRestaurantMenu(biz)) {
                    uniqueBizFeatures.add("menu")
                }
                if (biz.theaterId != null) {
                    uniqueBizFeatures.add("showtimes")
                }
                if (biz.photos != null) {
                    uniqueBizFeatures.add("photo")
                }
                if (biz.displayCategories != null) {
                    uniqueBizFeatures.add("category")
                }
                if (biz.rateable && biz.ratingCount > 0) {
                    uniqueBizFeatures.add("ratings")
                }
                if (biz.chainedValue != null) {
                    uniqueBizFeatures.add("chain")
                }
                if (biz.restaurantPrice > 0) {
                    uniqueBizFeatures.add("cost")
                }
                if (biz.externalUrl != null) {
                    uniqueBizFeatures.add("more_info_link")
                }
                if (biz.phone != null) {
                    uniqueBizFeatures.add("phone")
                }
                // TripAdvisor and BBB are exclusive per business: a rated TripAdvisor entry
                // prevents that business from adding "bbb". Foursquare is checked separately.
                if (biz.tripAdvisor != null && biz.tripAdvisor!!.rating > 0) {
                    present = "tripAdvisor"
                    uniqueBizFeatures.add(present)
                }
                else if (biz.features != null && biz.features!!.bbb_grade != null) {
                    present = "bbb"
                    uniqueBizFeatures.add(present)
                }
                if (biz.features != null && biz.features!!.foursquare_average_rating > 0) {
                    present = "foursquare"
                    uniqueBizFeatures.add(present)
                }
                if (biz.isPreferred) {
                    uniqueBizFeatures.add("preferred")
                }
                // Source codes are collected only when the search has an action type other than
                // the empty string, and only for businesses with a non-empty source code.
                if ((srpViewModel.mSearchParameters.actionType != "")) {
                    //Collect the source codes of businesses offering the searched action
                    if (!TextUtils.isEmpty(LogUtil.getSourceCode(biz))) {
                        val sourceCode = LogUtil.getSourceCode(biz)!!
                        bizWithActions = true
                        uniqueActionFeatures.add(sourceCode)
                    }
                }
            }
        }
        val s = StringBuilder()
        // Each business feature is followed by a comma, e.g. "photo,phone,".
        for (present2 in uniqueBizFeatures) {
            s.append(present2)
            s.append(",")
        }
        // Action entries read label, a dash and then the source code, so a reservations search
        // with source code "x" adds "booktable-x, ". An action type with no mapping leaves the
        // label empty, giving "-x, ".
        if (bizWithActions) {
            var actionLabel = ""
            when (srpViewModel.mSearchParameters.actionType) {
                "movie_ticketing" -> actionLabel = "showtime-tickets"
                "reservations" -> actionLabel = "booktable"
                "scheduling" -> actionLabel = "scheduling"
                "order_online" -> actionLabel = "orderonline"
            }

            for (present2 in uniqueActionFeatures) {
                s.append(actionLabel)
                s.append("-")
                s.append(present2)
                s.append(", ")
            }
        }
        // "pmp" is added when the SRP session reports a PMP ad available, except on top-rated
        // results.
        if (Data.srpSession().pmpAdAvailablity) {
            if (!srpViewModel.mSearchParameters.isTopRatedSrp) {
                s.append("pmp")
                s.append(",")
            }
        }
        // Remove extra comma
        val lastCommaIndex = s.lastIndexOf(",")
        // Only the last comma is deleted, so commas between entries remain.
        if (lastCommaIndex > 0) {
            s.deleteCharAt(lastCommaIndex)
        }


        // An empty builder yields null, so the caller leaves prop60 unset instead of sending an
        // empty string.
        var result: String? = null
        if (s.length != 0) {
            result = s.toString()
        }
        return result
    }
}
