/*
 * Builds analytics bundles for the business detail screen and hands them to the Log helpers,
 * mostly as a pair per user action: an ADMS bundle keyed by prop/eVar names and a YPCST bundle
 * carrying a link-type code. Public methods pick one or more event codes and create fresh bundles
 * through getADMSBundle and getYPCSTBundle. They add business-derived fields such as heading code,
 * listing ids and city/state via logGeoYPID, then usually make the ADMS call before the matching
 * YPCST call. logClick maps a clicked view id to its codes, and logPageView summarizes which
 * sections the page shows. The object holds process-wide state: the page name set through
 * setBppPageName is stamped onto every bundle built by getADMSBundle and onto page views, and two
 * private flags gate check-in and MyBook-removal logging.
 */
package com.pelnonix.android.ypmobile.log

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import com.pelnonix.android.libhelper.facebook.FacebookHelper
import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.data.Business
import com.pelnonix.android.ypmobile.data.BusinessSearchResult
import com.pelnonix.android.ypmobile.util.LogUtil
import com.pelnonix.android.ypmobile.util.UIUtil

/**
 * A Kotlin object, so the page name and flags below are one shared copy for every screen and
 * caller that logs through it.
 */
object BPPLogging {

    /**
     * Page name written to prop8/eVar8 of every bundle from getADMSBundle and to pageName in
     * logPageView; it keeps this default until setBppPageName replaces it, and a null value is
     * stored as a null string in those bundles.
     */
    private var bppPageName: String? = "MIP_business_detail"

    /**
     * When true, logPageView adds the check-in markers to both the presentation list (prop60) and
     * the impression flow (pf).
     */
    private var mCheckInButtonShown = false
    /**
     * Gates logging of a MyBook removal in logClick: while false, a click on the favorite of a
     * business already in MyBook sends nothing to either tracker.
     */
    private var mOrganizingMyBook = false

    /**
     * Creates a fresh ADMS bundle with the event code in both prop6 and eVar6 and the current
     * bppPageName in prop8 and eVar8. Because each call returns a new Bundle, callers can add keys
     * without affecting other events; for example getADMSBundle("82") with the default page name
     * yields prop6=eVar6="82" and prop8=eVar8="MIP_business_detail".
     */
    private fun getADMSBundle(eventType: String): Bundle {
        val bundle = Bundle()
        bundle.putString("prop6", eventType)
        bundle.putString("eVar6", eventType)
        bundle.putString("prop8", bppPageName)
        bundle.putString("eVar8", bppPageName)
        return bundle
    }

    /**
     * Creates a fresh YPCST bundle that holds only the event code under linkType; callers add the
     * business parcelable or other keys afterwards, and the code normally matches the ADMS bundle
     * of the same action.
     */
    private fun getYPCSTBundle(eventType: String): Bundle {
        val bundle = Bundle()
        bundle.putString("linkType", eventType)
        return bundle
    }

    /**
     * Adds the city/state and the YPID of the business to the bundle.
     */
    private fun logGeoYPID(bundle: Bundle, business: Business?) {
        // Builds prop56 from the city, then ", " and the state, adding each part only when it is
        // present. City "Springfield" with state "IL" gives "Springfield, IL", state "IL" alone
        // gives ", IL", and a null business or both fields null give an empty string. prop75 is
        // the impression's ypId, or null when business or impression is null.
        val cityState = StringBuilder()
        if (business?.city != null) {
            cityState.append(business.city)
        }
        if (business?.state != null) {
            cityState.append(", ").append(business.state)
        }
        bundle.putString("prop56", cityState.toString())
        bundle.putString("prop75", business?.impression?.ypId)
    }

    /*
     * Event
     */
    fun logFacebookEvent(context: Context?, business: Business?) {
        // Nothing is logged for a null business. The business's own headingCode wins, and the
        // impression's headingCode is used only when the first is empty. If neither yields a
        // non-empty code, no Facebook event is sent; when a code is found, context must be
        // non-null.
        if (business != null) {
            var headingCode: String? = null
            if (!TextUtils.isEmpty(business.headingCode)) {
                headingCode = business.headingCode
            } else if (business.impression != null) {
                headingCode = business.impression.headingCode
            }
            if (!TextUtils.isEmpty(headingCode)) {
                FacebookHelper.getInstance(context!!)!!.facebookEventLog(context, "MIP_Views", headingCode)
            }
        }
    }

