/*
 * Turns app-wide broadcasts into YPCST tracking calls on one YPCST instance. onReceive picks a
 * handler by intent action. Page-view, impression, ad-sense search, click and autosuggest payloads
 * arrive in a "ypcst" bundle; screen-lifecycle and view-click actions carry names, ids or data as
 * extras. A map from page id to request id is the shared state: sendPageView records the id it
 * used, and lifecycle events either restore that id onto YPCST or drop it, so events for the same
 * page can share one request id. If the app resumes without network, the next click-type event
 * after the network returns also sends an extra link click of type "562".
 */
package com.pelnonix.android.ypmobile.log

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils

import com.pelnonix.android.util.AppUtil
import com.pelnonix.android.ypmobile.data.AdPMP
import com.pelnonix.android.ypmobile.data.AdPPC
import com.pelnonix.android.ypmobile.data.AdSense
import com.pelnonix.android.ypmobile.data.Business
import com.pelnonix.android.ypmobile.data.BusinessCoupon
import com.pelnonix.android.ypmobile.data.MenuAttribution

import java.util.HashMap
import java.util.UUID

/**
 * The context must be non-null, because the init block dereferences it with !! and throws
 * otherwise.
 */
class YPCSTBroadcastReceiver(context: Context?) : BroadcastReceiver() {
    private val m_ypcst: YPCST
    /**
     * Set to true by logApplicationResume when the network is down, and cleared only by
     * sendOfflineClick when it sends the offline click.
     */
    private var m_logOffline: Boolean = false
    /**
     * Keys may be null because the page id extras read in onReceive can be missing.
     */
    private val m_pageRequestIds: MutableMap<String?, String?>

    init {
        m_ypcst = YPCST(context!!)
        m_pageRequestIds = HashMap()
    }

    /**
     * Asks each screen's logging helper in turn and keeps the first non-null bundle, so a helper
     * higher in the chain wins if two of them handle the same id. Returns null when no helper
     * knows the id.
     */
    private fun getClickBundle(id: Int, data: Bundle?): Bundle? {
        var clickBundle: Bundle? = BottomNavigationLogging.logYPCSTClick(id, data)
        if (clickBundle == null) {
            clickBundle = SettingsLogging.logYPCSTClick(id, data)
        }
        if (clickBundle == null) {
            clickBundle = NotificationLogging.logYPCSTClick(id, data)
        }
        if (clickBundle == null) {
            clickBundle = HomeLogging.logYPCSTClick(id, data)
        }
        if (clickBundle == null) {
            clickBundle = SRPLogging.logYPCSTClick(id, data)
        }
        if (clickBundle == null) {
            clickBundle = FavoriteLogging.logYPCSTClick(id, data)
        }
        if (clickBundle == null) {
            clickBundle = MyHistoryLogging.logYPCSTClick(id, data)
        }
        if (clickBundle == null) {
            clickBundle = SearchLogging.logYPCSTClick(id, data)
        }
        if (clickBundle == null) {
            clickBundle = EditProfileLogging.logYPCSTClick(id, data)
        }
        if (clickBundle == null) {
            clickBundle = OOBELogging.logYPCSTClick(id, data)
        }
        if (clickBundle == null) {
            clickBundle = SignInSignUpLogging.logYPCSTClick(id, data)
        }
        if (clickBundle == null) {
            clickBundle = ProfileLogging.logYPCSTClick(id, data)
        }
        return clickBundle
    }

    /**
     * Returns null both when the page has no entry and when its stored request id is null.
     */
    private fun getRequestIdIfAlreadyExist(pageId: String?): String? {
        return if (m_pageRequestIds.containsKey(pageId)) m_pageRequestIds[pageId] else null
    }

