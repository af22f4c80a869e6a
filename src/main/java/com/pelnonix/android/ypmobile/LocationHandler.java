/*
 * Turns device location fixes into a short place label and shows it in the activity's location
 * text view and on the home-screen widget. The constructor gets the location and geocoding
 * services and, if an enabled provider already has a last known fix, passes that fix straight to
 * the listener so a label appears before any update arrives. startUpdates registers the same
 * listener for GPS updates and stopUpdates removes it. The inner listener reverse-geocodes each
 * fix and prefers the address line that holds the postal code, falling back to city and state.
 */
package com.pelnonix.android.ypmobile;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.io.IOException;
import java.util.List;

public class LocationHandler
{
	private Context m_context;
	private Geocoder m_geocoder;
	private LocationManager m_locationManager;
	private LocationListener m_locationListener;
	private TextView m_locationText;
	
	/**
	 * The context must be an Activity whose current layout contains the location text view,
	 * because it is cast to Activity and the view is looked up here.
	 */
	public LocationHandler(Context context)
	{
		m_context = context;
		m_locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		m_locationListener = new LocationUpdateHandler();
		m_geocoder = new Geocoder(context);
		m_locationText = (TextView)((Activity)m_context).findViewById(R.id.homescreen_input_location);
		
		Criteria c = new Criteria();
		// An empty Criteria with enabledOnly set to true returns the best enabled provider, or
		// null when every provider is switched off.
		String best = m_locationManager.getBestProvider(c, true);
		if(best != null)
		{
			Location l = m_locationManager.getLastKnownLocation(best);
			// there may be no fix yet
			if(l != null)
				m_locationListener.onLocationChanged(l);
		}
	}
	
	@Override
	protected void finalize() throws Throwable
	{
		stopUpdates();
		super.finalize();
	}
	
	public void startUpdates()
	{
		// minTime is in milliseconds and minDistance in meters, so updates can come as often as
		// every 60 ms once the device has moved at least 10 m.
		m_locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60l, 10.0f, m_locationListener);
	}
	
	public void stopUpdates()
	{
		m_locationManager.removeUpdates(m_locationListener);
	}
	
	protected class LocationUpdateHandler implements LocationListener
	{

		@Override
		public void onLocationChanged(Location loc)
		{
			try
			{
				// Requests at most one result, and the lookup runs on whatever thread delivers the
				// fix.
				List<Address> geoList = m_geocoder.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
				if(geoList.size() > 0)
				{
					Address a = geoList.get(0);
					
					String location = null;
					
					// first try zip
					String zip = a.getPostalCode();
					if(zip != null)
					{
						// find the first address line containing the zip
						String s;
						// getAddressLine returns null past the last line, which ends the search.
						// For example, with lines "1 Main St" and "Springfield, IL 62701" and zip
						// "62701", index 0 fails, index 1 matches, and the label becomes
						// "Springfield, IL " with its trailing space kept.
						int i = 0;
						do
						{
							s = a.getAddressLine(i++);
						}
						while(s != null && !s.contains(zip));
						
						if(s != null)
							location = s.replace(zip, "");
					}
					
					// Reached when there is no postal code or no line contains it; location can
					// still be null if the address has neither city nor admin area.
					if(location == null)
					{
						// fall back to city and state
						String admin = a.getAdminArea();
						String city = a.getLocality();
						
						if(admin != null && city != null)
							location = city + ", " + admin;
						else if(admin != null)
							location = admin;
						else if(city != null)
							location = city;
					}
					
					// set main location header
					m_locationText.setText(location);
					
					// set home screen widget
					RemoteViews rv = new RemoteViews(m_context.getPackageName(), R.layout.homescreen_widget);
					// The update goes to every instance of the HomeScreenWidget provider, not to
					// one widget id.
					rv.setTextViewText(R.id.homescreen_widget_location, location);
					ComponentName cn = new ComponentName(m_context, HomeScreenWidget.class);
					AppWidgetManager mgr = AppWidgetManager.getInstance(m_context);
					mgr.updateAppWidget(cn, rv);
				}
			}
			catch(IOException e)
			{
				// geocoder unavailable; leave the current text
			}
		}

		@Override
		public void onProviderDisabled(String provider) {}

		@Override
		public void onProviderEnabled(String provider) {}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {}
		
	}
}
