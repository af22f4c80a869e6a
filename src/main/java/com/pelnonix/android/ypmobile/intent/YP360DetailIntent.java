/*
 * Intent for YP360DetailActivity that carries the Business under the key "business".
 */
package com.pelnonix.android.ypmobile.intent;

import android.content.Context;
import android.content.Intent;

import com.pelnonix.android.ypmobile.YP360DetailActivity;
import com.pelnonix.android.ypmobile.data.Business;

public final class YP360DetailIntent extends Intent
{
	public YP360DetailIntent(Context context)
	{
		super(context, YP360DetailActivity.class);
	}
	
	public final void setBusiness(Business business)
	{
		putExtra("business", business);
	}
}
