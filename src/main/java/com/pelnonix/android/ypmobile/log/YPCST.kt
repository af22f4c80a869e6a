/*
 * Builds tracking events for page requests, page views, impressions, ad and link clicks, AdSense
 * searches and autosuggest picks, and hands each one to Tasks.execBG. Each event method creates a
 * YPCSTTask with a short event code and fills in common fields: the visitor id, usually the
 * current request id, the registered user's id when the session has a profile, and usually a
 * new-visitor flag when the app start count is 1. Other fields come from Bundle extras or from the
 * impression data on businesses, coupons and ads. Impressions for several items are joined into
 * "_"-separated strings. The request id is shared state: each instance starts with a random UUID,
 * and setRequestId replaces it for every event sent afterwards. When the debug ypcstLog setting is
 * on, most events are also written to Logcat under the tag YPCST.
 */
package com.pelnonix.android.ypmobile.log

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import com.pelnonix.android.task.Tasks
import com.pelnonix.android.ypmobile.data.AdMPL
import com.pelnonix.android.ypmobile.data.AdPMP
import com.pelnonix.android.ypmobile.data.AdPPC
import com.pelnonix.android.ypmobile.data.AdSense
import com.pelnonix.android.ypmobile.data.AddBusiness
import com.pelnonix.android.ypmobile.data.Business
import com.pelnonix.android.ypmobile.data.FeaturedCollection
import com.pelnonix.android.ypmobile.data.BusinessCoupon
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.data.GasStation
import com.pelnonix.android.ypmobile.data.MenuAttribution
import java.util.UUID

class YPCST(private val m_context: Context) {

    /**
     * Read once in init from uniqueAppId and set as the visitor id on every event task this class
     * builds.
     */
    private val m_visitorId: String

    /**
     * Current request id, used by page, impression, link-click and autosuggest events, by adClick,
     * and as the fallback in srpAdClick; only setRequestId changes it after init.
     */
    private var m_requestId: String

    // ---- Page Request & Page View Events--------------------

    fun pageView(v: String?, extras: Bundle?) {
        // Sends event "p" with the page name and m_requestId. It uses m_requestId even when
        // request() took a different id from its extras for the page request event. No new-visitor
        // flag or page number is set here.
        val task = YPCSTTask(m_context, "p")
        task.setVisitorId(m_visitorId)
        task.setRequestId(m_requestId)
        task.setPage(v)

        // The registered-visitor id is added only when the session has a user with a profile;
        // otherwise that field is left unset.
        Data.appSession().user?.profile?.let { profile -> task.setRegVisitor(profile.userId) }


        // Only the logging depends on the debug setting; the task is sent either way.
        if (Data.debugSettings().ypcstLog().get()) {
            Log.d("YPCST", "PAGE VIEW\n" +
                    "    rid: $m_requestId\n" +
                    "    v: $v")
        }

        Tasks.execBG(task)
    }

    /**
     * Sends the page request event, then calls pageView().
     */
    @JvmOverloads
    fun request(v: String?, extras: Bundle? = null) {
        // Builds the page request event with code "n". The same v and extras are then passed to
        // pageView, so one call sends two events.
        val task = YPCSTTask(m_context, "n")
        task.setVisitorId(m_visitorId)
        task.setRequestId(m_requestId)
        task.setPage(v)

        // A requestId entry in extras overrides the id set just above, for this event only.
        // m_requestId stays unchanged, and the debug line below prints m_requestId.
        task.setRequestId(
                if (extras != null && extras.containsKey("requestId")) {
                    extras.getString("requestId")
                } else {
                    m_requestId
                })

        // Bundle.getInt returns 0 for a missing key. Together with the > 0 test, this means a page
        // number of 0 or below is never sent.
        if (extras != null && extras.containsKey("page_number")) {
            val pageNumber = extras.getInt("page_number")
            if (pageNumber > 0) {
                task.setPageNumber(pageNumber)
            }
        }
        Data.appSession().user?.profile?.let { profile -> task.setRegVisitor(profile.userId) }

        // appStartCount may be null, and comparing a null Int? with 1 is false, so only a count of
        // exactly 1 marks a new visitor.
        val startCount: Int? = Data.appSettings().appStartCount().get()

        if (startCount == 1) {
            task.setNewVisitor(true)
        }

        // sgt is optional: null extras or a missing key leave it off both the task and the log.
        val sgt = extras?.getString("sgt")

        if (sgt != null) {
            task.setSGT(sgt)
        }

        if ((Data.debugSettings().ypcstLog().get())) {
            val sb = StringBuilder("PAGE REQUEST EVENT")
            sb.append("\n    rid: ")
            sb.append(m_requestId)
            sb.append("\n    v: ")
            sb.append(v)

            if (sgt != null) {
                sb.append("\n    sgt: ")
                sb.append(sgt)
            }

            Log.d("YPCST", sb.toString())
        }

        Tasks.execBG(task)

        // This is handed to execBG after the request event, so every request() call also yields a
        // page view.
        pageView(v, extras);
    }