    /**
     * Logs a click on a related business shown on this page. moreLikeThisBiz is the clicked item
     * and supplies the code, the click events and prop65, while business is the page's own listing
     * and supplies prop26 and the city/state/ypId fields; the YPCST bundle carries the clicked
     * business.
     */
    fun logMoreLikeThis(context: Context?, moreLikeThisBiz: Business, business: Business) {
        val eventLinkTypeCode: String
        // A non-null externalUrl on the clicked business selects "1601", otherwise "1600"; the
        // same code goes to both bundles.
        val isYBizEvent = moreLikeThisBiz.externalUrl != null
        if (isYBizEvent) {
            eventLinkTypeCode = "1601"
        } else {
            eventLinkTypeCode = "1600"
        }

        val clickBundle = getADMSBundle(eventLinkTypeCode)
        clickBundle.putString(
                "events",
                LogUtil.getClickEvents(moreLikeThisBiz)
        )
        if (moreLikeThisBiz.impression.headingCode != null) {
            clickBundle.putString("prop65", moreLikeThisBiz.impression.headingCode)
        }
        // prop26 depends on the page's business, not the clicked one: any nonzero closed value
        // gives "more_like_this", and zero gives "also_viewed".
        clickBundle.putString("prop26", if (business.closed != 0) "more_like_this" else "also_viewed")
        logGeoYPID(clickBundle, business)
        Log.admsClick(context, clickBundle)

        val clickBundleYPCST = getYPCSTBundle(eventLinkTypeCode)
        clickBundleYPCST.putParcelable("business", moreLikeThisBiz)
        Log.ypcstClick(context, clickBundleYPCST)
    }

    /**
     * Logs code "181" to both trackers. prop65 is added only when business, its impression and the
     * heading code are all present, and the YPCST bundle goes out without a business when business
     * is null.
     */
    fun logUpdateBusinessInfoClick(context: Context?, business: Business?) {
        val bundle = getADMSBundle("181")
        if (business != null && business.impression != null && business.impression.headingCode != null) {
            bundle.putString("prop65", business.impression.headingCode)
        }
        logGeoYPID(bundle, business)

        Log.admsClick(context, bundle)
        val ypcstBundle = getYPCSTBundle("181")
        if (business != null) {
            ypcstBundle.putParcelable("business", business)
        }
        Log.ypcstClick(context, ypcstBundle)
    }

    /**
     * Unlike the other click methods, the ADMS bundle here is a bare Bundle with the code in
     * prop27, so it carries no prop6/eVar6 or page-name fields and only the geo/ypId fields are
     * added; the YPCST bundle carries no business.
     */
    fun logFeaturedReviewMoreClick(context: Context?, business: Business?) {
        val bundle = Bundle()
        bundle.putString("prop27", "289")
        logGeoYPID(bundle, business)
        Log.admsClick(context, bundle)
        Log.ypcstClick(context, getYPCSTBundle("289"))
    }

