/*
 * Follows a saved deal from RecordKeeper through the alarm CouponExpirationManager schedules to
 * CouponExpirationAlertActivity and its dialog buttons. Robolectric's shadow AlarmManager is used
 * to read, fire and count the alarms. Alarms are expected at 14:00 local time on a Thursday, one
 * week before expiry when the deal expires on a Thursday. Firing starts the alert activity, whose
 * dialog states the expiring count. Dismissing flags the stored favourite and clears the alarm,
 * removing the favourite clears it too, and the remind button sets a new alarm a day after the
 * tap.
 */
package com.pelnonix.android.ypmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.pelnonix.android.ypmobile.util.CouponExpirationDetails;
import com.pelnonix.android.ypmobile.util.CouponExpirationManager;
import com.pelnonix.android.ypmobile.util.RecordKeeper;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

/** The expiry alert of saved deals: the alarm saving schedules, the receiver and the alert. */
@RunWith(RobolectricTestRunner.class)
public class CouponExpirationAlarmTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the application's alarm manager, where every alarm the app sets is recorded.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));

    /**
     * A deal record as the favourites store it, with the expiry written in LocalDate's ISO form,
     * year-month-day.
     */
    private static JSONObject deal(String id, LocalDate expires) throws Exception {
        return new JSONObject().put("id", id).put("ypobjectType", "deal").put("coupon_expiration_date", expires.toString());
    }

    /**
     * Expected trigger time for a day: 14:00 in the default zone, in epoch milliseconds, the unit
     * AlarmManager uses.
     */
    private static long at14(LocalDate day) {
        return day.atTime(14, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    @Test
    public void savingADealSetsTheAlarmWhoseAlertTellsOfItAndClosingItEndsTheAlarm() throws Exception {
        // The first Thursday at least 14 days out, so the check a week earlier is still ahead;
        // from a Monday, expiry is day 17 and the alarm is on day 10.
        LocalDate expires = LocalDate.now().plusDays(14).with(TemporalAdjusters.nextOrSame(DayOfWeek.THURSDAY));
        RecordKeeper.getInstance().storeFavorites(deal("c1", expires), 2);

        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(at14(expires.minusWeeks(1)), alarm.getTriggerAtMs());
        // Firing sends the alarm's PendingIntent; idling the main looper lets the receiver run and
        // start the alert activity.
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CouponExpirationAlertActivity.class.getName(), started.getComponent().getClassName());

        // setup() takes the activity through create, start and resume, which puts the dialog up.
        Robolectric.buildActivity(CouponExpirationAlertActivity.class, started).setup();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // One saved deal, so the count reads 1.
        assertEquals("You have 1 coupon expiring next week!", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The stored favourite now carries the next-week alert flag set to true, and no alarm is
        // left.
        assertTrue(RecordKeeper.getInstance().getFavorites(2).getJSONArray("businesses").getJSONObject(0)
                .getBoolean(CouponExpirationManager.COUPON_EXPIRE_ALERT_NEXT_WEEK));
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void removingTheSavedDealEndsItsAlarm() throws Exception {
        LocalDate expires = LocalDate.now().plusDays(14).with(TemporalAdjusters.nextOrSame(DayOfWeek.THURSDAY));
        RecordKeeper.getInstance().storeFavorites(deal("c3", expires), 2);
        assertEquals(at14(expires.minusWeeks(1)), alarms.peekNextScheduledAlarm().getTriggerAtMs());

        // The favourite is read back as a business object and deleted through it.
        RecordKeeper.getInstance().deleteFavorite(RecordKeeper.getInstance().getFavoriteBusinesses(context, 2).get(0));

        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void theAlarmIsAtTheNearestThursdayCheckNotYetPastAndNamesOnlyItsDeals() throws Exception {
        LocalDate today = LocalDate.now();
        LocalDate soon = today.plusDays(10);
        // One deal far off, one already expired and one ten days away, yet only one alarm results.
        new CouponExpirationManager().resetExpiration(new JSONArray()
                .put(deal("later", today.plusDays(40)))
                .put(deal("expired", today.minusDays(1)))
                .put(deal("soon", soon)));

        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The trigger is 14:00 on the Thursday on or before the day before expiry; from a Monday,
        // soon is day 10, the day before is a Wednesday, and that Thursday is day 3.
        assertEquals(at14(soon.minusDays(1).with(TemporalAdjusters.previousOrSame(DayOfWeek.THURSDAY))), alarm.getTriggerAtMs());
        // The alarm's intent lists only the deals that alarm is for.
        assertEquals(java.util.List.of("soon"), shadowOf(alarm.operation).getSavedIntent()
                .getStringArrayListExtra(CouponExpirationManager.EXPIRE_COUPON_IDS));
    }

    @Test
    public void remindMeAsksAgainADayLaterAboutADealWhoseOwnCheckHasPassed() throws Exception {
        // A deal expiring today is already past its own check, so saving it sets no alarm.
        RecordKeeper.getInstance().storeFavorites(deal("c2", LocalDate.now()), 2);
        assertNull(alarms.peekNextScheduledAlarm());
        CouponExpirationDetails details = new CouponExpirationDetails();
        details.addExpiringCoupon("c2");
        // With no alarm to fire, the alert is opened directly with the details an alarm would
        // carry.
        Intent alert = new Intent(context, CouponExpirationAlertActivity.class).putExtra(CouponExpirationDetails.class.getName(), details);
        Robolectric.buildActivity(CouponExpirationAlertActivity.class, alert).setup();
        // The clock is read just before the tap, so the new alarm lands 24 hours later, within 5
        // seconds.
        long tapped = System.currentTimeMillis();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(tapped + 24 * 3600 * 1000L, alarm.getTriggerAtMs(), 5000);
        // The new alarm carries the same deal id.
        assertEquals(java.util.List.of("c2"), shadowOf(alarm.operation).getSavedIntent()
                .getStringArrayListExtra(CouponExpirationManager.EXPIRE_COUPON_IDS));
    }
}