    // Maps a screen's simple class name to its YPCST page id; empty when the screen is not tracked.
    private fun getYpcstPageId(activityName: String?): String {
        val id: String
        // Throws NullPointerException when the name is null, for example when the broadcast has no
        // "activityName" extra. For SRPFilterActivity, the id comes from SRPLogging at call time
        // and is empty when that value is unset.
        when (activityName!!) {
            "BPPMenuActivity" -> id = "658"
            "BusinessReviewsActivity" -> id = "269"
            "WriteReviewActivity" -> id = "708"
            "CouponDetailActivity" -> id = "122"
            "SRPFilterActivity" -> id = SRPLogging.ypcstFilterPageId ?: ""
            "ForgotPasswordActivity",
            "JoinActivity",
            "JoinLandingActivity",
            "SignInAddNameActivity",
            "SignInActivity" -> id = "685"
            "SearchActivity" -> id = "1190"
            "EditProfileWithAttributeActivity" -> id = "743"
            "HistoryFragmentActivity" -> id = "653"
            "SettingsActivity" -> id = "744"
            "AddPhotoActivity" -> id = "1160"
            "AddQuickSearchActivity" -> id = "732"
            "MoreNearbyActivity" -> id = "733"
            "MyBookCouponsFragment" -> id = "747"
            "MyBookBusinessesFragment" -> id = "736"
            "MyBookNotesFragment" -> id = "763"
            "MyBookCollectionsFragment" -> id = "735"
            "MyBookOnboardingActivity" -> id = "755"
            else -> id = ""
        }
        return id
    }

    /**
     * logPageView runs first and pushes any stored request id onto YPCST. sendPageView then reuses
     * that id or makes a new one. For example, reopening BusinessReviewsActivity ("269") while its
     * entry is still stored logs the new view under the same request id.
     */
    private fun logActivityCreate(context: Context, intent: Intent) {
        val activityName = intent.getStringExtra("activityName")
        logPageView(context, activityName)
        val ypcstPageId = getYpcstPageId(activityName)
        if (TextUtils.isEmpty(ypcstPageId)) {
            return
        }
        val bundle = Bundle()
        bundle.putString("pageId", ypcstPageId)
        sendPageView(bundle)
    }

    /**
     * Drops the page's request id only when the activity is finishing, so an activity paused
     * behind another keeps its id for the next view.
     */
    private fun logActivityPause(context: Context, intent: Intent) {
        val activityName = intent.getStringExtra("activityName")
        val isFinishing = intent.getBooleanExtra("finishing", false)
        if (isFinishing) {
            logPagePause(context, activityName)
        }
    }

    /**
     * Only ever sets the flag. A resume while online leaves an earlier true value in place.
     */
    private fun logApplicationResume(context: Context, intent: Intent) {
        if (!AppUtil.isNetworkEnabled(context)) {
            m_logOffline = true
        }
    }

    /**
     * The reverse of logActivityPause: the entry is dropped only when the fragment is not
     * finishing.
     */
    private fun logFragmentPause(context: Context, intent: Intent) {
        val fragmentName = intent.getStringExtra("fragmentName")
        val isFinishing = intent.getBooleanExtra("finishing", false)
        if (!isFinishing) {
            logPagePause(context, fragmentName)
        }
    }

    private fun logFragmentStart(context: Context, intent: Intent) {
        val fragmentName = intent.getStringExtra("fragmentName")
        logPageView(context, fragmentName)
    }

    private fun logPagePause(context: Context, pageName: String?) {
        val pageId = getYpcstPageId(pageName)
        if (TextUtils.isEmpty(pageId)) {
            return
        }
        m_pageRequestIds.remove(pageId)
    }

    private fun logPageView(context: Context, pageName: String?) {
        val pageId = getYpcstPageId(pageName)
        if (TextUtils.isEmpty(pageId)) {
            return
        }
        val requestId = getRequestIdIfAlreadyExist(pageId)
        // Passes null to YPCST when the page has no stored id.
        m_ypcst.setRequestId(requestId)
    }

    /**
     * The toolbar's "data" bundle goes to sendClick unchanged, whereas logViewOnClick first maps
     * the click id through the screen helpers.
     */
    private fun logToolbarViewOnClick(context: Context, intent: Intent) {
        val data = intent.getBundleExtra("data")
        if (data == null || data.isEmpty) {
            return
        }
        sendClick(data)
        sendOfflineClick(context)
    }

