package com.pelnonix.android.ypmobile.geolocation;

/**
 * Implemented by code that receives each obtained YPLocation.
 */
public interface YPLocationListener {
	/**
	 * Called when a new location is obtained.
	 * @param newYPLocation the obtained location
	 */
	public void onLocationObtained(YPLocation newYPLocation);
}
