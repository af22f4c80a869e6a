package com.pelnonix.android.ypmobile.geolocation;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.pelnonix.android.ypmobile.autocomplete.AutocompleteDB;
import com.pelnonix.android.ypmobile.autocomplete.AutocompleteProvider;
import com.pelnonix.android.ypmobile.autocomplete.HistoryProvider;
import com.pelnonix.android.ypmobile.task.BingGeoTask;
import com.pelnonix.android.ypmobile.task.BingReverseGeoTask;

/**
 * The gen-1 screens' location helper: the device fix from the location providers, the user's
 * location choice, saved and bundled places, and geocoding through the Bing tasks. Callbacks are
 * delivered on the main thread.
 */
public class LocationUtil {
    private static final int TWO_MINUTES = 1000 * 60 * 2;
    private static final String PREFS = "location_util";
    private static final String KEY_USER_ALLOW_LOCATION = "user_allow_location";
    /** The status a reverse geocode fails with when the geocoder answers but knows no address. */
    private static final int STATUS_NO_ADDRESS = 200;
    private static final int STATUS_ERROR = -1;

    private final Context m_context;
    private final Handler m_handler = new Handler(Looper.getMainLooper());

    public LocationUtil(Context context) {
        m_context = context.getApplicationContext();
    }

    public static boolean isGeoLocationOn(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Whether location is better than currentBestLocation: a fix more than two minutes newer wins,
     * one more than two minutes older loses; otherwise the more accurate one wins, or the newer one
     * if not less accurate, or the newer one from the same provider if not much less accurate.
     */
    public static boolean isBetterLocation(Location location, Location currentBestLocation) {
        if (currentBestLocation == null) {
            return true;
        }
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        if (timeDelta > TWO_MINUTES) {
            return true;
        } else if (timeDelta < -TWO_MINUTES) {
            return false;
        }
        boolean isNewer = timeDelta > 0;
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean sameProvider = location.getProvider() == null
                ? currentBestLocation.getProvider() == null
                : location.getProvider().equals(currentBestLocation.getProvider());
        if (accuracyDelta < 0) {
            return true;
        } else if (isNewer && accuracyDelta == 0) {
            return true;
        }
        return isNewer && accuracyDelta <= 200 && sameProvider;
    }

    /**
     * Fills the location's address, city, state and zip from the reverse geocoder, on the calling
     * thread. When the geocoder knows no address the location keeps what it has; with
     * keepOnFailure false it is then marked invalid.
     */
    public static void reverseGeocodeAndUpdateYPLocation(YPLocation location, boolean keepOnFailure) {
        Context context = com.pelnonix.android.ypmobile.YPApplication.getApplication();
        BingReverseGeoTask task = new BingReverseGeoTask(context);
        task.setLatitude(location.getLatitude());
        task.setLongitude(location.getLongitude());
        try {
            __fill(location, task.execute());
        } catch (Exception e) {
            if (!keepOnFailure) {
                location.setStatus(YPLocation.INVALIDLOCATION);
            }
        }
    }

    private static void __fill(YPLocation location, com.pelnonix.android.ypmobile.data.Location address) {
        location.setAddress(address.fullName);
        location.setCity(address.city);
        location.setState(address.stateCode != null ? address.stateCode : address.state);
        location.setZip(address.zip);
    }

    private SharedPreferences __prefs() {
        return m_context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public boolean didUserAllowLocation() {
        return __prefs().getBoolean(KEY_USER_ALLOW_LOCATION, false);
    }

    public void setUserAllowLocation(boolean allow) {
        __prefs().edit().putBoolean(KEY_USER_ALLOW_LOCATION, allow).apply();
    }

    public boolean isLocationPreferencesSet() {
        return __prefs().contains(KEY_USER_ALLOW_LOCATION);
    }

    /**
     * The better of the GPS and network providers' last fixes, status FINELOCATION or
     * COARSELOCATION, or null when neither has one or location access is not granted.
     */
    public YPLocation getCurrentLocation() {
        LocationManager locationManager = (LocationManager) m_context.getSystemService(Context.LOCATION_SERVICE);
        Location gps = null;
        Location network = null;
        try {
            gps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            network = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } catch (SecurityException e) {
            return null;
        }
        Location best = gps != null && isBetterLocation(gps, network) ? gps : network;
        if (best == null) {
            return null;
        }
        YPLocation location = new YPLocation(best);
        location.setStatus(best == gps ? YPLocation.FINELOCATION : YPLocation.COARSELOCATION);
        return location;
    }

    /**
     * A place the user searched before, by its name, or null.
     */
    public YPLocation getYPLocationFromHistoryDB(Context context, String where) {
        Cursor cursor = context.getContentResolver().query(HistoryProvider.Locations.CONTENT_URI,
                new String[]{HistoryProvider.Locations.LAT, HistoryProvider.Locations.LON, HistoryProvider.Locations.ZIP},
                HistoryProvider.Locations.NAME + " = ? AND " + HistoryProvider.Locations.LAT + " IS NOT NULL",
                new String[]{where}, null);
        return __toLocation(cursor, where, null, null);
    }

    /**
     * A place from the bundled autocomplete list, by its name, or null.
     */
    public YPLocation getYPLocationFromAutocompleteDB(Context context, String where) {
        Cursor cursor = context.getContentResolver().query(AutocompleteProvider.Locations.CONTENT_URI,
                new String[]{AutocompleteDB.LOCATION_COL_LAT, AutocompleteDB.LOCATION_COL_LON, AutocompleteDB.LOCATION_COL_ZIP,
                        AutocompleteDB.LOCATION_COL_CITY, AutocompleteDB.LOCATION_COL_STATE},
                AutocompleteDB.LOCATION_COL_NAME + " = ?", new String[]{where}, null);
        return __toLocation(cursor, where, AutocompleteDB.LOCATION_COL_CITY, AutocompleteDB.LOCATION_COL_STATE);
    }

    private static YPLocation __toLocation(Cursor cursor, String name, String cityColumn, String stateColumn) {
        if (cursor == null) {
            return null;
        }
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            Location point = new Location("YP");
            point.setLatitude(Double.parseDouble(cursor.getString(0)));
            point.setLongitude(Double.parseDouble(cursor.getString(1)));
            YPLocation location = new YPLocation(point);
            location.setAddress(name);
            location.setZip(cursor.getString(2));
            if (cityColumn != null) {
                location.setCity(cursor.getString(cursor.getColumnIndexOrThrow(cityColumn)));
                location.setState(cursor.getString(cursor.getColumnIndexOrThrow(stateColumn)));
            }
            location.setStatus(YPLocation.YPMAPLOCATION);
            return location;
        } finally {
            cursor.close();
        }
    }

    /**
     * Geocodes where in the background. Success gives the places found and the request id; no
     * place, or an error, gives a failure with the request id.
     */
    public void geocode(final String where, YPLocation near, final IGeocodeCallback callback, final int id) {
        new Thread(new Runnable() {
            public void run() {
                BingGeoTask task = new BingGeoTask(m_context);
                task.setAddress(where);
                com.pelnonix.android.ypmobile.data.Location[] found = null;
                try {
                    found = task.execute();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final YPLocation[] locations = found == null ? new YPLocation[0] : new YPLocation[found.length];
                for (int i = 0; i < locations.length; i++) {
                    Location point = new Location("YP");
                    point.setLatitude(found[i].latitude);
                    point.setLongitude(found[i].longitude);
                    locations[i] = new YPLocation(point);
                    __fill(locations[i], found[i]);
                    locations[i].setStatus(YPLocation.YPMAPLOCATION);
                }
                final int status = found == null ? STATUS_ERROR : STATUS_NO_ADDRESS;
                m_handler.post(new Runnable() {
                    public void run() {
                        if (locations.length > 0) {
                            callback.onGeocodeSuccess(locations, id, where);
                        } else {
                            callback.onGeocodeFailure(status, id, where);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Reverse geocodes the point in the background. A point the geocoder knows no address for fails
     * with status 200, an error with -1.
     */
    public void reverseGeocode(final Location point, final IReverseGeocodeCallback callback, final int id) {
        new Thread(new Runnable() {
            public void run() {
                BingReverseGeoTask task = new BingReverseGeoTask(m_context);
                task.setLatitude(point.getLatitude());
                task.setLongitude(point.getLongitude());
                com.pelnonix.android.ypmobile.data.Location address = null;
                int status = STATUS_NO_ADDRESS;
                try {
                    address = task.execute();
                } catch (java.io.IOException e) {
                    status = STATUS_ERROR;
                } catch (Exception e) {
                    // no address for the point
                }
                final YPLocation location = new YPLocation(point);
                if (address != null) {
                    __fill(location, address);
                }
                final int failure = status;
                final boolean found = address != null;
                m_handler.post(new Runnable() {
                    public void run() {
                        if (found) {
                            callback.onReverseGeocodeSuccess(LocationManager.NETWORK_PROVIDER, id, point, location);
                        } else {
                            callback.onReverseGeocodeFailure(failure, id, point);
                        }
                    }
                });
            }
        }).start();
    }
}
