/*
 * Runs one syndication logging call off the UI thread, then, back on the UI thread, reports the
 * result and may cache it. Each static submit method builds a fresh task and fills in the
 * Syndication and the callback. It also fills either a queue of request parameter lists or a queue
 * of JSON impressions, then starts the task with an action code. doInBackground switches on that
 * code to pick the matching Syndication logger. onPostExecute hands the response to the callback
 * and caches 200 or 202 responses under their request URL.
 */
package com.pelnonix.android.ypmobile.tracking;

import android.os.AsyncTask;

import com.pelnonix.android.ypmobile.util.RecordKeeper;

import java.util.List;
import java.util.Queue;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.json.JSONObject;

public class SyndicationRequest extends AsyncTask<Integer, Integer, SyndicationResponse>
{
	/**
	 * Action codes passed as the task's only execute parameter. Each submit method must pass the
	 * code whose case reads the queue it filled.
	 */
	private static final int ACTION_CLICK_LOGGER = 23;
	private static final int ACTION_REQUEST_LOGGER = 24;
	private static final int ACTION_BUSINESS_IMPRESSION_LOGGER = 25;
	private static final int ACTION_EVENT_IMPRESSION_LOGGER = 26;

	private Syndication m_pSyndication = null;
	/**
	 * Filled only by the click and request loggers; the impression loggers use m_impressions
	 * instead, so the other queue stays null.
	 */
	private Queue<List<NameValuePair>> m_requests = null;
	private Queue<JSONObject> m_impressions = null;
	private SyndicationCallback m_pCallback;
	/**
	 * No submit method assigns this, so callbacks receive 0.
	 */
	private int m_iRequestId;

	/**
	 * Private so tasks are built only through the submit methods, which set fields before execute.
	 * An AsyncTask can run only once, so each call makes a new instance.
	 */
	private SyndicationRequest()
	{
	}
    
    public static SyndicationRequest submitClickLog(Syndication pSyndication, SyndicationCallback pCallback, Queue<List<NameValuePair>> requests)
    {
        SyndicationRequest req = new SyndicationRequest();
        req.m_pSyndication = pSyndication;
        req.m_pCallback = pCallback;
        req.m_requests = requests;

        req.execute(Integer.valueOf(ACTION_CLICK_LOGGER));

        return req;
    }

    public static SyndicationRequest submitRequestLog(Syndication pSyndication, SyndicationCallback pCallback, Queue<List<NameValuePair>> requests)
    {
        SyndicationRequest req = new SyndicationRequest();
        req.m_pSyndication = pSyndication;
        req.m_pCallback = pCallback;
        req.m_requests = requests;

        req.execute(Integer.valueOf(ACTION_REQUEST_LOGGER));

        return req;
    }

    public static SyndicationRequest submitBusinessImpressionLog(Syndication pSyndication, SyndicationCallback pCallback, Queue<JSONObject> impressions)
    {
        SyndicationRequest req = new SyndicationRequest();
        req.m_pSyndication = pSyndication;
        req.m_pCallback = pCallback;
        req.m_impressions = impressions;

        req.execute(Integer.valueOf(ACTION_BUSINESS_IMPRESSION_LOGGER));

        return req;
    }

    public static SyndicationRequest submitEventImpressionLog(Syndication pSyndication, SyndicationCallback pCallback, Queue<JSONObject> impressions)
    {
        SyndicationRequest req = new SyndicationRequest();
        req.m_pSyndication = pSyndication;
        req.m_pCallback = pCallback;
        req.m_impressions = impressions;

        req.execute(Integer.valueOf(ACTION_EVENT_IMPRESSION_LOGGER));

        return req;
    }

	@Override
    protected SyndicationResponse doInBackground(Integer... params)
	{
		// With no action code, or one with no case below, the task yields null. onPostExecute then
		// passes null to the callback and skips caching.
		if (params.length < 1)
		{
			return (null);
		}

        SyndicationResponse responseObj = null;
		switch (params[0].intValue())
		{
		case ACTION_CLICK_LOGGER:
			responseObj = m_pSyndication.clickLogger(m_requests);
            break;
		case ACTION_REQUEST_LOGGER:
			responseObj = m_pSyndication.requestLogger(m_requests);
            break;
		case ACTION_BUSINESS_IMPRESSION_LOGGER:
			responseObj = m_pSyndication.businessImpressionLogger(m_impressions);
            break;
		case ACTION_EVENT_IMPRESSION_LOGGER:
			responseObj = m_pSyndication.eventImpressionLogger(m_impressions);
            break;
		default:
			return null;
		}
        
        return responseObj;
	}
	
	@Override
    protected void onPostExecute(SyndicationResponse result)
    {
        // Caching depends on the callback: without one the response is always a cache candidate;
        // with one, only when the Syndication's getShouldCache is true.
        boolean needCaching = false;
		if (m_pCallback != null)
		{
			// Exceptions thrown by the callback are printed and swallowed so the caching step
			// still runs.
			try
			{
                m_pCallback.onHTTPresponse(result, m_iRequestId);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
            if (m_pSyndication.getShouldCache())
            {
                needCaching = true;
            }
        }
        else
        {
            needCaching = true;
        }
        if ( needCaching && (result!= null) )
        {
            //cache successful responses under their request URL
            int statusCode = result.getStatusCode();
            // Only 200 and 202 are stored; e.g. a 404 response still reaches the callback but
            // never enters the RecordKeeper cache.
            if (statusCode == HttpStatus.SC_OK || statusCode == HttpStatus.SC_ACCEPTED)
            {
                RecordKeeper rkInstance = RecordKeeper.getInstance();
                rkInstance.storeIntoCache(result.getRequestUrl(), result);
            }
        }
	}
}
