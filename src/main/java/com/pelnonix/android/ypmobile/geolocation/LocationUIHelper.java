/*
 * Static checks for UI code: whether the GPS or network provider is enabled, whether a YPLocation
 * is missing or has status 0, and whether it is more than a day old by the device clock.
 */
package com.pelnonix.android.ypmobile.geolocation;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;
import android.text.format.Time;

public class LocationUIHelper
{

  private static final long DAY_IN_MILLISECONDS = (1000 * 60 * 60 * 24);

  public static boolean isGeoLocationOn(Activity app)
  {
    LocationManager locationManager =
        (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

    return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
  }

  public static boolean isUnknownLocation(YPLocation location)
  {
    return location == null || location.getStatus() == 0;
  }

  public static boolean isStaleLocation(YPLocation location)
  {
    boolean stale = false;

    // A missing location always counts as stale.
    if (location == null)
    {
      stale = true;
    }
    else
    {
      long locationTime = location.getTime();
      Time currentDevTime = new Time();
      currentDevTime.setToNow();

      long deviceUTCTime = currentDevTime.toMillis(true);

      long timeSinceLoc = deviceUTCTime - locationTime;

      long refreshInterval = DAY_IN_MILLISECONDS; // one full day
  
      
      // Strict comparison: a fix 25 hours old gives 90,000,000 > 86,400,000, so it is stale, while
      // one exactly 24 hours old is not.
      stale = timeSinceLoc > refreshInterval;

    }

    return stale;
  }

}
