/*
 * Callback receiving the GoogleSignInAccount on sign-in success, or an error message on failure.
 */
package com.pelnonix.android.libhelper.google;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public interface IGoogleLoginListener {
    void onGoogleLoginSuccess(GoogleSignInAccount googleSignInAccount);
    void onGoogleLoginError(String message);
}
