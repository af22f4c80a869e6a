/*
 * Callback receiving a Facebook AccessToken on login success, or an error message.
 */
package com.pelnonix.android.libhelper.facebook;

import com.facebook.AccessToken;

public interface IFBLoginListener {
    void onFBLoginSuccess(AccessToken accessToken);
    void onFBLoginError(String message);
}