    /*
     * CLICKS
     */
    fun logClick(context: Context?, viewId: Int, business: Business?) {
        // set when the ADMS bundle must not get the business click events
        var skipEvents = false
        // cBundle (ADMS) and pBundle (YPCST) stay null for view ids with no case and for a MyBook
        // removal outside organizing. Every later step checks them for null, so a null bundle
        // means that tracker gets no call.
        var cBundle: Bundle? = null
        var pBundle: Bundle? = null

        // Each branch maps a view id to one event code shared by both bundles, plus any
        // branch-specific props. Branches that set skipEvents keep the shared events string built
        // after the when out of the ADMS bundle, either because they already put their own events
        // or because the code is logged without them. Ids not listed fall to the empty else and
        // log nothing.
        when (viewId) {
            R.id.bpp_call_button_layout, R.id.bpp_call_map -> {
                cBundle = getADMSBundle("82")
                pBundle = getYPCSTBundle("82")
            }
            R.id.bpp_directions_button_layout, R.id.bpp_directions_map -> {
                cBundle = getADMSBundle("14")
                pBundle = getYPCSTBundle("14")
            }
            R.id.bpp_website_button_layout -> {
                cBundle = getADMSBundle("6")
                pBundle = getYPCSTBundle("6")
            }
            // Rating stars and the overall rating use code "23" with listing ids and skip the
            // shared events; their YPCST bundle is sent without the business, because these ids
            // are excluded in the final check.
            R.id.rating_star1, R.id.rating_star2, R.id.rating_star3, R.id.rating_star4, R.id.rating_star5, R.id.review_overall_rating -> {
                cBundle = getADMSBundle("23")
                if (business?.listingType != null && !business.listingType.equals("free", ignoreCase = true)) {
                    cBundle.putString("prop74", business.impression.ypId)
                    cBundle.putString("prop53", business.impression?.listingId)
                }
                cBundle.putString("prop33", business?.impression?.listingId)
                cBundle.putString("prop75", business?.impression?.ypId)
                pBundle = getYPCSTBundle("23")
                skipEvents = true
            }
            // Branches on the MyBook state before the click, and business must be non-null here.
            // For a business already in MyBook, removal code "516" with its own event56 is logged
            // only while organizing; otherwise both bundles stay null and nothing is sent. A
            // business not yet in MyBook logs "471", and the shared events step appends ",event52"
            // to its click events.
            R.id.bpp_mybook_favorite -> {
                if (business!!.inMyBook) {
                    // removing from MyBook is only logged while organizing it
                    if (mOrganizingMyBook) {
                        cBundle = getADMSBundle("516")
                        cBundle.putString("events", "event56")
                        pBundle = getYPCSTBundle("516")
                        skipEvents = true
                    }
                } else {
                    cBundle = getADMSBundle("471")
                    pBundle = getYPCSTBundle("471")
                    pBundle.putParcelable("business", business)
                }
            }
            R.id.review_tab_yp -> {
                cBundle = getADMSBundle("69")
                pBundle = getYPCSTBundle("69")
                skipEvents = true
            }
            R.id.review_tab_tripadvisor -> {
                cBundle = getADMSBundle("2397")
                pBundle = getYPCSTBundle("2397")
                skipEvents = true
            }
            R.id.bpp_ta_see_more_reviews -> {
                cBundle = getADMSBundle("2398")
                pBundle = getYPCSTBundle("2398")
                skipEvents = true
            }
            R.id.bpp_btn_photo_viewall -> {
                cBundle = getADMSBundle("1194")
                cBundle.putString("prop26", "mip_gallery_header")
                pBundle = getYPCSTBundle("1194")
                skipEvents = true
            }
            R.id.griditem_photo -> {
                cBundle = getADMSBundle("1499")
                pBundle = getYPCSTBundle("1499")
            }
            R.id.griditem_photo_360 -> {
                cBundle = getADMSBundle("1335")
                pBundle = getYPCSTBundle("1335")
            }
            R.id.griditem_photo_video -> {
                cBundle = getADMSBundle("40")
                pBundle = getYPCSTBundle("40")
            }
            R.id.griditem_photo_profile -> {
                cBundle = getADMSBundle("2224")
                pBundle = getYPCSTBundle("2224")
            }
            R.id.griditem_photo_cover -> {
                cBundle = getADMSBundle("2223")
                pBundle = getYPCSTBundle("2223")
            }
            // Besides setting skipEvents, add-photo is excluded from the whole shared events block
            // below, so its ADMS bundle gets neither events nor prop65, and its YPCST bundle never
            // gets the business.
            R.id.bpp_gallery_add_photo -> {
                cBundle = getADMSBundle("1783")
                if (business?.listingType != null && !business.listingType.equals("free", ignoreCase = true)) {
                    cBundle.putString("prop74", business.impression.ypId)
                    cBundle.putString("prop53", business.impression?.listingId)
                }
                cBundle.putString("prop33", business?.impression?.listingId)
                cBundle.putString("prop75", business?.impression?.ypId)

                pBundle = getYPCSTBundle("1783")
                skipEvents = true
            }
            R.id.bpp_notes -> {
                // The code follows whether the business already has a note, "512" when it does and
                // "511" when not, matching logAddNoteClick.
                val eventLinkTypeCode = if (business!!.hasNote) "512" else "511"
                cBundle = getADMSBundle(eventLinkTypeCode)
                pBundle = getYPCSTBundle(eventLinkTypeCode)
                skipEvents = true
            }
            // The hours row and its chevron share code "123"; both are also excluded from
            // attaching the business to the YPCST bundle.
            R.id.bpp_hours_layout, R.id.bpp_hours_chevron -> {
                cBundle = getADMSBundle("123")
                pBundle = getYPCSTBundle("123")
                skipEvents = true
            }
            R.id.bpp_more_info -> {
                cBundle = getADMSBundle("1952")
                pBundle = getYPCSTBundle("1952")
            }
            R.id.business_mip_checkin -> {
                cBundle = getADMSBundle("2439")
                pBundle = getYPCSTBundle("2439")
                skipEvents = true
            }
            R.id.business_mip_btn_review_viewall -> {
                cBundle = getADMSBundle("22")
                cBundle.putString("prop26", "bottom")
                pBundle = getYPCSTBundle("22")
            }
            R.id.business_mip_reviews_view_all_top -> {
                cBundle = getADMSBundle("22")
                cBundle.putString("prop26", "reviews_header")
                pBundle = getYPCSTBundle("22")
            }
            R.id.bpp_view_menu, R.id.bpp_view_services, R.id.bpp_view_products -> {
                // The first available section wins, checked in the order menu, services, products,
                // and "1614" is also used when none applies. The three view ids are therefore told
                // apart by what the business offers, not by which one was clicked; for example a
                // business with services but no restaurant menu logs "2099" even from
                // bpp_view_menu.
                val eventLinkTypeCode = if (UIUtil.hasRestaurantMenu(business)) {
                    "1614"
                } else if (UIUtil.hasServices(business)) {
                    "2099"
                } else if (UIUtil.hasProducts(business)) {
                    "2010"
                } else {
                    "1614"
                }
                cBundle = getADMSBundle(eventLinkTypeCode)
                // prop60 is set to "note" only when the business has a note; business must be
                // non-null here.
                if (business!!.hasNote) {
                    cBundle.putString("prop60", "note")
                }
                pBundle = getYPCSTBundle(eventLinkTypeCode)
                pBundle.putParcelable("business", business)
            }
            // The three booking actions share code "523" and are told apart by prop66
            // ("scheduling", "booktable" or "orderonline"). prop11 carries the action's sourceCode
            // when features and a source code are present.
            R.id.bpp_book_appointment -> {
                cBundle = getADMSBundle("523")
                cBundle.putString("prop66", "scheduling")
                if (business!!.features != null) {
                    if (business.features.actions!!.sourceCode != null) {
                        cBundle.putString("prop11", business.features.actions!!.sourceCode)
                    }
                }
                pBundle = getYPCSTBundle("523")
            }
            R.id.bpp_book_a_table -> {
                cBundle = getADMSBundle("523")
                if (business!!.features != null) {
                    if (business.features.actions!!.sourceCode != null) {
                        cBundle.putString("prop11", business.features.actions!!.sourceCode)
                    }
                }
                cBundle.putString("prop66", "booktable")
                pBundle = getYPCSTBundle("523")
            }
            R.id.bpp_order_online -> {
                cBundle = getADMSBundle("523")
                if (business!!.features != null) {
                    if (business.features.actions!!.sourceCode != null) {
                        cBundle.putString("prop11", business.features.actions!!.sourceCode)
                    }
                }
                cBundle.putString("prop66", "orderonline")
                pBundle = getYPCSTBundle("523")
            }
            R.id.bpp_show_times -> {
                // Ticketing support selects "1268", while everything else, including missing
                // features, selects "1267"; prop66 then follows the chosen code.
                val eventLinkTypeCode = if (business!!.features != null) {
                    if (business.features.actions!!.isMovieTicketing) {
                        "1268"
                    } else {
                        "1267"
                    }
                } else {
                    "1267"
                }
                cBundle = getADMSBundle(eventLinkTypeCode)
                cBundle.putString("prop66", if (eventLinkTypeCode == "1267") "showtimes" else "showtime-tickets")
                pBundle = getYPCSTBundle(eventLinkTypeCode)
            }
            R.id.bpp_manage_business_profile -> {
                cBundle = getADMSBundle("2468")
                pBundle = getYPCSTBundle("2468")
                skipEvents = true
            }
            R.id.bpp_claim_this_business_layout -> {
                cBundle = getADMSBundle("2055")
                pBundle = getYPCSTBundle("2055")
                skipEvents = true
            }
            R.id.bpp_coupon_view_all_top -> {
                cBundle = getADMSBundle("2479")
                pBundle = getYPCSTBundle("2479")
                skipEvents = true
            }
            R.id.bpp_coupon_list_item -> {
                cBundle = getADMSBundle("4")
                pBundle = getYPCSTBundle("4")
                skipEvents = true
            }
            // This branch sets the click events itself, only for a non-null business, and sets
            // skipEvents so the shared step does not replace them; prop65 and the listing ids are
            // still added below.
            R.id.bpp_cta_action_layout -> {
                cBundle = getADMSBundle("607")
                if (business != null) {
                    cBundle.putString("events", LogUtil.getClickEvents(business))
                }
                pBundle = getYPCSTBundle("607")
                skipEvents = true
            }
            R.id.bpp_custom_link -> {
                cBundle = getADMSBundle("18")
                // prop23 carries the business's custom label; business must be non-null here.
                cBundle.putString("prop23", business!!.customLabel)
                pBundle = getYPCSTBundle("18")
                skipEvents = true
            }
            R.id.bpp_suggest_an_edit -> {
                cBundle = getADMSBundle("181")
                pBundle = getYPCSTBundle("181")
                skipEvents = true
            }
            R.id.bpp_report_as_open -> {
                cBundle = getADMSBundle("97")
                pBundle = getYPCSTBundle("97")
            }
            R.id.toolbar_search_icon, R.id.toolbar_search_field -> {
                cBundle = getADMSBundle("101")
                pBundle = getYPCSTBundle("101")
                skipEvents = true
            }
            R.id.bpp_yext -> {
                cBundle = getADMSBundle("54")
                pBundle = getYPCSTBundle("54")
                skipEvents = true
            }
            R.id.business_sign_in_login_btn -> {
                cBundle = getADMSBundle("164")
                pBundle = getYPCSTBundle("164")
                skipEvents = true
            }
            R.id.business_login_claim_this_business_layout -> {
                cBundle = getADMSBundle("2172")
                pBundle = getYPCSTBundle("2172")
                skipEvents = true
            }
            R.id.business_mip_btn_view_similar_businesses -> {
                cBundle = getADMSBundle("393")
                pBundle = getYPCSTBundle("393")
                skipEvents = true
            }
            else -> {
            }
        }
        // Shared events step for any click that has a business and an ADMS bundle, except
        // add-photo. The string starts with LogUtil.getClickEvents and gets one extra event per
        // action kind; for example a call click gives "<click events>,event20" and a directions
        // click gives "<click events>,event13". The result is stored only when skipEvents is
        // false, but prop65 is set regardless whenever the impression has a heading code.
        if (business != null && cBundle != null && viewId != R.id.bpp_gallery_add_photo) {
            val events = StringBuilder()
            events.append(LogUtil.getClickEvents(business))
            if (viewId == R.id.bpp_mybook_favorite) {
                events.append(",event52")
            }
            if (viewId == R.id.bpp_call_button_layout || viewId == R.id.bpp_call_map) {
                events.append(",event20")
            }
            when (viewId) {
                R.id.bpp_directions_button_layout, R.id.bpp_directions_map -> events.append(",event13")
                else -> {
                }
            }
            if (viewId == R.id.bpp_website_button_layout) {
                events.append(",event19")
            }
            if (!skipEvents) {
                cBundle.putString("events", events.toString())
            }
            if (business.impression != null && business.impression.headingCode != null) {
                cBundle.putString("prop65", business.impression.headingCode)
            }
        }

        // listing ids of paid (non-free) listings
        if (business?.listingType != null && !business.listingType.equals("free", ignoreCase = true)) {
            if (cBundle != null) {
                cBundle.putString("prop74", business.impression.ypId)
            }
            if (cBundle != null) {
                cBundle.putString("prop53", business.impression?.listingId)
            }
        }
        // Every ADMS bundle that exists gets prop33 and prop75 from the impression, read
        // null-safely, before the geo fields are added and the bundle is sent; paid listings have
        // already received prop74 and prop53 above.
        if (cBundle != null) {
            cBundle.putString("prop33", business?.impression?.listingId)
        }
        if (cBundle != null) {
            cBundle.putString("prop75", business?.impression?.ypId)
        }
        if (cBundle != null) {
            logGeoYPID(cBundle, business)
            Log.admsClick(context, cBundle)
        }

        // The business parcelable is attached to the YPCST bundle for every id except the rating,
        // add-photo, hours, more-info, suggest-edit and similar-businesses ids; those bundles are
        // still sent, only without the business.
        if (business != null && pBundle != null
                && viewId != R.id.rating_star1 && viewId != R.id.rating_star2 && viewId != R.id.rating_star3
                && viewId != R.id.rating_star4 && viewId != R.id.rating_star5
                && viewId != R.id.bpp_gallery_add_photo
                && viewId != R.id.bpp_hours_chevron
                && viewId != R.id.bpp_hours_layout
                && viewId != R.id.bpp_more_info
                && viewId != R.id.bpp_suggest_an_edit
                && viewId != R.id.business_mip_btn_view_similar_businesses) {
            pBundle.putParcelable("business", business)
        }
        // The YPCST call follows the ADMS call and is made whenever pBundle was built, even when
        // business is null.
        if (pBundle != null) {
            Log.ypcstClick(context, pBundle)
        }
    }

