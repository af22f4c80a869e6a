package com.pelnonix.android.ypmobile;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import com.pelnonix.android.app.BaseService;
import com.pelnonix.android.ypmobile.geolocation.GPSBackgroundService;

/**
 * Started once location access is granted: it asks the location providers for updates at the
 * foreground interval, and GPSBackgroundService keeps the fixes they report.
 */
public class LocationService extends BaseService {

    private GPSBackgroundService m_gps;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (m_gps == null) {
            m_gps = new GPSBackgroundService((LocationManager) getSystemService(Context.LOCATION_SERVICE));
        }
        m_gps.initGPSFromUI();
        return START_NOT_STICKY;
    }
}
