/*
 * Forwards analytics events from broadcast intents to the Adobe Mobile SDK. Page views,
 * impressions and clicks arrive as a ready bundle under "adms". View clicks, activity creation and
 * fragment starts are turned into bundles by the per-screen logging objects or by the page-name
 * table in the companion. Every outgoing event is flattened to a Hashtable, given the shared
 * parameters from appendCommonParams, and passed to Analytics.trackState or trackAction. The
 * mLogOffline flag links calls: a resume while offline sets it, and the next event handled with
 * the network back emits one extra offline click and clears it.
 */
package com.pelnonix.android.ypmobile.log

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.text.TextUtils
import android.util.Log

import com.adobe.mobile.Analytics
import com.adobe.mobile.Config
import com.pelnonix.android.util.AppUtil
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.util.BuildUtil
import com.pelnonix.android.ypmobile.util.LogUtil

import java.util.Hashtable

class ADMSBroadcastReceiver(m_context: Context) : BroadcastReceiver() {
    private val PRELOAD = "preload"
    private val DOWNLOAD = "download"
    private val DIGITALTURBINE = "digitalturbine"
    private val mInstallString: String
    private val mAppVersion = "10.8.0"
    /**
     * Set by logApplicationResume when the network is off at resume; read and cleared by
     * sendOfflineClick.
     */
    private var mLogOffline = false
    private val m_context: Context

