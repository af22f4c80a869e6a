/*
 * Keeps one process-wide best-known location and registers one listener with the system
 * LocationManager. The update interval depends on whether the app's UI is showing, in the
 * background or quitting. The listener accepts a fix only if it beats the held one, then
 * reverse-geocodes it on a new thread before replacing the shared static lastLoc. Callers read the
 * location through getLastLocation, which falls back to the system's last known GPS or network fix
 * and waits at most two seconds. The constructor stores its LocationManager in a static field, so
 * every instance shares it.
 */
package com.pelnonix.android.ypmobile.geolocation;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.util.Log;

import com.pelnonix.android.ypmobile.util.RecordKeeper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class GPSBackgroundService
{
  /**
   * Intervals below are in seconds; initGPSListener multiplies them by 1000 to get milliseconds.
   */
  private static int GPSBACKGROUNDINTERVAL = 1800; // 30 min
  private static int GPS_APP_EXIT_INTERVAL = 3600; // 1 hr
  private static int GPSINTERVAL = 1200; // 20 min
  private static int GPSMINDIST = 0; // 0 meters
  private static int REVGEOINTERVAL = 120;//2 mins
  
  /**
   * Volatile because saveLocation's threads write it and the executor thread reads it.
   */
  private static volatile YPLocation lastLoc = null;
  private static LocationManager gpsLocationManager;
  
  private static LocationUpdater m_updater = new LocationUpdater();

  private static boolean locationRequested = false;
  
  public static volatile boolean UI_ON = false;
  public static int current_interval = 0;

  ExecutorService executor = Executors.newCachedThreadPool();
  Callable<Object> task = new Callable<Object>() {
     public Object call() {
        return getLocation();
     }
  };

    public GPSBackgroundService(LocationManager mgr)
    {
      gpsLocationManager = mgr;
    }

    
    public void initGPSFromUI(){
      // Re-registers unless the UI is on, updates are requested and the interval is already
      // GPSINTERVAL; any one of these failing triggers a new request.
      if (!UI_ON || !locationRequested || current_interval != GPSINTERVAL) {
        UI_ON = true;
        initGPSListener(GPSINTERVAL);
      }
    }
    
    public void notifyBackground(){
      initGPSListener(GPSBACKGROUNDINTERVAL);
    }
    
    public void notifyQuit(){
      // Stores whatever is held, which is null if no fix has arrived yet.
      RecordKeeper.getInstance().storeLocation(lastLoc);
      // Only the first quit after the UI was on switches to the exit interval; later calls just
      // store the location.
      if (UI_ON){
        UI_ON = false;
        initGPSListener(GPS_APP_EXIT_INTERVAL);
      }
    }
    
    public synchronized YPLocation getLastLocation()
    {
      // getLocation runs on the cached pool; synchronized makes concurrent callers wait their
      // turn.
      Future<Object> future = executor.submit(task);
  
      try {
         // Ask for the Object returned, or timeout after a given number of seconds.
         return (YPLocation) future.get(2, TimeUnit.SECONDS);
      }
      catch(TimeoutException tex) {
         // A timeout is reported the same way as having no location; the finally block then
         // cancels the task with interruption.
         return null;
         
      }catch(InterruptedException intEx) {
         intEx.printStackTrace();
         return null;
         
      }
      catch (ExecutionException e)
      {
        e.printStackTrace();
        return null;
      }

      finally {
         // Cancel the task after success or failure
         future.cancel(true);
      }
      
      
    }
    
    private YPLocation getLocation(){
      
      YPLocation location;
      
      // Once a location is held, the system's last-known fixes are never consulted again.
      if (lastLoc != null){      
        location = lastLoc;  
        
      }else{
      
        Location loc1 =
            gpsLocationManager
                .getLastKnownLocation(LocationManager.GPS_PROVIDER);
      
        Location loc2 =
            gpsLocationManager
                .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        
        Location lastKnownLoc = null;
        
        // If only one provider has a fix, that one is used; if both do, isBetterLocation decides,
        // with the GPS fix passed first.
        if (loc1 == null && loc2 == null){
          //no last known location  
        }else if (loc1 != null && loc2 == null){
          lastKnownLoc = loc1;
        }else if (loc2 != null && loc1 == null){
          lastKnownLoc = loc2;
        }else if (LocationUtil.isBetterLocation(loc1, loc2)){
          lastKnownLoc = loc1;
        }else{
          lastKnownLoc = loc2;
        }
  
        if (lastKnownLoc != null){
          location = new YPLocation(lastKnownLoc);
          // Status 2 when the chosen fix came from the GPS provider, 1 when from the network
          // provider; LocationUIHelper treats 0 as unknown.
          if (lastKnownLoc == loc1){
            location.setStatus(2);
          }else{
            location.setStatus(1);
          }            
          
          // Geocoding runs on the executor thread, so a slow lookup can make getLastLocation time
          // out and return null, while lastLoc is still set once it finishes.
          LocationUtil.reverseGeocodeAndUpdateYPLocation(location, true);
          lastLoc = location;
          location = lastLoc;
        }else{
          location = null;
        }
              
      }

      return location;
    }



    /**
     * For example, 1200 becomes 1,200,000 ms, and GPSMINDIST of 0 applies no distance filter. Both
     * providers share m_updater. If neither is enabled, locationRequested and current_interval
     * keep their old values.
     */
    public void initGPSListener(int type){
      
      if (gpsLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
        gpsLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, type * 1000, GPSMINDIST, m_updater);
        locationRequested = true;
        current_interval = type;
      }
      
      if (gpsLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
        gpsLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, type * 1000, GPSMINDIST, m_updater);
        locationRequested = true;
        current_interval = type;
      }

    }

    /**
     * Starts a new thread for each accepted fix and sets lastLoc only after geocoding, so when
     * fixes overlap, the thread that finishes last wins.
     */
    private static void saveLocation(final Location loc)
    {
      
      (new Thread(new Runnable()
      {
        public void run()
        {
          YPLocation newLocation = new YPLocation(loc);
          LocationUtil.reverseGeocodeAndUpdateYPLocation(newLocation, true);
          lastLoc = newLocation;
          
          // While the UI is off, each saved fix is also persisted; while it is on, persistence
          // waits for notifyQuit.
          if (!GPSBackgroundService.UI_ON){
            RecordKeeper.getInstance().storeLocation(newLocation);
          }
        }
      })).start();

    }
    
    private static String m_cur_provider;

    private static class LocationUpdater implements LocationListener
    {

      public LocationUpdater()
      {
      }

      public void onLocationChanged(Location location)
      {
        
        Log.v("GPSBG", "lat: " + location.getLatitude() + ", lon: " +
            location.getLongitude() + ", provider: " + location.getProvider());
        // A fix goes to saveLocation when nothing is held yet or when isBetterLocation prefers it
        // over the held one.
        if (lastLoc == null || (LocationUtil.isBetterLocation(location, lastLoc))){
          Log.v("GPSBG", "SAVING LOCATION FOR REVGEO");

          saveLocation(location);
        }
        
      }

      public void onProviderDisabled(String provider)
      {
      }

      public void onProviderEnabled(String provider)
      {
      }

      public void onStatusChanged(String provider, int status, Bundle extras)
      {
        if ((m_cur_provider != null) && m_cur_provider.equals(provider))
        {
          if (status == LocationProvider.OUT_OF_SERVICE)
          {

          }
          else if (status == LocationProvider.TEMPORARILY_UNAVAILABLE)
          {

          }
        }
      }

    }



    /**
     * Removes listening for geolocation updates
     */
    public void removeGeoListener()
    {

      // One call removes the registrations for both providers, since both use m_updater.
      gpsLocationManager.removeUpdates(m_updater);
      locationRequested = false;

    }
    
    public interface LocationChangeListener
    {
      void locationChanged(Location loc);
    }

}
