/*
 * Declares the callback invoked once a reverse geolocation lookup yields a Location.
 */
package com.pelnonix.android.ypmobile.srp.listeners;

import com.pelnonix.android.ypmobile.data.Location;

public interface ReverseGeoLocationListener {
    void onReverseGeoLocationFound(Location location);
}
