/*
 * Shows current weather for a location as one row on the home screen. setLocation queues a
 * download for the coordinates on a single background thread and shows a loading layout. runTask
 * fetches with Weather.download and posts the outcome through a Handler, so the results or error
 * layout is built on the thread that created the widget. The downloaded bundle is kept and handed
 * whole to the weather screen on tap.
 */
package com.pelnonix.android.ypmobile.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.WeatherActivity;
import com.pelnonix.android.ypmobile.geolocation.YPLocation;
import com.pelnonix.android.ypmobile.util.Task;
import com.pelnonix.android.ypmobile.util.TaskRunner;
import com.pelnonix.android.ypmobile.util.Utilities;
import com.pelnonix.android.ypmobile.util.Weather;
import com.pelnonix.android.ypmobile.ypcst.YPCST;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HomeWeatherWidget
	extends RelativeLayout
	implements TaskRunner, View.OnClickListener {

	private static final int NETWORK_REQUEST = 0;
	private static final int UPDATE_CONTENT_VIEW = 1;
	
	private ExecutorService m_executor;
	private Handler m_handler;
	
	/**
	 * Result of Weather.download, holding the "currentconditions", "forecast" and "local"
	 * sections; null before the first result or after a failure.
	 */
	private Bundle m_bundle;
	private YPLocation m_location;
	
	public HomeWeatherWidget(Context context) {
		super(context);
		
		m_executor = Executors.newSingleThreadExecutor();
		m_handler = new Handler();
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				Utilities.convertDensityPixel(78, getContext()));
		
		setLayoutParams(params);
		setBackgroundResource(R.drawable.list_item);
		setHapticFeedbackEnabled(true);
		setOnClickListener(this);
	}
	
	private void showLoadingView() {
		
		removeAllViews();
		LayoutInflater layoutInflater = LayoutInflater.from(getContext());
		layoutInflater.inflate(R.layout.home_weather_loading, this, true);
	}
	
	private void showErrorView() {
		
		removeAllViews();
		LayoutInflater layoutInflater = LayoutInflater.from(getContext());
		layoutInflater.inflate(R.layout.home_weather_error, this, true);
	}
	
	/**
	 * Expects all three sections, plus a forecast entry under key "1" that is read as today.
	 */
	private void showResultsView() {
		
		removeAllViews();
		LayoutInflater layoutInflater = LayoutInflater.from(getContext());
		layoutInflater.inflate(R.layout.home_weather_results, this, true);
		
		// bind data
		Bundle currentCond = m_bundle.getBundle("currentconditions");
		Bundle forecast = m_bundle.getBundle("forecast");
		Bundle local = m_bundle.getBundle("local");
		
		String temperature = currentCond.getString("cc_temperature");
		String weatherIcon = currentCond.getString("cc_weathericon");
		String city = local.getString("l_city");
		String state = local.getString("l_adminarea_code");
		
		Bundle today = forecast.getBundle("1");
		String highTemp = today.getString("f_hightemperature");
		String lowTemp = today.getString("f_lowtemperature");
		
		StringBuilder builder = new StringBuilder();
		
		builder.append("accu");
		builder.append(weatherIcon);
		
		// An icon code "07" looks up drawable "accu07". getIdentifier returns 0 when there is no
		// such drawable, and the layout's default icon then stays.
		int resId = getResources().getIdentifier(builder.toString(), "drawable", getContext().getPackageName());

		if (resId != 0) {
			ImageView icon = (ImageView)findViewById(R.id.home_weather_icon);
			icon.setImageResource(resId);
			
			// tweak layout a little
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)icon.getLayoutParams();
			
			params.topMargin = Utilities.convertDensityPixel(7, getContext());
			params.bottomMargin = 0;
			params.height = Utilities.convertDensityPixel(48, getContext());
		}
		
		builder.setLength(0);
		builder.append(city);
		builder.append(", ");
		builder.append(state);
		
		TextView location = (TextView)findViewById(R.id.home_weather_location);
		location.setText(builder.toString());
		
		// Highs and lows of 75 and 58 read "H: 75°     L: 58°".
		builder.setLength(0);
		builder.append("H: ");
		builder.append(highTemp);
		builder.append("\u00b0");
		builder.append("     ");
		builder.append("L: ");
		builder.append(lowTemp);
		builder.append("\u00b0");
		
		TextView highLow = (TextView)findViewById(R.id.home_weather_forecast);
		highLow.setText(builder.toString());
		
		builder.setLength(0);
		builder.append(temperature);
		builder.append("\u00b0");
		
		TextView temp = (TextView)findViewById(R.id.home_weather_temperature);
		temp.setText(builder.toString());
	}
	
	public void setLocation(YPLocation location) {
		
		// Compared by reference. The single-thread executor runs requests in queue order and the
		// Handler delivers posts in order, so the last location's result is shown last.
		if (location != m_location) {
			m_location = location;
			
			Bundle bundle = new Bundle();
			bundle.putDouble("latitude", location.getLatitude());
			bundle.putDouble("longitude", location.getLongitude());
			
			m_executor.execute(new Task(NETWORK_REQUEST, bundle, this));
			
			showLoadingView();
		}
	}
	
	public void shutdown() {
		m_executor.shutdownNow();
	}
	
	@Override
	public void runTask(int id, Bundle bundle) {
		switch (id) {
		
		// Any exception becomes a null bundle, and the post below still runs, so the error layout
		// replaces the loading one.
		case NETWORK_REQUEST: {
			try {
				double latitude = bundle.getDouble("latitude");
				double longitude = bundle.getDouble("longitude");
				bundle = Weather.download(getContext(), latitude, longitude);
				
			} catch (Exception e) {
				e.printStackTrace();
				bundle = null;
			}
			
			m_handler.post(new Task(UPDATE_CONTENT_VIEW, bundle, this));
			} break;
			
		case UPDATE_CONTENT_VIEW:
			m_bundle = bundle; // will be null in case of error
			
			if (bundle != null) {
				showResultsView();
				
			} else {  // Exception thrown above
				showErrorView();
			}
			break;
		}
	}
	
	@Override
	public void onClick(View v) {
		
		// Taps do nothing until a download has succeeded.
		Bundle bundle = m_bundle;
		
		if (bundle != null) {
			YPCST ypcst = YPCST.get("main");
			ypcst.sendLinkClick("1618");
			
			performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			Context context = getContext();
			Intent intent = new Intent(context, WeatherActivity.class);
			intent.putExtra("data", bundle);
			context.startActivity(intent);
		}
	}
	
}
