/*
 * Drives one Activity's Google sign-in, location settings check and fused location updates. The
 * init block builds the sign-in client, the location client with its callback, and the location
 * request, and the public methods rely on those fields. For location, checkLocationSettings leads
 * to startLocationUpdates. The callback then stores the first non-null fix in the app session and
 * passes it through onLocationChanged to the listener held in the companion object before stopping
 * updates. Sign-in starts in loginToGoogle, and its result Intent comes back through
 * handleSignInResult.
 */
package com.pelnonix.android.libhelper.google

import android.app.Activity
import android.content.Intent
import android.content.IntentSender
import android.content.res.Resources
import android.location.Location
import android.net.Uri

import androidx.core.app.ShareCompat.IntentBuilder

import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.GoogleSignInResult
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.common.api.Scope
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationListener
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.google.android.gms.location.SettingsClient
import com.google.android.gms.tasks.Task
import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.util.ToastUtil

/**
 * The [GoogleHelper] class provides all facilities related to our app integration with Google.
 * This will provide support for login, sharing and location updates
 * */

class GoogleHelper(private val mActivity: Activity) : LocationListener {
    private var mGoogleSignInClient: GoogleSignInClient? = null
    private val mResources: Resources = mActivity.resources
    private var mLocationRequest: LocationRequest? = null
    private var mLocationCallback: LocationCallback? = null
    private var mBuilder: LocationSettingsRequest.Builder? = null
    @JvmField
    var isLocationPermissionOrSettingDenied = false
    private var mFusedLocationProviderClient: FusedLocationProviderClient? = null


