/*
 * Checks that page views and clicks logged through Log, and the screen lifecycle broadcasts
 * handled by YPCSTBroadcastReceiver, arrive at the tracking endpoint with the expected fields.
 * Each test points the tracking URL at the StubServer started in setUp, then reads hits back from
 * TrackingServer by path prefix, waiting up to five seconds for each. Settings live in Data's
 * shared stores, so setUp clears recorded hits and resets the URL and advertising id before every
 * test.
 */
package com.pelnonix.android.ypmobile.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Intent;

import com.pelnonix.android.ypmobile.R;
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
 * Page views and clicks as the screens log them (log/Log), through the two local receivers the
 * application registers, to the trackers: YPCST hits on the stand-in tracking server, and the
 * Adobe page view taking the one-shot entry values.
 */
@RunWith(RobolectricTestRunner.class)
public class LogReceiversTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        StubServer.start(0);
        TrackingServer.clear();
        // The endpoint is only known once StubServer has started, so it is set on every run;
        // without it hits would go elsewhere and each await would time out.
        Data.debugSettings().ypcstUrl().set(StubServer.url() + "/ypcst");
        Data.appSettings().advertisingId().set("ad-1");
    }

    @After
    public void tearDown() {
        StubServer.stop();
    }

    @Test
    public void pageViewReachesBothTrackers() throws Exception {
        Data.appSettings().externalAppEntryTracking().set("widget");
        Data.appSettings().allFavoriteBusinessCount().set(3);

        // A single call feeds both trackers. The test expects an "n/" hit carrying the page id as
        // v and the request id as rid, and a "p/" hit carrying the same rid.
        Log.admsAndYpcstPageView(app, "settings", "744", "req-7");

        TrackingServer.Hit request = TrackingServer.await("n/", 5000);
        assertEquals("744", request.fields.get("v"));
        assertEquals("req-7", request.fields.get("rid"));
        assertEquals("req-7", TrackingServer.await("p/", 5000).fields.get("rid"));
        // The Adobe page view carried the entry source once (eVar57) and the favourites count (prop70).
        assertNull(Data.appSettings().externalAppEntryTracking().get());
        // The favourites count set above is remembered as the last value sent.
        assertEquals(3, (int) Data.appSettings().prop70LastSent().get());
    }

    @Test
    public void bottomNavigationClickBecomesLinkClick() throws Exception {
        Log.admsAndYpcstViewClick(app, R.id.action_deals);

        TrackingServer.Hit click = TrackingServer.await("lc/", 5000);
        assertEquals("1584", click.fields.get("lt"));
    }

    /**
     * Builds the lifecycle broadcast the receiver reads: the screen's name and whether that screen
     * is finishing.
     */
    private static Intent screen(String action, String name, boolean finishing) {
        return new Intent(action).putExtra("activityName", name).putExtra("finishing", finishing);
    }

    @Test
    public void aScreenKeepsItsRequestIdUntilItFinishes() throws Exception {
        // The receiver is called directly rather than registered, so each onReceive runs in order.
        // A pause that is not finishing keeps the screen's rid, and a finishing pause makes the
        // next create draw a new one. Clearing between steps means each await sees only the newest
        // hit.
        YPCSTBroadcastReceiver receiver = new YPCSTBroadcastReceiver(app);
        receiver.onReceive(app, screen("com.pelnonix.android.ACTIVITY_CREATE", "SettingsActivity", false));
        String first = TrackingServer.await("n/", 5000).fields.get("rid");
        TrackingServer.clear();
        receiver.onReceive(app, screen("com.pelnonix.android.ACTIVITY_PAUSE", "SettingsActivity", false));
        receiver.onReceive(app, screen("com.pelnonix.android.ACTIVITY_CREATE", "SettingsActivity", false));
        assertEquals(first, TrackingServer.await("n/", 5000).fields.get("rid"));
        TrackingServer.clear();
        receiver.onReceive(app, screen("com.pelnonix.android.ACTIVITY_PAUSE", "SettingsActivity", true));
        receiver.onReceive(app, screen("com.pelnonix.android.ACTIVITY_CREATE", "SettingsActivity", false));
        TrackingServer.Hit again = TrackingServer.await("n/", 5000);
        assertEquals("744", again.fields.get("v"));
        assertNotEquals(first, again.fields.get("rid"));
    }
}
