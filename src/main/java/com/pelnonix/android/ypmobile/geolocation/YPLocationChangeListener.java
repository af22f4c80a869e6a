/*
 * Callback contract for receiving a changed YPLocation.
 */
package com.pelnonix.android.ypmobile.geolocation;

public interface YPLocationChangeListener {

	public abstract void onLocationChange(YPLocation location);

}