    private fun logViewOnClick(context: Context, intent: Intent) {
        // An id of 0 is used when the extra is missing. It still goes through every helper.
        val id = intent.getIntExtra("id", 0)
        val clickBundle = getClickBundle(id, intent.getBundleExtra("data"))
        if (clickBundle == null || clickBundle.isEmpty) {
            return
        }
        sendClick(clickBundle)
        sendOfflineClick(context)
    }

    private fun sendAdSenseSearch(data: Bundle?) {
        // A request id in the payload replaces the one currently set on YPCST before the event is
        // sent.
        if (data != null && data.containsKey("requestId")) {
            val requestId = data.getString("requestId")
            m_ypcst.setRequestId(requestId)
        }
        // Throws if the broadcast had no "ypcst" bundle. A missing "adSense" entry only skips the
        // event.
        data!!.getParcelable<AdSense>("adSense")
            ?.let { m_ypcst.adSenseSearchEvent(adSense = it, extras = data) }
    }

    /**
     * Throws when the broadcast has no "ypcst" bundle. The type and value may be null and are
     * passed through as they are.
     */
    private fun sendAutosuggest(data: Bundle?) {
        val type = data!!.getString("type")
        val value = data.getString("value")
        m_ypcst.autosuggest(type, value)
    }

    /**
     * Sends exactly one event. The order is business, then adPPC, then adPMP, then adSense, and
     * finally a plain link click. A bundle holding both "business" and "adPPC" logs only the
     * business click. "srp_business_clicked" picks srpAdClick over adClick, and it defaults to
     * false.
     */
    private fun sendClick(data: Bundle?) {
        val linkType = data!!.getString("linkType")
        val isBusinessOnSRP = if (data.containsKey("srp_business_clicked")) data.getBoolean("srp_business_clicked")
        else false

        val linkId = if (data.containsKey("link_id")) data.getString("link_id") else null
        val business = data.getParcelable<Business>("business")
        business?.let {
            if (isBusinessOnSRP) {
                m_ypcst.srpAdClick(linkType, it)
            }
            else {
                m_ypcst.adClick(linkType, it)
            }
            return
        }
        val adPPC = data.getParcelable<AdPPC>("adPPC")
        adPPC?.let {
            m_ypcst.ppcClick(linkType, adPPC)
            return
        }

        val adPMP = data.getParcelable<AdPMP>("adPMP")
        adPMP?.let {
            m_ypcst.pmpClick(linkType, linkId, adPMP)
            return
        }
        val adSenseClick = data.getParcelable<AdSense>("adSense")
        adSenseClick?.let {
            m_ypcst.adSenseClick(linkType, adSenseClick)
            return
        }
        m_ypcst.linkClick(linkType)
    }

    /**
     * Unlike sendClick, every payload present is sent. A single business, a businesses array, a
     * menu and coupons each make their own impression call with the same bundle. The casts throw
     * ClassCastException if an array holds another type.
     */
    private fun sendImpression(data: Bundle?) {
        if (data != null && data.containsKey("requestId")) {
            val requestId = data.getString("requestId")
            m_ypcst.setRequestId(requestId)
        }
        val business: Business? = data!!.getParcelable("business")
        business?.let {
            m_ypcst.impression(arrayOf(it), data)
        }
        val businesses = data.getParcelableArray("businesses")

        businesses
            ?.map { it as Business }
            ?.toTypedArray<Business?>()
            ?.let { m_ypcst.impression(it, data) }

        val menuAttribution = data.getParcelable<MenuAttribution>("menu")
        menuAttribution?.let {
            m_ypcst.impression(it, data)
        }
        val coupons = data.getParcelableArray("coupons")?.map { it as BusinessCoupon }?.toTypedArray()
        coupons?.let {
            m_ypcst.impression(it, data)
        }
    }