    /**
     * A null argument keeps the current id, so callers cannot clear it back to null.
     */
    fun setRequestId(requestId: String?) {
        requestId?.let { m_requestId = it }
    }


    // ---- Ad Impression Events--------------------

    fun impression(menuAttribution: MenuAttribution?, bundle: Bundle) {
        // Builds a single-item impression entirely from bundle strings, with the common visitor,
        // request and new-visitor fields.
        val task = YPCSTTask(m_context, "i")
        task.setVisitorId(m_visitorId)
        task.setRequestId(m_requestId)
        Data.appSession().user?.profile?.let { profile -> task.setRegVisitor(profile.userId) }

        val startCount: Int? = Data.appSettings().appStartCount().get()

        if (startCount == 1) {
            task.setNewVisitor(true)
        }

        // Each of iid, itid, t and cp may be missing; getString then returns null and that field
        // is skipped.
        val p_iid = bundle.getString("iid")
        p_iid?.let { task.setImpressionId(it) }

        val p_itid = bundle.getString("itid")
        p_itid?.let { task.setItemId(it) }

        val p_t = bundle.getString("t")
        p_t?.let { task.setType(it) }

        val cp = bundle.getString("cp")
        cp?.let { task.setCP(it) }

        if (Data.debugSettings().ypcstLog().get()) {
            Log.d("YPCST", "IMPRESSION\n" +
                    "    rid: $m_requestId\n" +
                    "    iid: $p_iid\n" +
                    "    t: $p_t\n" +
                    "    itid: $p_itid\n" +
                    "    cp: $cp")
        }

        Tasks.execBG(task)
    }