    /**
     * Sends one ADMS page view and two YPCST calls for a detail page, and business must be
     * non-null. The ADMS bundle carries pageName, event5, the geo and listing fields, and prop60,
     * a comma-terminated list of the sections the page shows. A parallel list with its own
     * spellings becomes pf in the impression.
     */
    fun logPageView(context: Context?, business: Business) {
        val bundle = Bundle()
        bundle.putString("pageName", bppPageName)
        bundle.putString("events", "event5")
        logGeoYPID(bundle, business)
        if (business.impression.headingCode != null) {
            bundle.putString("prop62", business.impression.headingCode)
        }
        // prop61 is "free" for a free listing, compared case-insensitively, and "advertiser" for
        // any other listing type, and only advertisers get prop74 and prop53; a null listingType
        // sets none of the three.
        if (business.listingType != null) {
            if (business.listingType.equals("free", ignoreCase = true)) {
                bundle.putString("prop61", "free")
            } else {
                bundle.putString("prop61", "advertiser")
                bundle.putString("prop74", business.impression.ypId)
                bundle.putString("prop53", business.impression?.listingId)
            }
        }
        bundle.putString("prop33", business.impression?.listingId)
        bundle.putString("prop75", business.impression?.ypId)
        // Both lists put a trailing comma after each entry and follow the order of the checks
        // below. For example a business with a restaurant menu, photos allowed and a phone, and
        // nothing else, yields prop60 "menu,photo,phone," and pf "menu,photo-gallery,". Some
        // entries go to only one list: showtimes, yp360, phone, profile photo, cover photo and the
        // CTA link go only to prop60, and email and website only to pf.
        val pagePresentation = StringBuilder()
        val eventFlow = StringBuilder()
        // Menu, services and products exclude each other, so only the first that applies is
        // listed.
        if (UIUtil.hasRestaurantMenu(business)) {
            pagePresentation.append("menu,")
            eventFlow.append("menu,")
        } else if (UIUtil.hasServices(business)) {
            pagePresentation.append("service_menu,")
            eventFlow.append("service-menu,")
        } else if (UIUtil.hasProducts(business)) {
            pagePresentation.append("product_menu,")
            eventFlow.append("product-menu,")
        }
        val tripAdvisor = business.tripAdvisor
        // A tripAdvisor rating above zero takes precedence, and a bbb grade is listed only without
        // one. The grade entry is built as "bbb-", then "accredited-" when the first accreditation
        // value is "1", then the first grade value; accreditation "1" with grade "A" gives
        // "bbb-accredited-A,", while pf only gets "bbb,".
        if (tripAdvisor != null && tripAdvisor.rating > 0) {
            pagePresentation.append("tripadvisor,")
            eventFlow.append("tripadvisor,")
        } else if (business.features != null && business.features.bbb_grade != null) {
            val bbb = StringBuilder("bbb-")
            if (business.features.bbb_accreditation != null) {
                if (UIUtil.getFirstValue(business.features.bbb_accreditation!!) == "1") {
                    bbb.append("accredited-")
                }
            }
            pagePresentation.append(bbb.append(UIUtil.getFirstValue(business.features.bbb_grade!!)).append(",").toString())
            eventFlow.append("bbb,")
        }
        // Each action flag set in features adds an entry suffixed with the action's sourceCode,
        // and several flags can apply at once. For example reservations with source code "x1" add
        // "reservation-x1," to prop60 and "booktable-x1," to pf.
        if (business.features != null) {
            if (business.features.actions!!.reservations) {
                pagePresentation.append("reservation-").append(business.features.actions!!.sourceCode).append(",")
                eventFlow.append("booktable-").append(business.features.actions!!.sourceCode).append(",")
            }
        }
        if (business.features != null) {
            if (business.features.actions!!.orderOnline) {
                pagePresentation.append("grubhub-").append(business.features.actions!!.sourceCode).append(",")
                eventFlow.append("grub_hub-").append(business.features.actions!!.sourceCode).append(",")
            }
        }
        if (business.features != null) {
            if (business.features.actions!!.hasScheduling) {
                pagePresentation.append("scheduling-").append(business.features.actions!!.sourceCode).append(",")
                eventFlow.append("scheduling-").append(business.features.actions!!.sourceCode).append(",")
            }
        }
        if (business.features != null) {
            if (business.features.actions!!.hasMovieTimes) {
                pagePresentation.append(if (business.features.actions!!.isMovieTicketing) "showtimes-tickets-" else "showtimes-")
                        .append(business.features.actions!!.sourceCode).append(",")
            }
        }
        if (business.coupons != null) {
            if (!business.coupons.isEmpty()) {
                pagePresentation.append("coupon,")
                eventFlow.append("coupon,")
            }
        }
        if (business.photosDisplayAllowed) {
            pagePresentation.append("photo,")
            eventFlow.append("photo-gallery,")
        }
        if (business.videoId != null) {
            pagePresentation.append("video,")
            eventFlow.append("video,")
        }
        if (business.yp360Id != null) {
            pagePresentation.append("yp360,")
        }
        if (business.rateable && business.ratingCount > 0) {
            pagePresentation.append("ratings,")
            eventFlow.append("reviews,")
        }
        if (business.description != null && business.description.email != null) {
            eventFlow.append("email-business,")
        }
        if (business.description != null && business.description.website != null) {
            eventFlow.append("visit-website,")
        }
        if (business.phone != null) {
            pagePresentation.append("phone,")
        }
        // The profile-photo entry requires the first media photo to be tagged exactly "profile";
        // later photos are not checked.
        if (business.mediaData != null && !business.mediaData.mdPhotos.isEmpty() && business.mediaData.mdPhotos[0].tags == "profile") {
            pagePresentation.append("profile-photo,")
        }
        if (business.coverPhoto != null && !business.coverPhoto.mdPhotos.isEmpty()) {
            pagePresentation.append("cover-photo,")
        }
        if (mCheckInButtonShown) {
            pagePresentation.append("yp_event_check-in,")
            eventFlow.append("ypEventCheck-in,")
        }
        if (business.features != null && business.features.business_cta != null) {
            pagePresentation.append("mip_cta_link,")
        }
        if (business.customLabel != null && business.customLink != null) {
            pagePresentation.append("custom-link,")
            bundle.putString("prop23", business.customLabel)
            eventFlow.append("custom-link,")
        }
        // Only the first highlighted review is checked for null, so a non-empty list whose first
        // entry is null adds nothing.
        if (business.highlightedReviews != null && !business.highlightedReviews.isEmpty() && business.highlightedReviews[0] != null) {
            pagePresentation.append("featured-review,")
            eventFlow.append("featured-review,")
        }
        bundle.putString("prop60", pagePresentation.toString())
        Log.admsPageView(context, bundle)
        // The same ytBundle is first sent as a page view holding only pageId "120". It is then
        // extended with moi, pf and the business and sent as the impression, so the impression
        // also carries pageId.
        val ytBundle = Bundle()
        ytBundle.putString("pageId", "120")
        Log.ypcstPageView(context, ytBundle)

        ytBundle.putString("moi", "8")
        ytBundle.putString("pf", eventFlow.toString())
        ytBundle.putParcelable("business", business)
        Log.ypcstImpression(context, ytBundle)
    }

