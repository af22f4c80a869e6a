/*
 * Callback told whether an Android permission was granted or denied.
 */
package com.pelnonix.android.libhelper.google;

public interface IAndroidPermissionListener {
    void onAndroidPermissionDenied();
    void onAndroidPermissionGranted();
}