    /**
     * Builds one impression for a whole result list. Each field is a string with one slot per
     * business, separated by "_". The exception is the srid and iid lists, which drop AddBusiness
     * and AdSense entries entirely. extras must be non-null once the type list is built; see the
     * extras!! below.
     */
    fun impression(businesses: Array<Business?>, extras: Bundle?) {
        val task = YPCSTTask(m_context, "i")
        task.setVisitorId(m_visitorId)
        task.setRequestId(m_requestId)
        Data.appSession().user?.profile?.let { profile -> task.setRegVisitor(profile.userId) }

        val startCount: Int? = Data.appSettings().appStartCount().get()

        if (startCount == 1) {
            task.setNewVisitor(true)
        }

        if (extras != null && extras.containsKey("page_number")) {
            val pageNumber = extras.getInt("page_number")
            if (pageNumber > 0) {
                task.setPageNumber(pageNumber)
            }
        }

        // One builder is reused for every list; setLength(0) clears it after each result is read.
        val list = StringBuilder()
        var hasUnused = false

        for (n in businesses.indices) {
            if (n > 0) {
                list.append("_")
            }

            val b = businesses[n]
            // A null entry is neither an ad nor a gas station, so it is numbered like a listing.
            val b_gasInactive = b is GasStation && b.isGasStation == false

            // Example: listing, AdPPC, listing, AdPMP, listing gives "1_1_2_1_4". Before the first
            // ad, an entry gets n + 1; after it, an entry gets n. The shift never exceeds one,
            // however many ads appear.
            if (b !is AdPMP && b !is AdPPC && b !is AdMPL && b !is AdSense && !b_gasInactive) {
                if (hasUnused != false) {
                    list.append(n);
                } else {
                    list.append(n + 1);
                }
                continue;
            }

            // Ads and inactive gas stations are reported at position 1; later listings shift down by one.
            list.append(1);

            hasUnused = true;
        }

        val poi = list.toString()
        task.setPosition(poi)

        list.setLength(0);

        for (n in businesses.indices) {
            if (n > 0) {
                list.append("_");
            }
            val b = businesses[n]

            // AdPMP, AddBusiness and AdSense keep an empty slot between separators, while AdPPC
            // and listings add their ypId. A missing impression or ypId is appended as the text
            // "null". Example: listing y1, AdPMP, listing y2 gives "y1__y2".
            if (b !is AdPMP && b !is AddBusiness && b !is AdSense) {
                list.append(b?.impression?.ypId);
            }
        }

        val ypid = list.toString();
        task.setYPId(ypid);

        list.setLength(0);

        for (n in businesses.indices) {
            if (n > 0) {
                list.append("_");
            }
            val b = businesses[n];
            if (b !is AdPMP && b !is AddBusiness && b !is AdSense) {
                // Follows the same slot rule as the ypid list, using listingId.
                list.append(b?.impression?.listingId);
            }
        }

        val listingId = list.toString()
        task.setListingId(listingId);

        list.setLength(0);

        // The first entry that the srid and impression id lists keep; no separator goes before it.
        val firstKept = businesses.indexOfFirst { it !is AddBusiness && it !is AdSense }

        // firstKept is -1 when every entry is AddBusiness or AdSense; every pass then continues
        // and srid is empty. Unlike ypid, AdPMP is kept here. Example: AdSense, listing s1, AdPMP
        // s2 gives firstKept 1 and srid "s1_s2", with no slot for the AdSense.
        for (n in businesses.indices) {
            val b = businesses[n]

            if (b is AddBusiness || b is AdSense) {
                continue;
            }

            if (n > firstKept) {
                list.append("_")
            }

            list.append(b?.impression?.srId)
        }

        val srid = list.toString()
        task.setSearchRequestId(srid)
        list.setLength(0)

        // Uses the same skip and separator rule as srid, so the srid and iid lists line up entry
        // for entry.
        for (n in businesses.indices) {
            val b = businesses[n]
            if (b is AddBusiness || b is AdSense) {
                continue
            }

            if (n > firstKept) {
                list.append("_");
            }

            list.append(b?.impression?.impressionId);
        }

        val impressionId = list.toString()
        task.setImpressionId(impressionId)
        list.setLength(0)

        for (n in businesses.indices) {
            if (n > 0) {
                list.append("_");
            }

            val b = businesses[n]

            // The separator is appended before the type is chosen, so the continue for AddBusiness
            // and AdSense leaves an empty slot. This keeps the list aligned with poi rather than
            // srid. AdMPL and gas stations count as "listing". Example: listing, AdSense, AdPPC
            // gives "listing__ppc".
            val type = when {
                b is AdPMP -> "pmp"
                b is AdPPC -> "ppc"
                b is AddBusiness || b is AdSense -> continue
                else -> "listing"
            }
            list.append(type);
        }

        var t: String? = list.toString()
        task.setType(t)
        list.setLength(0)

        // extras!! throws NullPointerException when extras is null, after the lists are built and
        // before anything is sent. A "t" entry replaces the computed type list wholesale.
        if (extras!!.containsKey("t")) {
            t = extras.getString("t");
            task.setType(t)
        }

        // moi and pf are optional and set only when present.
        val p_moi = extras.getString("moi");
        p_moi?.let { task.setModule(it) }

        val p_pf = extras.getString("pf");
        p_pf?.let { task.setPresentationFeatures(it) }

        if (Data.debugSettings().ypcstLog().get()) {
            val sb = StringBuilder("IMPRESSION")
            sb.append("\n    rid: ")
            sb.append(m_requestId)
            sb.append("\n    poi: ")
            sb.append(poi)
            sb.append("\n    ypid: ")
            sb.append(ypid)
            sb.append("\n    lid: ")
            sb.append(listingId)
            sb.append("\n    srid: ")
            sb.append(srid)
            sb.append("\n    iid: ")
            sb.append(impressionId)
            sb.append("\n    t: ")
            sb.append(t)
            sb.append("\n    pn:")
            // getInt gives 0 when page_number is absent, so the log shows 0 even though no page
            // number was set on the task.
            sb.append(extras.getInt("page_number"))

            if (p_moi != null) {
                sb.append("\n    moi: ")
                sb.append(p_moi)
            }

            if (p_pf != null) {
                sb.append("\n    pf: ")
                sb.append(p_pf)
            }

            Log.d("YPCST", sb.toString())
        }

        Tasks.execBG(task)
    }

