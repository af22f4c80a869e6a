/*
 * Shows a splash logo, works out which screen the launch intent asks for, starts that screen and
 * then finishes itself. onCreate saves the intent, may turn an "open" extra into its data with
 * DeepLinkParser, starts a one-second fade and queues TASK_LAUNCH_SETUP. Setup listens for session
 * changes and referrer broadcasts, then checkLaunchIntent routes by scheme and host to a launch
 * method. Each launch method stores an intent in mLaunchIntent and either queues
 * TASK_LAUNCH_ACTIVITY at once or first runs a geocode, location, sign-in or business fetch task
 * that queues it when done. runTaskLaunchActivity holds back while the fade runs, and the fade's
 * end listener queues it again, so whichever finishes last starts the screen.
 */
package com.pelnonix.android.ypmobile

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.BadParcelableException
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.widget.ImageView

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.google.firebase.installations.FirebaseInstallations
import com.pelnonix.android.libhelper.deeplink.DeepLinkParser
import com.pelnonix.android.libhelper.google.AndroidPermissionManager
import com.pelnonix.android.task.Tasks
import com.pelnonix.android.util.AppUtil
import com.pelnonix.android.ypmobile.bpp.BPPUtil
import com.pelnonix.android.ypmobile.data.AccessToken
import com.pelnonix.android.ypmobile.data.Business
import com.pelnonix.android.ypmobile.data.BusinessReviewsResult
import com.pelnonix.android.ypmobile.data.Data.Companion.appSession
import com.pelnonix.android.ypmobile.data.Data.Companion.appSettings
import com.pelnonix.android.ypmobile.data.Data.Companion.srpSession
import com.pelnonix.android.ypmobile.data.Data.Companion.userSettings
import com.pelnonix.android.ypmobile.data.Location
import com.pelnonix.android.ypmobile.data.RatingAttribute
import com.pelnonix.android.ypmobile.data.RestaurantFilter
import com.pelnonix.android.ypmobile.data.Session
import com.pelnonix.android.ypmobile.data.User
import com.pelnonix.android.ypmobile.data.session.AppSession
import com.pelnonix.android.ypmobile.favorite.FavoriteAllBusinessActivity
import com.pelnonix.android.ypmobile.intent.BPPIntent
import com.pelnonix.android.ypmobile.intent.ChainIntent
import com.pelnonix.android.ypmobile.intent.CouponSRPIntent
import com.pelnonix.android.ypmobile.intent.CouponSearchIntent
import com.pelnonix.android.ypmobile.intent.HomeIntent
import com.pelnonix.android.ypmobile.intent.MyHistoryIntent
import com.pelnonix.android.ypmobile.intent.OOBEIntroIntent
import com.pelnonix.android.ypmobile.intent.PhotoPickerIntent
import com.pelnonix.android.ypmobile.intent.ProfileIntent
import com.pelnonix.android.ypmobile.intent.SRPIntent
import com.pelnonix.android.ypmobile.intent.SearchIntent
import com.pelnonix.android.ypmobile.intent.UGCSearchIntent
import com.pelnonix.android.ypmobile.intent.WidgetLocationIntent
import com.pelnonix.android.ypmobile.intent.WriteReviewIntent
import com.pelnonix.android.ypmobile.log.Log
import com.pelnonix.android.ypmobile.oobe.OOBEActivity
import com.pelnonix.android.ypmobile.task.BusinessDetailsTask
import com.pelnonix.android.ypmobile.task.BusinessReviewsTask
import com.pelnonix.android.ypmobile.task.GetAdvertisingIdTask
import com.pelnonix.android.ypmobile.task.GoogleGeoTask
import com.pelnonix.android.ypmobile.task.login.JoinLandingActivityTask
import com.pelnonix.android.ypmobile.util.GoogleUtil
import com.pelnonix.android.ypmobile.util.ReviewRatingUtils

import java.net.URLDecoder
import java.util.Arrays
import java.util.Locale

class YPM : YPActivity(), Session.Listener {

    /**
     * Holds the incoming intent from onCreate, then whichever screen intent a launch method
     * builds. runTaskLaunchActivity starts whatever it holds when it runs, so the last assignment
     * wins.
     */
    private var mLaunchIntent: Intent? = null
    /**
     * A location name taken from a deep link, either from DeepLinkParser or from a path segment.
     * When it is non-null, launches geocode it through TASK_GOOGLE_GEO_LOCATION before starting,
     * and runTaskLaunchSetup skips checkAppLocation.
     */
    private var mLocation: String? = null
    private var mReceiver: BroadcastReceiver? = null
    private var mSplashAnimation: Animation? = null
    private var mSplashImageView: ImageView? = null
    /**
     * Bit flags. Only SIGNED_IN_BIT is used: onSessionChanged or runTaskDelayForUser sets it, and
     * runTaskDelayForUser polls it. Nothing in this class clears it.
     */
    private var mUpdatedBitRegister: Int = 0
    /**
     * The screen to open once a user exists. runTaskSignInBeforeLaunch stores it before waiting,
     * and runTaskDelayForUser hands it back after the wait.
     */
    private var mSignInLaunchIntent: Intent? = null

    /**
     * When the fade ends, this queues the launch again. runTaskLaunchActivity does nothing while
     * the animation is still running, so any launch prepared during the fade would otherwise be
     * lost.
     */
    private val splashLogoAnimationListener = object : Animation.AnimationListener {
        override fun onAnimationStart(animation: Animation) {}
        override fun onAnimationRepeat(animation: Animation) {}
        override fun onAnimationEnd(animation: Animation) {
            execUI(TASK_LAUNCH_ACTIVITY, mLaunchIntent)
        }
    }

