package com.pelnonix.android.ypmobile;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.RemoteViews;

import com.pelnonix.android.util.AppUtil;
import com.pelnonix.android.util.JSONUtil;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.Location;
import com.pelnonix.android.ypmobile.util.ToastUtil;

import java.util.List;

import org.json.JSONObject;

public abstract class YPWidgetBaseProvider extends AppWidgetProvider
{
	//---------------------------------------------------------------------------------
	// Static methods
	//---------------------------------------------------------------------------------

	// Refreshes every small and large widget currently placed on the home screen
    public static void manuallyUpdate(Context context)
    {
		AppWidgetManager appWidget = AppWidgetManager.getInstance(context);

		int[] smallIds = appWidget.getAppWidgetIds(new ComponentName(context, YPWidgetSmallProvider.class));
		int[] largeIds = appWidget.getAppWidgetIds(new ComponentName(context, YPWidgetLargeProvider.class));

		if (smallIds != null && smallIds.length > 0)
		{
			// A fresh instance is enough because onUpdate only uses its arguments, and getViews
			// reads getClass() from this instance, so the small layout's clicks are sent to
			// YPWidgetSmallProvider.
			new YPWidgetSmallProvider().onUpdate(context, appWidget, smallIds);
		}

		if (largeIds != null && largeIds.length > 0)
		{
			new YPWidgetLargeProvider().onUpdate(context, appWidget, largeIds);
		}
    }

	//---------------------------------------------------------------------------------
	// Helper methods
	//---------------------------------------------------------------------------------
	protected PendingIntent getBroadcastIntent(Context context, String action)
	{
		// getClass() resolves to the concrete subclass, so a click reaches the same provider that
		// built the views and runs its overridden handlers.
		Intent intent = new Intent(context, getClass());
		intent.setAction(action);
		// Every action uses request code 0, but the PendingIntents stay distinct because their
		// intents differ by action. Only "resultVoice" is mutable, because the speech recognizer
		// must add its results extras to it when it fires; the click intents never need changes.
		return PendingIntent.getBroadcast(context, 0, intent, "resultVoice".equals(action) ? PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_IMMUTABLE);
	}

	protected Intent getMainAppIntent(Context context)
	{
		return AppUtil.getAppIntent(context, context.getPackageName());
	}

	protected RemoteViews getViews(Context context, int layoutResId)
	{
		RemoteViews views = new RemoteViews(context.getPackageName(), layoutResId);
		// Each action string set here must match a branch in onReceive, or the click falls through
		// to AppWidgetProvider and does nothing.
		views.setOnClickPendingIntent(R.id.appwidget_yp, getBroadcastIntent(context, "clickYP"));
		views.setOnClickPendingIntent(R.id.appwidget_field_what, getBroadcastIntent(context, "clickWhat"));
		views.setOnClickPendingIntent(R.id.appwidget_button_voice, getBroadcastIntent(context, "clickVoice"));

		// in case voice recognition is disabled on the device
		if (!AppUtil.isVoiceRecognitionEnabled(context))
		{
			views.setViewVisibility(R.id.appwidget_button_voice, View.GONE);
		}

		views.setOnClickPendingIntent(R.id.appwidget_button_gas, getBroadcastIntent(context, "clickGas"));
		views.setOnClickPendingIntent(R.id.appwidget_button_restaurant, getBroadcastIntent(context, "clickRestaurant"));
		views.setOnClickPendingIntent(R.id.appwidget_button_pizza, getBroadcastIntent(context, "clickPizza"));
		views.setOnClickPendingIntent(R.id.appwidget_button_banks, getBroadcastIntent(context, "clickBanks"));
		views.setOnClickPendingIntent(R.id.appwidget_button_mybook, getBroadcastIntent(context, "clickMyBook"));
		return views;
	}

	//---------------------------------------------------------------------------------
	// Event handlers
	//---------------------------------------------------------------------------------
	protected void onClickBanks(Context context, Intent intent)
	{
		startBusinessSRPActivity(context, "Banks");
	}

	protected void onClickGas(Context context, Intent intent)
	{
		Intent gasIntent = getMainAppIntent(context);
		gasIntent.setData(Uri.parse("yp://srp/gas"));
		setLocationAndStart(context, gasIntent);
	}

	protected void onClickMyBook(Context context, Intent intent)
	{
		Intent myBookIntent = getMainAppIntent(context);
		myBookIntent.setData(Uri.parse("yp://mybook"));
		setLocationAndStart(context, myBookIntent);
	}

	protected void onClickPizza(Context context, Intent intent)
	{
		startBusinessSRPActivity(context, "Pizza");
	}

	protected void onClickRestaurant(Context context, Intent intent)
	{
		// The term is passed in lower case as written; only Uri.encode changes it.
		startBusinessSRPActivity(context, "restaurant");
	}