    /** Featured collections shown: positions "1_2_3" and their codes as item ids. */
    fun impression(collections: Array<FeaturedCollection>, extras: Bundle?) {
        val task = YPCSTTask(m_context, "i")
        task.setVisitorId(m_visitorId)
        task.setRequestId(m_requestId)
        Data.appSession().user?.profile?.let { profile -> task.setRegVisitor(profile.userId) }
        task.setPosition(collections.indices.joinToString("_") { (it + 1).toString() })
        // A null code keeps an empty slot, so codes stay aligned with positions. This event
        // carries no new-visitor flag, page number or debug log.
        task.setItemId(collections.joinToString("_") { it.code ?: "" })
        Tasks.execBG(task)
    }

    /**
     * Treats every coupon as a listing: positions run 1, 2, 3 with no ad shift, every list has one
     * slot per coupon, and the type list repeats "listing". Unlike the business version, extras
     * may be null here; the optional fields are then just skipped.
     */
    fun impression(coupons: Array<BusinessCoupon>, extras: Bundle?) {
        val task = YPCSTTask(m_context, "i")
        task.setVisitorId(m_visitorId)
        task.setRequestId(m_requestId)

        Data.appSession().user?.profile?.let { profile -> task.setRegVisitor(profile.userId) }

        val startCount: Int? = Data.appSettings().appStartCount().get()
        if (startCount == 1) {
            task.setNewVisitor(true)
        }

        if (extras != null && extras.containsKey("page_number")) {
            val pageNumber = extras.getInt("page_number")
            if (pageNumber > 0) {
                task.setPageNumber(pageNumber)
            }
        }

        val list = StringBuilder()
        for (n in coupons.indices) {
            if (n > 0) {
                list.append("_")
            }
            list.append(n + 1)
        }

        val poi = list.toString()
        task.setPosition(poi)
        list.setLength(0)

        for (n in coupons.indices) {
            if (n > 0) {
                list.append("_")
            }
            val b = coupons[n]
            list.append(b.impression?.ypId)
        }

        val ypid = list.toString()
        task.setYPId(ypid)
        list.setLength(0)

        for (n in coupons.indices) {
            if (n > 0) {
                list.append("_")
            }
            val b = coupons[n]
            list.append(b.impression?.listingId)
        }

        val listingId = list.toString()
        task.setListingId(listingId)
        list.setLength(0)

        for (n in coupons.indices) {
            if (n > 0) {
                list.append("_");
            }

            val b = coupons[n]

            list.append(b.impression?.srId)
        }

        val srid = list.toString()
        task.setSearchRequestId(srid)
        list.setLength(0)

        for (n in coupons.indices) {
            if (n > 0) {
                list.append("_")
            }

            val b = coupons[n]

            list.append(b.impression?.impressionId)
        }

        val impressionId = list.toString()
        task.setImpressionId(impressionId)
        list.setLength(0)

        for (n in coupons.indices) {
            if (n > 0) {
                list.append("_")
            }
            list.append("listing")
        }

        var t: String? = list.toString()
        task.setType(t)
        list.setLength(0)

        // A "t" entry replaces the repeated "listing" list when present.
        if (extras != null && extras.containsKey("t")) {
            t = extras.getString("t")
            task.setType(t)
        }

        if (extras != null && extras.getString("moi") != null) {
            task.setModule(extras.getString("moi"))
        }

        if (extras != null && extras.getString("pf") != null) {
            task.setPresentationFeatures(extras.getString("pf"))
        }

        if (Data.debugSettings().ypcstLog().get()) {
            Log.d("YPCST", "IMPRESSION\n" +
                    "    rid: $m_requestId\n" +
                    "    poi: $poi\n" +
                    "    ypid: $ypid\n" +
                    "    lid: $listingId\n" +
                    "    srid: $srid\n" +
                    "    iid: $impressionId\n" +
                    "    t: $t")
        }

        Tasks.execBG(task)
    }