    /**
     * Uses the fixed page name "MIP_gas_detail" and pageId "646"; bppPageName is not used here,
     * and no business fields are added.
     */
    fun logGasPageView(context: Context?) {
        val bundle = Bundle()
        bundle.putString("pageName", "MIP_gas_detail")
        Log.admsPageView(context, bundle)
        val ypcstBundle = Bundle()
        ypcstBundle.putString("pageId", "646")
        Log.ypcstPageView(context, ypcstBundle)
    }

    /**
     * Sends only a YPCST impression, and sends nothing when the result or its business list is
     * null or the list is empty. moi is "115" for a signed-in profile and "58" otherwise, and
     * LogUtil fills in the per-business fields.
     */
    fun logAlsoClickedMoreLikeThis(context: Context?, result: BusinessSearchResult?, myProfileSignedIn: Boolean) {
        val businesses = result?.businesses
        if (businesses == null || businesses.isEmpty()) {
            return
        }

        val bundle = Bundle()
        bundle.putString("moi", if (myProfileSignedIn) "115" else "58")
        LogUtil.logBusinessSRPYpcstImpression(bundle, businesses)
        Log.ypcstImpression(context, bundle)
    }

    /**
     * Always logs code "517", and a selectedCollectionButtonId of 0 also logs "1774" with event57.
     * Calls go out in the order ADMS 517, ADMS 1774, YPCST 517, YPCST 1774, and only the YPCST
     * 1774 bundle carries the business.
     */
    fun logMyBookCollectionClose(context: Context?, selectedCollectionButtonId: Int, business: Business?) {
        val aBundle = getADMSBundle("517")
        aBundle.putString("prop65", LogUtil.getCategoryCode(business))
        logGeoYPID(aBundle, business)
        Log.admsClick(context, aBundle)
        if (selectedCollectionButtonId == 0) {
            val bBundle = getADMSBundle("1774")
            bBundle.putString("prop65", LogUtil.getCategoryCode(business))
            bBundle.putString("events", "event57")
            logGeoYPID(bBundle, business)
            Log.admsClick(context, bBundle)
        }

        val pBundle = getYPCSTBundle("517")
        Log.ypcstClick(context, pBundle)
        if (selectedCollectionButtonId == 0) {
            val cBundle = getYPCSTBundle("1774")
            cBundle.putParcelable("business", business)
            Log.ypcstClick(context, cBundle)
        }
    }

