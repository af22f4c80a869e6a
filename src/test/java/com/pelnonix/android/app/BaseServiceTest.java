/*
 * Tests BaseService's lifecycle broadcasts under Robolectric. A local receiver records each create
 * and destroy broadcast as its action plus the serviceName extra, and a bare subclass is then
 * created and destroyed. The exact list shows one broadcast per step, in order, each carrying the
 * subclass's full class name.
 */
package com.pelnonix.android.app;

import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;


import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A service on BaseService, created and destroyed as Android does, tells the app of both by local
 * broadcast under its own class name.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseServiceTest {

    /**
     * An empty static subclass, so Robolectric can build it and the broadcast name is this nested
     * class's name.
     */
    public static class SyncService extends BaseService {
    }

    @Test
    public void createAndDestroyAreBroadcastWithTheServiceName() {
        List<String> seen = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.pelnonix.android.SERVICE_CREATE");
        filter.addAction("com.pelnonix.android.SERVICE_DESTROY");
        // The receiver records the broadcasts in arrival order, as the action followed by the
        // service name.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                seen.add(intent.getAction() + " " + intent.getStringExtra("serviceName"));
            }
        }, filter);

        // The service is created and destroyed without being started or bound.
        Robolectric.buildService(SyncService.class).create().destroy();

        assertEquals(List.of("com.pelnonix.android.SERVICE_CREATE " + SyncService.class.getName(),
                "com.pelnonix.android.SERVICE_DESTROY " + SyncService.class.getName()), seen);
    }
}
