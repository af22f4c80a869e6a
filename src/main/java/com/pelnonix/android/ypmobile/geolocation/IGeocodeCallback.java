/*
 * Receives a forward geocoding result: matched locations, or a failure code, with the query.
 */
package com.pelnonix.android.ypmobile.geolocation;

public interface IGeocodeCallback 
{
	public void onGeocodeFailure(int id, int status_code, String query);
	public void onGeocodeSuccess(YPLocation[] s_addresses, int status_code, String query);
}
