/*
 * Fetches gas prices near a coordinate from the price service, sorted by unleaded and filtered to
 * a distance of 50. execute first makes sure it has a user ticket, reusing the one cached in
 * AppSettings or getting a new one through OpisAuthTask. It then sends the query with that ticket
 * and parses the raw reply into a GasPricesResult. setLocation, or the two coordinate setters,
 * supply the position.
 */
package com.pelnonix.android.ypmobile.task;

import android.content.Context;

import com.pelnonix.android.task.HttpTask;
import com.pelnonix.android.task.Task;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.data.AppSettings;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.GasPricesResult;
import com.pelnonix.android.ypmobile.data.Location;

/**
 * A task to get a gas price results list.
 */
public class OpisPricesTask extends Task<GasPricesResult>
{
	private HttpTask m_httpTask;
	private OpisAuthTask m_authTask;
			
	/**
	 * The Constructor.
	 * 
	 * @param context the context.
	 */
	public OpisPricesTask(Context context)
	{
		String base = Data.debugSettings().opisUrl().get() + "/RealtimePriceService/RealtimePriceService.asmx";
		m_httpTask = new HttpTask(base);
		m_httpTask.setPath("GetLatLongSortedWithDistanceResults");
		m_httpTask.setParam("Distance", "50");
		m_httpTask.setParam("isFilteredByDistance", "true");		
		m_httpTask.setParam("SortByProduct", "Unleaded");
		
		m_authTask = new OpisAuthTask(context);				
	}
	
	/**
	 * Sets the location.
	 * 
	 * @param location the location.
	 */
	public void setLocation(Location location)
	{
		// location must not be null, and its coordinates fill both the search centre and the user
		// position parameters.
		setLatitude(location.latitude);
		setLongitude(location.longitude);		
	}
	
	/**
	 * Sets the latitude.
	 * 
	 * @param latitude the latitude.
	 */
	public void setLatitude(double latitude)
	{
		m_httpTask.setParam("Latitude", String.valueOf(latitude));
		m_httpTask.setParam("UserLatitude", String.valueOf(latitude));
	}
	
	/**
	 * Sets the longitude.
	 * 
	 * @param longitude the longitude.
	 */
	public void setLongitude(double longitude)
	{
		m_httpTask.setParam("Longitude", String.valueOf(longitude));
		m_httpTask.setParam("UserLongitude", String.valueOf(longitude));
	}
	
	@Override
	public GasPricesResult execute() throws Exception
	{
    	AppSettings appSettings = Data.appSettings();
    	String userTicket = appSettings.opisUserTicket().get();
    	long timestamp = appSettings.opisUserTicketTimestamp().get();
    	// the ticket is renewed after 23 hours
    	boolean expired = System.currentTimeMillis() > 82800000L + timestamp;
    	// Example: a ticket stored at time T is reused until T plus 82,800,000 ms. One millisecond
    	// later, or when no ticket is stored, a new one is fetched, and both the ticket and its
    	// new timestamp are saved for later calls.
    	if (userTicket == null || expired)
    	{
    		userTicket = m_authTask.execute();
    		timestamp = System.currentTimeMillis();
    		appSettings.opisUserTicket().set(userTicket);
    		appSettings.opisUserTicketTimestamp().set(timestamp);
    	}
    	m_httpTask.setParam("UserTicket", userTicket);
		byte[] responseData = m_httpTask.execute();
		GasPricesResult gasResult = GasPricesResult.parse(responseData);
		return gasResult;
	}
}
