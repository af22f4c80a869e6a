/*
 * Intent for BPPMoreInfoActivity that carries the Business under the key "business".
 */
package com.pelnonix.android.ypmobile.intent;

import android.content.Context;
import android.content.Intent;

import com.pelnonix.android.ypmobile.bpp.BPPMoreInfoActivity;
import com.pelnonix.android.ypmobile.data.Business;

public final class BPPMoreInfoIntent extends Intent
{
	public BPPMoreInfoIntent(Context context)
	{
		super(context, BPPMoreInfoActivity.class);
		// If the activity is already in the task, the activities above it are finished and it is
		// brought to the top.
		addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	}
	
	public final void setBusiness(Business business)
	{
		putExtra("business", business);
	}
}
