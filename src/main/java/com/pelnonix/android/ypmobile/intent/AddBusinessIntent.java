/*
 * Intent targeting AddBusinessActivity; its setters store the city and state as string extras
 * under the keys "city" and "state".
 */
package com.pelnonix.android.ypmobile.intent;

import android.content.Context;
import android.content.Intent;

import com.pelnonix.android.ypmobile.AddBusinessActivity;

public final class AddBusinessIntent extends Intent
{
	public AddBusinessIntent(Context context)
	{
		super(context, AddBusinessActivity.class);
	}
	
	public final void setCity(String city)
	{
		putExtra("city", city);
	}
	
	public final void setState(String state)
	{
		putExtra("state", state);
	}
}
