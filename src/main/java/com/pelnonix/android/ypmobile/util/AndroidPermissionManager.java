/*
 * Checks Android runtime permissions for location, contacts, camera and storage, and asks the user
 * for any that are missing. Each check returns true below API 23. From API 23 it returns true only
 * when every permission it covers is already granted; otherwise it starts a request with its own
 * request code and returns false. The static isPermissionDialogInForeground flag is set when a
 * request starts, and while it is set the checks return false without asking; nothing in this
 * class clears it.
 */
package com.pelnonix.android.ypmobile.util;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

public class AndroidPermissionManager {
    public static IAndroidPermissionListener permissionListener = null;
    public static boolean isPermissionDialogInForeground = false;

    /**
     * Adds the permission to the request list when it is not granted (checkSelfPermission is not
     * 0, and 0 is PERMISSION_GRANTED). Returns false only for a missing permission with no
     * rationale to show; a granted permission, or a missing one with a rationale, returns true.
     */
    private static boolean addPermission(List<String> permissionsList, String permission, Activity activity) {
        if (activity.checkSelfPermission(permission) != 0) {
            permissionsList.add(permission);
            if (!activity.shouldShowRequestPermissionRationale(permission)) {
                return false;
            }
        }
        return true;
    }

    public static boolean isLocationPermissionGranted(Context ctx) {
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        }
        if (ctx.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") == 0 && ctx.checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION") == 0) {
            return true;
        }
        return false;
    }

    public static boolean isLocationPermissionDenied(Context ctx) {
        // Both permissions must be explicitly denied (-1, PERMISSION_DENIED); if either location
        // permission is granted this returns false, and below API 23 it always returns false.
        if (Build.VERSION.SDK_INT >= 23 && ctx.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") == -1 && ctx.checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION") == -1) {
            return true;
        }
        return false;
    }

    public static boolean isLocationPermissionEnabled(Activity activity) {
        boolean isEnabled;
        permissionListener = null;
        if (Build.VERSION.SDK_INT < 23) {
            isEnabled = true;
        } else {
            isEnabled = false;
        }
        if (Build.VERSION.SDK_INT < 23 || isPermissionDialogInForeground) {
            return isEnabled;
        }
        List<String> permissionsList = new ArrayList();
        // isEnabled can be true here while a permission is still missing, in the rationale case.
        // Any missing permission makes the list non-empty, though, and the method then returns
        // false, so true comes back only when both are granted.
        isEnabled = addPermission(permissionsList, "android.permission.ACCESS_FINE_LOCATION", activity) && true;
        if (!addPermission(permissionsList, "android.permission.ACCESS_COARSE_LOCATION", activity)) {
            isEnabled = false;
        }
        if (permissionsList.size() <= 0) {
            return isEnabled;
        }
        isPermissionDialogInForeground = true;
        // Request code 4 marks the location request in the activity's permission result callback;
        // contacts use 3, camera 1 and storage 5.
        activity.requestPermissions(permissionsList.toArray(new String[permissionsList.size()]), 4);
        return false;
    }

    public static boolean isContactPermissionEnabled(Activity activity) {
        boolean isEnabled;
        if (Build.VERSION.SDK_INT < 23) {
            isEnabled = true;
        } else {
            isEnabled = false;
        }
        if (Build.VERSION.SDK_INT < 23 || isPermissionDialogInForeground) {
            return isEnabled;
        }
        List<String> permissionsList = new ArrayList();
        isEnabled = addPermission(permissionsList, "android.permission.WRITE_CONTACTS", activity) && true;
        if (permissionsList.size() <= 0) {
            return isEnabled;
        }
        isPermissionDialogInForeground = true;
        activity.requestPermissions(permissionsList.toArray(new String[permissionsList.size()]), 3);
        return false;
    }

    public static boolean isCameraPermissionEnabled(Activity activity) {
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        }
        if (isPermissionDialogInForeground) {
            return false;
        }
        List<String> permissionsList = new ArrayList();
        boolean isEnabled = addPermission(permissionsList, "android.permission.CAMERA", activity) && true;
        // The camera check also covers external-storage writes; any that are missing are requested
        // together in one dialog.
        if (!addPermission(permissionsList, "android.permission.WRITE_EXTERNAL_STORAGE", activity)) {
            isEnabled = false;
        }
        if (permissionsList.size() <= 0) {
            return isEnabled;
        }
        isPermissionDialogInForeground = true;
        activity.requestPermissions(permissionsList.toArray(new String[permissionsList.size()]), 1);
        return false;
    }

    public static boolean isReadExternalStorageEnabled(Activity activity) {
        boolean isEnabled;
        if (Build.VERSION.SDK_INT < 23) {
            isEnabled = true;
        } else {
            isEnabled = false;
        }
        if (Build.VERSION.SDK_INT < 23 || isPermissionDialogInForeground) {
            return isEnabled;
        }
        List<String> permissionsList = new ArrayList();
        isEnabled = addPermission(permissionsList, "android.permission.READ_EXTERNAL_STORAGE", activity) && true;
        if (permissionsList.size() <= 0) {
            return isEnabled;
        }
        isPermissionDialogInForeground = true;
        activity.requestPermissions(permissionsList.toArray(new String[permissionsList.size()]), 5);
        return false;
    }
}
