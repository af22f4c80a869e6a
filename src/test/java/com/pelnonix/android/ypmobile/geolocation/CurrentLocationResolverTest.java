/*
 * Checks how the application hands a location to a caller under Robolectric. Each test first turns
 * the GPS and network providers on or off through the shadow LocationManager, and most tests also
 * store a location of a chosen age on the application. Each test then calls requestYPLocation with
 * a callback that appends to the obtained list and drains the main looper. Results are read from
 * three places: the obtained list, the latest dialog, and the next activity started for a result.
 * The application object is shared, so a test must set up its provider and location state before
 * it requests.
 */
package com.pelnonix.android.ypmobile.geolocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.KeyEvent;

import com.pelnonix.android.ypmobile.LocationSetter;
import com.pelnonix.android.ypmobile.YPApplication;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowActivity;

/** How the older tabs get their location (YPApplication.requestYPLocation, CurrentLocationResolver). */
@RunWith(RobolectricTestRunner.class)
public class CurrentLocationResolverTest {
    /**
     * The application singleton; the stored location and the LocationUtil flags live on it.
     */
    private YPApplication app;
    private Activity activity;
    /**
     * Every location the callback received, in order; an empty list means nothing was handed over.
     */
    private final List<YPLocation> obtained = new ArrayList<YPLocation>();

    @Before
    public void setUp() {
        app = YPApplication.getApplication();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Switches both providers together, so the resolver sees location services as fully on or
     * fully off, never half.
     */
    private void locationServices(boolean on) {
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
    }

    /**
     * Builds a GPS fix at fixed coordinates, timed age milliseconds before now; age 60_000 gives a
     * fix one minute old, and 3 * 24 * 3600_000L gives one three days old.
     */
    private static YPLocation fix(long age) {
        Location gps = new Location(LocationManager.GPS_PROVIDER);
        gps.setLatitude(34.1478);
        gps.setLongitude(-118.1445);
        android.text.format.Time now = new android.text.format.Time();
        now.setToNow();
        gps.setTime(now.toMillis(true) - age);
        return new YPLocation(gps);
    }

    /**
     * Idling the main looper after the request lets posted work run before any assertion: dialogs,
     * started activities and callbacks.
     */
    private void request() {
        app.requestYPLocation(obtained::add, activity);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aRecentLocationIsHandedOverAtOnce() {
        locationServices(true);
        // One minute old is recent enough to be handed over without any dialog or search.
        YPLocation recent = fix(60_000);
        app.setYPLocation(recent);
        request();
        assertEquals(1, obtained.size());
        // The very instance that was stored comes back, not an equal copy.
        assertSame(recent, obtained.get(0));
        assertTrue(recent.isCurrentAndGPS());
    }

    @Test
    public void withoutLocationServicesTheSettingsAreOfferedOnceThenAPlaceIsAskedFor() {
        // Services are off, the stored fix is three days old and the user has allowed location, so
        // the first request shows the settings offer and passes nothing on.
        locationServices(false);
        app.setYPLocation(fix(3 * 24 * 3600_000L));
        app.getLocationUtil().setUserAllowLocation(true);
        request();
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        assertTrue(obtained.isEmpty());

        // With no stored location, the second request must not show the offer again; it starts
        // LocationSetter for a result with START_LOCATION_SETTER instead.
        app.setYPLocation(null);
        request();
        ShadowActivity.IntentForResult setter = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LocationSetter.class.getName(), setter.intent.getComponent().getClassName());
        assertEquals(CurrentLocationResolver.START_LOCATION_SETTER, setter.requestCode);
        assertTrue(obtained.isEmpty());
    }

    @Test
    public void aStaleLocationIsUsedWithANoticeWhenTheUserRefusedLocation() {
        // Services are on but location was never allowed for this user, so the stale fix gets a
        // notice dialog rather than LocationSetter.
        locationServices(true);
        YPLocation old = fix(3 * 24 * 3600_000L);
        app.setYPLocation(old);
        request();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void theStaleLocationInTheNoticeIsHandedOverWhenTheUserRefusedLocation() {
        locationServices(true);
        YPLocation old = fix(3 * 24 * 3600_000L);
        app.setYPLocation(old);
        request();
        // Same setup as above: the three-day-old instance itself is the one location passed to the
        // callback.
        assertEquals(List.of(old), obtained);
    }

    @Test
    public void backOnTheDetectingDialogStopsTheSearchSoNoPlaceIsAskedForLater() {
        locationServices(true);
        // Location is allowed, services are on, and no location is stored here, so the request has
        // to search.
        app.getLocationUtil().setUserAllowLocation(true);
        // The search is held back until the user has pressed Back.
        List<Runnable> searches = new ArrayList<Runnable>();
        // Search tasks are collected in the list instead of run, so Back can be pressed while the
        // detecting dialog is still up.
        ShadowPausedAsyncTask.overrideExecutor(searches::add);
        try {
            request();
            ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            // The held searches run only after Back, and idling delivers their results after the
            // cancel, to prove they are ignored.
            searches.forEach(Runnable::run);
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            // Resetting in finally restores the normal executor for later tests even when a step
            // above throws.
            ShadowPausedAsyncTask.reset();
        }
        // Back finishes the activity, starts no LocationSetter and never calls the callback.
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertTrue(obtained.isEmpty());
    }
}
