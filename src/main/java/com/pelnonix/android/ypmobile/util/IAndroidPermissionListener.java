/*
 * Callback pair that reports whether a requested Android permission was granted or denied.
 */
package com.pelnonix.android.ypmobile.util;

public interface IAndroidPermissionListener {


    public void permissionGrantedCallBack();

    public void permissionDeniedCallBack();
}
