package com.pelnonix.android.ypmobile.syndication;

import android.os.Bundle;

import com.pelnonix.android.ypmobile.YPApplication;

import java.io.IOException;

/**
 * The sponsored listing for a search: the one ad the listings service returns for "search_term"
 * at the caller's place.
 */
public class Ads
{
	public static Bundle runAdsRequest(Bundle params) throws IOException
	{
		Syndication syndication = new Syndication(YPApplication.getApplication());
		String where = params.getString("location");
		if (where == null)
		{
			where = "lat=" + params.getDouble("latitude") + ",lon=" + params.getDouble("longitude");
		}
		SyndicationResponse response = syndication.doSponsoredBusinessSearch(params.getString("search_term"), where);
		if (response == null || response.getStatusCode() < 0)
		{
			throw new IOException("No answer from the listings service");
		}
		Bundle result = new Bundle(params);
		result.putString("response", response.getResponseText());
		result.putInt("response_code", response.getStatusCode());
		return result;
	}
}
