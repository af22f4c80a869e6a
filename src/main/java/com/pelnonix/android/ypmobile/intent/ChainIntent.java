package com.pelnonix.android.ypmobile.intent;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import com.pelnonix.android.app.ChainActivity;

public final class ChainIntent extends Intent
{
	public ChainIntent(Context context)
	{
		super(context, ChainActivity.class);
	}

	/**
	 * Appends to the "intents" array, keeping earlier entries in order. With two stored, a third
	 * call builds a length-3 array and puts the new intent at index 2.
	 */
	public final void addIntent(Intent viewIntent)
	{
		Parcelable[] intents = getParcelableArrayExtra("intents");
		
		if (intents == null)
		{
			// there is nothing in the old extra
			intents = new Intent[] { viewIntent };
		}
		else
		{
			// copy the old extra
			Intent[] newIntents = new Intent[intents.length + 1];
			System.arraycopy(intents, 0, newIntents, 0, intents.length);
			
			// add the new intent to the new array
			intents = newIntents;
			intents[intents.length - 1] = viewIntent;
		}
		
		putExtra("intents", intents);
	}
}