    /**
     * Sends code "265" to both trackers; the YPCST bundle carries only the code, with no business.
     */
    fun logCancelButtonClick(context: Context?, business: Business?) {
        val aBundle = getADMSBundle("265")
        logGeoYPID(aBundle, business)
        Log.admsClick(context, aBundle)
        val bBundle = getYPCSTBundle("265")
        Log.ypcstClick(context, bBundle)
    }

    /**
     * Same shape as logCancelButtonClick with code "391": geo fields on the ADMS bundle and a bare
     * code on the YPCST bundle.
     */
    fun logOkButtonClick(context: Context?, business: Business?) {
        val aBundle = getADMSBundle("391")
        logGeoYPID(aBundle, business)
        Log.admsClick(context, aBundle)
        val bBundle = getYPCSTBundle("391")
        Log.ypcstClick(context, bBundle)
    }

    /**
     * Click events are added only for a non-null business, while the YPCST bundle never carries a
     * business.
     */
    fun logAddToAddressBookClick(context: Context?, business: Business?) {
        val aBundle = getADMSBundle("87")
        if (business != null) {
            aBundle.putString("events", LogUtil.getClickEvents(business))
        }
        logGeoYPID(aBundle, business)
        Log.admsClick(context, aBundle)
        val bBundle = getYPCSTBundle("87")
        Log.ypcstClick(context, bBundle)
    }

