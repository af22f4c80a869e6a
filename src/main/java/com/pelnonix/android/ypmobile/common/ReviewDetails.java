/*
 * Holds one review read from a JSON object and keeps the full JSON text alongside the extracted
 * fields. The JSON constructor requires every field and throws on the first one missing. The
 * no-argument constructor leaves strings and the date null and the rating at zero.
 */
package com.pelnonix.android.ypmobile.common;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ReviewDetails
{
	private String m_json = null;
	private String m_source = null;
	private String m_subject = null;
	private float m_rating = 0.0f;
	private String m_reviewId = null;
	private String m_body = null;
	private String m_userName = null;
	private Date m_created = null;
	
	public ReviewDetails() {}
	 
	public ReviewDetails(JSONObject review) throws JSONException
	{
		// A null object is rejected with the same exception type as a missing key.
		if (null == review)
		{
			throw new JSONException("Review Object null");
		}
		m_json = review.toString();
		m_source = review.getString("review_source");
		m_subject = review.getString("subject");
		// The rating arrives as a string, so "4.5" becomes 4.5f. Non-numeric text throws
		// NumberFormatException rather than JSONException.
		m_rating = new Float(review.getString("rating"));
		m_reviewId = review.getString("id");
		m_body = review.getString("body");
		m_userName = review.getString("author_name");
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy'-'MM'-'dd'T'HH:mm:ss");
		ParsePosition pos = new ParsePosition(0);
		// The pattern has no zone, so the default time zone applies. Parsing with a ParsePosition
		// returns null instead of throwing on text that does not match, so "2010-05-01T13:45:00"
		// parses and "May 1" gives null.
		m_created = formatter.parse(review.getString("created_at"), pos);
	}
	
	public String getJSON()
	{
		return m_json;
	}
	
	public String getSource()
	{
		return m_source;
	}
	
	public String getSubject()
	{
		return m_subject;
	}
	
	public float getRating()
	{
		return m_rating;
	}
	
	public String getReviewId()
	{
		return m_reviewId;
	}
	
	public String getBody()
	{
		return m_body;
	}
	
	public String getUserName()
	{
		return m_userName;
	}
	
	public Date getCreatedAt()
	{
		return m_created;
	}
}
