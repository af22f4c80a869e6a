/*
 * Intent for VideoDetailActivity that carries the Business under the key "business".
 */
package com.pelnonix.android.ypmobile.intent;

import android.content.Context;
import android.content.Intent;

import com.pelnonix.android.ypmobile.VideoDetailActivity;
import com.pelnonix.android.ypmobile.data.Business;

public final class VideoDetailIntent extends Intent
{
	public VideoDetailIntent(Context context)
	{
		super(context, VideoDetailActivity.class);
	}
	
	public final void setBusiness(Business business)
	{
		putExtra("business", business);
	}
}
