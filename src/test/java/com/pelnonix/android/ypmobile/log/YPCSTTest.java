/*
 * Checks the hits YPCST sends for page views, requests and link clicks, reading each one from
 * TrackingServer by its path prefix. setUp stores the visitor id and advertising id in Data's app
 * settings before any YPCST is built, because the tests expect them back as vrid and idfa.
 */
package com.pelnonix.android.ypmobile.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.os.Bundle;

import com.pelnonix.android.ypmobile.data.Data;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StubServer;
import stubs.TrackingServer;

/**
 * The YPCST events the tracker sends to the stand-in tracking server, with the fields each one
 * carries.
 */
@RunWith(RobolectricTestRunner.class)
public class YPCSTTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Data is given the application context before any settings are read or written.
        Data.setContext(app);
        StubServer.start(0);
        TrackingServer.clear();
        Data.debugSettings().ypcstUrl().set(StubServer.url() + "/ypcst");
        // What the application and the advertising-id task store before any event is sent.
        Data.appSettings().uniqueAppId().set("visitor-1");
        Data.appSettings().advertisingId().set("ad-1");
    }

    @After
    public void tearDown() {
        StubServer.stop();
    }

    @Test
    public void pageViewCarriesPageVisitorAndRequest() throws Exception {
        YPCST ypcst = new YPCST(app);
        ypcst.setRequestId("req-1");
        ypcst.pageView("100", null);

        TrackingServer.Hit hit = TrackingServer.await("p/", 5000);
        assertNotNull(hit);
        // The full path is the hit's prefix followed by a key, as this assertion spells out.
        assertEquals("p/ypcst_key", hit.path);
        assertEquals("100", hit.fields.get("v"));
        assertEquals("req-1", hit.fields.get("rid"));
        assertEquals("visitor-1", hit.fields.get("vrid"));
        // aid is not set in setUp, so the test expects YPCST itself to supply this fixed value.
        assertEquals("ypmandroid", hit.fields.get("aid"));
        assertEquals("ad-1", hit.fields.get("idfa"));
    }

    @Test
    public void requestTakesExtrasRequestIdForItselfOnly() throws Exception {
        YPCST ypcst = new YPCST(app);
        ypcst.setRequestId("req-1");
        Bundle extras = new Bundle();
        extras.putString("requestId", "req-2");
        // One request sends two hits. The "n/" hit takes the requestId from the extras, while the
        // "p/" hit keeps the id given to setRequestId, so the extra applies to that one hit and
        // does not replace the stored id.
        ypcst.request("269", extras);

        assertEquals("req-2", TrackingServer.await("n/", 5000).fields.get("rid"));
        assertEquals("req-1", TrackingServer.await("p/", 5000).fields.get("rid"));
    }

    @Test
    public void linkClickCarriesLinkType() throws Exception {
        // No request id is set for a link click, but the test still expects the visitor id on the
        // hit.
        new YPCST(app).linkClick("1532");

        TrackingServer.Hit hit = TrackingServer.await("lc/", 5000);
        assertEquals("1532", hit.fields.get("lt"));
        assertEquals("visitor-1", hit.fields.get("vrid"));
    }
}
