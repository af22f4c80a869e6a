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
import android.os.Bundle;

import com.pelnonix.android.ypmobile.data.Data;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A Localytics push delivered as GCM delivers it: one with a message becomes a notification that
 * opens the app on the push's link; one without shows nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalyticsGcmListenerServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * onMessageReceived is called directly, so the notification is posted before deliver returns.
     */
    private NotificationManager deliver(Bundle data) {
        Robolectric.buildService(LocalyticsGcmListenerService.class).create().get()
                .onMessageReceived("localytics", data);
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void messageOpensTheAppOnItsLink() {
        Bundle data = new Bundle();
        data.putString("pnmessage", "Your coupon expires tomorrow");
        data.putString("dataurl", "https://www.yp.com/glendale-ca/mip/joes-pizza-12345?lid=9");
        data.putString("gcm_from_key", "localytics_push");
        // The "ca" value in this JSON becomes the tap intent's request code of 5.
        data.putString("ll", "{\"ca\":5}");

        Notification notification = shadowOf(deliver(data)).getNotification(0);
        assertNotNull(notification);
        assertEquals("Your coupon expires tomorrow", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        // The web link is rewritten the same way the deep-link parser does it, with lid first.
        assertEquals("yp://mip/business/9-12345", tap.getDataString());
        assertEquals(5, shadowOf(notification.contentIntent).getRequestCode());
        // The gcm_from_key value is saved as the app's external entry tracking setting.
        assertEquals("localytics_push", Data.appSettings().externalAppEntryTracking().get());
    }

    @Test
    public void messageWithoutLinkStillShowsNotification() {
        Bundle data = new Bundle();
        data.putString("pnmessage", "Your coupon expires tomorrow");

        Notification notification = shadowOf(deliver(data)).getNotification(0);
        assertNotNull(notification);
        // With no dataurl, the notification is still posted, but its tap intent carries no data.
        assertNull(shadowOf(notification.contentIntent).getSavedIntent().getData());
    }

    @Test
    public void pushWithoutMessageShowsNothing() {
        Bundle data = new Bundle();
        data.putString("dataurl", "yp://coupons");
        // A push without pnmessage posts nothing under id 0, the id the other tests read.
        assertNull(shadowOf(deliver(data)).getNotification(0));
    }
}