    @Synchronized
    private fun buildFusedLocationProviderClient() {
        mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(mActivity)
        // Works one shot at a time. The first result with a non-null lastLocation is saved and
        // forwarded, then updates are removed, so each startLocationUpdates delivers at most one
        // fix. Results without a location leave updates running.
        mLocationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                if (locationResult.lastLocation != null) {
                    Data.appSession().lastDeviceLocation = locationResult.lastLocation
                    onLocationChanged(locationResult.lastLocation!!)
                    removeLocationUpdates()
                }
            }
        }
    }

    /**
     * On success the listener is called even when signInAccount is null, but the greeting toast
     * appears only for a non-null account. On failure the listener receives the localized error
     * text.
     */
    private fun handleSignInResult(
        result: GoogleSignInResult, loginListener: IGoogleLoginListener
    ) {
        if (result.isSuccess) {
            val acct = result.signInAccount
            loginListener.onGoogleLoginSuccess(acct)
            if (acct != null) {
                ToastUtil(mActivity).showCustomMessage(
                    String.format(
                        mResources.getString(R.string.login_google_logged_in_as),
                        acct.displayName
                    ), 1500
                )
            }
        } else {
            loginListener.onGoogleLoginError(mResources.getString(R.string.login_google_error))
            ToastUtil(mActivity).showCustomMessage(
                mResources.getString(R.string.login_google_login_fail),
                1500
            )
        }
    }

    /**
    * [buildGoogleSignInClient] to build Google Sign in options
     * */
    private fun buildGoogleSignInClient() {
        // One server client id resource serves both the server auth code and the ID token request.
        val googleSignInOptions: GoogleSignInOptions =
            GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestScopes(Scope("https://www.googleapis.com/auth/plus.me"))
                .requestServerAuthCode(mResources.getString(R.string.google_server_client_id))
                .requestIdToken(mResources.getString(R.string.google_server_client_id))
                .requestEmail().build()
        mGoogleSignInClient = GoogleSignIn.getClient(mActivity, googleSignInOptions)
    }

    /**
     * [buildLocationSettingsRequest] to build Location Settings Request
     * */
    private fun buildLocationSettingsRequest() {
        // Asks for updates every 50,000 ms, never faster than 10,000 ms, and only after at least
        // 25 m of movement. The builder wraps this request so checkLocationSettings can test it
        // against the device settings.
        mLocationRequest = LocationRequest()
        mLocationRequest!!.interval = 50000
        mLocationRequest!!.smallestDisplacement = 25f
        mLocationRequest!!.priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
        mLocationRequest!!.fastestInterval = (10 * 1000).toLong()
        mBuilder = LocationSettingsRequest.Builder()
        mBuilder!!.addLocationRequest(mLocationRequest!!)
        mBuilder!!.setAlwaysShow(true)
    }

    /**
     * [checkLocationPermission] helps us check Location Permissions
     * */
    private fun checkLocationPermission(): Boolean {
        return AndroidPermissionManager.isLocationPermissionGranted(mActivity)
    }

    /**
     * [checkLocationSettings] to check Location Settings
     * */
    fun checkLocationSettings(activity: Activity) {
        val client: SettingsClient = LocationServices.getSettingsClient(activity)
        val task: Task<LocationSettingsResponse> =
            client.checkLocationSettings(mBuilder!!.build())
        // Settings that already fit the request start updates here. RESOLUTION_REQUIRED instead
        // opens the settings resolution with code 9003, so its outcome reaches the activity's
        // result callback and updates are not started. Other status codes start nothing.
        task.addOnCompleteListener(activity) { task ->
            try {
                task.getResult(ApiException::class.java)
                startLocationUpdates()
            } catch (exception: ApiException) {
                when (exception.statusCode) {
                    LocationSettingsStatusCodes.RESOLUTION_REQUIRED ->
                        try {
                            val rae: ResolvableApiException =
                                exception as ResolvableApiException
                            rae.startResolutionForResult(
                                activity,
                                9003
                            )
                        } catch (ignored: IntentSender.SendIntentException) {
                        } catch (e: ClassCastException) {
                        }
                }
            }
        }
    }

    /**
     * [getLastLocation] to get the last known device location
     * */
    fun getLastLocation(): Location? {
        // Returns the stored session location at once, while the lookup finishes later. Example: a
        // first call with no earlier fix returns null, and the listener gets the location
        // afterwards if one exists. Without location permission, no lookup is made.
        if (checkLocationPermission()) {
            mFusedLocationProviderClient!!.lastLocation.addOnSuccessListener(
                mActivity
            ) { location ->
                if (location != null) {
                    Data.appSession().lastDeviceLocation = location
                    onLocationChanged(location)
                }
            }.addOnFailureListener(mActivity) { it.printStackTrace() }
        }
        return Data.appSession().lastDeviceLocation
    }

    /**
     * If data is null, the listener is never called.
     */
    fun handleSignInResult(data: Intent?, loginListener: IGoogleLoginListener) {
        data?.let {
            handleSignInResult(
                Auth.GoogleSignInApi.getSignInResultFromIntent(data),
                loginListener
            )
        }
    }

    /**
     * [loginToGoogle] starts the Google sign-in flow
     * */
    fun loginToGoogle(activity: Activity) {
        // Uses request code 9001. The Intent delivered to the activity's result callback is what
        // handleSignInResult(Intent?, ...) reads.
        activity.startActivityForResult(
            mGoogleSignInClient!!.signInIntent,
            9001
        )
    }

    fun logoutFromGoogle(activity: Activity) {
        mGoogleSignInClient!!.signOut().addOnCompleteListener(activity) { task ->
            if (task.isSuccessful) ToastUtil(mActivity).showCustomMessage(
                mResources.getString(R.string.login_google_signout_successful),
                1500
            ) else ToastUtil(mActivity).showCustomMessage(
                mResources.getString(R.string.login_google_signout_fail), 1500
            )
        }
    }

    /**
     * [onLocationChanged] to detect location changes
     * */
    override fun onLocationChanged(location: Location) {
        // The listener lives in the companion object and is shared by every instance, so the one
        // set last receives all updates. With none set, the location is dropped.
        sLocationListener?.onGoogleLocationUpdate(location)
    }

    /**
     * [removeLocationUpdates] to remove Location Updates
     * */
    fun removeLocationUpdates() {
        mFusedLocationProviderClient!!.removeLocationUpdates(mLocationCallback!!)
    }

    /**
     * [revokeAccess]to revoke Access from Google
     * */
    fun revokeAccess(activity: Activity) {
        mGoogleSignInClient!!.revokeAccess().addOnCompleteListener(activity) {
        }
    }

    /**
     * [setGoogleLocationListener] to set Location Listener
     * */
    fun setGoogleLocationListener(locationListener: IGoogleLocationListener?) {
        sLocationListener = locationListener
    }

    /**
     * [startLocationUpdates] to start Location Updates
     * */
    fun startLocationUpdates() {
        // A null looper makes the client deliver on the calling thread's looper, so this must run
        // on a thread that has one.
        mFusedLocationProviderClient!!.requestLocationUpdates(
            mLocationRequest!!,
            mLocationCallback!!,
            null
        )
    }

    companion object {
        private var sLocationListener: IGoogleLocationListener? = null

        /**
         * [shareLinkOnGoogle] allows us to share our
         * content on our Google account
         * */
        @JvmStatic
        fun shareLinkOnGoogle(activity: Activity, linkToFile: String?, message: String?) {
            // Sends plain text plus a stream Uri parsed from linkToFile, limited by setPackage to
            // one fixed package. If that app is absent, startActivityForResult throws
            // ActivityNotFoundException.
            val shareIntent = IntentBuilder.from(activity)
                .setType(
                    "text/plain"
                )
                .setText(message)
                .setStream(Uri.parse(linkToFile))
                .intent
                .setPackage("com.google.android.apps.plus")
            activity.startActivityForResult(
                shareIntent,
                9002
            )
        }
    }

    /**
     * Runs after the property initializers above it, so mResources is set when the sign-in client
     * reads string resources. Moving this block higher would leave it unset at that point.
     */
    init {
        buildGoogleSignInClient()
        buildFusedLocationProviderClient()
        buildLocationSettingsRequest()
    }
}
