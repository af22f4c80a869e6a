/*
 * Explicit intent that starts MyBookOnboardingActivity from the given context, with no extras or
 * flags.
 */
package com.pelnonix.android.ypmobile.intent;

import android.content.Context;
import android.content.Intent;

import com.pelnonix.android.ypmobile.mystuff.mybook.MyBookOnboardingActivity;

public class MyBookOnboardingIntent extends Intent {
	public MyBookOnboardingIntent(Context context) {
		super(context, MyBookOnboardingActivity.class);
	}
}
