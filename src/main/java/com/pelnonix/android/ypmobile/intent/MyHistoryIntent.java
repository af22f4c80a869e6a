/*
 * Intent for HistoryAllBusinessActivity that carries a MyHistoryActivitiesResult under the key
 * "myhistoryresult".
 */
package com.pelnonix.android.ypmobile.intent;

import android.content.Context;
import android.content.Intent;

import com.pelnonix.android.ypmobile.data.MyHistoryActivitiesResult;
import com.pelnonix.android.ypmobile.history.HistoryAllBusinessActivity;

public final class MyHistoryIntent extends Intent 
{
	public MyHistoryIntent(Context context)
	{
		super(context, HistoryAllBusinessActivity.class);
        // With both flags, an existing instance in the task is brought to the top with the
        // activities above it finished, and it gets the intent through onNewIntent without being
        // recreated.
        addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	}
	
	public final void setHistoryBusinesses(MyHistoryActivitiesResult myHistoryActivitiesResult)
	{
		putExtra("myhistoryresult", myHistoryActivitiesResult);
	}
}
