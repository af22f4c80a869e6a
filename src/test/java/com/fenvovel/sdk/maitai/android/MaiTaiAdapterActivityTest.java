/*
 * Tests MaiTaiAdapterActivity under Robolectric, starting from a screen's
 * FenvoVelProxy.getDirections call. startRequest makes the request, checks that its intent
 * resolves to the adapter activity, registers a callback that appends each answer to a shared
 * list, and then builds the adapter from that intent. answer waits for the first entry in that
 * list. Each test either plays the MaiTai app's reply back through receiveResult or leaves the app
 * missing, then checks what reached the callback and whether the adapter finished.
 */
package com.fenvovel.sdk.maitai.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.fenvovel.sdk.maitai.MaiTaiAdapterFactory;
import com.pelnonix.android.ypmobile.util.FenvoVelProxy;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A directions request as a screen makes it (FenvoVelProxy): the adapter starts the manifest's
 * adapter activity by its action, which forwards the request to the MaiTai app and hands the
 * answer (or the missing app) back to the caller's callback on its reply address.
 */
@RunWith(RobolectricTestRunner.class)
public class MaiTaiAdapterActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A thread-safe list lets the callback add answers from whatever thread it runs on while
     * answer polls the list from the test thread.
     */
    private final List<String> answers = new CopyOnWriteArrayList<>();

    private MaiTaiAdapterActivity startRequest() {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        // A true return means the request was taken, and the intent it started is then the
        // screen's next started activity.
        assertTrue(FenvoVelProxy.getDirections("Glendale, CA", "100 N Brand Blvd", screen));
        Intent toAdapter = shadowOf(screen).getNextStartedActivity();
        // Resolving through the package manager, instead of reading the component, proves that the
        // intent's action matches the adapter's manifest entry.
        assertEquals(MaiTaiAdapterActivity.class.getName(),
                app.getPackageManager().resolveActivity(toAdapter, 0).activityInfo.name);
        // The callback is set before the adapter activity is built, so an answer the adapter gives
        // during setup, as in the missing-app test, still reaches the list.
        MaiTaiAdapterFactory.getMaiTaiAdapter().setCallback(answers::add);
        return Robolectric.buildActivity(MaiTaiAdapterActivity.class, toAdapter).setup().get();
    }

    private String answer() throws InterruptedException {
        // Polls at most 100 times at 50 ms each, about 5 seconds. If nothing arrives, get(0)
        // throws IndexOutOfBoundsException and the test fails there.
        for (int i = 0; i < 100 && answers.isEmpty(); i++) {
            Thread.sleep(50);
        }
        return answers.get(0);
    }

    @Test
    public void maitaiAnswerGoesBackToTheCaller() throws Exception {
        MaiTaiAdapterActivity activity = startRequest();
        // The adapter forwards with startActivityForResult, so its intent is read from the
        // for-result queue.
        Intent toMaiTai = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.fenvovel.intent.action.maitai", toMaiTai.getAction());
        assertTrue(toMaiTai.getStringExtra("REQUEST_URI").startsWith("fenvovel://directions?v=1.0&c=cn&k="));

        HashMap<String, String> response = new HashMap<>();
        response.put("status", "2000");
        // The reply carries a HashMap under the response extra, and its status of 2000 is what
        // must reappear in the callback's URI.
        shadowOf(activity).receiveResult(toMaiTai, Activity.RESULT_OK,
                new Intent().putExtra("com.fenvovel.maitai.response", response));

        assertEquals("ypmobile://test?status=2000", answer());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aSecondRequestWaitsUntilTheFirstIsAnswered() throws Exception {
        MaiTaiAdapterActivity first = startRequest();
        Intent toMaiTai = shadowOf(first).getNextStartedActivityForResult().intent;
        // Clearing the queue keeps the first adapter's forwarded intent from being mistaken for
        // anything the second request starts.
        shadowOf(first).clearNextStartedActivities();
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(FenvoVelProxy.getDirections("Glendale, CA", "200 N Brand Blvd", screen));
        // While the first request is unanswered, a second call still returns true but starts no
        // adapter activity.
        assertNull(shadowOf(screen).getNextStartedActivity());

        // A result with no data is enough to close the first request, after which the same call
        // starts a new adapter.
        shadowOf(first).receiveResult(toMaiTai, Activity.RESULT_OK, null);
        assertTrue(FenvoVelProxy.getDirections("Glendale, CA", "200 N Brand Blvd", screen));
        MaiTaiAdapterActivity second = Robolectric.buildActivity(MaiTaiAdapterActivity.class,
                shadowOf(screen).getNextStartedActivity()).setup().get();
        shadowOf(second).receiveResult(shadowOf(second).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertTrue(second.isFinishing());
    }

    @Test
    public void missingMaiTaiAppIsAnswered4050() throws Exception {
        // With activity checking on, a start of an intent that no activity resolves fails, so the
        // adapter's forward to the absent MaiTai app fails and it answers 4050.
        shadowOf(app).checkActivities(true);
        startRequest();
        assertEquals("ypmobile://test?status=4050", answer());
    }
}
