/*
 * Resolves the device position into an app Location by trying a fresh fix first and the last known
 * fix second, then reverse-geocoding the coordinates into address fields. If no fix is obtained it
 * throws DeviceLocationException, and any failure during geocoding or field filling becomes
 * ResolveLocationException.
 */
package com.pelnonix.android.ypmobile.task;

import android.content.Context;

import com.pelnonix.android.task.CurrentLocationTask;
import com.pelnonix.android.task.LastLocationTask;
import com.pelnonix.android.task.Task;
import com.pelnonix.android.ypmobile.data.Location;
import com.pelnonix.android.ypmobile.exception.DeviceLocationException;
import com.pelnonix.android.ypmobile.exception.ResolveLocationException;
import com.pelnonix.android.ypmobile.util.UIUtil;

/**
 * A task to get a current location via GPS/Network and handle errors.
 */
@Deprecated
public class CurrentAppLocationTask extends Task<Location>
{
	private CurrentLocationTask m_clt;
	private LastLocationTask m_llt;
	private GoogleReverseGeoTask m_grgt;
	
	/**
	 * The Constructor.
	 * 
	 * @param context the context.
	 */
	public CurrentAppLocationTask(Context context)
	{
		m_clt = new CurrentLocationTask(context);
		m_llt = new LastLocationTask(context);
		m_grgt = new GoogleReverseGeoTask(context);
	}
	
	@Override
	public Location execute() throws Exception
	{
		// Marks a position that came from the last-known fallback rather than a fresh fix; it is
		// copied into appLocation.old.
		boolean old = false;
		android.location.Location deviceLocation = null;
		try
		{
			deviceLocation = m_clt.execute();
		}
		catch (Exception e)
		{
		}
		
		// Errors from the fresh fix are swallowed, so a null result and a failure both fall
		// through to the fallback.
		if (deviceLocation == null)
		{
			try
			{				
				deviceLocation = m_llt.execute();
				old = true;
			}
			catch (Exception e)
			{
			}
		}
		
		if (deviceLocation == null)
			throw new DeviceLocationException();		
		
		try
		{
			m_grgt.setLatitude(deviceLocation.getLatitude());
			m_grgt.setLongitude(deviceLocation.getLongitude());
			
			Location appLocation = m_grgt.execute();

			appLocation.accurate = true;
			appLocation.accuracy = deviceLocation.getAccuracy();
			appLocation.source = 0;
			appLocation.old = old;
			
			// getAccuracy is a radius in meters, so for a fix of, say, 120 m the display name is
			// rebuilt from city, state and zip, with null as the first part.
			if (deviceLocation.getAccuracy() > 50)
			{
				// use city information and device coordinates
				appLocation.fullName = UIUtil.formatAddress(
						null,
						appLocation.city,
						appLocation.state,
						appLocation.zip);
			}
			
			return appLocation;
		}
		catch (Exception e)
		{
			throw new ResolveLocationException();
		}
	}
}
