/*
 * Drives `C2DMReceiver.onReceive` directly with the two push actions. A registration should start
 * `C2DMService` with the upload-token task and the new id. A search message, delivered twice,
 * should leave exactly one notification whose tap intent carries the search term, place and alert
 * id.
 */
package com.pelnonix.android.ypmobile.c2dm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The legacy push receiver as the Google services framework drives it: a registration hands the
 * new id to C2DMService; a message becomes one notification whose tap opens the app on the search
 * the message names.
 */
@RunWith(RobolectricTestRunner.class)
public class C2DMReceiverTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void registrationHandsTheIdToTheService() {
        // The new id arrives in the `registration_id` extra.
        Intent registration = new Intent("com.google.android.c2dm.intent.REGISTRATION")
                .putExtra("registration_id", "reg-42");
        new C2DMReceiver().onReceive(app, registration);

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(C2DMService.class.getName(), started.getComponent().getClassName());
        // The default of -1 makes a missing task extra fail the comparison.
        assertEquals(C2DMService.TASK_UPLOAD_TOKEN, started.getIntExtra("task", -1));
        assertEquals("reg-42", started.getStringExtra("token"));
    }

    @Test
    public void searchMessageNotifiesOnceAndOpensItsSearch() {
        // `m` holds the notification text, and `cd` holds JSON naming the alert type, alert id,
        // search term and place.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("m", "Pizza deals tonight")
                .putExtra("cd", "{\"alert_type\":\"srp\",\"alert_id\":\"a-1\",\"category\":\"business\","
                        + "\"search_term\":\"pizza\",\"geo\":\"Glendale, CA\"}");
        new C2DMReceiver().onReceive(app, message);
        // The same message is delivered a second time; the count below must still be one.
        new C2DMReceiver().onReceive(app, message);

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        Notification notification = shadowOf(nm).getAllNotifications().get(0);
        assertNotNull(notification.contentView);
        // `contentIntent` is a `PendingIntent`; its shadow gives back the intent the tap will
        // start, whose extras are checked here.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("com.pelnonix.android.ypmobile.ACTION_C2DM_SRP_ACTIVITY", tap.getStringExtra("launch"));
        assertEquals("pizza", tap.getStringExtra("searchTerm"));
        assertEquals("Glendale, CA", tap.getStringExtra("geo"));
        assertEquals("a-1", tap.getStringExtra("c2dmLoggingId"));
    }
}