    /**
     * Sends event "s" for an AdSense unit. extras must be non-null because of extras!!, and each
     * optional field goes on the task only when its string is non-empty.
     */
    fun adSenseSearchEvent(adSense: AdSense, extras: Bundle?) {
        val task = YPCSTTask(m_context, "s")
        task.setVisitorId(m_visitorId)
        task.setRequestId(m_requestId)

        val page = extras!!.getString("pageId")
        if (!TextUtils.isEmpty(page)) {
            task.setPage(page)
        }

        task.setSearchTerm(adSense.googleQueryTerm)
        task.setImpressionId(adSense.impression.impressionId)

        if (extras.containsKey("page_number")) {
            val pageNumber = extras.getInt("page_number")
            if (pageNumber > 0) {
                task.setPageNumber(pageNumber)
            }
        }

        // sdir joins city and state. Both present gives "city,state", only city gives "city," with
        // a trailing comma, and only state gives "state". With neither, sdir is not set.
        val sdir = StringBuilder()

        if (extras.containsKey("city")) {
            val city = extras.getString("city")
            if (!TextUtils.isEmpty(city)) {
                task.setParam("city", city)
                sdir.append(city)
                sdir.append(",")
            }
        }

        if (extras.containsKey("state")) {
            val state = extras.getString("state")
            if (!TextUtils.isEmpty(state)) {
                task.setParam("state", state)
                sdir.append(state)
            }
        }

        if (!TextUtils.isEmpty(sdir.toString())) {
            task.setParam("sdir", sdir.toString())
        }

        if (extras.containsKey("zip")) {
            val zip = extras.getString("zip")
            if (!TextUtils.isEmpty(zip)) {
                task.setParam("zip", zip)
            }
        }

        if (extras.containsKey("sgt")) {
            val sgt = extras.getString("sgt")
            if (!TextUtils.isEmpty(sgt)) {
                task.setParam("sgt", sgt)
            }
        }

        // These fixed values are the same on every AdSense search event; the query term is sent
        // both as the search term and as the sct param.
        task.setItemId("android-adsense")
        task.setParam("tos", "google-adsense")
        task.setParam("sct", adSense.googleQueryTerm)
        task.setParam("cstm", "1")
        task.setParam("tol", "1")
        task.setParam("poi", "1")
        task.setParam("cp", "19")
        task.setType("googleadunit")

        val moi = extras.getString("moi")
        if (null != moi) {
            task.setModule(moi)
        }

        Tasks.execBG(task)
    }

    // ---- Ad Click EVENTS--------------------

    fun adClick(type: String?, business: Business?) {
        // The shared builder sets no request id, so each caller adds one; here it is always
        // m_requestId.
        val task = getAdClickYpcstTask(type, business)
        task.setRequestId(m_requestId)

        printYpcstTaskLog(m_requestId, type, business)
        Tasks.execBG(task)
    }

    fun srpAdClick(type: String?, business: Business) {
        val task = getAdClickYpcstTask(type, business)
        // Prefers the request id carried by the business's impression and falls back to
        // m_requestId when that is null or empty; business itself must be non-null.
        task.setRequestId(if (TextUtils.isEmpty(business.impression.requestId)) m_requestId else business.impression.requestId)
        task.setModule("116")

        printYpcstTaskLog(business.impression.requestId, type, business)
        Tasks.execBG(task)
    }

