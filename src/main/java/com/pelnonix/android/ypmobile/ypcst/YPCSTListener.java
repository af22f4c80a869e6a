/*
 * Receives whether a tracking call succeeded and its URL.
 */
package com.pelnonix.android.ypmobile.ypcst;

public interface YPCSTListener {
    public void onYPCSTCompleted(boolean success, String url);
}
