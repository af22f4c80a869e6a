package com.pelnonix.android.ypmobile.c2dm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.provider.Settings;

import com.pelnonix.android.ypmobile.YPM;
import com.pelnonix.android.ypmobile.bpp.BPPUtil;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.gen1.Gen1TestBase;
import com.pelnonix.android.ypmobile.start.StartTestBase;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The legacy push service, with the gen-1 host alive as while the older screens run and the push
 * server (C2DM_HOST) and the listings API at the stand-in on port 8080: the id the receiver hands
 * over is sent and kept once the server takes it; a listing's push downloads the listing, then
 * opens the app on its business page.
 */
@RunWith(RobolectricTestRunner.class)
public class C2DMServiceTest extends Gen1TestBase {

    /** A device always has an ANDROID_ID (the service's device id, the splash's advertising id). */
    @Before
    public void giveTheDeviceItsId() {
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
    }

    @Test
    public void theRegistrationIdIsUploadedAndKept() throws Exception {
        new C2DMReceiver().onReceive(context, new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "reg-42"));
        Robolectric.buildService(C2DMService.class, shadowOf(host.get().getApplication()).getNextStartedService()).create().startCommand(0, 1);
        for (int i = 0; i < 100 && C2DM.getToken(context) == null; i++) Thread.sleep(50);
        assertEquals("reg-42", C2DM.getToken(context));
    }

    @Test
    public void aListingPushOpensItsBusinessPage() throws Exception {
        Data.appSettings().oobeFirstTime().set(false);
        new C2DMReceiver().onReceive(context, new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("m", "New at Luigi's")
                .putExtra("cd", "{\"alert_type\":\"mip\",\"alert_id\":\"a-3\",\"category\":\"business\",\"listing_id\":\"9100001\"}"));
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        Intent download = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
        Robolectric.buildService(C2DMService.class, download).create().startCommand(0, 1);
        settle();
        YPM ypm = Robolectric.buildActivity(YPM.class, shadowOf(host.get().getApplication()).getNextStartedActivity()).setup().get();
        // Past the splash's fade; a YPM that restarts itself before its route is ready is left out.
        Intent page = StartTestBase.nextStarted(ypm);
        assertEquals(BPPUtil.getBPPActivity().getName(), page.getComponent().getClassName());
        assertEquals("460001", page.getStringExtra("ypid"));
        assertEquals("9100001", page.getStringExtra("listingId"));
    }
}
