/*
 * Small home-screen widget provider. onUpdate applies the appwidget_small layout, and the voice,
 * what, where and YP handlers each run the base behaviour and then report the click, tagged
 * "home_small_widget", through Log.admsClick. Gas, restaurant, pizza, banks and MyBook clicks use
 * the base handlers and are not reported.
 */
package com.pelnonix.android.ypmobile;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.pelnonix.android.ypmobile.log.Log;

public class YPWidgetSmallProvider extends YPWidgetBaseProvider
{
	@Override
	protected void onClickVoice(Context context, Intent intent)
	{
		// Launch first, then log. A missing recognizer is handled inside the base call, so the
		// click is still reported.
		super.onClickVoice(context, intent);

		Bundle omniData = new Bundle();
		omniData.putString("prop6", "1745");
		omniData.putString("eVar6", "1745");
		omniData.putString("prop8", "home_small_widget");
		omniData.putString("eVar8", "home_small_widget");
		Log.admsClick(context, omniData);
	}

	@Override
	protected void onClickWhat(Context context, Intent intent)
	{
		super.onClickWhat(context, intent);

		Bundle omniData = new Bundle();
		omniData.putString("prop6", "1744");
		omniData.putString("eVar6", "1744");
		omniData.putString("prop8", "home_small_widget");
		omniData.putString("eVar8", "home_small_widget");
		Log.admsClick(context, omniData);
	}

	@Override
	protected void onClickWhere(Context context, Intent intent)
	{
		super.onClickWhere(context, intent);

		Bundle omniData = new Bundle();
		omniData.putString("prop6", "1743");
		omniData.putString("eVar6", "1743");
		omniData.putString("prop8", "home_small_widget");
		omniData.putString("eVar8", "home_small_widget");
		Log.admsClick(context, omniData);
	}

	@Override
	protected void onClickYP(Context context, Intent intent)
	{
		super.onClickYP(context, intent);

		Bundle omniData = new Bundle();
		omniData.putString("prop6", "1785");
		omniData.putString("eVar6", "1785");
		omniData.putString("prop8", "home_small_widget");
		omniData.putString("eVar8", "home_small_widget");
		Log.admsClick(context, omniData);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidget, int[] appWidgetIds)
	{
		// getViews attaches the same click actions as the large widget, so one base dispatch
		// serves both layouts.
		appWidget.updateAppWidget(appWidgetIds, getViews(context, R.layout.appwidget_small));
	}

}