    /**
     * Runs once per receiver, before any event: Config gets the context before any tracking call,
     * and the install date is formatted once and reused as prop55 on every event.
     */
    init {
        this.m_context = m_context
        Config.setContext(m_context)
        val installDate: Long = Data.appSettings().appInstallDate().get()
        mInstallString = LogUtil.formatInstallDate(installDate)
        val uuid = Data.appSettings().uniqueAppId().get()
        // The stored id must be non-null here, because the !! throws otherwise; appendCommonParams
        // reads it back from Config as eVar19.
        Config.setUserIdentifier(uuid!!)
    }

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        // May be null; it is used by the first three branches and then passed on to
        // sendOfflineClick.
        val bundle = intent.getBundleExtra("adms")
        // The first three actions send the given bundle and fall through to sendOfflineClick;
        // every other branch returns early, and unknown actions are ignored.
        if ("com.pelnonix.android.ypmobile.ADMS_PAGEVIEW" == action) {
            sendPageView(bundle)
        } else if ("com.pelnonix.android.ypmobile.ADMS_IMPRESSION" == action) {
            sendImpression(bundle)
        } else if ("com.pelnonix.android.ypmobile.ADMS_CLICK" == action) {
            sendClick(bundle)
        } else if ("com.pelnonix.android.ypmobile.TOOLBAR_VIEW_ADMS_ONCLICK" == action) {
            logToolbarViewOnClick(context, intent)
            return
        } else if ("com.pelnonix.android.ypmobile.VIEW_ONCLICK" == action) {
            logViewOnClick(context, intent)
            return
        } else if ("com.pelnonix.android.ACTIVITY_CREATE" == action) {
            logActivityCreate(context, intent)
            return
        } else if ("com.pelnonix.android.FRAGMENT_START" == action) {
            logFragmentStart(context, intent)
            return
        } else if ("com.pelnonix.android.APPLICATION_RESUME" == action) {
            logApplicationResume(context, intent)
            return
        } else {
            return
        }
        // Reached only for page view, impression and click actions. When the offline flag is due,
        // the bundle must be non-null because sendOfflineClick dereferences it.
        sendOfflineClick(context, bundle)
    }

    /**
     * Asks each screen's logger in turn and keeps the first non-null bundle, so the order decides
     * which logger owns an id that several of them map. An id none of them knows returns null and
     * nothing is sent.
     */
    private fun getClickBundle(id: Int, bundle: Bundle?): Bundle? {
        var result = BottomNavigationLogging.logADMSClick(id, bundle)
        if (result == null) {
            result = HomeLogging.logADMSClick(id, bundle)
        }
        if (result == null) {
            result = SRPLogging.logADMSClick(id, bundle)
        }
        if (result == null) {
            result = SearchLogging.logADMSClick(id, bundle)
        }
        if (result == null) {
            result = FavoriteLogging.logADMSClick(id, bundle)
        }
        if (result == null) {
            result = SettingsLogging.logADMSClick(id, bundle)
        }
        if (result == null) {
            result = NotificationLogging.logADMSClick(id, bundle)
        }
        if (result == null) {
            result = MyHistoryLogging.logADMSClick(id, bundle)
        }
        if (result == null) {
            result = EditProfileLogging.logADMSClick(id, bundle)
        }
        if (result == null) {
            result = OOBELogging.logADMSClick(id, bundle)
        }
        if (result == null) {
            result = SignInSignUpLogging.logADMSClick(id, bundle)
        }
        if (result == null) {
            result = ProfileLogging.logADMSClick(id, bundle)
        }
        return result
    }

    private fun logActivityCreate(context: Context, intent: Intent) {
        val activityName = intent.getStringExtra("activityName")
        val recreate = intent.getBooleanExtra("recreate", false)
        // Broadcasts with recreate set are ignored, so only the first creation logs a page view. A
        // null activityName reaching getAdmsPageName throws because of its !!.
        if (recreate) {
            return
        }
        logPageView(context, activityName)
    }

    /**
     * Only ever sets the flag. It is cleared in sendOfflineClick, so a resume while online leaves
     * an earlier pending flag in place.
     */
    private fun logApplicationResume(context: Context, intent: Intent) {
        if (!AppUtil.isNetworkEnabled(context)) {
            mLogOffline = true
        }
    }

    private fun logFragmentStart(context: Context, intent: Intent) {
        val fragmentName = intent.getStringExtra("fragmentName")
        val recreate = intent.getBooleanExtra("recreate", false)
        if (recreate) {
            return
        }
        logPageView(context, fragmentName)
    }

    /**
     * Names missing from the companion table map to an empty string, so no bundle is built and no
     * page view goes out. A matched name yields a one-entry bundle, e.g. "SettingsActivity" gives
     * pageName "settings".
     */
    private fun logPageView(context: Context, name: String?) {
        var bundle: Bundle? = null
        val pageName = getAdmsPageName(name)
        if (!TextUtils.isEmpty(pageName)) {
            bundle = Bundle()
            bundle.putString("pageName", pageName)
        }
        if (bundle != null && !bundle.isEmpty) {
            sendPageView(bundle)
        }
    }

    /**
     * Toolbar clicks carry a finished bundle under "data", so no logger lookup is needed, unlike
     * logViewOnClick.
     */
    private fun logToolbarViewOnClick(context: Context, intent: Intent) {
        val bundle = intent.getBundleExtra("data")
        if (bundle != null && !bundle.isEmpty) {
            sendClick(bundle)
            sendOfflineClick(context, bundle)
        }
    }

    private fun logViewOnClick(context: Context, intent: Intent) {
        // The view id defaults to 0 when absent. The id and the optional "data" bundle go through
        // getClickBundle, and a null or empty result sends nothing.
        val id = intent.getIntExtra("id", 0)
        val bundle = getClickBundle(id, intent.getBundleExtra("data"))
        if (bundle != null && !bundle.isEmpty) {
            sendClick(bundle)
            sendOfflineClick(context, bundle)
        }
    }

    private val buildSourceStr: String
        get() {
            val buildSource = BuildUtil.buildSource
            // The comparison ignores case: "DT" or "dt" give digitalturbine, "P" gives preload,
            // and anything else gives download.
            return if (buildSource.equals("DT", ignoreCase = true)) DIGITALTURBINE
            else if (buildSource.equals("P", ignoreCase = true)) PRELOAD
            else DOWNLOAD
        }

    /**
     * Mutates the table in place and runs after convertBundle in every send method, so a caller
     * key that shares a name with a common parameter is overwritten here.
     */
    private fun appendCommonParams(data: Hashtable<String?, Any?>) {
        // append common params
        data["eVar12"] = mAppVersion
        data["eVar19"] = Config.getUserIdentifier()
        data["eVar66"] = buildSourceStr
        data["prop55"] = mInstallString
        val appSession = Data.appSession()
        val user = appSession.user
        // Sign-in checks run in the order Facebook, Google, YP, so a user signed in to several is
        // reported under the first match. A YP user without a profile, or a user signed in
        // nowhere, gets neither eVar67 nor eVar68.
        if (user == null) {
            data["eVar68"] = "Not Registered"
        } else if (user.isSignedInToFB(m_context)) {
            data["eVar67"] = user.profile.userId
            data["eVar68"] = "Registered-FB"
        } else if (user.isSignedInToGoogle(m_context)) {
            data["eVar67"] = user.profile.userId
            data["eVar68"] = "Registered-GPlus"
        } else if (user.isSignedInToYP) {
            val profile = user.profile
            if (profile != null) {
                data["eVar67"] = profile.userId
                data["eVar68"] = "Registered-YP"
            }
        }

        // append extra params
        data["prop22"] = if ((m_context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)) "landscape" else "portrait"
        val previousStartDate = Data.appSettings().appPreviousStartDate().get()
        // Counts whole days since the previous start by integer division of milliseconds:
        // 277,200,000 ms (3 days 5 hours) / 86,400,000 gives 3, sent as a Long. A stored 0 is sent
        // as the string "0".
        val previousStartDays : Any = if (previousStartDate == 0L)
        {
            "0"
        }
        else
        {
            val currentTime = System.currentTimeMillis()
            (currentTime - previousStartDate) / (24 * 60 * 60 * 1000)
        }

        data["eVar47"] = previousStartDays
        val isNewUser = Data.appSettings().appStartCount().get()
        // Only a start count of exactly 1 counts as new; 0 or 2 and above report repeat.
        val new = isNewUser == 1
        data["eVar15"] = if (new) "new" else "repeat"
    }

    /**
     * Copies only String values, because Bundle.getString returns null for absent or non-string
     * entries. Those are skipped since Hashtable rejects null values. The bundle must be non-null,
     * or the !! throws.
     */
    private fun convertBundle(bundle: Bundle?): Hashtable<String?, Any?> {
        val data = Hashtable<String?, Any?>()
        val keys = bundle!!.keySet()
        for (key in keys) {
            val value = bundle.getString(key)
            if (value != null) {
                data[key] = value
            }
        }
        return data
    }

    /**
     * prop6 names the action; if the bundle had none, Kotlin's toString on null passes the literal
     * "null". The SDK debug logging follows the admsLog setting on each call.
     */
    private fun sendClick(bundle: Bundle?) {
        val data = convertBundle(bundle)
        appendCommonParams(data)
        val isDebug = Data.debugSettings().admsLog().get()
        Config.setDebugLogging(isDebug)
        if (isDebug) {
            val sb = StringBuilder("CLICK")
            for (k in data.keys) {
                sb.append("\n    ").append(k).append(": ").append(data[k])
            }
            Log.d("ADMS", sb.toString())
        }
        Analytics.trackAction(data["prop6"].toString(), data)
    }

    /**
     * Same flow as sendClick but tracked as a state named by pageName, without the once-only
     * values that sendPageView adds.
     */
    private fun sendImpression(bundle: Bundle?) {
        val data = convertBundle(bundle)
        appendCommonParams(data)
        val isDebug = Data.debugSettings().admsLog().get()
        Config.setDebugLogging(isDebug)
        if (isDebug) {
            val sb = StringBuilder("IMPRESSION")
            for (k in data.keys) {
                sb.append("\n    ").append(k).append(": ").append(data[k])
            }
            Log.d("ADMS", sb.toString())
        }
        Analytics.trackState(data["pageName"].toString(), data)
    }

    /**
     * Fires at most once per offline period, because the flag is cleared before sending. The
     * synthetic click takes the page name from pageName, or else prop8, so it is attributed to the
     * first screen seen after reconnecting. If both are null, convertBundle drops the page keys.
     */
    private fun sendOfflineClick(context: Context, bundle: Bundle?) {
        if (mLogOffline) {
            if (AppUtil.isNetworkEnabled(context)) {
                mLogOffline = false
                var pageName = bundle!!.getString("pageName")
                if (pageName == null) {
                    pageName = bundle.getString("prop8")
                }
                val offlineClick = Bundle()
                offlineClick.putString("prop6", "562")
                offlineClick.putString("eVar6", "562")
                offlineClick.putString("prop8", pageName)
                offlineClick.putString("eVar8", pageName)
                // sendClick never calls back into this method, so the extra click cannot recurse.
                sendClick(offlineClick)
            }
        }
    }

    private fun sendPageView(bundle: Bundle?) {
        // convert bundle to hashtable and add common parameters
        val data = convertBundle(bundle)
        appendCommonParams(data)
        val facade = Data
        // External entry and push campaign values go out on one page view only. Each is read,
        // copied to eVar57 or eVar58, then set to null so later page views omit it.
        val external = facade.appSettings().externalAppEntryTracking().get()
        if (external != null) {
            data["eVar57"] = facade.appSettings().externalAppEntryTracking().get()
            facade.appSettings().externalAppEntryTracking().set(null)
        }
        val push = facade.appSettings().campaignForPushTracking().get()
        if (push != null) {
            data["eVar58"] = facade.appSettings().campaignForPushTracking().get()
            facade.appSettings().campaignForPushTracking().set(null)
        }
        val allFavoriteBusinessCountForLog = facade.appSettings().allFavoriteBusinessCount().get()
        val allFavoriteBusinessCountForLogLastSent = facade.appSettings().prop70LastSent().get()
        // prop70 is sent only when the favorite count differs from the last value sent. For
        // example, a count of 4 after a last sent 3 adds prop70 and stores 4, and the next page
        // view with 4 leaves it out. The bundle must be non-null then; it also gets the count for
        // the debug dump.
        if (allFavoriteBusinessCountForLog != allFavoriteBusinessCountForLogLastSent) {
            data["prop70"] = allFavoriteBusinessCountForLog
            bundle!!.putInt("prop70", allFavoriteBusinessCountForLog)
            facade.appSettings().prop70LastSent().set(allFavoriteBusinessCountForLog)
        }
        val isDebug = facade.debugSettings().admsLog().get()
        Config.setDebugLogging(isDebug)
        if (isDebug) {
            val sb = StringBuilder("PAGEVIEW")
            for (k in data.keys) {
                sb.append("\n    ").append(k).append(": ").append(data[k])
            }
            // The dump lists the converted table and then the raw bundle, so keys can appear
            // twice. The bundle must be non-null whenever debug logging is on.
            for (k in bundle!!.keySet()) {
                sb.append("\n    ").append(k).append(": ").append(bundle[k])
            }
            Log.d("ADMS", sb.toString())
        }
        Analytics.trackState(data["pageName"].toString(), data)
    }

    companion object {
        /**
         * Maps an activity's simple class name to its analytics page name. Any other name returns
         * "", which logPageView treats as untracked, and a null name throws at the !!. The sign-up
         * name appends SignInSignUpLogging.pageName, and the filter page uses
         * SRPLogging.admsFilterPageName or "" if that is null.
         */
        fun getAdmsPageName(name: String?): String {
            var pageName = ""
            when (name!!) {
                "EditProfileWithAttributeActivity" -> {
                    pageName = "account_profile_edit"
                }
                "ForgotPasswordActivity" -> {
                    pageName = "forgot_password"
                }
                "JoinLandingActivity" -> {
                    pageName = "sign_up" + SignInSignUpLogging.pageName
                }
                "SignInActivity" -> {
                    pageName = "sign_in"
                }
                "AddQuickSearchActivity" -> {
                    pageName = "edit_home_category"
                }
                "BusinessReviewsActivity" -> {
                    pageName = "MIP_read_reviews"
                }
                "SearchActivity" -> {
                    pageName = "search_interface"
                }
                "SRPFilterActivity" -> {
                    pageName = SRPLogging.admsFilterPageName ?: ""
                }
                "MoreNearbyActivity" -> {
                    pageName = "more_nearby"
                }
                "AddPhotoActivity" -> {
                    pageName = "submit_photo"
                }
                "SettingsActivity" -> {
                    pageName = "settings"
                }
                "CouponDetailActivity" -> {
                    pageName = "MIP_coupon_detail"
                }
            }
            return pageName
        }
    }
}
