/*
 * Intent for SignInAddNameActivity that carries the User under the key "user".
 */
package com.pelnonix.android.ypmobile.intent;

import android.content.Context;
import android.content.Intent;

import com.pelnonix.android.ypmobile.SignInAddNameActivity;
import com.pelnonix.android.ypmobile.data.User;

public final class SignInAddNameIntent extends Intent
{
	public SignInAddNameIntent(Context context)
	{
		super(context, SignInAddNameActivity.class);
	}
	
	public final void setUser(User user)
	{
		putExtra("user", user);
	}
}
