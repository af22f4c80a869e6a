/*
 * Queues business and event impressions as JSONObjects in two separate queues and sends each queue
 * as a batch through its own SyndicationRequest call. Each submit stamps the impression with a GMT
 * time and appends it. When that queue reaches five entries, the submit swaps in an empty queue
 * and sends the full one. flush() does the same for any non-empty queue regardless of size, so it
 * should run before the activity goes away.
 */
package com.pelnonix.android.ypmobile.tracking;

import com.pelnonix.android.ypmobile.YPM;
import com.pelnonix.android.ypmobile.syndication.Syndication;
import com.pelnonix.android.ypmobile.syndication.SyndicationCallback;
import com.pelnonix.android.ypmobile.syndication.SyndicationRequest;
import com.pelnonix.android.ypmobile.syndication.SyndicationResponse;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONObject;

//
//Implementation of the impression logger -- this class will keep a list of impressions,
// and will submit them every five impressions.  Call flush() when exiting the 
// activity, to ensure that any impressions not yet submitted get submitted.
//

public class ImpressionLogger implements SyndicationCallback
{
    //
    // Public methods ////////////////////////////////////////////////////////
    //
	
	public ImpressionLogger()
	{
		// The two kinds are counted separately, so five business impressions never flush pending
		// events, and the reverse is also true.
		m_businessImpressions = new ConcurrentLinkedQueue<JSONObject>();
		m_eventImpressions = new ConcurrentLinkedQueue<JSONObject>();
		// A single Syndication, bound to the global manager when this logger is built, is used for
		// every batch of either kind.
		m_syndication = new Syndication(YPM.manager);
	}
	
	/**
	 * Sends business impressions first and events second, skipping any empty queue.
	 */
	public void flush()
	{
		if(!m_businessImpressions.isEmpty())
		{
			// The queue is swapped before the send starts, so impressions submitted during it land
			// in the next batch.
			final ConcurrentLinkedQueue<JSONObject> businessImpressions = m_businessImpressions;
			m_businessImpressions = new ConcurrentLinkedQueue<JSONObject>();
			new Thread(new Runnable() { 
				public void run() {
					// The callback is whatever impression logger the global manager returns at
					// send time, which need not be this instance.
					SyndicationRequest.submitBusinessImpressionLog(
							m_syndication, YPM.manager.getImpressionLogger(), businessImpressions); }}).run();
		}
		
		if(!m_eventImpressions.isEmpty())
		{
			final ConcurrentLinkedQueue<JSONObject> eventImpressions = m_eventImpressions;
			m_eventImpressions = new ConcurrentLinkedQueue<JSONObject>();
			new Thread(new Runnable() { 
				public void run() { 
					SyndicationRequest.submitEventImpressionLog(
							m_syndication, YPM.manager.getImpressionLogger(), eventImpressions); }}).run();
		}
	}
	
	public void submitBusiness(JSONObject impression)
	{
		// A null impression is ignored and nothing is queued.
		if(impression != null)
		{
			// If stamping fails, the exception is swallowed and the impression is still queued,
			// possibly without a timestamp.
			try {
				SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
				// Stamping in GMT keeps the times independent of the device's zone; put replaces
				// any timestamp key already in the object.
				formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
				impression.put("timestamp", formatter.format(new Date()));
			} catch (Exception e) {}
			
			m_businessImpressions.add(impression);
			// Example: four queued plus this one gives 5, so the batch of five is sent and the
			// queue starts empty.
			if(m_businessImpressions.size() >= 5)
			{
				final ConcurrentLinkedQueue<JSONObject> businessImpressions = m_businessImpressions;
				m_businessImpressions = new ConcurrentLinkedQueue<JSONObject>();
				new Thread(new Runnable() { 
					public void run() {
						SyndicationRequest.submitBusinessImpressionLog(
								m_syndication, YPM.manager.getImpressionLogger(), businessImpressions); }}).run();
			}
		}
	}
	
	/**
	 * The map's keys and values become JSONObject entries, which then follow the rules of the
	 * JSONObject form.
	 */
	public void submitBusiness(Map<String, String> impression)
	{
		submitBusiness(new JSONObject(impression));
	}
	
	/**
	 * Works like submitBusiness but fills the event queue.
	 */
	public void submitEvent(JSONObject impression)
	{
		try {
			SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
			formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
			impression.put("timestamp", formatter.format(new Date()));
		} catch (Exception e) {}
		
		m_eventImpressions.add(impression);
		if(m_eventImpressions.size() >= 5)
		{
			final ConcurrentLinkedQueue<JSONObject> eventImpressions = m_eventImpressions;
			m_eventImpressions = new ConcurrentLinkedQueue<JSONObject>();
			new Thread(new Runnable() { 
				public void run() { 
					SyndicationRequest.submitEventImpressionLog(
							m_syndication, YPM.manager.getImpressionLogger(), eventImpressions); }}).run();
		}
	}
	
	public void submitEvent(Map<String, String> impression)
	{
		// Converted the same way as in the business overload.
		submitEvent(new JSONObject(impression));
	}
    
    //
    // Implements SyndicationCallback ////////////////////////////////////////
    //
	
	@Override
	public void onHTTPresponse(SyndicationResponse resp, int nRequestCode) 
	{
		
	}
	
	//
	// Private member variables //////////////////////////////////////////////
	//
	
	private Syndication m_syndication = null;
	private ConcurrentLinkedQueue<JSONObject> m_businessImpressions = null;
	private ConcurrentLinkedQueue<JSONObject> m_eventImpressions = null;
}
