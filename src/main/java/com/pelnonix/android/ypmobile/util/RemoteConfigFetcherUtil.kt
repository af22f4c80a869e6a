/*
 * Fetches Firebase Remote Config values and copies the review keyword test value, the privacy
 * policy dialog's valid-from and valid-to strings and its enabled flag into app settings. Each
 * copy also resets the user's seen-privacy-policy-dialog flag. The constructor applies fetch
 * settings and XML defaults, then calls fetchRemoteConfig. That method starts fetchAndActivate,
 * whose listener copies values only when activation reports a change. Separately, when the stored
 * app version code is lower than the installed one, it saves the new code and starts a plain fetch
 * whose listener copies the values currently active.
 */
package com.pelnonix.android.ypmobile.util

import android.app.Activity
import android.os.Build
import android.util.Log
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.data.Data

class RemoteConfigFetcherUtil(private val activity: Activity) {

    private var mFirebaseRemoteConfig: FirebaseRemoteConfig? = FirebaseRemoteConfig.getInstance()
    /**
     * Minimum fetch interval, passed to the builder in seconds, so 5000 means about 83 minutes;
     * fetch requests within that window are answered from Firebase's cache instead of the server.
     */
    private val REMOTE_CONFIG_FETCH_INTERVAL = 5000

    init {
        val settings = FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(REMOTE_CONFIG_FETCH_INTERVAL.toLong())
                .build()

        // Both setters are asynchronous, and fetchRemoteConfig runs without waiting for them, so
        // the first fetch may start before the interval and defaults are applied.
        mFirebaseRemoteConfig!!.setConfigSettingsAsync(settings)
        mFirebaseRemoteConfig!!.setDefaultsAsync(R.xml.remote_config_defaults)

        fetchRemoteConfig()
    }

    private fun fetchRemoteConfig() {

        // The listener is registered with the activity, so Firebase drops it when the activity
        // stops, and values that arrive after that are not copied.
        val task = mFirebaseRemoteConfig?.fetchAndActivate()!!
        task.addOnCompleteListener(activity) { task ->
            if (task.isSuccessful) {
                val updated = task.result
                // The result is true only when newly fetched values were activated. When the
                // active config already matched, nothing below runs and the seen-dialog flag keeps
                // its value.
                if (updated == true) {
                    val displayReviewsValue = mFirebaseRemoteConfig!!.getString("display_review_keywords")
                    // If display_review_keywords is not an integer, it is logged and skipped, and
                    // the settings below are still saved.
                    try {
                        saveReviewKeywordTest(displayReviewsValue)
                        Data.appSettings().privacyPolicyFromDate().set(mFirebaseRemoteConfig!!.getString("ypm_enable_privacy_policy_dialog_valid_from"))
                        Data.appSettings().privacyPolicyToDate().set(mFirebaseRemoteConfig!!.getString("ypm_enable_privacy_policy_dialog_valid_to"))
                        Data.appSettings().privacyPolicyIsEnabled().set(mFirebaseRemoteConfig!!.getBoolean("privacy_policy_is_enabled"))
                        // Cleared on every copy, so a user who dismissed the dialog can see it
                        // again under the new dates.
                        Data.userSettings().isUserSeenPrivacyPolicyDialog().set(false)
                        Log.d("FBC Config", displayReviewsValue)


                        // Read back from settings only for the debug log on the next line.
                        val date2_From = Data.appSettings().privacyPolicyFromDate().get()
                        val date2_To = Data.appSettings().privacyPolicyToDate().get()
                        Log.d("###DATE2", "$date2_From : $date2_To")
                    } catch (e: NumberFormatException) {
                        //if it isn't a number
                    }

                }
            }
        }

        // Runs right after the listener above is registered, without waiting for it. For example,
        // stored 41 and installed 42 stores 42 and starts the extra fetch; equal codes skip it.
        val lastInstalledAppVersionCode = Data.appSettings().appVersion().get()
        val currentAppVersionCode = appVersionCode

        if (lastInstalledAppVersionCode < currentAppVersionCode) {
            /* App got Updated */
            Data.appSettings().appVersion().set(currentAppVersionCode)
            // fetch() alone does not activate what it downloads, so the getters in this listener
            // return the values active at that time.
            mFirebaseRemoteConfig!!.fetch()
                    .addOnCompleteListener(activity) { task ->
                        if (task.isSuccessful) {
                            val updated = task.result
                            val displayReviewsValue = mFirebaseRemoteConfig!!.getString("display_review_keywords")
                            try {
                                saveReviewKeywordTest(displayReviewsValue)
                                Data.appSettings().privacyPolicyFromDate().set(mFirebaseRemoteConfig!!.getString("ypm_enable_privacy_policy_dialog_valid_from"))
                                Data.appSettings().privacyPolicyToDate().set(mFirebaseRemoteConfig!!.getString("ypm_enable_privacy_policy_dialog_valid_to"))
                                Data.appSettings().privacyPolicyIsEnabled().set(mFirebaseRemoteConfig!!.getBoolean("privacy_policy_is_enabled"))
                                Data.userSettings().isUserSeenPrivacyPolicyDialog().set(false)

                                Log.d("FBC Config", displayReviewsValue)

                                val date3_From = Data.appSettings().privacyPolicyFromDate().get()
                                val date3_To = Data.appSettings().privacyPolicyToDate().get()
                                Log.d("###DATE3", "$date3_From : $date3_To")
                            } catch (e: NumberFormatException) {
                                //if it isn't a number
                            }
                        } else {
                            Log.d("FBC Config", "failed")
                        }
                    }
        }
    }

    /**
     * Saves display_review_keywords when it is an integer. Any other value is logged and skipped.
     */
    private fun saveReviewKeywordTest(displayReviewsValue: String) {
        // For example, "12" is stored as 12, while "abc" or an empty string gives null and is only
        // logged, so the saved value keeps its previous setting.
        val reviewKeywordValue = displayReviewsValue.toIntOrNull()
        if (reviewKeywordValue != null) {
            Data.appSettings().reviewKeywordAttributionTest().set(reviewKeywordValue)
        } else {
            Log.w("FBC Config", "display_review_keywords is not an integer: $displayReviewsValue")
        }
    }

    /**
     * Read from the package manager on each access: longVersionCode on API 28 and later, and the
     * int versionCode widened to Long before that.
     */
    private val appVersionCode: Long
        get() {
            val pInfo = activity.packageManager.getPackageInfo(activity.packageName, 0)
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                pInfo.longVersionCode
            } else {
                pInfo.versionCode.toLong()
            }
        }

    companion object
}
