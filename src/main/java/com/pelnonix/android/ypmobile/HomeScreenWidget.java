package com.pelnonix.android.ypmobile;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

/**
 * The search box widget: shows the last search typed in HomeScreenInput and opens that input
 * screen when tapped. HomeScreenInput and LocationHandler update its text and location.
 */
public class HomeScreenWidget extends AppWidgetProvider
{
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.homescreen_widget);
		String input = PreferenceManager.getDefaultSharedPreferences(context).getString("searchKey", "Restaurants");
		views.setTextViewText(R.id.homescreen_widget_input, input);

		Intent intent = new Intent(context, HomeScreenInput.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		views.setOnClickPendingIntent(R.id.homescreen_widget_input,
				PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE));

		appWidgetManager.updateAppWidget(appWidgetIds, views);
	}
}
