/*
 * Drives the general push service with Firebase-style data messages, with the in-process stub
 * server running. The stub server holds the attachment picture. The server starts first because
 * the message's attachment URL is built from its address. Data is then pointed at the application
 * before a new service is created for each test. Results are read from the shadow
 * NotificationManager under the id taken from the ca number in the ll JSON.
 */
package com.pelnonix.android.libhelper.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.pelnonix.android.ypmobile.data.Data;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StubServer;

/**
 * A push message delivered to the service as Firebase delivers it becomes a notification whose tap
 * opens the app on the message's link.
 */
@RunWith(RobolectricTestRunner.class)
public class YPFirebaseMessagingServiceTest {

    private Application app;
    private YPFirebaseMessagingService service;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the stub server take any free port; its address is read back later through
        // StubServer.url().
        StubServer.start(0);
        app = RuntimeEnvironment.getApplication();
        // Data is given the context before the service is created, and the tests below read and
        // write its settings.
        Data.setContext(app);
        service = Robolectric.buildService(YPFirebaseMessagingService.class).create().get();
    }

    @After
    public void tearDown() {
        // Stops the server that setUp started, so each test has its own.
        StubServer.stop();
    }

    /**
     * Builds a full message around the given link: title, text, entry source push, id 7, and an
     * attachment picture on the stub server's CDN path.
     */
    private RemoteMessage message(String link) {
        return new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("key_open", link)
                .addData("key_title", "Deals near you")
                .addData("key_message", "Two new coupons")
                .addData("key_from", "push")
                .addData("ll", "{\"ca\":7}")
                .addData("ll_attachment_url", StubServer.url() + "/cdn/p460001a_100x75")
                .build();
    }

    @Test
    public void messageBecomesNotificationOpeningItsLink() {
        service.onMessageReceived(message("https://www.yp.com/glendale-ca/mip/joes-pizza-12345?lid=9"));

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(nm).getNotification(7);
        assertNotNull(notification);
        assertEquals("Deals near you", notification.extras.getString(Notification.EXTRA_TITLE));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        // Same rewrite as a web link: lid 9 and the trailing number 12345 give 9-12345.
        assertEquals("yp://mip/business/9-12345", tap.getDataString());
        // The tap intent stays within the app: its explicit package, or failing that its
        // component's package, is the app's own.
        assertEquals(app.getPackageName(), tap.getPackage() != null ? tap.getPackage() : tap.getComponent().getPackageName());
        // The key_from value is stored as the external entry source.
        assertEquals("push", Data.appSettings().externalAppEntryTracking().get());
        // A picture is attached, taken from the attachment URL on the stub server.
        assertNotNull(notification.extras.get(Notification.EXTRA_PICTURE));
    }

    @Test
    public void messageWithoutLinkStillBecomesNotification() {
        // Only a title and an id: no link, text, entry source or picture.
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("key_title", "Deals near you")
                .addData("ll", "{\"ca\":8}")
                .build());

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(8));
    }

    @Test
    public void nothingIsPostedAfterOptOut() {
        // Opting out in the user settings before the message arrives.
        Data.userSettings().receivePushNotification().set(false);
        service.onMessageReceived(message("yp://coupons"));

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 7 is the id message() would have been posted under.
        assertNull(shadowOf(nm).getNotification(7));
    }
}
