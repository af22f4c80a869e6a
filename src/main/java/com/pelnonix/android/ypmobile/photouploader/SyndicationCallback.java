/*
 * Callback with one untyped result; implementers must cast the Object themselves.
 */
package com.pelnonix.android.ypmobile.photouploader;

public interface SyndicationCallback {
    public void onCallback(Object result);
}
