package com.pelnonix.android.ypmobile.syndication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.pelnonix.android.ypmobile.StubServerApp;
import com.pelnonix.android.ypmobile.util.TaskListener;
import com.rallerex.android.PanoramaServerRule;

import com.pelnonix.android.ypmobile.YPMHost;

import java.net.BindException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.StubServer;

/**
 * The gen-1 task runner: a visitor's place sent by LocationTracker to the stand-in sign-in server,
 * the answer delivered to the listener on the main thread, and a server that can't be reached
 * reported to the listener as the task's error; a business search an older results screen runs
 * in the gen-1 host, against the API host its resources name (the stand-in on port 8080).
 */
@RunWith(RobolectricTestRunner.class)
public class TasksTest {

    private ActivityController<YPMHost> m_host;
    private Bundle m_finished;
    private int m_failedId = -1;

    private final TaskListener m_listener = new TaskListener() {
        public void onTaskFinished(int taskId, Bundle bundle) {
            m_finished = bundle;
        }

        public void onTaskError(int taskId, Bundle bundle) {
            m_failedId = taskId;
        }
    };

    @After
    public void tearDown() {
        if (m_host != null) {
            m_host.destroy();
        }
        StubServer.stop();
    }

    @Test
    public void locationIsSentAndAnUnreachableServerFailsTheTask() throws Exception {
        StubServerApp.start(RuntimeEnvironment.getApplication());
        Bundle place = new Bundle();
        place.putString("location", "Glendale, CA");

        Tasks.execute(Tasks.SEND_LOCATION, place, m_listener);
        PanoramaServerRule.await("the location task", () -> m_finished != null);
        JSONObject answer = new JSONObject(m_finished.getString("response_text"));
        assertEquals("ok", answer.getString("status"));
        assertEquals("Glendale, CA", answer.getString("location"));

        StubServer.stop();
        Tasks.execute(Tasks.SEND_LOCATION, place, m_listener);
        PanoramaServerRule.await("the task's error", () -> m_failedId >= 0);
        assertEquals(Tasks.SEND_LOCATION, m_failedId);
    }

    @Test
    public void businessSearchInTheGen1Host() throws Exception {
        StubServerApp.start(RuntimeEnvironment.getApplication());
        try {
            StubServer.start(8080);
        } catch (BindException e) {
            Assume.assumeNoException("port 8080 is taken", e);
        }
        m_host = Robolectric.buildActivity(YPMHost.class).setup();
        Bundle search = new Bundle();
        search.putString("search_term", "pizza");
        search.putString("location", "Pasadena, CA");
        search.putInt("offset", 0);
        search.putString("sort", "distance");

        Tasks.execute(Tasks.BUSINESS_SEARCH, search, m_listener);
        PanoramaServerRule.await("the search task", () -> m_finished != null);
        assertEquals(200, m_finished.getInt("response_code"));
        JSONArray businesses = new JSONObject(m_finished.getString("response")).getJSONArray("businesses");
        assertTrue(businesses.length() > 0);
        assertTrue(businesses.getJSONObject(0).toString().toLowerCase().contains("pizza"));
    }
}