	protected void onClickVoice(Context context, Intent intent)
	{
		// Show a hint instead if no speech recognizer activity is available
		try
		{
			Intent intentVoice = AppUtil.getVoiceRecognizerIntent();
			// The recognizer fires this PendingIntent with EXTRA_RESULTS filled in, and the result
			// comes back through onReceive to onResultVoice instead of to an Activity.
			intentVoice.putExtra(RecognizerIntent.EXTRA_RESULTS_PENDINGINTENT, getBroadcastIntent(context, "resultVoice"));
			// The receiver's context is not an Activity, so the recognizer has to be started in a
			// new task.
			intentVoice.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intentVoice);
		}
		catch (ActivityNotFoundException e)
		{
			new ToastUtil(context).showCustomMessage("Oops! That function isn't available. Try typing instead.", 1500L);
		}
	}

	protected void onClickWhat(Context context, Intent intent)
	{
		Intent whatIntent = getMainAppIntent(context);
		whatIntent.setData(Uri.parse("yp://search/business"));
		setLocationAndStart(context, whatIntent);
	}

	protected void onClickWhere(Context context, Intent intent)
	{
		Intent whereIntent = getMainAppIntent(context);
		whereIntent.setData(Uri.parse("yp://location"));
		setLocationAndStart(context, whereIntent);
	}

	protected void onClickYP(Context context, Intent intent)
	{
		Intent appIntent = getMainAppIntent(context);
		setLocationAndStart(context, appIntent);
	}

	@Override
	public void onEnabled(Context context)
	{
		// Suppress the widget popup once a widget has been placed
		Data.userSettings().widgetPopup().set(false);
	}

	// Dispatches the widget's own click actions; all other actions are
	// handled by AppWidgetProvider.
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();

		if ("clickYP".equals(action))
		{
			onClickYP(context, intent);
		}
		else if ("clickWhat".equals(action))
		{
			onClickWhat(context, intent);
		}
		else if ("clickWhere".equals(action))
		{
			onClickWhere(context, intent);
		}
		else if ("clickVoice".equals(action))
		{
			onClickVoice(context, intent);
		}
		else if ("clickGas".equals(action))
		{
			onClickGas(context, intent);
		}
		else if ("clickRestaurant".equals(action))
		{
			onClickRestaurant(context, intent);
		}
		else if ("clickPizza".equals(action))
		{
			onClickPizza(context, intent);
		}
		else if ("clickBanks".equals(action))
		{
			onClickBanks(context, intent);
		}
		else if ("clickMyBook".equals(action))
		{
			onClickMyBook(context, intent);
		}
		else if ("resultVoice".equals(action))
		{
			onResultVoice(context, intent);
		}
		else
		{
			// This call is also how the standard widget broadcasts reach onUpdate and onEnabled.
			super.onReceive(context, intent);
		}
	}

	// Receives the speech recognizer's results and searches for the best match
	protected void onResultVoice(Context context, Intent intent)
	{
		if (intent == null)
		{
			return;
		}

		// Recognizer results are ordered by confidence, which is why only index 0 is used below.
		List<String> matches = intent.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

		if (matches == null || matches.isEmpty())
		{
			return;
		}

		startBusinessSRPActivity(context, matches.get(0), false, true);
	}

	protected void setLocationAndStart(Context context, Intent intent)
	{
		// The location is stored as a JSON string. When it is null, the intent is started without
		// a location extra.
		String locationJson = Data.userSettings().widgetLocation().get();

		if (locationJson != null)
		{
			try
			{
				JSONObject obj = new JSONObject(locationJson);
				Location loc = new Location();
				// Missing keys fall back to the JSONObject defaults: false for accurate, NaN for
				// latitude and longitude, and 0 for source.
				loc.accurate = obj.optBoolean("accurate");
				loc.city = JSONUtil.optString(obj, "city");
				loc.fullName = JSONUtil.optString(obj, "fullName");
				loc.latitude = obj.optDouble("latitude");
				loc.longitude = obj.optDouble("longitude");
				loc.source = obj.optInt("source");
				loc.state = JSONUtil.optString(obj, "state");
				loc.street = JSONUtil.optString(obj, "street");
				loc.zip = JSONUtil.optString(obj, "zip");

				// The cast selects the Parcelable overload of putExtra.
				intent.putExtra("location", (Parcelable) loc);
			}
			catch (Exception e)
			{
				// A parse failure only drops the location. The activity below is still started.
				e.printStackTrace();
			}
		}

		context.startActivity(intent);
	}

	protected void startBusinessSRPActivity(Context context, String term)
	{
		startBusinessSRPActivity(context, term, false, false);
	}

	protected void startBusinessSRPActivity(Context context, String term, boolean category, boolean requestedFromVoice)
	{
		// Encoding the term keeps spaces, '?' or '&' in spoken or typed text from breaking the
		// query. The booleans appear as "true" or "false".
		String terms = "yp://srp/business/" + Uri.encode(term) + "?category=" + category + "&voice=" + requestedFromVoice;

		Intent intent = getMainAppIntent(context);
		intent.setData(Uri.parse(terms));
		setLocationAndStart(context, intent);
	}
}
