/*
 * Intent for SettingsActivity that carries no extras.
 */
package com.pelnonix.android.ypmobile.intent;

import android.content.Context;
import android.content.Intent;

import com.pelnonix.android.ypmobile.SettingsActivity;

public final class SettingsIntent extends Intent
{
	public SettingsIntent(Context context)
	{
		super(context, SettingsActivity.class);

		// Together, these flags reuse an existing settings instance and finish the activities
		// above it.
		addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	}
}
