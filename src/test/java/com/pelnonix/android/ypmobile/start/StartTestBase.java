package com.pelnonix.android.ypmobile.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.pelnonix.android.util.AppUtil;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.task.GetAdvertisingIdTask;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubs.StubServer;

/**
 * Setup of the start-up and home tests: the stand-in server on a free port with the app's
 * addresses pointed at it, and a way to wait for the screen a screen starts from its background
 * tasks.
 */
public abstract class StartTestBase {
    protected Context context;

    @Before
    public void startServer() throws Exception {
        StubServer.start(0);
        context = RuntimeEnvironment.getApplication();
        Data.debugSettings().syndicationUrl().set(StubServer.url() + "/");
        Data.debugSettings().loginUrl().set(StubServer.url() + "/login/");
        Data.debugSettings().cdnUrl().set(StubServer.url() + "/cdn/");
        Data.appSettings().uniqueAppId().set(AppUtil.generateUniqueAppId(context));
        // A device always has an ANDROID_ID; the splash's GetAdvertisingIdTask falls back on it
        // (no Play services here) and stores it for the trackers, as every start does.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        new GetAdvertisingIdTask(context, false);
        Data.appSession().setUser(null);
        Data.appSession().setLocation(null);
    }

    @After
    public void stopServer() {
        StubServer.stop();
    }

    /**
     * Runs the main looper until activity starts another screen, and returns the first it started.
     * The background tasks get real time to finish first (as on a device, where they take far
     * less than the splash fade's second), then the clock moves on. A finished screen restarting
     * itself is left out: on a device it is destroyed by then.
     */
    public static Intent nextStarted(Activity activity) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        Intent first = null;
        for (int i = 0; i < 120 && first == null; i++) {
            if (i < 15) {
                looper.idle();
                Thread.sleep(30);
            } else {
                looper.idleFor(Duration.ofMillis(100));
                Thread.sleep(10);
            }
            for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
                if (!next.filterEquals(activity.getIntent())) {
                    first = next;
                }
            }
        }
        return first;
    }
}
