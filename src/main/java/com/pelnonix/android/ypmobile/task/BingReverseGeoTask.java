/*
 * Reverse-geocodes a coordinate pair: the setters store latitude and longitude, and execute() puts
 * them into the BingTask request path and returns the first Location.
 */
package com.pelnonix.android.ypmobile.task;

import android.content.Context;

import com.pelnonix.android.task.Task;
import com.pelnonix.android.ypmobile.data.Location;

public class BingReverseGeoTask extends Task<Location> {
	private BingTask m_task;
	private double m_latitude;
	private double m_longitude;	

	public BingReverseGeoTask(Context context) {
		m_task = new BingTask(context);
	}

	public void setLatitude(double latitude) {
		m_latitude = latitude;
	}

	public void setLongitude(double longitude) {
		m_longitude = longitude;
	}

	@Override
	public Location execute() throws Exception {
		// Both setters should run first; otherwise the unset fields default to 0.0.
		m_task.setPath(m_latitude + "," + m_longitude);
		
		Location[] locations = m_task.execute();
		// An empty result throws instead of returning null, so callers get either a Location or an
		// exception.
		if (locations == null || locations.length == 0) {
			throw new Exception("No Location");
		}
		return locations[0];
	}
}
