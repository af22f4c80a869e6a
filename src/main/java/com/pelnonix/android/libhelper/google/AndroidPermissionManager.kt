/*
 * Asks for Android runtime permissions for an Activity and reports whether they are already held.
 * Each request method gathers the permissions still missing through addPermission. If any are
 * missing, it raises the shared isPermissionDialogInForeground flag, calls
 * Activity.requestPermissions with its own request code and returns false. With nothing missing it
 * returns true. While the flag is up, the request methods return false straight away, so only one
 * dialog is asked for at a time.
 */
package com.pelnonix.android.libhelper.google

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager

import androidx.core.content.ContextCompat

import java.util.ArrayList

/**
 * This [AndroidPermissionManager] class helps to ask the user for permissions
 * in runtime.
 */

object AndroidPermissionManager {
    /**
     * Set to true just before each dialog request, and nothing in this object sets it back to
     * false, so other code must clear it after the result or later requests keep returning false.
     */
    @JvmField
    var isPermissionDialogInForeground = false
    /**
     * Assigned only by isNotificationPermissionEnabled and requestLocationPermission, which cast
     * the passed Activity to this type.
     */
    @JvmField
    var permissionListener: IAndroidPermissionListener? = null

    /**
     * Adds permission to the list only when it is not granted. It returns true when granted,
     * otherwise the rationale flag, but every caller here ignores that and checks only whether the
     * list grew.
     */
    private fun addPermission(
        permissionList: MutableList<String>,
        permission: String,
        activity: Activity
    ): Boolean {

        if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            permissionList.add(permission)
            return activity.shouldShowRequestPermissionRationale(permission)
        }
        return true
    }

    @JvmStatic
    fun isCameraPermissionEnabled(activity: Activity): Boolean {
        if (!isPermissionDialogInForeground) {
            val permissionList = ArrayList<String>()
            addPermission(permissionList, Manifest.permission.CAMERA, activity)
            // Example: on API 30 with the camera granted and storage not, the list becomes
            // [WRITE_EXTERNAL_STORAGE], the dialog uses code 1 and the method returns false. Above
            // API 32 only the camera is checked.
            if (android.os.Build.VERSION.SDK_INT <= 32)
                addPermission(
                    permissionList,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    activity
                )
            if (permissionList.isNotEmpty()) {
                isPermissionDialogInForeground = true
                activity.requestPermissions(
                    permissionList.toTypedArray(),
                    1
                )
                return false
            } else
                return true
        } else
            return false
    }

    @JvmStatic
    fun isContactPermissionEnabled(activity: Activity): Boolean {
        if (!isPermissionDialogInForeground) {
            val permissionList = ArrayList<String>()
            addPermission(permissionList, Manifest.permission.WRITE_CONTACTS, activity)
            if (permissionList.isNotEmpty()) {
                isPermissionDialogInForeground = true
                activity.requestPermissions(
                    permissionList.toTypedArray(),
                    3
                )
                return false
            } else
                return true
        } else
            return false
    }

    /**
     * Checks only, with no dialog and no guard flag. It needs both fine and coarse location, so
     * holding coarse alone gives false.
     */
    @JvmStatic
    fun isLocationPermissionGranted(context: Context): Boolean {
        return (context.checkSelfPermission(
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED) && (context.checkSelfPermission(
            Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED)
    }

    @JvmStatic
    fun isNotificationPermissionEnabled(activity: Activity): Boolean {
        // Below API 33 no notification permission is requested, and the method returns true
        // without touching the listener or the flag.
        if (android.os.Build.VERSION.SDK_INT >= 33) {
            // Throws ClassCastException for an activity not implementing
            // IAndroidPermissionListener, even when the flag then makes the method return false.
            permissionListener = activity as IAndroidPermissionListener
            if (!isPermissionDialogInForeground) {
                val permissionList = ArrayList<String>()
                if (ContextCompat.checkSelfPermission(
                        activity,
                        Manifest.permission.POST_NOTIFICATIONS
                    ) == PackageManager.PERMISSION_DENIED
                ) {
                    addPermission(
                        permissionList,
                        Manifest.permission.POST_NOTIFICATIONS,
                        activity
                    )
                }
                if (permissionList.isNotEmpty()) {
                    isPermissionDialogInForeground = true
                    activity.requestPermissions(
                        permissionList.toTypedArray(),
                        7
                    )
                    return false
                }
                return true
            }
            return false
        }
        return true
    }

    @JvmStatic
    fun isReadExternalStorageEnabled(activity: Activity): Boolean {
        if (!isPermissionDialogInForeground) {
            val permissionList = ArrayList<String>()
            // On API 32 and below, READ_EXTERNAL_STORAGE is added inside the branch and
            // WRITE_EXTERNAL_STORAGE is the chosen value. Newer releases ask for READ_MEDIA_IMAGES
            // alone.
            val storagePermission = when {
                android.os.Build.VERSION.SDK_INT <= 32 -> {
                    addPermission(
                        permissionList,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        activity
                    )
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                }
                else -> Manifest.permission.READ_MEDIA_IMAGES
            }
            addPermission(permissionList, storagePermission, activity)
            if (permissionList.isNotEmpty()) {
                isPermissionDialogInForeground = true
                activity.requestPermissions(
                    permissionList.toTypedArray(),
                    5
                )
                return false
            } else
                return true
        } else
            return false
    }

    @JvmStatic
    fun requestLocationPermission(activity: Activity): Boolean {
        // Replaced before the guard check, so it changes even when no dialog follows.
        permissionListener = activity as IAndroidPermissionListener
        if (!isPermissionDialogInForeground) {
            val permissionList = ArrayList<String>()
            addPermission(
                permissionList,
                Manifest.permission.ACCESS_FINE_LOCATION, activity
            )
            addPermission(
                permissionList,
                Manifest.permission.ACCESS_COARSE_LOCATION, activity
            )
            if (permissionList.isNotEmpty()) {
                isPermissionDialogInForeground = true
                activity.requestPermissions(
                    permissionList.toTypedArray(),
                    4
                )
                return false
            } else
                return true
        } else
            return false
    }
}