    /**
     * Needs both the offline flag and a working network now. Clearing the flag before sendClick
     * means the extra click goes out once per offline period.
     */
    private fun sendOfflineClick(context: Context) {
        if (!m_logOffline || !AppUtil.isNetworkEnabled(context)) {
            return
        }
        m_logOffline = false
        val bundle = Bundle()
        bundle.putString("linkType", "562")
        sendClick(bundle)
    }

    /**
     * The request id comes from the bundle's "requestId" first, then from the id stored for the
     * page, then from a new random UUID. Whichever is chosen overwrites the map entry and is set
     * on YPCST before the request. For example, the first view of "269" without an id stores a
     * UUID, and a later view without an id reuses it.
     */
    private fun sendPageView(bundle: Bundle?) {
        val pageId = bundle!!.getString("pageId")
        var requestId = bundle.getString("requestId")
        if (requestId == null) {
            val requestIdLocal = getRequestIdIfAlreadyExist(pageId)
            requestId = if (TextUtils.isEmpty(requestIdLocal)) {
                UUID.randomUUID().toString()
            }
            else {
                getRequestIdIfAlreadyExist(pageId)
            }
        }
        val pageView = PageView()
        pageView.pageId = pageId
        pageView.requestId = requestId
        m_pageRequestIds[pageId] = requestId
        m_ypcst.setRequestId(requestId)
        m_ypcst.request(pageId, bundle)
    }

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        if ("com.pelnonix.android.ypmobile.YPCST_PAGEVIEW" == action) {
            sendPageView(intent.getBundleExtra("ypcst"))
        }
        else if ("com.pelnonix.android.ypmobile.YPCST_IMPRESSION" == action) {
            sendImpression(intent.getBundleExtra("ypcst"))
        }
        else if ("com.pelnonix.android.ypmobile.YPCST_ADSENSE_SEARCH" == action) {
            sendAdSenseSearch(intent.getBundleExtra("ypcst"))
        }
        else if ("com.pelnonix.android.ypmobile.YPCST_CLICK" == action) {
            sendClick(intent.getBundleExtra("ypcst"))
        }
        else if ("com.pelnonix.android.ypmobile.YPCST_AUTOSUGGEST" == action) {
            sendAutosuggest(intent.getBundleExtra("ypcst"))
            return
        }
        else if ("com.pelnonix.android.ypmobile.YPCST_SET_REQUEST_ID" == action) {
            val pageId = intent.getStringExtra("pageId")
            val requestId = intent.getStringExtra("requestId")
            m_pageRequestIds[pageId] = requestId
            return
        }
        else if ("com.pelnonix.android.ypmobile.YPCST_LOAD_REQUEST_ID" == action) {
            val pageId = intent.getStringExtra("pageId")
            val requestId = m_pageRequestIds[pageId]
            m_ypcst.setRequestId(requestId)
            return
        }
        else if ("com.pelnonix.android.ypmobile.TOOLBAR_VIEW_ONCLICK" == action) {
            logToolbarViewOnClick(context, intent)
            return
        }
        else if ("com.pelnonix.android.ypmobile.VIEW_ONCLICK" == action) {
            logViewOnClick(context, intent)
            return
        }
        else if ("com.pelnonix.android.ACTIVITY_CREATE" == action) {
            logActivityCreate(context, intent)
            return
        }
        else if ("com.pelnonix.android.ACTIVITY_PAUSE" == action) {
            logActivityPause(context, intent)
            return
        }
        else if ("com.pelnonix.android.FRAGMENT_START" == action) {
            logFragmentStart(context, intent)
            return
        }
        else if ("com.pelnonix.android.FRAGMENT_PAUSE" == action) {
            logFragmentPause(context, intent)
            return
        }
        else if ("com.pelnonix.android.APPLICATION_RESUME" == action) {
            logApplicationResume(context, intent)
            return
        }
        else {
            return
        }
        // Reached only after the page-view, impression, ad-sense search and click actions. Every
        // other branch returns earlier.
        sendOfflineClick(context)
    }

    private class PageView {
        internal var pageId: String? = null
        internal var requestId: String? = null
    }
}
