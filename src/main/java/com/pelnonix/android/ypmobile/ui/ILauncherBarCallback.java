/*
 * Declares one callback, onSearchButtonPress, taking and returning nothing.
 */
package com.pelnonix.android.ypmobile.ui;

public interface ILauncherBarCallback {
    void onSearchButtonPress();
}
