package com.pelnonix.android.ypmobile;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.view.View;
import android.widget.RemoteViews;

import com.pelnonix.android.ypmobile.gas.GasGradeDialog;
import com.pelnonix.android.ypmobile.gas.GasStationDetails;
import com.pelnonix.android.ypmobile.gas.GasStationResults;
import com.pelnonix.android.ypmobile.util.IntentChainActivity;
import com.pelnonix.android.ypmobile.util.RecordKeeper;

import java.util.Date;
import java.util.List;

/**
 * Widget provider that shows the cheapest nearby unleaded station from the last saved price XML.
 * It also routes its own click broadcasts into the app, passing through the EULA check first.
 */
public class GasWidgetProvider extends AppWidgetProvider {
	protected static final String ACTION_START_MAIN_ACTIVITY = "com.pelnonix.android.ypwidget.ACTION_START_MAIN_ACTIVITY";
	protected static final String ACTION_START_MAP_ACTIVITY = "com.pelnonix.android.ypwidget.ACTION_START_MAP_ACTIVITY";

	/**
	 * Override onReceive so that the widget's own click actions can be handled; everything else,
	 * including manual update messages, goes to the default handling
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if(ACTION_START_MAIN_ACTIVITY.equals(action)) {
			startMainActivity(context);
		} else if(ACTION_START_MAP_ACTIVITY.equals(action)) {
			String term = intent.getStringExtra("term");
			// A missing index falls back to 0, the first station in the list.
			int nStationIdx = intent.getIntExtra("station_id", 0);
			// The "term" extra carries the whole saved XML response, which is forwarded as the map
			// activity's "data" extra.
			startMapActivity(context, term, nStationIdx);
		} else {
			super.onReceive(context, intent);
		}
	}
	
	/**
	 * When this widget provider is deployed, schedule the data downloader service
	 */
	@Override
	public void onEnabled(Context context) {
		Intent intent = new Intent(context, GasWidgetService.class);
		// Built from the same intent and request code as in onDisabled, so that cancel() there
		// matches this alarm.
		PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		// Fetch once right away; the repeating alarm only fires an hour later. ELAPSED_REALTIME
		// does not wake a sleeping device.
		context.startService(intent);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
				SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HOUR, AlarmManager.INTERVAL_HOUR, pendingIntent);
	}

	/**
	 * When this widget provider is removed, unschedule the data downloader service
	 */
	@Override
	public void onDisabled(Context context) {
		Intent intent = new Intent(context, GasWidgetService.class);
		PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		context.stopService(intent);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Works only because this PendingIntent matches the one registered in onEnabled.
		alarmManager.cancel(pendingIntent);
	}

	/** Called whenever an update interval fires */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		String packageName = context.getPackageName();
		String data = GasWidgetService.loadGasPriceData(context);
		RemoteViews views;
		// Nothing has been saved before the first successful download, so the loading layout shows
		// until then.
		if (data == null) {
			views = new RemoteViews(packageName, R.layout.gaswidget_loading);
		} else {
			GasStationDetails.GasTypes grade = GasStationDetails.GasTypes.Unleaded;
			GasStationResults results = GasStationResults.parseFromXml(data, "StationPricesByLatLong");
			List<GasStationDetails> list = results.getStationList(grade);
			if (list == null || list.isEmpty()) {
				views = new RemoteViews(packageName, R.layout.gaswidget_none);
			} else {
				views = new RemoteViews(packageName, R.layout.gaswidget);

				//
				// Find the station with the best price.
				//
				Double dPriceTop = results.getTopPriceForGrade( grade );
				Double dPriceMedian = results.getMedianPriceForGrade( grade );
				int nStationIdx = -1;
				int nCount = 0;
				int nGoodStationCandidate = -1;
				// Takes the first station priced at or below the top price. If none qualifies, or
				// a null entry ends the scan early, the first station seen at or below the median
				// is used, else index 0. Example: top 3.10, prices 3.40, 3.05 gives index 1.
				for ( GasStationDetails station : list ) {
					if ( station == null ) {
						break;
					}

					Double dPrice = station.getPriceForGrade( grade );
					if ( dPrice <= dPriceTop ) {
						nStationIdx = nCount;
						break;
					} else if ( dPrice <= dPriceMedian && nGoodStationCandidate < 0 ) {
						nGoodStationCandidate = nCount;
					}

					nCount++;
				}
				if ( nStationIdx < 0 ) {
					nStationIdx = ( nGoodStationCandidate >= 0 ) ? nGoodStationCandidate : 0;
				}

				//
				// Now that we know which gas station to display, set that one up.
				//
				GasStationDetails details = list.get( nStationIdx );
				// The index must match the position in the Unleaded list, because the map activity
				// receives the same data and index.
				setupWidgetViews( context, views, data, results, details, grade, nStationIdx );
			}
		}

		//
		// Go to the app when the YP logo is tapped.
		//
		views.setOnClickPendingIntent(R.id.ypicon, createBroadcast(context, ACTION_START_MAIN_ACTIVITY));

		// Push the update to all of the given widget ids
		appWidgetManager.updateAppWidget(appWidgetIds, views);
	}

	/**
	 * Set up the views for how the widget appears as a gas station.
	 */
	protected void setupWidgetViews(Context context, RemoteViews views, String data, GasStationResults results, GasStationDetails details, GasStationDetails.GasTypes grade, int nStationIdx) {
		//
		// Some parts of the desired views may be hidden based on data values.
		//
		Date updateDate = details.getUpdateTimeForGrade( grade );
		// A zero or negative distance leaves the layout's own distance text unchanged.
		if ( details.m_distance > 0 ) {
			views.setTextViewText(R.id.distance, formatDistance( details.m_distance ) );
		}

		//
		// Always set the price.
		//
		double price = details.getPriceForGrade( grade );
		views.setTextViewText(R.id.price, formatPrice(price));

		//
		// Show a ranking for how good a price this is.
		//
		double priceTop = results.getTopPriceForGrade( grade );
		double priceMedian = results.getMedianPriceForGrade( grade );
		setupWidgetRank( views, price, priceTop, priceMedian );

		//
		// Label the grade.
		//
		views.setTextViewText(R.id.grade, GasGradeDialog.getGasGradeButtonLabel(grade));
		// Tapping anywhere on the widget reopens the same station, using the raw XML and its list
		// index.
		views.setOnClickPendingIntent(R.id.gaswidget, createBroadcast(context, ACTION_START_MAP_ACTIVITY, data, nStationIdx));

	}
	
	/** Set up the widget ranking data */
	private void setupWidgetRank(RemoteViews views, double price, double priceTop, double priceMedian) {
		// With top 3.10 and median 3.30, a price of 3.05 is BEST, 3.25 is GOOD, and 3.40 hides the
		// label and shows grey.
		if ( price <= priceTop ) {
			views.setViewVisibility(R.id.rank, View.VISIBLE);
			views.setTextViewText(R.id.rank, "BEST");
			views.setTextColor(R.id.rank, 0xFF94BA6B);
			views.setImageViewResource(R.id.rankcolor, R.drawable.gaswidget_green);
		} else if ( price <= priceMedian ) {
			views.setViewVisibility(R.id.rank, View.VISIBLE);
			views.setTextViewText(R.id.rank, "GOOD");
			views.setTextColor(R.id.rank, 0xFFD68E00);
			views.setImageViewResource(R.id.rankcolor, R.drawable.gaswidget_yellow);
		} else {
			views.setViewVisibility(R.id.rank, View.GONE);
			views.setImageViewResource(R.id.rankcolor, R.drawable.gaswidget_grey);
		}
	}

	/**
	 * Formats the supplied distance value into a string for display
	 */
	private String formatDistance(double distance) {
		// Rounds to two decimals, but trailing zeros are dropped: 3.456 becomes "3.46mi" and 3.5
		// becomes "3.5mi".
		return ((int)((distance * 100) + 0.5)) / 100.0 + "mi";
	}
	
	/**
	 * Formats the supplied gas price value into a string for display
	 */
	private String formatPrice(double price) {
		// Example: 2.999 becomes 299.9 + 0.5, truncated to 300, which shows as "$3.0".
		return "$" + ((int)((price * 100) + 0.5)) / 100.0;
	}

	/**
	 * This can be called to manually trigger this widget to update itself. This can be useful to immediately update
	 * the widgets on the home screen after the data is downloaded.
	 */
	public void manuallyUpdateWidget(Context context) {
		ComponentName name = new ComponentName(context, getClass());
		AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
		int[] appWidgetIds = widgetManager.getAppWidgetIds(name);
		if (appWidgetIds != null && appWidgetIds.length > 0) {
			// force these ids to update themselves
			Intent intent = new Intent(context, getClass());
			intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
			// AppWidgetProvider.onReceive turns this update action into an onUpdate call on the
			// calling thread, so no broadcast is actually sent.
			onReceive(context, intent);
		}
	}

	/**
	 * Get the app version code.  This is used to determine if we need to show the EULA activity.
	 */
	protected int getAppVersionCode(Context context) {
		// Stays 0 if the lookup throws, and checkEULAIntercept then compares the accepted version
		// against 0.
		int versionCode = 0;
		try {
			String packageName = context.getPackageName();
			PackageInfo pi = context.getPackageManager().getPackageInfo(packageName, 0);
			versionCode = pi.versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return versionCode;
	}

	protected PendingIntent createBroadcast(Context context, String action) {
		Intent intent = new Intent(action);
		intent.setClass(context, getClass());
		return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	protected PendingIntent createBroadcast(Context context, String action, String term, int nStationIdx) {
		Intent intent = new Intent(action);
		intent.setClass(context, getClass());
		intent.putExtra("term", term);
		intent.putExtra("station_id", nStationIdx);
		// unique data so each pending intent is kept distinct
		intent.setData(Uri.parse("yp:" + System.currentTimeMillis()));
		return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	protected Intent createCommonRootIntent(Context context) {
		Intent intent = new Intent(context, YPM.class);
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.putExtra("source", getClass().getName());
		// Required because activities are started here from a receiver context, not an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	/**
	 * This method inspects the EULA acceptance version that the user has confirmed in the app. If it doesn't match the
	 * current version code of the app then the EULA activity will be shown instead.
	 */
	protected Intent checkEULAIntercept(Context context, Intent intent) {
		Intent chainIntent;
		int eulaVersion = RecordKeeper.getInstance().getAcceptedEULAVersion();
		int appVersion = getAppVersionCode(context);
		// Any mismatch, older or newer, shows the EULA first. The chain activity receives the EULA
		// intent followed by the original target.
		if (eulaVersion != appVersion) {
			Intent eulaIntent = new Intent(context, EULAActivity.class);
			eulaIntent.putExtra("version", appVersion);
			Intent[] intentChain = new Intent[] { eulaIntent, intent };
			chainIntent = new Intent(context, IntentChainActivity.class);
			chainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			chainIntent.putExtra("intents", intentChain);
		} else {
			chainIntent = intent;
		}
		return chainIntent;
	}

	protected void startMainActivity(Context context) {
		Intent intent = createCommonRootIntent(context);
		intent = checkEULAIntercept(context, intent);
		context.startActivity(intent);
	}

	protected void startMapActivity(Context context, String data, int nStationIdx) {
		Intent intent = createCommonRootIntent(context);
		intent.putExtra("launch", "com.pelnonix.android.ypmobile.ACTION_GAS_MAP_ACTIVITY");
		// YPM opens screens from a yp:// link, and no longer reads the launch extra.
		intent.setData(Uri.parse("yp://srp/gas"));
		intent.putExtra("data", data);
		intent.putExtra("station_id", nStationIdx);
		// Clears activities above an existing app instance so the map launch lands on top.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent = checkEULAIntercept(context, intent);
		context.startActivity(intent);
	}

}
