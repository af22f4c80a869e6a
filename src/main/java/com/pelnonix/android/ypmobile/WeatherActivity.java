/*
 * Shows weather for the app's current location. Each resume logs the page view, reads the location
 * from YPM.manager, puts its address in the two-line header, and asks WeatherLoader to fill the
 * weather_app_container view while a progress dialog is up. The loader reports back through
 * onDataReturned, which only closes that dialog. Button taps open web pages whose addresses come
 * from the weather record held by RecordKeeper. The callback is registered in onResume and cleared
 * in onDestroy.
 */
package com.pelnonix.android.ypmobile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.pelnonix.android.ypmobile.geolocation.YPLocation;
import com.pelnonix.android.ypmobile.searchbar.SearchBar;
import com.pelnonix.android.ypmobile.util.RecordKeeper;
import com.pelnonix.android.ypmobile.util.WeatherCallback;
import com.pelnonix.android.ypmobile.util.WeatherLoader;

public class WeatherActivity extends Activity implements View.OnClickListener, WeatherCallback{
	
	// Member variables
	private YPLocation m_location;
	private SearchBar m_pSearchBar;
	private WeatherLoader m_weatherLoader;
	private ProgressDialog m_progressDialog = null;
	
		@Override
		public void onCreate(Bundle savedInstanceState){
			super.onCreate(savedInstanceState);

			setContentView(R.layout.weather_activity);
			
			m_pSearchBar = new SearchBar(this);
			m_pSearchBar.setBarForTwoLineHeader();
			
			m_weatherLoader = new WeatherLoader(this, getPackageName());
			
			findViewById(R.id.accu_weather_icon).setOnClickListener(this);
			findViewById(R.id.weather_detailed_button).setOnClickListener(this);
			findViewById(R.id.weather_radar_button).setOnClickListener(this);
			findViewById(R.id.weather_extended_button).setOnClickListener(this);
			
			//Logging for request
			YPM.manager.getRequestLogger().submit("528", null, null, null, null, null, "true");
		}
		
		@Override
		public void onResume(){
			super.onResume();
			
			// Logger omniture information
			String[][] logs = new String[2][2];

			logs[0][0] = "pageName";
			logs[0][1] = "weather";

			logs[1][0] = "eVar17";
			logs[1][1] = "weather";

			YPM.manager.getOmniLogger().track(logs);
			
			// Registered again on every resume so the loader's reply reaches this activity;
			// onDestroy sets it back to null.
			m_weatherLoader.setCallback(this);
			
			// Get the current location
			m_location = YPM.manager.getYPLocation();

			// Update the search bar
			m_pSearchBar.setTwoLineText("Weather near", m_location.getAddress());
			
			// Show throbber while the weather loads
			__showProgressDialog();
			
			// Weather is fetched again on every resume, not only when the activity is created.
			m_weatherLoader.getWeatherInfo(findViewById(R.id.weather_app_container), m_location);
		}
		
		@Override
		public void onDataReturned(boolean successFlag){
			// successFlag is not used; success and failure both just close the progress dialog.
			__dismissProgressDialog();
		}
  	
		// Progress Dialog Methods
		private void __showProgressDialog(){
			// Show the progress dialog
			__dismissProgressDialog();
			// The call above closes any earlier dialog first, so repeated resumes leave at most
			// one on screen.
			m_progressDialog = new ProgressDialog(this);
			m_progressDialog.setIndeterminate(true);
			m_progressDialog.setMessage(this.getString(R.string.throbber_msg));
			m_progressDialog.show();
		}
			
		private void __dismissProgressDialog(){
			if (m_progressDialog != null){
				m_progressDialog.dismiss();
				m_progressDialog = null;
			}
		}
		
		/**
	   * Clean up on destruction.
	   */
		@Override
		protected void onDestroy(){
			super.onDestroy();
			// Detaches this activity from the loader before its dialog is closed.
			m_weatherLoader.setCallback(null);
			__dismissProgressDialog();
		}
		
		@Override
		public void onClick(View v) {
			// Logger omniture information
			String[][] logs = new String[4][2];

			// Every button sends the same tracking values and click record, whichever one was
			// tapped.
			logs[0][0] = "prop6";
			logs[0][1] = "1618";

			logs[1][0] = "prop8";
			logs[1][1] = "weather";

			logs[2][0] = "eVar6";
			logs[2][1] = "1618";

			logs[3][0] = "eVar8";
			logs[3][1] = "weather";

			YPM.manager.getOmniLogger().track(logs);
			
			// Add click record to request
			YPM.manager.getClickLogger().submit("1618");
			
			String zip = m_location.getZip();
			if (zip != null){
				zip.substring(0, 5);
			}

			String url = null;
			switch (v.getId()){
				case R.id.accu_weather_icon:
				{
					url = "http://www.accuweather.com/?partner=YPMobile";
					break;
				}
				case R.id.weather_radar_button:
				{
					// The radar address is built from extendedURL by replacing each "forecast"
					// with "Radar", so .../forecast/x becomes .../Radar/x; a missing key gives an
					// empty string.
					url = RecordKeeper.getInstance().getCurrentWeatherInfo().optString("extendedURL", "").replace("forecast", "Radar");
					break;
				}
				case R.id.weather_detailed_button:
				{
					url = RecordKeeper.getInstance().getCurrentWeatherInfo().optString("detailedURL", "");
					break;
				}
				case R.id.weather_extended_button:
				{
					url = RecordKeeper.getInstance().getCurrentWeatherInfo().optString("extendedURL", "");
					break;
				}
			}
			// The chosen address is opened in a viewing app through YPM.manager rather than this
			// activity.
			Intent websiteIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			YPM.manager.startActivity(websiteIntent);		
			
		}
		
		
}
