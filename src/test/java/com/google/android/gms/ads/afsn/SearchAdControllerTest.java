/*
 * Tests SearchAdController as an ad view would use it, with no ad server reachable. One test
 * checks that the constructor rejects an empty settings id. The other loads ads, then pumps the
 * main looper until the listener's failure callback fires, and checks the error code and the
 * loaded count.
 */
package com.google.android.gms.ads.afsn;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.google.android.gms.ads.afsn.search.SearchAdOptions;
import com.google.android.gms.ads.afsn.search.SearchAdRequest;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The AdSense for Search controller as an ad view drives it: its argument checks and a request's
 * failure reaching the listener (no ad server here).
 */
@RunWith(RobolectricTestRunner.class)
public class SearchAdControllerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final SearchAdOptions options = new SearchAdOptions.Builder().build();

    @Test(expected = IllegalArgumentException.class)
    public void emptySettingsIdIsRejected() {
        // The listener overrides nothing, because the constructor is expected to throw before it
        // is ever used.
        new SearchAdController(context, "pub-1", "", options, new AdListener() { });
    }

    @Test
    public void aRequestWithoutAnAdServerFailsToTheListener() throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        // Starts at -1 so that a listener that is never called fails the error-code assertion.
        final AtomicInteger error = new AtomicInteger(-1);
        SearchAdController controller = new SearchAdController(context, "pub-1", "settings-1", options, new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                error.set(errorCode);
                done.countDown();
            }
        });
        controller.loadAds(new SearchAdRequest.Builder().setQuery("pizza").build());
        // Each pass runs the main-looper tasks where the listener is called, then waits up to 100
        // ms. That gives 50 passes, about 5 seconds at most.
        for (int i = 0; i < 50 && done.getCount() > 0; i++) {
            ShadowLooper.idleMainLooper();
            done.await(100, TimeUnit.MILLISECONDS);
        }

        assertEquals(1, error.get());
        // A failed request leaves the loaded-ad count at zero.
        assertEquals(0, controller.numAdsLoaded());
    }
}
