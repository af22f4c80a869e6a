/*
 * Intent that opens SocialOptInActivity and carries no extras.
 */
package com.pelnonix.android.ypmobile.intent;

import android.content.Context;
import android.content.Intent;

import com.pelnonix.android.ypmobile.SocialOptInActivity;

public final class OptInIntent extends Intent
{
	public OptInIntent(Context context)
	{
		super(context, SocialOptInActivity.class);
	}
}
