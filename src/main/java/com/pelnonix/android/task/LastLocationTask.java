/*
 * Picks the best available last-known location without asking for fresh fixes. It starts from the
 * location cached in the app session and compares it with each provider's last-known fix, keeping
 * the better one by recency and then by accuracy. It returns null when the manager lists no
 * providers, even if the session holds a location.
 */
package com.pelnonix.android.task;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;

import com.pelnonix.android.libhelper.google.AndroidPermissionManager;
import com.pelnonix.android.ypmobile.data.Data;

import java.util.List;

@Deprecated
public class LastLocationTask extends Task<Location> {

    private Context m_context;
    private LocationManager m_manager;



    public LastLocationTask(Context context) {
        m_context = context;
        m_manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }



    @Override
    public Location execute() throws Exception {
        List<String> providers;
        Location location = null;

        providers = m_manager.getAllProviders();
        if(providers != null && !providers.isEmpty()) {
            // The session value seeds the comparison, so it is kept unless a provider offers a
            // better fix.
            location = Data.appSession().getLastDeviceLocation();
            for(int i = 0; i < providers.size(); i++) {
                String provider = providers.get(i);
                // Without location permission, provider fixes are skipped and the session location
                // is returned as is.
                if(checkLocationPermission()) {
                    Location tmpLoc = m_manager.getLastKnownLocation(provider);
                    location = getBetterLocation(location, tmpLoc);
                }
            }
            // On the "google_sdk" model the timestamp is reset to now, so the fix never looks
            // stale to callers.
            if("google_sdk".equals(Build.MODEL) && location != null) {
                location.setTime(System.currentTimeMillis());
            }
        }

        return location;
    }

    private boolean checkLocationPermission() {
        return AndroidPermissionManager.isLocationPermissionGranted(m_context);
    }

    private Location getBetterLocation(Location currentBestLocation, Location location) {

        Location bestLocation = null;

        if (currentBestLocation == null) {
            // A new location is always better than no location
            bestLocation = location;
        } else if(location == null) {
            bestLocation = currentBestLocation;
        } else if (currentBestLocation == location) {
            // Both arguments are the same object, so there is nothing to compare.
            bestLocation = currentBestLocation;
        } else {

            // Check whether the new location fix is newer or older
            long timeDelta = location.getTime() - currentBestLocation.getTime();
            // Two-minute window: a fix 3 minutes newer wins outright, and one 3 minutes older
            // loses outright.
            boolean isSignificantlyNewer = timeDelta > 120000L;
            boolean isSignificantlyOlder = timeDelta < -120000L;
            boolean isNewer = timeDelta > 0;

            if(isSignificantlyNewer) {
                bestLocation = location;
            } else if (isSignificantlyOlder) {
                bestLocation =  currentBestLocation;
            } else {
                // Compare the accuracy of the two fixes
                int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
                // The int cast truncates, so accuracy gaps under one meter count as equal; 10.4
                // against 10.0 gives 0.
                boolean isLessAccurate = accuracyDelta > 0;
                boolean isMoreAccurate = accuracyDelta < 0;

                bestLocation = location;
                // Inside the window the new fix wins if it is more accurate, or if it is newer and
                // not less accurate; a fix 60 s newer with accuracy 15 against 10 keeps the
                // current one.
                if (!isMoreAccurate && (!isNewer || isLessAccurate)) {
                    bestLocation = currentBestLocation;
                }
            }
        }

        return bestLocation;
    }
}
