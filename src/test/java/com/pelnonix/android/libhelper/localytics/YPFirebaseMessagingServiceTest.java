/*
 * Feeds Localytics-style data messages straight into onMessageReceived of a freshly created
 * service. It then reads the result back from Robolectric's shadow NotificationManager. The
 * notification id is the ca number inside the ll JSON, so each test looks up its own id. The tap
 * intent is taken from the notification's content PendingIntent, and the entry source is read from
 * Data's app settings.
 */
package com.pelnonix.android.libhelper.localytics;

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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A Localytics push delivered to the Localytics generation's Firebase service as Firebase delivers
 * it: its alert becomes a notification, numbered by the push's campaign, that opens the app on the
 * push's link.
 */
@RunWith(RobolectricTestRunner.class)
public class YPFirebaseMessagingServiceTest {

    /**
     * The current test's Robolectric application; its notification manager records what the
     * service posts.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void alertBecomesNotificationOpeningItsLink() {
        // Only data keys are set, as Firebase delivers them; the link and the external parameter
        // travel alongside the alert text.
        RemoteMessage message = new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("push_key_alert", "Your coupon expires tomorrow")
                .addData("push_key_deeplink", "https://www.yp.com/glendale-ca/mip/joes-pizza-12345?lid=9")
                .addData("push_key_externalparam", "localytics_push")
                .addData("ll", "{\"ca\":5}")
                .build();

        // create() runs the service's onCreate before the message is handed over, as the system
        // would.
        Robolectric.buildService(YPFirebaseMessagingService.class).create().get().onMessageReceived(message);

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 5 is the ca value given in the ll JSON above.
        Notification notification = shadowOf(nm).getNotification(5);
        assertNotNull(notification);
        assertEquals("YP", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your coupon expires tomorrow", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        // The web link is rewritten to the app's own scheme: the lid value 9 and the trailing
        // number 12345 are joined by a dash.
        assertEquals("yp://mip/business/9-12345", tap.getDataString());
        // The push_key_externalparam value ends up stored as the app's external entry source.
        assertEquals("localytics_push", Data.appSettings().externalAppEntryTracking().get());
    }

    @Test
    public void alertWithoutLinkStillBecomesNotification() {
        // No push_key_deeplink key at all, only the alert and the id.
        RemoteMessage message = new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("push_key_alert", "Your coupon expires tomorrow")
                .addData("ll", "{\"ca\":6}")
                .build();

        Robolectric.buildService(YPFirebaseMessagingService.class).create().get().onMessageReceived(message);

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(nm).getNotification(6);
        assertNotNull(notification);
        // The tap still opens the app, just with no data on its intent.
        assertNull(shadowOf(notification.contentIntent).getSavedIntent().getData());
    }
}
