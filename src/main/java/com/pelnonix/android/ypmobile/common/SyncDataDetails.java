/*
 * Wraps one JSON record of a business, event or deal and reads its fields through getters that
 * fall back to a default ("" , false or 361) instead of throwing. A subclass must call __init
 * first: until then m_jsonObject is null and every getter throws NullPointerException. __init may
 * unwrap a nested "business" or "event" object, and later writes (short_website, impression_id) go
 * into that same object, so callers holding what getJSONObject returns see them.
 */
package com.pelnonix.android.ypmobile.common;

import com.pelnonix.android.ypmobile.syndication.SyndicationResponse;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class SyncDataDetails
{
	/**
	 * Stays null until __init runs; every accessor dereferences it.
	 */
	JSONObject m_jsonObject = null;
	/**
	 * Set by __init to whatever type it gets; UniversalClickListener's save branch compares it
	 * with EVENT_TYPE and BUSINESS_TYPE to pick how to save.
	 */
	public int TYPE;
	public static final int BUSINESS_TYPE = 0;
	public static final int EVENT_TYPE = 1;
	public static final int DEAL_TYPE = 2;
	public boolean onSwipe = false; 
	
	/**
	 * BUSINESS_TYPE unwraps "business" and EVENT_TYPE or DEAL_TYPE unwrap "event". If that key is
	 * absent, or the type is another value, the whole record is kept. For example
	 * {"business":{"name":"A"}} with BUSINESS_TYPE makes getName return "A". A null record throws
	 * NullPointerException for any of the three types.
	 */
	protected void __init(JSONObject i_jsonObject, int type) throws JSONException, NullPointerException
	{
		this.TYPE = type;
		JSONObject obj = null;
		if(type == BUSINESS_TYPE){
			obj = i_jsonObject.optJSONObject("business");
		}
		else if(type == EVENT_TYPE || type == DEAL_TYPE){
			obj = i_jsonObject.optJSONObject("event");
		}
		
		if(obj == null){
			this.m_jsonObject = i_jsonObject;
		}
		else
		{
			this.m_jsonObject = obj;
		}
	}
	
	public JSONObject getJSONObject()
	{
		return this.m_jsonObject;
	}
	
	public String getID()
	{
		return this.m_jsonObject.optString("id", "");
	}
		
	
	public String getListingID()
	{
		return this.m_jsonObject.optString("listing_id", "");
	}
	
	/** The search result id SridGenerator gave the record, "" when it has none. */
	public String getSearchResultId()
	{
		return this.m_jsonObject.optString(com.pelnonix.android.ypmobile.ypcst.SridGenerator.SRID_KEY, "");
	}
	
	public String getName()
	{
		return this.m_jsonObject.optString("name", "");
	}
	
	public String getShortWebsite()
	{
		return this.m_jsonObject.optString("short_website", "");
	}
	
	
	public String getAddress()
	{
		return this.m_jsonObject.optString("address", "");
	}
	
	public String getCity()
	{
		return this.m_jsonObject.optString("city", "");
	}
	
	public String getState()
	{
		return this.m_jsonObject.optString("state", "");
	}
	
	public String getZip()
	{
		return this.m_jsonObject.optString("zip", "");
	}
	
	public double getLatitude()
	{
		// Gives 361 when the key is absent or not a number, so callers can test for that value
		// instead of catching.
		return this.m_jsonObject.optDouble("latitude", 361);
	}
	

	public double getLongitude()
	{
		return this.m_jsonObject.optDouble("longitude", 361);
	}
	
	public String getPhone()
	{
		return this.m_jsonObject.optString("phone", "");
	}
	
	public boolean isOmitPhone()
	{
		return this.m_jsonObject.optBoolean("omit_phone", false);
	}
	
	/**
	 * Never returns null: an absent or empty array gives an empty list. Entries that read back as
	 * "" are skipped.
	 */
	public ArrayList<String> getHeadings()
	{
		
		ArrayList <String> headingsList = new ArrayList <String>();
		
		JSONArray headingsJSON = this.m_jsonObject.optJSONArray("headings");
		
		if ( (null!=headingsJSON)&&(headingsJSON.length() > 0) )
		{
			int size = headingsJSON.length();
			for(int i=0; i<size; i++)
			{
				String heading = headingsJSON.optString(i);
				if(null != heading && !heading.equals("")){
					headingsList.add(heading);
				}
			}
			
		}
		return headingsList;
	}
	
	public String getWebsite()
	{
		return this.m_jsonObject.optString("website", "");
	}
	
	public String getYPWebsite()
	{
		// Reads the same "website" key as getWebsite, so both return the same value.
		return this.m_jsonObject.optString("website", "");
	}
	
	// Populates short_website from the location header of the 
	// syndication response.
	/**
	 * Keeps the short URL that a short-URL request's location header names, as
	 * parseShortUrlSyndResponse does with the whole response.
	 */
	public void parseShortUrl(String location)
	{
		try
		{
			// Keeps the characters from index 45 up to the last '.'. A null location, or one of 45
			// characters or fewer, leaves short_website unchanged. If the last '.' comes before
			// index 45, substring throws, the stack trace is printed and the field is left as it
			// was.
			if (location != null && location.length() > 45)
				this.m_jsonObject.put("short_website", "http://short.example/" + location.substring(45, location.lastIndexOf('.')));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/** The id the impression logged for this record carries, "" before one is logged. */
	public String getImpressionID()
	{
		return m_jsonObject.optString("impression_id", "");
	}

	public void setImpressionId(String impressionId)
	{
		try
		{
			m_jsonObject.put("impression_id", impressionId);
		}
		catch (JSONException e)
		{
			// Wraps the checked JSONException so callers need not catch it.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A null response is ignored. Otherwise this does the same slicing as parseShortUrl on the
	 * first header's value and writes short_website only when a URL was built.
	 */
	public void parseShortUrlSyndResponse(SyndicationResponse site_res)
	{
		if (site_res != null)
		{
			try
			{
				String newUrl = null;
				Header[] site_header = site_res.getHeaders();
				
				// Only the first header is read, whatever its name.
				if (site_header.length > 0)
				{
					String location = site_header[0].getValue();
					
					if (location.length() > 45)
					{
						newUrl = "http://short.example/" + location.substring(45,location.lastIndexOf('.'));
					}
				}
				
				if(null != newUrl)
				{
					this.m_jsonObject.put("short_website",newUrl);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	
}