    /**
     * Sends code "513" with geo fields only, so neither bundle has click events or a business.
     */
    fun logOrganizeButtonClick(context: Context?, business: Business?) {
        val aBundle = getADMSBundle("513")
        logGeoYPID(aBundle, business)
        Log.admsClick(context, aBundle)
        val bBundle = getYPCSTBundle("513")
        Log.ypcstClick(context, bBundle)
    }

    /**
     * The code choice matches the bpp_notes branch of logClick, "512" when a note exists and "511"
     * otherwise. Unlike that branch, the click events are set here and the business is attached to
     * the YPCST bundle.
     */
    fun logAddNoteClick(context: Context?, business: Business) {
        val eventLinkTypeCode: String
        if (business.hasNote) {
            eventLinkTypeCode = "512"
        } else {
            eventLinkTypeCode = "511"
        }
        val aBundle = getADMSBundle(eventLinkTypeCode)
        aBundle.putString("events", LogUtil.getClickEvents(business))
        logGeoYPID(aBundle, business)
        Log.admsClick(context, aBundle)
        val bBundle = getYPCSTBundle(eventLinkTypeCode)
        bBundle.putParcelable("business", business)
        Log.ypcstClick(context, bBundle)
    }

    /**
     * Code "1783" matches the add-photo branch of logClick, but here only geo fields are added,
     * with no listing ids or heading code.
     */
    fun logAddPhotoClick(context: Context?, business: Business?) {
        val aBundle = getADMSBundle("1783")
        logGeoYPID(aBundle, business)
        Log.admsClick(context, aBundle)
        val bBundle = getYPCSTBundle("1783")
        Log.ypcstClick(context, bBundle)
    }

