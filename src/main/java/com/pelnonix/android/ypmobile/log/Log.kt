/*
 * Turns each logging call into an Intent and passes it to LocalBroadcast.send, so callers never
 * talk to the trackers themselves. Most methods aim the Intent at YPCSTBroadcastReceiver or
 * ADMSBroadcastReceiver by class. The action string tells that receiver which event arrived, and
 * the payload rides in an extra named "ypcst", "adms", "data", "pageId" or "requestId". The ADMS
 * click, page-view and toolbar-click methods write the screen orientation into the caller's Bundle
 * under "prop22" before sending. admsAndYpcstPageView builds both page-view bundles from one set
 * of arguments. admsAndYpcstViewClick sends a broadcast with no component, matched by action
 * alone.
 */
package com.pelnonix.android.ypmobile.log

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.text.TextUtils
import com.pelnonix.android.app.LocalBroadcast

object Log {

    @JvmStatic
    fun ypcstClick(context: Context?, ypcst: Bundle?) {
        // The explicit component plus action pair is what the receiver switches on, so changing
        // the action string here needs the same change in YPCSTBroadcastReceiver.
        val intent = Intent(context, YPCSTBroadcastReceiver::class.java)
        intent.action = "com.pelnonix.android.ypmobile.YPCST_CLICK"
        intent.putExtra("ypcst", ypcst)
        LocalBroadcast.send(context, intent)
    }

    /** An auto-suggest pick ("type" and "value"), as YPCSTBroadcastReceiver's autosuggest event. */
    @JvmStatic
    fun ypcstAutosuggest(context: Context?, ypcst: Bundle?) {
        val intent = Intent(context, YPCSTBroadcastReceiver::class.java)
        intent.action = "com.pelnonix.android.ypmobile.YPCST_AUTOSUGGEST"
        intent.putExtra("ypcst", ypcst)
        LocalBroadcast.send(context, intent)
    }

    @JvmStatic
    fun ypcstImpression(context: Context?, ypcst: Bundle?) {
        val intent = Intent(context, YPCSTBroadcastReceiver::class.java)
        intent.action = "com.pelnonix.android.ypmobile.YPCST_IMPRESSION"
        intent.putExtra("ypcst", ypcst)
        LocalBroadcast.send(context, intent)
    }

    @JvmStatic
    fun ypcstPageView(context: Context?, ypcst: Bundle?) {
        val intent = Intent(context, YPCSTBroadcastReceiver::class.java)
        intent.action = "com.pelnonix.android.ypmobile.YPCST_PAGEVIEW"
        intent.putExtra("ypcst", ypcst)
        LocalBroadcast.send(context, intent)
    }

    @JvmStatic
    fun ypcstToolbarClick(context: Context?, data: Bundle?) {
        val intent = Intent(context, YPCSTBroadcastReceiver::class.java)
        intent.action = "com.pelnonix.android.ypmobile.TOOLBAR_VIEW_ONCLICK"
        intent.putExtra("data", data)
        LocalBroadcast.send(context, intent)
    }

    fun ypcstLoadRequestId(context: Context?, pageId: String?) {
        val intent = Intent(context, YPCSTBroadcastReceiver::class.java)
        intent.action = "com.pelnonix.android.ypmobile.YPCST_LOAD_REQUEST_ID"
        intent.putExtra("pageId", pageId)
        LocalBroadcast.send(context, intent)
    }

    /**
     * Sends the page id and request id as two plain string extras; either may be null, and the
     * Intent carries whatever is given.
     */
    fun ypcstSetRequestId(context: Context?, pageId: String?, requestId: String?) {
        val intent = Intent(context, YPCSTBroadcastReceiver::class.java)
        intent.action = "com.pelnonix.android.ypmobile.YPCST_SET_REQUEST_ID"
        intent.putExtra("pageId", pageId)
        intent.putExtra("requestId", requestId)
        LocalBroadcast.send(context, intent)
    }

    @JvmStatic
    fun admsClick(context: Context?, adms: Bundle) {
        val intent = Intent(context, ADMSBroadcastReceiver::class.java)
        intent.action = "com.pelnonix.android.ypmobile.ADMS_CLICK"
        // With a null context or a missing configuration the comparison is false, so the value
        // becomes "portrait"; only ORIENTATION_LANDSCAPE yields "landscape".
        val orientation = if (context?.resources?.configuration?.orientation == Configuration.ORIENTATION_LANDSCAPE) "landscape" else "portrait"
        // This writes into the caller's Bundle, so a bundle reused after this call still carries
        // "prop22".
        adms.putString("prop22", orientation)
        intent.putExtra("adms", adms)
        LocalBroadcast.send(context, intent)
    }

    /**
     * No orientation is added here, unlike click and page view, and a null adms is passed through
     * as a null extra.
     */
    @JvmStatic
    fun admsImpression(context: Context?, adms: Bundle?) {
        val intent = Intent(context, ADMSBroadcastReceiver::class.java)
        intent.action = "com.pelnonix.android.ypmobile.ADMS_IMPRESSION"
        intent.putExtra("adms", adms)
        LocalBroadcast.send(context, intent)
    }

    @JvmStatic
    fun admsPageView(context: Context?, adms: Bundle) {
        val intent = Intent(context, ADMSBroadcastReceiver::class.java)
        intent.action = "com.pelnonix.android.ypmobile.ADMS_PAGEVIEW"
        val orientation = if (context?.resources?.configuration?.orientation == Configuration.ORIENTATION_LANDSCAPE) "landscape" else "portrait"
        adms.putString("prop22", orientation)
        intent.putExtra("adms", adms)
        LocalBroadcast.send(context, intent)
    }

    @JvmStatic
    fun admsToolbarClick(context: Context, adms: Bundle) {
        val intent = Intent(context, ADMSBroadcastReceiver::class.java)
        intent.action = "com.pelnonix.android.ypmobile.TOOLBAR_VIEW_ADMS_ONCLICK"
        // The context is non-null here, so its configuration is read without null checks.
        val orientation = if (context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) "landscape" else "portrait"
        adms.putString("prop22", orientation)
        // The ADMS toolbar payload goes under "data", the same key the YPCST toolbar click uses,
        // not under "adms".
        intent.putExtra("data", adms)
        LocalBroadcast.send(context, intent)
    }

    @JvmStatic
    fun admsAndYpcstPageView(context: Context, pageName: String?, pageId: String?, requestId: String?) {
        var adms = Bundle()
        // The page name is stored twice, under "pageName" and "prop8"; for pageName "home" both
        // keys hold "home".
        adms.putString("pageName", pageName)
        adms.putString("prop8", pageName)
        // ADMS is sent before YPCST, and admsPageView also adds "prop22" to this bundle.
        admsPageView(context, adms)
        var ypcst = Bundle()
        ypcst.putString("pageId", pageId)
        // A null or empty requestId leaves the key out entirely, so the receiver sees only
        // "pageId".
        if (!TextUtils.isEmpty(requestId)) {
            ypcst.putString("requestId", requestId)
        }
        ypcstPageView(context, ypcst)
    }

    @JvmStatic
    fun admsAndYpcstViewClick(context: Context?, id: Int) {
        // No component is set, so any receiver registered locally for this action gets it; only
        // the id is sent, with no log Bundle, unlike LogClickListener's version of this action.
        val intent = Intent("com.pelnonix.android.ypmobile.VIEW_ONCLICK")
        intent.putExtra("id", id)
        LocalBroadcast.send(context, intent)
    }
}
