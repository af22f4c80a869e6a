/*
 * Single callback that receives two enable flags at once, one for each sign-in method.
 */
package com.pelnonix.android.ypmobile.listeners;

public interface SignInEnableListener {

    void onSignInEnabled(boolean isEnabledSignInFacebook, boolean isEnabledSignInEmail);

}