    /**
     * Writes only when the debug setting is on; a null business prints "null" for each id.
     */
    fun printYpcstTaskLog(rid: String?, lt: String?, business: Business?) {
        if ((Data.debugSettings().ypcstLog().get())) {
            val sb = StringBuilder("AD CLICK")
                    .append("\n    rid: ").append(rid)
                    .append("\n    lt: ").append(lt)
                    .append("\n    ypid: ").append(business?.impression?.ypId)
                    .append("\n    lid: ").append(business?.impression?.listingId)
                    .append("\n    iid: ").append(business?.impression?.impressionId)

            Log.d("YPCST", sb.toString())
        }
    }

    /**
     * Builds the click event without sending it. The task gets the visitor id, link type, aid,
     * registered visitor and new-visitor flag. ypId, listingId and impressionId are added only
     * when non-empty, so a null business yields just the common fields. The caller must set the
     * request id and pass the task to Tasks.execBG.
     */
    fun getAdClickYpcstTask(type: String?, business: Business?): YPCSTTask {
        val task = YPCSTTask(m_context, "c")

        task.setVisitorId(m_visitorId)
        task.setLinkType(type)

        if (!TextUtils.isEmpty(business?.impression?.ypId)) {
            task.setYPId(business?.impression?.ypId)
        }

        if (!TextUtils.isEmpty(business?.impression?.listingId)) {
            task.setListingId(business?.impression?.listingId)
        }

        if (!TextUtils.isEmpty(business?.impression?.impressionId)) {
            task.setImpressionId(business?.impression?.impressionId)
        }

        task.setAid("ypmandroid")
        Data.appSession().user?.profile?.let { profile -> task.setRegVisitor(profile.userId) }

        val startCount: Int? = Data.appSettings().appStartCount().get()

        if (startCount == 1) {
            task.setNewVisitor(true)
        }

        return task
    }

    fun ppcClick(linkType: String?, adPPC: AdPPC) {
        val task = YPCSTTask(m_context, "c")
        task.setVisitorId(m_visitorId)
        task.setLinkType(linkType)

        // Only the impression's own request id is used. Unlike adClick, there is no fallback to
        // m_requestId, so a click without one gets no request id set.
        if (!TextUtils.isEmpty(adPPC.impression.requestId)) {
            task.setRequestId(adPPC.impression.requestId)
        }

        if (!TextUtils.isEmpty(adPPC.impression.listingId)) {
            // The listing id also fills the YP id field; when it is empty, neither is set.
            task.setListingId(adPPC.impression.listingId)
            task.setYPId(adPPC.impression.listingId)
        }
        // Set even when empty, unlike the checked fields around it.
        task.setImpressionId(adPPC.impression.impressionId)

        task.setAid("ypmandroid")
        task.setModule("116")

        Data.appSession().user?.profile?.let { profile -> task.setRegVisitor(profile.userId) }

        val startCount: Int? = Data.appSettings().appStartCount().get()

        if (startCount == 1) {
            task.setNewVisitor(true)
        }

        if (Data.debugSettings().ypcstLog().get()) {
            Log.d("YPCST", "AD CLICK\n" +
                    "    rid: $m_requestId\n" +
                    "    lt: $linkType\n" +
                    "    lid: ${adPPC.impression.listingId}")
        }

        Tasks.execBG(task)
    }

