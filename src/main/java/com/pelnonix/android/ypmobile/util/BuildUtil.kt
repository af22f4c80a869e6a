package com.pelnonix.android.ypmobile.util

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import com.pelnonix.android.util.AppUtil
import com.pelnonix.android.ypmobile.data.Data

/**
 * Determines build-time features implemented differently for various sources.
 */
object BuildUtil {
    /**
     * @return the source of the current build configuration. 'DAM' for Google Play, 'DAZ' for Amazon.
     */
    @JvmStatic
    val buildSource: String
        get() = Data.appSettings().buildSource().get() ?: "DAM"

    /**
     * Picks the app store intent matching the build source and the installer.
     * @param context the context
     * @param appPackageName the package name we want an intent for
     * @return an intent determined from the build source
     */
    @JvmStatic
    fun getStoreIntent(context: Context, appPackageName: String?): Intent {
        val buildSource = buildSource
        val installerPackageName = context.packageManager.getInstallerPackageName(
                context.packageName)
        // The Amazon store intent wins if either the build source is "DAZ" or that store installed
        // the app; otherwise Play.
        return if ("DAZ" == buildSource || TextUtils.equals("com.amazon.venezia", installerPackageName)) {
            // appPackageName must not be null here or in the Play branch; null throws.
            AppUtil.getAmazonStoreIntent(appPackageName!!)
        } else {
            AppUtil.getPlayStoreIntent(appPackageName!!)
        }
    }
}
