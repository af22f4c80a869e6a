/*
 * Reads an ad listing from its JSON using the ad feed's keys (listingId, adListingId,
 * businessName, averageRating and others), replacing the inherited getters that read regular
 * listing keys. Code holding a BusinessDetails therefore gets ad values without checking the type.
 */
package com.pelnonix.android.ypmobile.common;

import org.json.JSONException;
import org.json.JSONObject;

public class ATTiAdsDetails extends BusinessDetails
{
	public int	m_nDisplayedTimes	= 0;

	public ATTiAdsDetails(JSONObject biz) throws JSONException, NullPointerException
	{
		super(biz);
	}

	public String getID()
	{
		return m_jsonObject.optString("listingId", null);
	}

	public String getBusinessID()
	{
		return m_jsonObject.optString("adListingId", null);
	}

	public String getName()
	{
		return m_jsonObject.optString("businessName", "");
	}

	public String getWebsite()
	{
		return m_jsonObject.optString("websiteURL", null);
	}
	
	/**
	 * Both tests ignore case: listingType "subscription" with tier "100" counts.
	 */
	public boolean isMPL()
    {
        String strType = m_jsonObject.optString("listingType", "");
        String strTier = m_jsonObject.optString("tier", "");
        return strType.equalsIgnoreCase("Subscription") && strTier.equalsIgnoreCase("100");
    }
    
    public boolean isPPC()
    {
        String strType = m_jsonObject.optString("listingType", "");
        return strType.equalsIgnoreCase("PPC");
    }

    public String getSlogan()
    {
        return m_jsonObject.optString("slogan", null);
    }
	
	public String getAddress()
	{
		return m_jsonObject.optString("street", "");
	}

	/**
	 * When street, city and state are all empty, the trimmed alternateLocation is returned.
	 * Otherwise the parts that have content are joined with their separators still trailing: "1
	 * Main St", "Austin", "TX" give "1 Main St, Austin, TX ", and a city alone gives "Austin, ".
	 */
	public String formatAddress()
	{
		String strStreet = m_jsonObject.optString("street", "");
		String strCity = m_jsonObject.optString("city", "");
		String strState = m_jsonObject.optString("state", "");
		String strAlternateLocation = m_jsonObject.optString("alternateLocation", "");

		strStreet = strStreet.trim();
		strCity = strCity.trim();
		strState = strState.trim();
		strAlternateLocation = strAlternateLocation.trim();

		// Concatenate all fields containing values.
		if (!("".equals(strStreet) && "".equals(strCity) && "".equals(strState)))
		{
			String strResult = "";

			if (!"".equals(strStreet))
				strResult += strStreet + ", ";

			if (!"".equals(strCity))
				strResult += strCity + ", ";

			if (!"".equals(strState))
				strResult += strState + " ";

			// A result made of the state alone, such as "TX ", is cleared to "", and
			// alternateLocation is not used in that case.
			if (strResult.equals(strState + " "))
				strResult = "";
			
			strAlternateLocation = strResult;
		}

		return strAlternateLocation;
	}
	
	public float getAverageRating()
	{
		// -1 when missing; fillAdsItemView raises negative values to 0 before drawing stars.
		return (float)m_jsonObject.optDouble("averageRating", -1.0);
	}
	
	public int getRatingCount()
	{
		// -1 when missing, which the list row shows as "(0 reviews)".
		return m_jsonObject.optInt("ratingCount", -1);
	}
	
	public boolean isRateable()
	{
		// Ads are always rateable, so their rows always show stars.
		return true;
	}

	public String getBaseClickURL()
	{
		return m_jsonObject.optString("baseClickURL", null);
	}

}
