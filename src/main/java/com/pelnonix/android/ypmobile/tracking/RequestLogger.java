/*
 * Collects tracking events as lists of name/value pairs and sends them in batches through a
 * Syndication request log. Each submit overload funnels into the eight-argument form, which builds
 * the pair list, adds a timestamp and queues it. Once five or more events are queued, run() hands
 * the whole queue to SyndicationRequest.submitRequestLog and starts a fresh queue. flush() sends
 * whatever is queued regardless of count. The logger is its own callback but ignores the
 * responses.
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

//=======================================
public class RequestLogger implements Runnable, SyndicationCallback
{
    private Syndication m_syndication;
    /**
     * Queue of pending events; run() replaces the instance rather than clearing it, so each batch
     * is sent as a separate queue object.
     */
    private ConcurrentLinkedQueue<List<NameValuePair>> m_queuedRequests;
    /**
     * Wraps this logger, but its run() is called directly and start() never is, so a batch is sent
     * on the caller's thread and the thread's state stays NEW.
     */
    private Thread m_thread;
    
    //---------------
    public RequestLogger()
    {
        super();
        
        m_syndication = null;
        m_queuedRequests = null;
        m_thread = null;
        
        m_queuedRequests = new ConcurrentLinkedQueue<List<NameValuePair>>();
        m_syndication = new Syndication(YPM.manager);
        m_thread = new Thread(this);
    }
    
    //---------------
    public void flush()
    {
        // Sends any queued events now, even fewer than five; does nothing when the queue is empty.
        run();
    }
    
    //---------------
    public void submit(String inPageName, String inBusinessID, String inTransactionID, String inImpressionID,
                       String inSearchType, String inSearchTypeID, String inSearchSuccess, String inSearchTerm)
    {
        // Events without a page name are dropped entirely; every other argument is optional and is
        // added only when non-null.
        if (inPageName != null) {
            ArrayList<NameValuePair> newRequest = new ArrayList<NameValuePair>();
            newRequest.add(new BasicNameValuePair("page_name", inPageName));

            if (inBusinessID != null) {
                newRequest.add(new BasicNameValuePair("business_id", inBusinessID));
            }
            
            if (inTransactionID != null) {
                newRequest.add(new BasicNameValuePair("transaction_id", inTransactionID));
            }
            
            if (inImpressionID != null) {
                newRequest.add(new BasicNameValuePair("impression_id", inImpressionID));
            }
            
            if (inSearchType != null) {
                newRequest.add(new BasicNameValuePair("search_type", inSearchType));
            }
            
            if (inSearchTypeID != null) {
                newRequest.add(new BasicNameValuePair("search_type_id", inSearchTypeID));
            }
            
            if (inSearchSuccess != null) {
                newRequest.add(new BasicNameValuePair("success_flag", inSearchSuccess));
            }
            
            if (inSearchTerm != null) {
                newRequest.add(new BasicNameValuePair("search_term", inSearchTerm));
            }
            
            // Local time in the pattern "E MMM dd HH:mm:ss Z yyyy": day name, month, day, 24-hour
            // time, numeric zone offset and year.
            SimpleDateFormat formatter = new SimpleDateFormat("E MMM dd HH:mm:ss Z yyyy");
            newRequest.add(new BasicNameValuePair("timestamp", formatter.format(new Date())));
            
            m_queuedRequests.add(newRequest);
            
            // The fifth queued event triggers a send: four submits only queue, and the fifth sends
            // all five. Because m_thread is never started, the TERMINATED branch is not reached
            // and the NEW branch calls run() here.
            if (m_queuedRequests.size() >= 5) {
                if (m_thread.getState() == Thread.State.TERMINATED) {
                    m_thread = new Thread(this);
                }
                
                if (m_thread.getState() == Thread.State.NEW) {
                    m_thread.run();
                }
            }
        }
    }
    
    //---------------
    public void submit(String inPageName, String inBusinessID, String inTransactionID, String inImpressionID,
                       String inSearchType, String inSearchTypeID, String inSearchSuccess)
    {
        submit(inPageName, inBusinessID, inTransactionID, inImpressionID, inSearchType, inSearchTypeID, inSearchSuccess, null);
    }
    
    //---------------
    public void submit(String inPageName, String inBusinessID)
    {
        submit(inPageName, inBusinessID, null, null, null, null, null);
    }
    
    //---------------
    public void submit(String inPageName)
    {
        submit(inPageName, null, null, null, null, null, null);
    }
    
    //---------------
    public void onHTTPresponse(SyndicationResponse inResponse, int inRequestID)
    {
        // Responses to request-log submissions are ignored, so a batch is not retried or re-queued
        // here.
        ;
    }

    //---------------
    public void run()
    {
        if (!m_queuedRequests.isEmpty()) {
            ConcurrentLinkedQueue<List<NameValuePair>> flushRequests;
            // Swap the queue out before sending, so events submitted during the send land in the
            // new queue instead of the batch in flight.
            flushRequests = m_queuedRequests;
            m_queuedRequests = new ConcurrentLinkedQueue<List<NameValuePair>>();
            
            SyndicationRequest.submitRequestLog(m_syndication, this, flushRequests);
        }
    }
    
}
