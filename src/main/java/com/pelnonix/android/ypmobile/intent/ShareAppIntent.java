/*
 * Explicit intent that starts ShareAppActivity from the given context, with no extras or flags.
 */
package com.pelnonix.android.ypmobile.intent;

import android.content.Context;
import android.content.Intent;

import com.pelnonix.android.ypmobile.ShareAppActivity;

public class ShareAppIntent extends Intent {
	
	public ShareAppIntent(Context context) {
		super(context, ShareAppActivity.class);
	}

}
