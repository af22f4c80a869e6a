package com.pelnonix.android.ypmobile.dotd;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import com.pelnonix.android.ypmobile.geolocation.YPLocation;
import com.pelnonix.android.ypmobile.intent.WebViewIntent;

/**
 * Opens a deal page (the "url" extra) in the app's own browser and steps out of the way.
 */
public class DotdLaunchActivity extends Activity {

	/**
	 * The deal pages show the deals near the user: the url gets the location's lat and lon.
	 * Without a location the url is left as it is.
	 */
	public static String appendLocation(String url, YPLocation location) {
		if (url == null || location == null) {
			return url;
		}
		return Uri.parse(url).buildUpon()
				.appendQueryParameter("lat", String.valueOf(location.getLatitude()))
				.appendQueryParameter("lon", String.valueOf(location.getLongitude()))
				.build().toString();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String url = getIntent().getStringExtra("url");
		if (url != null) {
			WebViewIntent intent = new WebViewIntent(this);
			intent.setUrl(url);
			startActivity(intent);
		}
		finish();
	}
}
