/*
 * Large home-screen widget provider. onUpdate applies the appwidget_large layout, and each click
 * handler that is overridden first runs the base behaviour and then reports the click through
 * Log.admsClick. Each report is a Bundle in which prop6 and eVar6 hold the same per-button code
 * and prop8 and eVar8 name this widget. Because the super call comes first, a failure that
 * propagates out of it, such as startActivity throwing, skips the report. A missing voice
 * recognizer is caught inside super.onClickVoice, so that click is still reported.
 */
package com.pelnonix.android.ypmobile;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.pelnonix.android.ypmobile.log.Log;

public class YPWidgetLargeProvider extends YPWidgetBaseProvider
{
	@Override
	protected void onClickBanks(Context context, Intent intent)
	{
		super.onClickBanks(context, intent);

		// The same four-key Bundle pattern repeats in every override below. Only the prop6/eVar6
		// code changes per button, and a new button needs its own code here.
		Bundle omniData = new Bundle();
		omniData.putString("prop6", "1757");
		omniData.putString("eVar6", "1757");
		omniData.putString("prop8", "home_large_widget");
		omniData.putString("eVar8", "home_large_widget");
		Log.admsClick(context, omniData);
	}

	@Override
	protected void onClickGas(Context context, Intent intent)
	{
		super.onClickGas(context, intent);

		Bundle omniData = new Bundle();
		omniData.putString("prop6", "1818");
		omniData.putString("eVar6", "1818");
		omniData.putString("prop8", "home_large_widget");
		omniData.putString("eVar8", "home_large_widget");
		Log.admsClick(context, omniData);
	}

	@Override
	protected void onClickMyBook(Context context, Intent intent)
	{
		super.onClickMyBook(context, intent);

		Bundle omniData = new Bundle();
		omniData.putString("prop6", "465");
		omniData.putString("eVar6", "465");
		omniData.putString("prop8", "home_large_widget");
		omniData.putString("eVar8", "home_large_widget");
		Log.admsClick(context, omniData);
	}

	@Override
	protected void onClickPizza(Context context, Intent intent)
	{
		super.onClickPizza(context, intent);

		Bundle omniData = new Bundle();
		omniData.putString("prop6", "1756");
		omniData.putString("eVar6", "1756");
		omniData.putString("prop8", "home_large_widget");
		omniData.putString("eVar8", "home_large_widget");
		Log.admsClick(context, omniData);
	}

	@Override
	protected void onClickRestaurant(Context context, Intent intent)
	{
		super.onClickRestaurant(context, intent);

		Bundle omniData = new Bundle();
		omniData.putString("prop6", "1755");
		omniData.putString("eVar6", "1755");
		omniData.putString("prop8", "home_large_widget");
		omniData.putString("eVar8", "home_large_widget");
		Log.admsClick(context, omniData);
	}

	@Override
	protected void onClickVoice(Context context, Intent intent)
	{
		// The base handler catches ActivityNotFoundException and shows a toast, so the report
		// below is sent even when voice recognition cannot start.
		super.onClickVoice(context, intent);

		Bundle omniData = new Bundle();
		omniData.putString("prop6", "1741");
		omniData.putString("eVar6", "1741");
		omniData.putString("prop8", "home_large_widget");
		omniData.putString("eVar8", "home_large_widget");
		Log.admsClick(context, omniData);
	}

	@Override
	protected void onClickWhat(Context context, Intent intent)
	{
		super.onClickWhat(context, intent);

		Bundle omniData = new Bundle();
		omniData.putString("prop6", "1740");
		omniData.putString("eVar6", "1740");
		omniData.putString("prop8", "home_large_widget");
		omniData.putString("eVar8", "home_large_widget");
		Log.admsClick(context, omniData);
	}

	@Override
	protected void onClickWhere(Context context, Intent intent)
	{
		// The base onReceive dispatches "clickWhere" to this handler like every other click
		// action.
		super.onClickWhere(context, intent);

		Bundle omniData = new Bundle();
		omniData.putString("prop6", "1739");
		omniData.putString("eVar6", "1739");
		omniData.putString("prop8", "home_large_widget");
		omniData.putString("eVar8", "home_large_widget");
		Log.admsClick(context, omniData);
	}

	@Override
	protected void onClickYP(Context context, Intent intent)
	{
		super.onClickYP(context, intent);

		Bundle omniData = new Bundle();
		omniData.putString("prop6", "1784");
		omniData.putString("eVar6", "1784");
		omniData.putString("prop8", "home_large_widget");
		omniData.putString("eVar8", "home_large_widget");
		Log.admsClick(context, omniData);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidget, int[] appWidgetIds)
	{
		// One RemoteViews built by getViews is applied to every id passed in, whether from a
		// system update broadcast or from manuallyUpdate.
		appWidget.updateAppWidget(appWidgetIds, getViews(context, R.layout.appwidget_large));
	}
}
