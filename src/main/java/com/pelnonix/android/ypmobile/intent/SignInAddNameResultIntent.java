/*
 * Intent with no target component that only carries a UserProfile extra under the key "profile".
 */
package com.pelnonix.android.ypmobile.intent;

import android.content.Intent;

import com.pelnonix.android.ypmobile.data.UserProfile;

public class SignInAddNameResultIntent extends Intent {

    public void setUserProfile(UserProfile userProfile) {
        putExtra("profile", userProfile);
    }
}
