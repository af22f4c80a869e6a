/*
 * Tests ChainActivity under Robolectric with a ChainIntent of two intents, "first" and "second".
 * The chain starts every step but the last for a result. An OK result moves it on to a plain start
 * of the last intent and then it finishes, while a cancelled step finishes it without starting
 * "second". A third test listens for the application-resume broadcast to check that leaving and
 * returning to the chain is reported as a resume, not a new start.
 */
package com.pelnonix.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelnonix.android.ypmobile.intent.ChainIntent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/**
 * ShellTestApplication provides BaseApplication's lifecycle, which sends the resume broadcasts the
 * last test listens for.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ShellTestApplication.class)
public class ChainActivityTest {
    /**
     * Builds the two-step chain used by the first two tests.
     */
    private ChainActivity start() {
        ChainIntent chain = new ChainIntent(RuntimeEnvironment.getApplication());
        chain.addIntent(new Intent("first"));
        chain.addIntent(new Intent("second"));
        return Robolectric.buildActivity(ChainActivity.class, chain).setup().get();
    }

    @Test
    public void runsTheIntentsInOrderAndHandsOverToTheLast() {
        ChainActivity chain = start();
        ShadowActivity shadow = shadowOf(chain);
        // The first step is started for a result, and the chain stays open until that result
        // arrives.
        ShadowActivity.IntentForResult first = shadow.getNextStartedActivityForResult();
        assertEquals("first", first.intent.getAction());
        assertFalse(chain.isFinishing());

        // An OK result lets the chain move on to the next step.
        shadow.receiveResult(first.intent, Activity.RESULT_OK, null);

        assertEquals("second", shadow.getNextStartedActivity().getAction());
        // The last step is a plain start, after which the chain finishes.
        assertTrue(chain.isFinishing());
    }

    @Test
    public void aCancelledStepEndsTheChain() {
        ChainActivity chain = start();
        ShadowActivity shadow = shadowOf(chain);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);

        // After the cancel, the only plain start recorded is "first" and nothing follows it, so
        // "second" is never started.
        assertEquals("first", shadow.getNextStartedActivity().getAction());
        assertNull(shadow.getNextStartedActivity());
        assertTrue(chain.isFinishing());
    }

    @Test
    public void comingBackToTheChainIsAResumeNotAStart() {
        List<Boolean> starting = new ArrayList<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Defaults to true, so a broadcast without the extra counts as a start.
                starting.add(intent.getBooleanExtra("isStarting", true));
            }
        }, new IntentFilter("com.pelnonix.android.APPLICATION_RESUME"));
        ChainIntent chain = new ChainIntent(RuntimeEnvironment.getApplication());
        chain.addIntent(new Intent("first"));
        chain.addIntent(new Intent("second"));
        ActivityController<ChainActivity> controller = Robolectric.buildActivity(ChainActivity.class, chain).setup();

        // Takes the chain through the background and back, as returning to it from another screen
        // would.
        controller.pause().stop().restart().resume();

        // Exactly two broadcasts arrive: true from the initial setup and false from the return.
        assertEquals(Arrays.asList(true, false), starting);
    }
}
