/*
 * Callback told whether a Facebook share succeeded, with a message on failure.
 */
package com.pelnonix.android.libhelper.facebook;

public interface IFBShareListener {
    void OnFBShareSuccessful();

    void OnFBShareFailed(String message);
}
