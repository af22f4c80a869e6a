/*
 * Intent that opens WidgetLocationActivity and carries no extras.
 */
package com.pelnonix.android.ypmobile.intent;

import android.content.Context;
import android.content.Intent;

import com.pelnonix.android.ypmobile.WidgetLocationActivity;

public final class WidgetLocationIntent extends Intent {
	public WidgetLocationIntent(Context context) {
		super(context, WidgetLocationActivity.class);
	}
}
