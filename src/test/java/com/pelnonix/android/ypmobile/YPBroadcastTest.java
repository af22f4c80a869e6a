/*
 * Checks that YPBroadcast's MyBook business-added notice is delivered through
 * LocalBroadcastManager, carrying the business and its list position as extras. A receiver
 * registered for the FAVORITE_BUSINESS_ADDED action collects the intents, and the main looper is
 * idled between sending and checking because delivery is queued rather than made inside the call.
 */
package com.pelnonix.android.ypmobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelnonix.android.ypmobile.data.Business;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A MyBook change told through YPBroadcast reaches the screens' local receivers on the main
 * thread, with the business and its list position.
 */
@RunWith(RobolectricTestRunner.class)
public class YPBroadcastTest {

    @Test
    public void businessAddedReachesTheScreensReceiver() {
        Context app = RuntimeEnvironment.getApplication();
        List<Intent> seen = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                seen.add(intent);
            }
        }, new IntentFilter(YPBroadcast.Companion.getFAVORITE_BUSINESS_ADDED()));
        Business business = new Business();
        business.name = "Joe's Pizza";

        YPBroadcast.Companion.myBookBusinessAdded(app, business, 4);
        // Nothing has arrived yet, showing the notice is posted to the main thread and not
        // delivered within myBookBusinessAdded.
        assertEquals(0, seen.size());
        // Running the queued main-thread work is what delivers it; without this idle the list
        // would stay empty.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, seen.size());
        assertEquals("Joe's Pizza", ((Business) seen.get(0).getParcelableExtra("business")).name);
        // The -1 default makes a missing extra fail here instead of reading as a plausible
        // position.
        assertEquals(4, seen.get(0).getIntExtra("businessPosition", -1));
    }
}
