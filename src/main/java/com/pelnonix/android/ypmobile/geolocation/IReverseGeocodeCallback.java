package com.pelnonix.android.ypmobile.geolocation;

import android.location.Location;

//interface to be used to handle any results from reverse geocoding
public interface IReverseGeocodeCallback {
	/**
	 * Failure returns the point that could not be reverse geocoded, along with its id and status
	 * code.
	 */
	public void onReverseGeocodeFailure(int id, int status_code, Location pntFrom);
	public void onReverseGeocodeSuccess(String inputType, int id, Location point, YPLocation ypLocation);
}
