/*
 * Turns a JSON reviews response into a business id, request id, advertised review total and a list
 * of ReviewDetails, one per entry of "business_reviews", keeping the raw string for getJSON; the
 * no-argument constructor leaves an empty list and null ids.
 */
package com.pelnonix.android.ypmobile.common;

import java.util.Enumeration;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BusinessReviews
{
	private String m_json = null;
	private String m_businessId = null;
	private String m_requestId = null;
	private int m_reviewCount = 0;
	private Vector<ReviewDetails> m_reviews;

	
	public BusinessReviews()
	{
		m_reviews = new Vector<ReviewDetails>();
	}
	
	
	public BusinessReviews(String jsonString) throws JSONException
	{
		if (jsonString == null)
			throw new JSONException("JSON Sring is null");

		m_json = jsonString;

		JSONObject json = new JSONObject(this.m_json);
		
		// Any missing key or wrong type here or below throws JSONException, so no object is
		// produced.
		JSONObject originalRequest = json.getJSONObject("original_request");
		m_businessId = originalRequest.getString("business_id");

		m_requestId = json.getString("request_id");		
		// This total sizes the vector but can differ from the array length, so getReviewAt must
		// stay below the parsed entry count.
		m_reviewCount = json.getInt("total_available");
		m_reviews = new Vector<ReviewDetails>(m_reviewCount);
		
		JSONArray reviewsJson = json.getJSONArray("business_reviews");
		for (int n = 0; n < reviewsJson.length(); n++)
		{
			JSONObject item = reviewsJson.getJSONObject(n);
			ReviewDetails rd = new ReviewDetails(item);
			m_reviews.add(rd);
		}
	}


	public String getJSON()
	{
		return m_json;
	}


	public String getBusinessId()
	{
		return m_businessId;
	}


	public String getRequestId()
	{
		return m_requestId;
	}


	public int getReviewCount()
	{
		return m_reviewCount;
	}


	public ReviewDetails getReviewAt(int index)
	{
		return m_reviews.get(index);
	}
	
	
	public Enumeration<ReviewDetails> getAllReviews()
	{
		return m_reviews.elements();
	}
}