    /**
     * Each of the request, campaign, link and extension ids goes on the task only when non-empty,
     * with no fallback to m_requestId. The type is always "pmp", and the module and aid are fixed.
     */
    fun pmpClick(linkType: String?, linkId: String?, adPMP: AdPMP) {
        val task = YPCSTTask(m_context, "c")
        task.setVisitorId(m_visitorId)
        task.setLinkType(linkType)

        if (!TextUtils.isEmpty(adPMP.impression.requestId)) {
            task.setRequestId(adPMP.impression.requestId)
        }

        if (!TextUtils.isEmpty(adPMP.campaignId)) {
            task.setCampaignId(adPMP.campaignId)
        }

        task.setImpressionId(adPMP.impression.impressionId)
        task.setType("pmp")

        task.setAid("ypmandroid")
        task.setModule("116")

        if (!TextUtils.isEmpty(linkId)) {
            task.setLinkId(linkId)
        }

        if (!TextUtils.isEmpty(adPMP.addressExtensionId)) {
            task.setAddressExtensionId(adPMP.addressExtensionId)
        }

        if (!TextUtils.isEmpty(adPMP.phoneExtensionId)) {
            task.setPhoneExtensionId(adPMP.phoneExtensionId)
        }

        if (!TextUtils.isEmpty(adPMP.displayImageExtensionId)) {
            task.setLogoExtensionId(adPMP.displayImageExtensionId)
        }

        Data.appSession().user?.profile?.let { profile -> task.setRegVisitor(profile.userId) }

        val startCount: Int? = Data.appSettings().appStartCount().get()

        if (startCount == 1) {
            task.setNewVisitor(true)
        }

        if ((Data.debugSettings().ypcstLog().get())) {
            Log.d("YPCST", "AD CLICK\n" +
                    "    rid: $m_requestId\n" +
                    "    lt: $linkType\n" +
                    "    lid: ${adPMP.impression.listingId}")
        }

        Tasks.execBG(task)
    }

    /**
     * Has the same shape as ppcClick, but carries no listing or YP id.
     */
    fun adSenseClick(linkType: String?, adSense: AdSense) {
        val task = YPCSTTask(m_context, "c")
        task.setVisitorId(m_visitorId)
        task.setLinkType(linkType)

        if (!TextUtils.isEmpty(adSense.impression.requestId)) {
            task.setRequestId(adSense.impression.requestId)
        }

        task.setImpressionId(adSense.impression.impressionId)

        task.setAid("ypmandroid")
        task.setModule("116")

        Data.appSession().user?.profile?.let { profile -> task.setRegVisitor(profile.userId) }

        val startCount: Int? = Data.appSettings().appStartCount().get()

        if (startCount == 1) {
            task.setNewVisitor(true)
        }

        if ((Data.debugSettings().ypcstLog().get())) {
            Log.d("YPCST", "AD CLICK\n" +
                    "    rid: $m_requestId\n" +
                    "    lt: $linkType\n" +
                    "    lid: ${adSense.impression.listingId}")
        }

        Tasks.execBG(task)
    }

    // ---- Link Click EVENTS--------------------

    fun linkClick(linkType: String?) {
        // Sends event "lc"; beyond the common fields, it carries only the link type.
        val task = YPCSTTask(m_context, "lc")
        task.setVisitorId(m_visitorId)
        task.setRequestId(m_requestId)
        task.setLinkType(linkType)
        Data.appSession().user?.profile?.let { profile -> task.setRegVisitor(profile.userId) }

        val startCount: Int? = Data.appSettings().appStartCount().get()

        if (startCount == 1) {
            task.setNewVisitor(true)
        }

        if (Data.debugSettings().ypcstLog().get()) {
            Log.d("YPCST", "LINK CLICK\n" +
                    "    rid: $m_requestId\n" +
                    "    lt: $linkType")
        }

        Tasks.execBG(task)
    }

    // ---- Autosuggest EVENT--------------------

    fun autosuggest(type: String?, value: String?) {
        // type and value are passed through as given, null included.
        val task = YPCSTTask(m_context, "ua")
        task.setVisitorId(m_visitorId)
        task.setRequestId(m_requestId)
        task.setAutosuggestType(type)
        task.setAutosuggestValue(value)

        Data.appSession().user?.profile?.let { profile -> task.setRegVisitor(profile.userId) }

        val startCount: Int? = Data.appSettings().appStartCount().get()

        if (startCount == 1) {
            task.setNewVisitor(true)
        }

        if ((Data.debugSettings().ypcstLog().get())) {
            Log.d("YPCST", "AUTOSUGGEST\n" +
                    "    rid: $m_requestId\n" +
                    "    t: $type\n" +
                    "    value: $value")
        }

        Tasks.execBG(task)
    }

    init {
        // !! throws when uniqueAppId is unset, so that id must exist before any instance is
        // created; each instance gets its own random UUID as the starting request id.
        m_visitorId = Data.appSettings().uniqueAppId().get()!!
        m_requestId = UUID.randomUUID().toString()
    }
}
