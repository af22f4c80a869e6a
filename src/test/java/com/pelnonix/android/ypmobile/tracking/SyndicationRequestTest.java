/*
 * Tests the request-log path: each test queues one list of name/value pairs and hands it, with a
 * callback, to SyndicationRequest.submitRequestLog. The callback stores the response in
 * m_response. PanoramaServerRule.await keeps running the main looper until that field is set, so
 * the answer may arrive on another thread. setUp starts the stub server app and tearDown stops the
 * server.
 */
package com.pelnonix.android.ypmobile.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.pelnonix.android.ypmobile.StubServerApp;
import com.pelnonix.android.ypmobile.YPApplication;
import com.rallerex.android.PanoramaServerRule;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StubServer;

/**
 * A request log posted by the older trackers' Syndication to the stand-in API: the callback gets
 * the server's answer, whose request id the app keeps for its next calls; a log no server answers
 * reaches the callback as a response without status or text.
 */
@RunWith(RobolectricTestRunner.class)
public class SyndicationRequestTest {

    /**
     * Written by the callback and polled by await; it stays null until an answer, or the no-answer
     * response, arrives.
     */
    private SyndicationResponse m_response;
    /**
     * The id argument is ignored; only the response is checked.
     */
    private final SyndicationCallback m_callback = (response, id) -> m_response = response;

    @Before
    public void setUp() throws Exception {
        StubServerApp.start(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        StubServer.stop();
    }

    @Test
    public void requestLogRoundTrip() throws Exception {
        ConcurrentLinkedQueue<List<NameValuePair>> requests = new ConcurrentLinkedQueue<List<NameValuePair>>();
        requests.add(Arrays.<NameValuePair>asList(new BasicNameValuePair("search_term", "pizza"),
                new BasicNameValuePair("page_id", "644")));

        SyndicationRequest.submitRequestLog(new Syndication(), m_callback, requests);
        // await idles the main looper in 10 ms steps for up to 10 seconds and fails the test if
        // the response never arrives.
        PanoramaServerRule.await("the log's answer", () -> m_response != null);

        assertEquals(200, m_response.getStatusCode());
        JSONObject answer = m_response.getResponseJSON();
        assertEquals(1, answer.getInt("logged"));
        // The request id in the server's answer must equal what YPApplication reports afterwards,
        // so the app has stored it by the time the callback runs.
        assertEquals(answer.getString("request_id"), YPApplication.getApplication().getRequestId());
    }

    @Test
    public void unansweredLogReachesTheCallbackWithoutStatus() throws Exception {
        // Stopped before submitting, so the log gets no answer; the callback must still run, with
        // -1 as the status and null as the text.
        StubServer.stop();
        ConcurrentLinkedQueue<List<NameValuePair>> requests = new ConcurrentLinkedQueue<List<NameValuePair>>();
        requests.add(Arrays.<NameValuePair>asList(new BasicNameValuePair("search_term", "pizza")));

        SyndicationRequest.submitRequestLog(new Syndication(), m_callback, requests);
        PanoramaServerRule.await("the log's answer", () -> m_response != null);

        assertEquals(-1, m_response.getStatusCode());
        assertNull(m_response.getResponseText());
    }
}
