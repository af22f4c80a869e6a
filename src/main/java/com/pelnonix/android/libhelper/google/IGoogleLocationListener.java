/*
 * Callback that receives each new android Location update.
 */
package com.pelnonix.android.libhelper.google;

import android.location.Location;

public interface IGoogleLocationListener {
    void onGoogleLocationUpdate(Location location);
}