    /**
     * Copies a Location from the "location" extra into the session; a bad parcelable is printed
     * and ignored. Then, if location permission is granted and either the session location or the
     * last device location is missing, it fetches the device location.
     */
    private fun checkAppLocation(intent: Intent) {
        if (intent.hasExtra("location")) {
            try {
                val location = intent.getParcelableExtra<Location>("location")
                appSession().location = location
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

        if ((appSession().location == null
                    || appSession().lastDeviceLocation == null)
            && AndroidPermissionManager.isLocationPermissionGranted(this)
        ) {
            execBG(TASK_GET_LOCATION)
        }
    }

    /**
     * Returns false when the parameter is missing, or when its trimmed, lower-cased value is
     * "false", "no", "n" or "0"; anything else is true, including an empty or blank value.
     * Example: "?category= NO " trims to "no" and gives false, while "?category=yes" gives true.
     */
    private fun checkBooleanQueryParameter(uri: Uri, key: String): Boolean {

        val value = uri.getQueryParameter(key) ?: return false
        var len = value.length - 1
        var st = 0
        var off = 0

        val falseValues = arrayOf("false", "no", "n", "0")

        // Trims characters at or below a space from both ends. While off is 0 it moves st past the
        // leading ones; after the first visible character it walks len back from the end. Example:
        // "  no " gives st 2 and len 3, so the substring is "no". An all-blank value pushes st
        // past len and leaves an empty string.
        while (st <= len) {
            var index = if (off == 0) st else len
            val c = value[index].toInt()

            if (off == 0) {
                if (c > ' '.toInt()) {
                    off = 1
                } else {
                    st++
                }
            } else {
                if (c > ' '.toInt()) {
                    break
                }
                len--
            }
        }

        var trimmed = value.substring(st, len + 1)
        trimmed = trimmed.toLowerCase(Locale.getDefault())

        for (s in falseValues) {
            if (s == trimmed) {
                return false
            }
        }

        return true
    }

    private fun checkInstallReferrer(intent: Intent): Boolean {
        val referrer = appSettings().installReferrer().get()
        if (referrer != null) {
            try {

                // Decodes twice, so text that was URL-encoded twice comes out plain. For example,
                // "%253A" becomes "%3A" and then ":".
                val referrerData = URLDecoder.decode(URLDecoder.decode(referrer, "UTF-8"), "UTF-8")
                if (referrerData.contains("deeplink")) {
                    val httpIndex = referrerData.indexOf("http://")
                    val deepLinkUri = Uri.parse(referrerData.substring(httpIndex))
                    if ("/collection/".regionMatches(0, deepLinkUri.path!!, 0, "/collection/".length, true)) {
                        intent.data = deepLinkUri
                        launchMyBook(intent)
                        appSettings().installReferrer().set(null)
                        return true
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
        return false
    }

    /**
     * Records the session, starts the advertising id task and saves the referring app, then routes
     * the intent. No data, no scheme or an unknown scheme goes to launchDefault. A yp link goes
     * straight to parseYPScheme. An http or https link is first rewritten by DeepLinkParser, and
     * the parser's location is kept in mLocation before parseYPScheme reads the new data by host.
     */
    private fun checkLaunchIntent(intent: Intent) {
        appSettings().hadASession().set(true)

        Tasks.execBG(GetAdvertisingIdTask(this, false))

        getExternalAppEntryParameter(intent)

        val uri = intent.data
        if (uri == null) {
            launchDefault(intent)
        } else {
            val scheme = uri.scheme
            if (scheme == null) {
                launchDefault(intent)
                return
            }
            when (scheme) {
                SCHEME_YP -> parseYPScheme(intent)
                SCHEME_HTTP -> {
                    val deepLinkUri = DeepLinkParser.parseAndReturnYPMUrl(uri)

                    mLocation = DeepLinkParser.mLocation

                    intent.data = deepLinkUri

                    parseYPScheme(intent)
                }
                SCHEME_HTTPS -> {
                    val deepLinkUri = DeepLinkParser.parseAndReturnYPMUrl(uri)

                    mLocation = DeepLinkParser.mLocation

                    intent.data = deepLinkUri

                    parseYPScheme(intent)
                }
                else -> launchDefault(intent)
            }


        }
    }

    /**
     * EXTRA_REFERRER_NAME wins; otherwise the EXTRA_REFERRER Uri is stored as a string. With
     * neither present nothing is written, so an earlier value stays. A BadParcelableException from
     * a malformed extra is swallowed.
     */
    private fun getExternalAppEntryParameter(intent: Intent) {

        try {
            var param = intent.getStringExtra(Intent.EXTRA_REFERRER_NAME)
            if (param != null) {
                appSettings().externalAppEntryTracking().set(param)
                return
            }

            val uri = intent.getParcelableExtra<Uri>(Intent.EXTRA_REFERRER)
            if (uri != null) {
                param = uri.toString()
                appSettings().externalAppEntryTracking().set(param)
            }
        } catch (e: BadParcelableException) {
        }

    }

    /**
     * Returns the index of the first review written by the current user, meaning it is flagged
     * currentUser or its author id equals the signed-in profile's userId. It returns -1 for a null
     * response or when no review matches. Example: reviews [other, mine, other] give 1.
     */
    private fun getReviewIndex(response: BusinessReviewsResult?): Int {
        if (response == null) {
            return -1
        }

        val user = appSession().user

        val ri = response.reviews!!.indices
        for (i in ri) {
            val reviewAuthorUserId = response.reviews!![i]!!.authorUserId
            val review = response.reviews!![i]!!

            if (review.currentUser) {
                return i
            } else if (user?.profile != null && reviewAuthorUserId != null
                && reviewAuthorUserId == user.profile.userId
            ) {
                return i
            }
        }

        return -1
    }

    private fun isUserSignedIn(): Boolean {
        val user = appSession().user
        return user != null && user.isSignedInToYP
    }

    /**
     * Opens a restaurant results screen with the reservations action and bit 0x80 OR-ed into the
     * filter features. setIntentParamsBasedOnAction applies the same settings when an SRP link
     * carries the matching action. If no session location exists, a location fetch is queued, but
     * the launch does not wait for it.
     */
    private fun launchBookTable() {

        val intent = SRPIntent(this)
        intent.setActionBaseBtnClicked("reservations")
        intent.setBackEnabled(true)

        val restaurantFilter = RestaurantFilter()
        val restaurantFilterMask = 0x80
        restaurantFilter.features = restaurantFilter.features or restaurantFilterMask
        intent.setRestaurantSearch(restaurantFilter, "1")
        intent.setSearchTerm(getString(R.string.restaurants))

        if (appSession().location == null) {
            execBG(TASK_GET_LOCATION)
        }

        mLaunchIntent = intent
        execUI(TASK_LAUNCH_ACTIVITY, mLaunchIntent)

    }

    /**
     * Opens a theatre search with movie-ticket filter value 2. Like launchBookTable, it queues a
     * location fetch when none is known and launches without waiting for it.
     */
    private fun launchBuyMovieTickets() {

        val intent = SRPIntent(this)
        intent.setActionBaseBtnClicked("movie_ticketing")
        intent.setBackEnabled(true)
        intent.setFilterBuyMovieTicket(2)
        intent.setSearchTerm(getString(R.string.theatres))

        if (appSession().location == null) {
            execBG(TASK_GET_LOCATION)
        }

        mLaunchIntent = intent
        execUI(TASK_LAUNCH_ACTIVITY, mLaunchIntent)

    }

    /**
     * A collection deep link from the install referrer takes priority. Otherwise a first run gets
     * the OOBE chain; later runs get Home, started at once or after geocoding mLocation when a
     * deep link supplied one. Clearing mAppLaunchedThroughDeepLink makes the startActivity
     * override treat this as a normal launch.
     */
    private fun launchDefault(intent: Intent) {
        if (checkInstallReferrer(intent)) {
            return
        }

        val oobeFirstTime = appSettings().oobeFirstTime().get()

        if (oobeFirstTime!!) {
            launchOOBE()
        } else {
            val launchIntent = HomeIntent(this)

            mLaunchIntent = launchIntent

            if (mLocation == null) {
                execUI(TASK_LAUNCH_ACTIVITY, launchIntent)
            } else {
                execBG(TASK_GOOGLE_GEO_LOCATION, launchIntent)
            }
        }

        mAppLaunchedThroughDeepLink = false
    }

    /**
     * Unlike the other launches, this starts at once without setting mLaunchIntent or waiting for
     * the splash; the startActivity override still applies.
     */
    private fun launchHistory() {

        val intent = MyHistoryIntent(this)

        startActivity(intent)
    }

    private fun launchLocation() {
        val intent = WidgetLocationIntent(this)
        mLaunchIntent = intent
        execUI(TASK_LAUNCH_ACTIVITY, mLaunchIntent)

    }

    /**
     * Routes by path prefix: no path or /business goes to the business page, and /coupon goes to
     * the business page anchored at coupons.
     */
    private fun launchMIP(intent: Intent) {
        val uri = intent.data

        val path = uri!!.path
        if (path == null || path.startsWith("/business")) {
            launchMIPBusiness(intent)
        } else if (path.startsWith("/coupon")) {
            launchMIPCoupon(intent)
        } else if (path.startsWith("/gas")) {
            launchMIPGas()
        }

    }

    /**
     * The second segment is split on '-': the last part is the ypId and the part before it, if
     * any, is the listing id. Example: /business/joes-pizza-123-456 gives ypId "456" and listingId
     * "123". A third segment "review" or "photos" fetches the business first; any other third
     * segment launches nothing. With exactly two segments, the business page opens.
     */
    private fun launchMIPBusiness(intent: Intent) {
        val uri = intent.data

        val paths = uri!!.pathSegments
        if (paths != null && paths.size >= 2) {
            val ids = paths[1]

            val idElements = ids.split("-").toTypedArray()
            val ypId = idElements[idElements.size - 1]

            var listingId: String? = null

            if (idElements.size >= 2) {
                listingId = idElements[idElements.size - 2]
            }

            if (paths.size >= 3) {
                if (paths[2] == "review") {
                    execBG(TASK_BUSINESS_DETAILS, ypId)
                } else if (paths[2] == "photos") {
                    execBG(TASK_BUSINESS_ADDPHOTO, ypId)
                }
            } else {

                val bppIntent = BPPIntent(this, BPPUtil.getBPPActivity())
                if (listingId != null) {
                    bppIntent.setListingId(listingId)
                }

                // The ypId can be empty. Example: "abc-" splits to ["abc", ""], which gives
                // listingId "abc" and no ypId.
                if (ypId.isNotEmpty()) {
                    bppIntent.setYPId(ypId)
                }

                bppIntent.setLaunchedThroughDeeplink(true)

                mLaunchIntent = bppIntent
                execUI(TASK_LAUNCH_ACTIVITY, mLaunchIntent)
            }
        }
    }

    /**
     * Parses ids the same way as launchMIPBusiness, but always opens the business page anchored to
     * its coupon. With fewer than two segments nothing is launched.
     */
    private fun launchMIPCoupon(intent: Intent) {
        val uri = intent.data

        val paths = uri!!.pathSegments
        if (paths != null && paths.size >= 2) {
            val ids = paths[1]

            val idElements = ids.split("-").toTypedArray()
            val ypId = idElements[idElements.size - 1]

            var listingId: String? = null

            if (idElements.size >= 2) {
                listingId = idElements[idElements.size - 2]
            }

            val bppIntent = BPPIntent(this, BPPUtil.getBPPActivity())
            if (listingId != null) {
                bppIntent.setListingId(listingId)
            }

            if (ypId.isNotEmpty()) {
                bppIntent.setYPId(ypId)
            }

            bppIntent.setLaunchedThroughDeeplink(true)
            bppIntent.setAnchorToCoupon(true)

            mLaunchIntent = bppIntent
            execUI(TASK_LAUNCH_ACTIVITY, mLaunchIntent)
        }
    }

    private fun launchMIPGas() {}

    private fun launchMyBook(intent: Intent) {

        // A launch from a shortcut first logs a click with fixed tracking values; either way the
        // favorites screen opens.
        if (intent.getBooleanExtra("isShortcut", false)) {
            val bundle = Bundle()
            bundle.putString("prop6", "568")
            bundle.putString("eVar6", "568")
            bundle.putString("prop8", "mybook_widget")
            bundle.putString("eVar8", "mybook_widget")
            Log.admsClick(this, bundle)
        }

        val wrapper = Intent(this, FavoriteAllBusinessActivity::class.java)
        mLaunchIntent = wrapper
        execUI(TASK_LAUNCH_ACTIVITY, mLaunchIntent)

    }

    /**
     * Chains the intro screen and then Home into one launch. Home uses its default image only when
     * the stored downloaded-image count is exactly 0 (a null count leaves it alone), and it waits
     * for the user when an access token is stored.
     */
    private fun launchOOBE() {

        val chain = ChainIntent(this)

        val homeIntent = HomeIntent(this)

        val homeBGDownloadedImagesCount = userSettings().homeBGDownloadedImagesCount().get()
        if (homeBGDownloadedImagesCount != null && homeBGDownloadedImagesCount == 0) {
            homeIntent.setDefaultImage()
        }

        val oobeIntent = OOBEIntroIntent(this)

        val accessToken = AccessToken.loadFromAppSettings()
        if (accessToken != null) {
            homeIntent.setDelayForUser(true)
        }


        oobeIntent.setClass(OOBEActivity::class.java)

        chain.addIntent(oobeIntent)
        chain.addIntent(homeIntent)

        mLaunchIntent = chain
        execUI(TASK_LAUNCH_ACTIVITY, mLaunchIntent)
    }

    private fun launchOrderOnline() {

        val intent = SRPIntent(this)
        intent.setActionBaseBtnClicked("order_online")
        intent.setBackEnabled(true)

        val restaurantFilter = RestaurantFilter()
        // 0x100 or 0x60 is 0x160; it is OR-ed into the existing features, so bits already set stay
        // set.
        val restaurantFilterMask = 0x100 or 0x60
        restaurantFilter.features = restaurantFilter.features or restaurantFilterMask
        intent.setRestaurantSearch(restaurantFilter, "1")
        intent.setSearchTerm(getString(R.string.restaurants))

        if (appSession().location == null) {
            execBG(TASK_GET_LOCATION)
        }

        mLaunchIntent = intent
        execUI(TASK_LAUNCH_ACTIVITY, mLaunchIntent)

    }

    private fun launchProfile(intent: Intent) {
        val launchIntent = ProfileIntent(this)

        val uri = intent.data

        val paths = uri!!.pathSegments

        val anchorTab = paths != null && paths.size >= 1 && !paths[0]
            .equals("reviews", ignoreCase = true)

        launchIntent.setProfilePrivate()

        launchIntent.setSelectedTab(if (anchorTab) 1 else 0)

        execBG(TASK_SIGN_IN_BEFORE_LAUNCH, 0, launchIntent)
    }

    /**
     * Uses the first path segment as the user id, or null when there are no segments. A public
     * profile launches without the sign-in step.
     */
    private fun launchPublicProfile(intent: Intent) {

        val uri = intent.data
        var userId: String? = null

        val paths = uri!!.pathSegments
        if (paths != null && paths.size >= 1) {
            userId = paths[0]
        }

        val launchIntent = ProfileIntent(this)
        launchIntent.setProfilePublic()
        launchIntent.setUserId(userId)

        mLaunchIntent = launchIntent
        execUI(TASK_LAUNCH_ACTIVITY, mLaunchIntent)
    }

    /**
     * A path other than /business or /gas falls back to launchDefault, which also clears the
     * deep-link flag.
     */
    private fun launchSRP(intent: Intent) {
        val uri = intent.data

        val path = uri!!.path
        if (path == null || path.startsWith("/business")) {
            launchSRPBusiness(intent)
        } else if (path.startsWith("/gas")) {
            launchSRPGas(intent)
        } else {
            launchDefault(intent)
        }

    }

    private fun launchSRPBusiness(intent: Intent) {
        val uri = intent.data

        val pathSegments = uri!!.pathSegments
        if (pathSegments != null && pathSegments.size >= 2) {
            // Hyphens become spaces: /business/pizza-delivery gives "pizza delivery". The category
            // flag is checked before the voice flag, so category wins when both are true.
            val searchTerm = pathSegments[1].replace('-', ' ')

            // category=true
            // voice=true
            val isCategorySearchType = checkBooleanQueryParameter(uri, "category")
            val isVoiceSearchType = checkBooleanQueryParameter(uri, "voice")

            val srpIntent = SRPIntent(this)
            if (isCategorySearchType) {
                srpIntent.setSearchCategory(searchTerm)
            } else if (isVoiceSearchType) {
                srpIntent.setSearchVoiceTerms(searchTerm)
            } else {
                srpIntent.setSearchTerm(searchTerm)
            }

            // A third segment is read as a sort (s=...), as an actions marker followed by the
            // action name, or otherwise as a location name to geocode (after a sort, the next one).
            if (pathSegments.size > 2) {
                if (pathSegments[2].startsWith("s=")) {
                    val sort = pathSegments[2].substring("s=".length)
                    srpIntent.setSearchSort(sort)
                }

                if (pathSegments[2].equals("actions", ignoreCase = true)) {

                    if (pathSegments.size > 3) {
                        val action = pathSegments[3]
                        setIntentParamsBasedOnAction(action, srpIntent)
                    }

                    if (mLocation != null) {
                        execBG(TASK_GOOGLE_GEO_LOCATION, srpIntent)
                    }
                } else {
                    // Example: /business/pizza/s=distance/glendale-ca sets sort "distance" and
                    // location "glendale-ca". When every remaining segment is a sort, mLocation
                    // becomes null and the results launch without geocoding.
                    mLocation = pathSegments.drop(2).firstOrNull { !it.startsWith("s=") }

                    if (mLocation != null) {
                        execBG(TASK_GOOGLE_GEO_LOCATION, srpIntent)
                    }
                }
            } else if (mLocation != null) {
                execBG(TASK_GOOGLE_GEO_LOCATION, srpIntent)
            } else {
                // Without a location, the device location is fetched but not waited for; the
                // launch below goes ahead.
                execBG(TASK_GET_LOCATION)
            }

            // When geocoding was queued, runTaskGoogleGeoLocation sets mLaunchIntent and launches
            // once it finishes; only otherwise does the launch happen here.
            if (mLocation == null) {
                mLaunchIntent = srpIntent
                execUI(TASK_LAUNCH_ACTIVITY, srpIntent)
            }
        }
    }

    private fun launchSRPCoupon(intent: Intent) {

        val srpIntent = CouponSRPIntent(this)

        val uri = intent.data
        val pathSegments = uri!!.pathSegments

        if (pathSegments.size >= 1) {
            mLocation = pathSegments[0]

            if (mLocation != null) {
                execBG(TASK_GOOGLE_GEO_LOCATION, srpIntent)
            }

            if (pathSegments.size >= 2) {
                srpIntent.setSearchTerm(pathSegments[1])
            }
        } else {
            execBG(TASK_GET_LOCATION)
        }

        mLaunchIntent = srpIntent
        if (pathSegments.isEmpty()) {
            execUI(TASK_LAUNCH_ACTIVITY, mLaunchIntent)
        }

    }

    /**
     * Segments are [gas, grade, location]. Example: /gas/regular/pasadena sets grade "regular" and
     * geocodes "pasadena". With two or fewer segments it launches here. With fewer than two
     * segments it also starts a device location fetch.
     */
    private fun launchSRPGas(intent: Intent) {
        val srpIntent = SRPIntent(this)
        srpIntent.setSrpTypeGas()

        val uri = intent.data

        val paths = uri!!.pathSegments
        if (paths.size >= 2) {
            val gasGrade = paths[1]
            srpIntent.setGasGrade(gasGrade)

            if (paths.size > 2) {
                mLocation = paths[2]

                if (mLocation != null) {
                    execBG(TASK_GOOGLE_GEO_LOCATION, srpIntent)
                }
            }
        } else {
            execBG(TASK_GET_LOCATION)
        }

        mLaunchIntent = srpIntent
        if (paths.size <= 2) {
            execUI(TASK_LAUNCH_ACTIVITY, mLaunchIntent)
        }

    }

    /**
     * Works like launchSRPCoupon: the first segment is the location to geocode and the second the
     * menu search term. Filters are cleared first with clearFrom set to true.
     */
    private fun launchSRPMenu(intent: Intent) {

        val srpIntent = SRPIntent(this)
        val clearFrom = true
        srpIntent.clearFilters(clearFrom)

        val uri = intent.data
        val paths = uri!!.pathSegments

        if (paths.size >= 1) {
            mLocation = paths[0]

            if (mLocation != null) {
                execBG(TASK_GOOGLE_GEO_LOCATION, srpIntent)
            }

            if (paths.size >= 2) {
                srpIntent.setMenuSearch(paths[1])
            }
        } else {
            execBG(TASK_GET_LOCATION)
        }

        mLaunchIntent = srpIntent
        if (paths.isEmpty()) {
            execUI(TASK_LAUNCH_ACTIVITY, mLaunchIntent)
        }
    }

    private fun launchSearch(intent: Intent) {
        val uri = intent.data

        val path = uri!!.path

        val searchIntent = SearchIntent(this)
        val paths = uri.pathSegments
        if (paths != null && paths.size > 2) {
            searchIntent.setSearchTerm(paths[1])
        }

        if (path == null || path.startsWith("/business")) {
            launchSearchBusiness(searchIntent)
        } else if (path.startsWith("/restaurant")) {
            launchSearchRestaurant(searchIntent)
        } else if (path.startsWith("/coupon")) {
            launchSearchCoupon()
        } else if (path.startsWith("/gas")) {
            launchSearchGas()
        }
    }

    private fun launchSearchBusiness(launchIntent: SearchIntent) {
        // The business search clears lastSearchTerm, while launchSearchRestaurant sets it to
        // "restaurants".
        srpSession().lastSearchTerm = null

        mLaunchIntent = launchIntent
        execUI(TASK_LAUNCH_ACTIVITY, mLaunchIntent)

    }

    private fun launchSearchCoupon() {
        val launchIntent = CouponSearchIntent(this)

        mLaunchIntent = launchIntent
        execUI(TASK_LAUNCH_ACTIVITY, mLaunchIntent)
    }

    /**
     * Opens the gas-station search screen when no session location is known; otherwise it goes
     * straight to gas-type results. The search term is set only on the search screen's intent.
     */
    private fun launchSearchGas() {

        var launchIntent: Intent
        val searchIntent = SearchIntent(this)
        launchIntent = searchIntent

        val srpIntent = SRPIntent(this)
        srpIntent.setSrpTypeGas()
        searchIntent.setSearchTerm(getString(R.string.gas_stations))

        if (appSession().location != null) {
            launchIntent = srpIntent
        }

        mLaunchIntent = launchIntent

        execUI(TASK_LAUNCH_ACTIVITY, mLaunchIntent)
    }

    private fun launchSearchRestaurant(launchIntent: SearchIntent) {
        srpSession().lastSearchTerm = "restaurants"

        mLaunchIntent = launchIntent
        execUI(TASK_LAUNCH_ACTIVITY, mLaunchIntent)

    }

    /**
     * Matches the path exactly, so "/addreview/" or "/AddReview" launches nothing.
     */
    private fun launchUGC(intent: Intent) {
        val uri = intent.data
        val path = uri!!.path
        if (path != null) {
            when (path) {
                "/addreview" -> launchUGCAddReview()
                "/addphoto" -> launchUGCAddPhoto()
            }
        }

    }

    private fun launchUGCAddPhoto() {

        val launchIntent = UGCSearchIntent(this)
        launchIntent.isUgcFlowAddPhoto(true)

        mLaunchIntent = launchIntent
        execUI(TASK_LAUNCH_ACTIVITY, mLaunchIntent)

    }

    private fun launchUGCAddReview() {
        val uiIntent = UGCSearchIntent(this)
        uiIntent.isUGCFlow(true)

        mLaunchIntent = uiIntent
        execUI(TASK_LAUNCH_ACTIVITY, mLaunchIntent)

    }

    /**
     * Marks the launch as a deep link, so the startActivity override finishes this activity even
     * on API 23. Hosts are compared exactly and case-sensitively; the last three come from string
     * resources. An empty or unknown host falls through to launchDefault, which clears the flag
     * again.
     */
    private fun parseYPScheme(intent: Intent) {
        mAppLaunchedThroughDeepLink = true
        val uri = intent.data
        val host = uri!!.host

        if (!TextUtils.isEmpty(host)) {
            if (HOST_UGC == host) {
                launchUGC(intent)
                return
            } else if (HOST_HISTORY == host) {
                launchHistory()
                return
            } else if (HOST_SRP == host) {
                // Results need a location, either from the deep link or from the session; without
                // one the search screen opens instead.
                if (mLocation != null || appSession().location != null) {
                    launchSRP(intent)
                    return
                } else {
                    launchSearch(intent)
                    return
                }
            } else if (HOST_COUPONS == host) {
                launchSRPCoupon(intent)
                return
            } else if (HOST_MENUS == host) {
                launchSRPMenu(intent)
                return
            } else if (HOST_MIP == host || HOST_CONTRIBUTE == host) {
                launchMIP(intent)
                return
            } else if (HOST_SEARCH == host) {
                launchSearch(intent)
                return
            } else if (HOST_MYBOOK == host || HOST_FAVORITES == host) {
                launchMyBook(intent)
                return
            } else if (HOST_USER == host) {
                launchPublicProfile(intent)
                return
            } else if (HOST_PROFILE == host) {
                launchProfile(intent)
                return
            } else if (HOST_LOCATION == host) {
                launchLocation()
                return
            } else if (resources.getString(R.string.VALUE_OPEN_BOOK_TABLE) == host) {
                launchBookTable()
                return
            } else if (resources.getString(R.string.VALUE_OPEN_ORDER_ONLINE) == host) {
                launchOrderOnline()
                return
            } else if (resources.getString(R.string.VALUE_OPEN_BUY_MOVIE_TICKETS) == host) {
                launchBuyMovieTickets()
                return
            }
        }

        launchDefault(intent)
    }

    /**
     * Fetches the business, sending the access token when the user is signed in, and fills in a
     * missing impression id. It then opens the photo picker with verification skipped. A null
     * business launches nothing. The loading dialog is hidden in finally on every path.
     */
    private fun runTaskBusinessAddPhoto(vararg args: Any?) {

        val ypId = args[0] as String

        val task = BusinessDetailsTask(this, ypId)

        try {

            showLoadingDialog()

            val user = appSession().user
            if (user != null && user.isSignedInToYP) {
                val accessToken = user.accessToken
                task.setAccessToken(accessToken)
            }

            val business = task.execute()

            if (business != null) {
                if (business.impression.impressionId == null) {
                    business.impression.impressionId =
                            AppUtil.generateUniqueAppId(this)
                }

                val launchIntent =
                    PhotoPickerIntent(this, true)
                launchIntent.setBusiness(business)
                launchIntent.skipVerify(true)
                mLaunchIntent = launchIntent
                execUI(TASK_LAUNCH_ACTIVITY, mLaunchIntent)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            hideLoadingDialog()
        }

    }

    /**
     * If the user has not reviewed this business, it opens a new review. Otherwise it queues
     * TASK_DOWNLOAD_REVIEWS to find the user's review for editing. The early return for a null
     * business still runs finally, so the dialog is hidden.
     */
    private fun runTaskBusinessDetails(vararg args: Any?) {

        val ypId = args[0] as String

        val task = BusinessDetailsTask(this, ypId)

        try {

            showLoadingDialog()

            val user = appSession().user
            if (user != null && user.isSignedInToYP) {
                val accessToken = user.accessToken
                task.setAccessToken(accessToken)
            }

            val business = task.execute() ?: return

            if (business.impression.impressionId == null) {
                business.impression.impressionId =
                        AppUtil.generateUniqueAppId(this)
            }

            if (!business.isReviewedByCurrentUser) {

                val launchIntent = WriteReviewIntent(this)
                launchIntent.setThroughDeepLinkToMIPReview(true)
                launchIntent.setBusiness(business)

                mLaunchIntent = launchIntent
                execUI(TASK_LAUNCH_ACTIVITY, mLaunchIntent)

            } else {
                execBG(TASK_DOWNLOAD_REVIEWS, ypId, business)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            hideLoadingDialog()
        }

    }

    /**
     * Sleeps 500 ms before each check of SIGNED_IN_BIT, so the roughly 2000 ms window gives about
     * four checks. On timeout it sets the bit if the user turned out to be signed in. Either way
     * it re-queues TASK_SIGN_IN_BEFORE_LAUNCH with args[0] set to 1, so the next pass does not
     * wait again.
     */
    private fun runTaskDelayForUser() {

        try {

            val endAt = System.currentTimeMillis() + 2000

            while (System.currentTimeMillis() < endAt) {
                Thread.sleep(500)
                if (mUpdatedBitRegister and SIGNED_IN_BIT != 0) {
                    execBG(TASK_SIGN_IN_BEFORE_LAUNCH, 1, mSignInLaunchIntent)
                    return
                }
            }

            if (isUserSignedIn()) {
                mUpdatedBitRegister = mUpdatedBitRegister or SIGNED_IN_BIT
            }

            execBG(TASK_SIGN_IN_BEFORE_LAUNCH, 1, mSignInLaunchIntent)

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Fetches at most 3 reviews. When none belong to the user, nothing launches. Otherwise the
     * review screen opens in edit mode with the found review's body, id, rating (converted with
     * toInt) and its rating attributes mapped against the business.
     */
    private fun runTaskDownloadReviews(vararg args: Any?) {

        val ypId = args[0] as String
        val business = args[1] as Business

        val task = BusinessReviewsTask(this, ypId)
        task.setLimit(3)

        try {

            val response = task.execute()

            val reviewIndex = getReviewIndex(response)

            if (reviewIndex == -1) {
                return
            }

            val launchIntent = WriteReviewIntent(this)
            launchIntent.setBusiness(business)
            launchIntent.setThroughDeepLinkToMIPReview(true)

            if (reviewIndex < response.reviews!!.size) {
                val review = response.reviews!![reviewIndex]!!

                launchIntent.setEditReview(true, review.body, review.id, review.rating.toInt())

                val ratingAttributes = review.ratingAttributes
                if (ratingAttributes != null) {
                    val attributes = ReviewRatingUtils.convertArrayToMap(ratingAttributes)
                    val ratingAttrs = ReviewRatingUtils.getRatingAttributes(business,
                        attributes)
                    launchIntent.setRatingAttributes(ratingAttrs as Array<RatingAttribute>?)
                }
            }

            mLaunchIntent = launchIntent
            execUI(TASK_LAUNCH_ACTIVITY, mLaunchIntent)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Runs only while the session has no location. It uses the helper's last known location when
     * available; if the helper is null or has no fix, it queues TASK_SET_LOCATION_TO_LA.
     */
    private fun runTaskGetLocation() {

        if (appSession().location == null) {

            val helper = googleHelper
            val lastLocation = helper?.getLastLocation()

            if (lastLocation != null) {
                val parsedLocation = GoogleUtil.parseGoogleLocation(this, lastLocation)
                appSession().location = parsedLocation
            } else {
                execBG(TASK_SET_LOCATION_TO_LA)
            }
        }
    }

    /**
     * Geocodes mLocation, marks every non-null result with source 1, and registers as a session
     * listener before storing the first result as the session location. finally launches the
     * intent from args[0] whatever the geocode outcome, so the deep link still opens when
     * geocoding fails or finds nothing.
     */
    private fun runTaskGoogleGeoLocation(vararg args: Any?) {

        val intent = args[0] as Intent

        val task = GoogleGeoTask(this)

        task.setAddress(mLocation)

        try {

            val locations = task.execute()!!

            for (location in locations) {
                if (location != null) {
                    location.source = 1
                }
            }

            if (locations.isNotEmpty()) {
                appSession().addListener(this)
                appSession().location = locations[0]
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            mLaunchIntent = intent
            execUI(TASK_LAUNCH_ACTIVITY, mLaunchIntent)
        }
    }

    /**
     * Starts immediately when no splash was started. While the fade runs it returns, and the
     * animation end listener queues this task again.
     */
    private fun runTaskLaunchActivity() {

        if (mLaunchIntent == null) {
            return
        }

        if (mSplashAnimation != null && !mSplashAnimation!!.hasEnded()) {
            return
        }

        startActivity(mLaunchIntent!!)
    }

    /**
     * Order matters. The listener is added before anything can change the user. Shortcuts need API
     * 25 (N_MR1). The receiver is registered before requestInstallReferrer can broadcast.
     * checkAppLocation runs only when no deep link gave a location.
     */
    private fun runTaskLaunchSetup() {
        appSession().addListener(this)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            setupShortcuts()
        }

        mReceiver = MyBroadcastReceiver()
        val filter = IntentFilter()
        filter.addAction(YPBroadcast.REFERRER_RECEIVED)
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver!!, filter)

        // Before checkLaunchIntent marks the first session, so the store is asked once.
        if (!appSettings().hadASession().get()!!) {
            requestInstallReferrer()
        }

        checkLaunchIntent(mLaunchIntent!!)

        if (mLocation == null) {
            checkAppLocation(mLaunchIntent!!)
        }
    }

    /**
     * Asks the store for the install referrer. One it gives is saved where checkInstallReferrer
     * reads it, and announced to the screens that wait for it (this one, the first-run screens).
     */
    private fun requestInstallReferrer() {
        val context = applicationContext
        val client = InstallReferrerClient.newBuilder(context).build()
        client.startConnection(object : InstallReferrerStateListener {
            override fun onInstallReferrerSetupFinished(responseCode: Int) {
                try {
                    if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                        // Saves the referrer before broadcasting, because the receiver's
                        // checkInstallReferrer reads it from settings, not from the broadcast.
                        appSettings().installReferrer().set(client.installReferrer.installReferrer)
                        YPBroadcast.referrerReceived(context)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // Ends the connection after any response code, so each call uses its client once.
                client.endConnection()
            }

            override fun onInstallReferrerServiceDisconnected() {}
        })
    }

    /**
     * The null check and the assignment run under AppSession.LOCATION_MUTEX, so an existing
     * session location is kept instead of being overwritten.
     */
    private fun runTaskSetLocation(vararg args: Any?) {

        val location = args[0] as Location

        synchronized(AppSession.LOCATION_MUTEX) {
            if (appSession().location == null) {
                appSession().location = location
            }
        }

    }

    /**
     * The fallback when no device location exists. It stores the first geocoded result and marks
     * it source 1, as runTaskGoogleGeoLocation does. An empty or null result throws, and the
     * exception is printed, leaving the location unset.
     */
    private fun runTaskSetLocationToLA() {
        val task = GoogleGeoTask(this)

        task.setAddress("Los Angeles, CA")

        try {

            val locations = task.execute()!!

            appSession().location = locations[0]
            appSession().location!!.fullName = locations[0]?.fullName
            appSession().location!!.latitude = locations[0]?.latitude!!
            appSession().location!!.longitude = locations[0]?.longitude!!
            appSession().location!!.source = 1

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Launches args[1] only once a user exists. If the user had to come from the join flow, it
     * must also be signed in. A null user with a stored access token means the session has not
     * loaded it yet, so this waits through TASK_DELAY_FOR_USER instead of asking to join. args[0]
     * is 1 once that wait has run, and then the join flow is used instead of waiting again.
     */
    private fun runTaskSignInBeforeLaunch(vararg args: Any?) {

        try {
            var user: User? = appSession().user
            // Example: launchProfile passes (0, intent). With no user and a stored token it waits;
            // the wait then passes (1, intent), and only then does the join flow run.
            if (user == null && AccessToken.loadFromAppSettings() != null && (args.isEmpty() || args[0] != 1)) {
                mSignInLaunchIntent = args.getOrNull(1) as Intent?
                execBG(TASK_DELAY_FOR_USER)
                return
            } else if (user == null) {
                user = JoinLandingActivityTask(this).execute()
                if (user == null || !user.isSignedInToYP) {
                    return
                }
            }

            // Without an intent argument nothing launches, even after a user exists.
            if (args.size >= 2) {
                val launchIntent = args[1] as Intent

                mLaunchIntent = launchIntent
                execUI(TASK_LAUNCH_ACTIVITY, mLaunchIntent)
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Uses contains, and the first match wins in the order book table, order online, movie
     * tickets. Unlike launchBookTable and its siblings, it leaves the search term set from the
     * path.
     */
    private fun setIntentParamsBasedOnAction(action: String, intent: SRPIntent) {

        if (action.contains(resources.getString(R.string.VALUE_OPEN_BOOK_TABLE))) {
            intent.setActionBaseBtnClicked("reservations")
            intent.setBackEnabled(true)

            val restaurantFilter = RestaurantFilter()
            val restaurantFilterMask = 0x80
            restaurantFilter.features = restaurantFilter.features or restaurantFilterMask
            intent.setRestaurantSearch(restaurantFilter, "1")
        } else if (action.contains(resources.getString(R.string.VALUE_OPEN_ORDER_ONLINE))) {
            intent.setActionBaseBtnClicked("order_online")
            intent.setBackEnabled(true)

            val restaurantFilter = RestaurantFilter()
            val restaurantFilterMask = 0x100 or 0x60
            restaurantFilter.features = restaurantFilter.features or restaurantFilterMask
            intent.setRestaurantSearch(restaurantFilter, "1")
        } else if (action.contains(resources.getString(R.string.VALUE_OPEN_BUY_MOVIE_TICKETS))) {
            intent.setActionBaseBtnClicked("movie_ticketing")
            intent.setBackEnabled(true)
            intent.setFilterBuyMovieTicket(2)
        }
    }

    private fun setupShortcuts() {
        val shortcutManager = getSystemService(ShortcutManager::class.java)

        //SEARCH FOR A BUSINESS shortcut
        val shortcut1 = ShortcutInfo.Builder(this, "id1")
            .setShortLabel(getString(R.string.compose_shortcut_short_label1))
            .setLongLabel(getString(R.string.compose_shortcut_long_label1))
            .setIcon(Icon.createWithResource(this, R.drawable.ic_app_shortcut_search))
            .setIntent(Intent(Intent.ACTION_VIEW, Uri.parse("yp://search/business")))
            .build()

        //WRITE A REVIEW shortcut
        val shortcut2 = ShortcutInfo.Builder(this, "id2")
            .setShortLabel(getString(R.string.compose_shortcut_short_label2))
            .setLongLabel(getString(R.string.compose_shortcut_long_label2))
            .setIcon(Icon.createWithResource(this, R.drawable.ic_app_shortcut_write_review))
            .setIntent(Intent(Intent.ACTION_VIEW, Uri.parse("yp://ugc/addreview")))
            .build()

        //UPLOAD A PHOTO shortcut
        val shortcut3 = ShortcutInfo.Builder(this, "id3")
            .setShortLabel(getString(R.string.compose_shortcut_short_label3))
            .setLongLabel(getString(R.string.compose_shortcut_long_label3))
            .setIcon(Icon.createWithResource(this, R.drawable.ic_app_shortcut_add_photo))
            .setIntent(Intent(Intent.ACTION_VIEW, Uri.parse("yp://ugc/addphoto")))
            .build()

        shortcutManager.setDynamicShortcuts(Arrays.asList(shortcut1, shortcut2, shortcut3))
    }

    /**
     * Fades the logo linearly from opaque to transparent over 1000 ms, and fillAfter keeps it
     * hidden. Its end listener queues the pending launch.
     */
    private fun startSplashLogoAnimation() {
        mSplashImageView = this.findViewById(R.id.splash_logo_yp)
        mSplashAnimation = AlphaAnimation(1.0f, 0.0f)
        mSplashAnimation!!.duration = 1000
        mSplashAnimation!!.setAnimationListener(splashLogoAnimationListener)
        mSplashAnimation!!.fillAfter = true
        mSplashAnimation!!.interpolator = LinearInterpolator()

        mSplashImageView!!.startAnimation(mSplashAnimation)
    }

    override fun onBackPressed() {
        if (mSplashImageView != null) {
            mSplashImageView!!.animation = null
        }

        super.onBackPressed()
    }

    /**
     * An intent with no data but with extras comes from a push-style launch. Its KEY_OPEN string
     * is parsed as a deep link and becomes the data, and no splash runs then, so the launch is not
     * held back. The KEY_FROM and KEY_CAMPAIGN extras are stored as they are, possibly null. For
     * ACTION_VIEW, a location fetch starts early.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val window = window
        window.setFlags(
            android.view.WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            android.view.WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        )

        setContentView(R.layout.activity_splash)

        mLaunchIntent = intent

        if (mLaunchIntent?.data == null && mLaunchIntent?.extras != null) {

            val sBundle = mLaunchIntent?.extras
            val openStr = sBundle!!.getString(resources.getString(R.string.KEY_OPEN))

            if (!TextUtils.isEmpty(openStr)) {
                val sUri = Uri.parse(openStr)
                val deepLinkUri = DeepLinkParser.parseAndReturnYPMUrl(sUri)

                mLocation = DeepLinkParser.mLocation

                mLaunchIntent?.data = deepLinkUri
            } else {
                startSplashLogoAnimation()
            }

            appSettings().externalAppEntryTracking().set(mLaunchIntent?.extras!!.getString(getString(R.string.KEY_FROM)))

            appSettings().campaignForPushTracking().set(mLaunchIntent!!.extras!!
                .getString(getString(R.string.KEY_CAMPAIGN)))
        } else {
            if (mLaunchIntent?.action == Intent.ACTION_VIEW) {
                execBG(TASK_GET_LOCATION)
            }
            startSplashLogoAnimation()
        }

        execBG(TASK_LAUNCH_SETUP)

        // Requests a fresh installation token; the result is only logged.
        FirebaseInstallations.getInstance().getToken(true).addOnCompleteListener { task ->
            val fbcTokenStatus = if (task.isSuccessful && task.result != null) {
                "Installation auth token received"
            } else {
                "Unable to get Installation auth token"
            }
            android.util.Log.d("FBC token: ", fbcTokenStatus)
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        appSession().removeListener(this)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver!!)
    }

    /**
     * Routes the new intent straight away, without the splash or setup.
     */
    override fun onNewIntent(intentNew: Intent) {
        super.onNewIntent(intentNew)
        setIntent(intentNew)
        checkLaunchIntent(intent)
    }

    /**
     * Only a USER change on the AppSession sets the signed-in bit that runTaskDelayForUser polls.
     */
    override fun onSessionChanged(session: Session, property: String) {
        if (session is AppSession) {
            if (AppSession.USER == property) {
                mUpdatedBitRegister = mUpdatedBitRegister or SIGNED_IN_BIT
            }
        }
    }

    /**
     * Maps task ids to their handlers and passes args on. Unknown ids go to the superclass.
     */
    override fun runTask(task: Int, vararg args: Any?) {
        when (task) {

            TASK_LAUNCH_SETUP -> runTaskLaunchSetup()

            TASK_GET_LOCATION -> runTaskGetLocation()

            TASK_SET_LOCATION -> runTaskSetLocation(*args)

            TASK_SIGN_IN_BEFORE_LAUNCH -> runTaskSignInBeforeLaunch(*args)

            TASK_SET_LOCATION_TO_LA -> runTaskSetLocationToLA()

            TASK_LAUNCH_ACTIVITY -> runTaskLaunchActivity()

            TASK_GOOGLE_GEO_LOCATION -> runTaskGoogleGeoLocation(*args)

            TASK_FINISH -> finish()

            TASK_DELAY_FOR_USER -> runTaskDelayForUser()

            TASK_BUSINESS_DETAILS -> runTaskBusinessDetails(*args)

            TASK_DOWNLOAD_REVIEWS -> runTaskDownloadReviews(*args)

            TASK_BUSINESS_ADDPHOTO -> runTaskBusinessAddPhoto(*args)

            else -> super.runTask(task, *args)
        }

    }

    /**
     * Every launch from this class passes through here. On API 23, a launch that is not a deep
     * link registers this activity with the application instead of finishing. Every other launch
     * queues TASK_FINISH.
     */
    override fun startActivity(intent: Intent) {
        super.startActivity(intent)

        if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.M && !mAppLaunchedThroughDeepLink) {
            (applicationContext as YPApplication).setYPMActivity(this)
        } else {
            execUI(TASK_FINISH)
        }


    }

    /**
     * Rechecks the install referrer when the broadcast arrives after launch. A collection link
     * sets the broadcast intent's data and opens My Book.
     */
    private inner class MyBroadcastReceiver : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {

            val action = intent.action
            if (YPBroadcast.REFERRER_RECEIVED == action) {
                checkInstallReferrer(intent)
            }
        }
    }

    companion object {

        /**
         * The gen-1 host the old screens run in, while it is alive.
         */
        @JvmField
        var manager: YPMHost? = null

        const val VERSION_NAME = "10.8.0"

        private const val HOST_CONTRIBUTE = "contribute"
        private const val HOST_COUPONS = "coupons"
        private const val HOST_FAVORITES = "favorites"
        private const val HOST_HISTORY = "history"
        private const val HOST_LOCATION = "location"
        private const val HOST_MENUS = "menus"
        private const val HOST_MIP = "mip"
        private const val HOST_MYBOOK = "mybook"
        private const val HOST_PROFILE = "profile"
        private const val HOST_SEARCH = "search"
        private const val HOST_SRP = "srp"
        private const val HOST_UGC = "ugc"
        private const val HOST_USER = "user"
        private const val SCHEME_HTTP = "http"
        private const val SCHEME_HTTPS = "https"
        private const val SCHEME_YP = "yp"
        private const val SIGNED_IN_BIT = 1 shl 0

        /**
         * Task ids dispatched by runTask; each value is distinct.
         */
        private const val TASK_BUSINESS_ADDPHOTO = 81

        private const val TASK_BUSINESS_DETAILS = 8

        private const val TASK_DELAY_FOR_USER = 5

        private const val TASK_DOWNLOAD_REVIEWS = 10

        private const val TASK_FINISH = 6

        private const val TASK_GET_LOCATION = 0

        private const val TASK_GOOGLE_GEO_LOCATION = 7

        private const val TASK_LAUNCH_ACTIVITY = 9

        private const val TASK_LAUNCH_SETUP = 11

        private const val TASK_SET_LOCATION = 1

        private const val TASK_SET_LOCATION_TO_LA = 12

        private const val TASK_SIGN_IN_BEFORE_LAUNCH = 4
    }
}