    /**
     * Uses the fixed code "510". Click events and the business parcelable are added only when
     * business is non-null, yet both tracker calls are made regardless.
     */
    fun logSMSShare(context: Context?, business: Business?) {
        val eventLinkTypeCode: String
        eventLinkTypeCode = "510"
        val aBundle = getADMSBundle(eventLinkTypeCode)
        if (business != null) {
            aBundle.putString("events", LogUtil.getClickEvents(business))
        }
        logGeoYPID(aBundle, business)
        Log.admsClick(context, aBundle)
        val bBundle = getYPCSTBundle(eventLinkTypeCode)
        if (business != null) {
            bBundle.putParcelable("business", business)
        }
        Log.ypcstClick(context, bBundle)
    }

    /**
     * Code "23" matches the rating stars in logClick, but without listing ids, events or a
     * business; the YPCST bundle holds only the code.
     */
    fun logWriteReviewClick(context: Context?, business: Business?) {
        val aBundle = getADMSBundle("23")
        logGeoYPID(aBundle, business)
        Log.admsClick(context, aBundle)
        Log.ypcstClick(context, getYPCSTBundle("23"))
    }

    /**
     * Replaces the page name for all ADMS bundles and page views built afterwards, while bundles
     * already built keep the old value, so it must be called before logging for a new page.
     */
    fun setBppPageName(bppPageName: String?) {
        BPPLogging.bppPageName = bppPageName
    }

    /**
     * The singleton itself, for callers that reach it through getInstance().
     */
    @JvmStatic
    fun getInstance(): BPPLogging = this
}
