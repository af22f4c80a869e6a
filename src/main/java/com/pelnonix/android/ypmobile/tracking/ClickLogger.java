/*
 * Collects click records, each a list of name/value pairs, and sends them in batches through
 * SyndicationRequest.submitClickLog. Each submit with a non-null click id builds one record
 * stamped with the current request id and time, then appends it to a shared queue. Once the queue
 * holds five or more records, run() swaps it for an empty one and sends the old batch. flush()
 * sends whatever is left, so call it before the activity goes away.
 */
package com.pelnonix.android.ypmobile.tracking;

import com.pelnonix.android.ypmobile.YPM;
import com.pelnonix.android.ypmobile.syndication.Syndication;
import com.pelnonix.android.ypmobile.syndication.SyndicationCallback;
import com.pelnonix.android.ypmobile.syndication.SyndicationRequest;
import com.pelnonix.android.ypmobile.syndication.SyndicationResponse;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

//
//Implementation of the click logger -- this class will keep a list of clicks,
// and will submit them every five clicks.  Call flush() when exiting the 
// activity, to ensure that any clicks not yet submitted get submitted.
//

public class ClickLogger implements Runnable, SyndicationCallback
{
    //
    // Public methods ////////////////////////////////////////////////////////
    //
	public ClickLogger()
	{
		// run() replaces this whole queue object rather than clearing it, so each send keeps its
		// own batch.
		m_queuedRequests = new ConcurrentLinkedQueue<List<NameValuePair>>();
		// One Syndication, bound to the global manager at construction, is reused for every batch.
		m_syndication = new Syndication(YPM.manager);
		m_thread = new Thread(this);
	}
	
	public void flush()
	{
		// Runs the send step directly on the caller's thread; when the queue is empty, nothing is
		// sent.
		this.run();
	}
	
	public void submit(String clickId, String businessId, String transactionId, String impressionId, String searchType, String searchTypeId, String linkTypId)
	{
		// A null click id drops the whole click, and no record is queued.
		if(clickId != null)
		{
			ArrayList<NameValuePair> newRequest = new ArrayList<NameValuePair>();
			// The request id is read from the global manager at submit time, so a record carries
			// whatever id the last SyndicationResponse stored there.
			newRequest.add(new BasicNameValuePair("request_id", YPM.manager.getRequestId()));
			newRequest.add(new BasicNameValuePair("click_id", clickId));
			
			// Optional fields are added only when non-null, so the server sees the key missing
			// rather than empty.
			if(businessId != null)
				newRequest.add(new BasicNameValuePair("business_id", businessId));

			if(transactionId != null)
				newRequest.add(new BasicNameValuePair("transaction_id", transactionId));

			if(impressionId != null)
				newRequest.add(new BasicNameValuePair("impression_id", impressionId));
			
			if (searchType != null) {
				newRequest.add(new BasicNameValuePair("search_type", searchType));
			}

			if (searchTypeId != null) {
				newRequest.add(new BasicNameValuePair("search_type_id", searchTypeId));
			}

			if (linkTypId != null) {
				newRequest.add(new BasicNameValuePair("link_type_id", linkTypId));
			}

			newRequest.add(new BasicNameValuePair("id", businessId));
			newRequest.add(new BasicNameValuePair("click_id", clickId));
			
			// The stamp uses the default locale and time zone: weekday, month name, day, time,
			// zone offset and year.
			SimpleDateFormat formatter = new SimpleDateFormat ("E MMM dd HH:mm:ss Z yyyy");
			Date date = new Date();
			newRequest.add(new BasicNameValuePair("timestamp", formatter.format(date)));
			
			// TODO: Lock
			m_queuedRequests.add(newRequest);
			
			// Example: with four records queued, the fifth submit makes the size 5, so the batch
			// goes out and the queue starts empty again. The test is >= so a queue that has grown
			// past five is sent too.
			if(m_queuedRequests.size() >= 5)
			{
				if(m_thread.getState() == Thread.State.TERMINATED)
					m_thread = new Thread(this);
				
				if(m_thread.getState() == Thread.State.NEW)
					m_thread.run();
			}
		}
	}
	
	/**
	 * The shorter forms pass null for the fields they lack, and the full form then leaves those
	 * keys out.
	 */
	public void submit(String clickId, String businessId, String transactionId, String impressionId, String searchType, String searchTypeId) {
		this.submit(clickId, businessId, transactionId, impressionId, searchType, searchTypeId, null);
	}

	public void submit(String clickId, String businessId)
	{
		this.submit(clickId, businessId, null, null, null, null);
	}

	public void submit(String clickId)
	{
		this.submit(clickId, null, null, null, null, null);
	}
    
    //
    // Implements Runnable ///////////////////////////////////////////////////
    //
	
	@Override
	public void run() 
	{
		// An empty queue sends nothing, so repeated flush() calls add no requests.
		if(!m_queuedRequests.isEmpty())
		{
			// The field is swapped for a fresh queue before sending, so clicks submitted during
			// the send go into the next batch instead of this one.
			ConcurrentLinkedQueue<List<NameValuePair>> queuedRequests = m_queuedRequests;
			m_queuedRequests = new ConcurrentLinkedQueue<List<NameValuePair>>();
			
			// This logger is the callback, but its onHTTPresponse is empty, so the result of the
			// send is never looked at.
			SyndicationRequest.submitClickLog(m_syndication, this, queuedRequests);
		}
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
	private ConcurrentLinkedQueue<List<NameValuePair>> m_queuedRequests = null;
	private Thread m_thread = null;
}
