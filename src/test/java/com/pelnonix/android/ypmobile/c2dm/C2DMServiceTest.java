package com.pelnonix.android.ypmobile.c2dm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;

import com.pelnonix.android.ypmobile.StubServerApp;

import java.net.BindException;

import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StubServer;

/** The legacy push registration: the id the receiver hands over is sent to the push server (C2DM_HOST, port 8080) and kept once it takes it. */
@RunWith(RobolectricTestRunner.class)
public class C2DMServiceTest {

    @Test
    public void theRegistrationIdIsUploadedAndKept() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try {
            StubServerApp.start(app, 8080);
        } catch (BindException e) {
            Assume.assumeNoException("port 8080 is taken", e);
        }
        try {
            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
            new C2DMReceiver().onReceive(app, new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "reg-42"));
            Robolectric.buildService(C2DMService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
            for (int i = 0; i < 100 && C2DM.getToken(app) == null; i++) Thread.sleep(50);
            assertEquals("reg-42", C2DM.getToken(app));
        } finally {
            StubServer.stop();
        }
    }
}
