/*
 * Intent for ChangePasswordActivity that carries the UserProfile under the key "profile".
 */
package com.pelnonix.android.ypmobile.intent;

import android.content.Context;
import android.content.Intent;

import com.pelnonix.android.ypmobile.data.UserProfile;
import com.pelnonix.android.ypmobile.me.ChangePasswordActivity;

public final class ChangePasswordIntent extends Intent {
	public ChangePasswordIntent(Context context) {
		super(context, ChangePasswordActivity.class);
	}
	
	public final void setUserProfile(UserProfile userProfile) {
		putExtra("profile", userProfile);
	}
}
