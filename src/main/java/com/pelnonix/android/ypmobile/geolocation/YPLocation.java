package com.pelnonix.android.ypmobile.geolocation;

import android.location.Location;
import android.location.LocationManager;
import android.text.format.Time;

/**
 *
 * YellowPages Mobile YPLocation wraps an Android Location object, and extends it
 *  with additional information.
 *
 */
@SuppressWarnings("serial")
public class YPLocation extends Location
{
	public final static int INVALIDLOCATION = 0;
	public final static int COARSELOCATION = 1;
	public final static int FINELOCATION = 2;
	public final static int YPMAPLOCATION = 3;
	
	private int m_status;
	private Location m_location;
	private String m_address;
	private String m_zip;
	private String m_city;
	private String m_state;

	/**
	 * Requires a non-null l, because its provider is read straight away. The network provider maps
	 * to COARSELOCATION and GPS to FINELOCATION. Any other provider leaves the status at
	 * INVALIDLOCATION. The address defaults to "Current Location", which
	 * OmniLogger.getFormattedLocation treats as a request for raw coordinates.
	 */
	public YPLocation(Location l)
	{
		super(l);
		
		m_status   = INVALIDLOCATION;
		m_address  = "Current Location";
		m_zip      = "";
		m_city     = "";
		m_state    = "";
		m_location = l;

		if(l.getProvider().equals(LocationManager.NETWORK_PROVIDER))
		{
			m_status = COARSELOCATION;
		}
		else if(l.getProvider().equals(LocationManager.GPS_PROVIDER))
		{
			m_status = FINELOCATION;
		}

		// If the location carries no time, stamp it with the current time.
		if(m_location != null && super.getTime() == 0)
		{
			Time time = new Time();
			time.setToNow();
			this.setTime(time.toMillis(true));
		}
	}
	
    public String getAddress()
    {
    	String ret = null;
    	if(m_location == null || m_address == null)
    		ret = null;
    	else
    		ret = m_address;
    		
    	return ret;
    }
    public void setAddress(String address)
    {
    	m_address = address;
    }
	
	public String getCity() {
		return m_city;
	}

	public void setCity(String city) {
		this.m_city = city;
	}

	public String getState() {
		return m_state;
	}

	public void setState(String state) {
		this.m_state = state;
	}

	public String getZip()
    {
    	String ret = null;
    	if(m_location == null || m_zip == null)
    		ret = null;
    	else
    		ret = m_zip;
    		
    	return ret;
    }
    public void setZip(String zip)
    {
    	m_zip = zip;
    }
    
    /**
     * This getter and the ones below return a sentinel (-1, null or false) only when no wrapped
     * location is held.
     */
    public float getAccuracy()
	{
		float fRet = -1F;
		if(m_location != null)
			fRet = super.getAccuracy();
		
		return fRet;
	}
	public double getLatitude()
	{
		double lRet = -1;
		if(m_location != null)
			lRet = super.getLatitude();

		return lRet;
	}
	public double getLongitude()
	{
		double lRet = -1;
		if(m_location != null)
			lRet = super.getLongitude();

		return lRet;
	}
	public String getProvider()
	{
		String sRet = null;
		if(m_location != null)
			sRet = super.getProvider();
		
		return sRet;
	}
	public long getTime()
	{
		long lRet = -1;
		if(m_location != null)
			lRet = super.getTime();
		
		return lRet;
	}
	public boolean hasAccuracy()
	{
		boolean bRet = false;
		if(m_location != null)
			bRet = super.hasAccuracy();
		
		return bRet;
	}
    public int getStatus()
    {
    	return m_status;
    }
    public void setStatus(int status)
    {
    	// Status must be one of the four constants, 0 to 3. Anything outside that range throws
    	// rather than being stored.
    	if(status < INVALIDLOCATION || status > YPMAPLOCATION)
    		throw new IllegalArgumentException("Illegal status parameter");
    	
    	m_status = status;
    }

    /**
     * The gen-1 screens' name for the status: 1 for a place the user picked, 2 or 3 for the
     * device's own fix.
     */
    public int getSource()
    {
    	return m_status;
    }

    /**
     * 1 when the location names a place to send as text (not the "Current Location" placeholder),
     * else 0.
     */
    public int getYPAccuracy()
    {
    	return (m_address != null && !m_address.equalsIgnoreCase("Current Location")) ? 1 : 0;
    }

    public boolean isValid()
    {
    	return m_status != INVALIDLOCATION;
    }

    /** A place the user typed or picked (status COARSELOCATION, as the location screens set it). */
    public boolean isUserInput()
    {
    	return m_status == COARSELOCATION;
    }

    /** The device's own GPS fix. */
    public boolean isCurrentAndGPS()
    {
    	return m_status == FINELOCATION;
    }

    /** The centre of the map the user looked at. */
    public boolean isMap()
    {
    	return m_status == YPMAPLOCATION;
    }
}
