/*
 * Runs LaunchActivity under Robolectric through the EULA screen, the location question dialog and
 * LocationSetter. Each step's result is handed back with receiveResult, and the tests check the
 * next intent started and whether the launcher finishes. State kept by the application and
 * RecordKeeper (the accepted EULA version, whether location is allowed, the YPLocation) decides
 * which step comes first, so tests preset it to skip steps. installVersion gives the package a
 * known version code before each launch.
 */
package com.pelnonix.android.ypmobile.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;

import com.pelnonix.android.ypmobile.EULAActivity;
import com.pelnonix.android.ypmobile.LaunchActivity;
import com.pelnonix.android.ypmobile.LocationSetter;
import com.pelnonix.android.ypmobile.YPMHost;
import com.pelnonix.android.ypmobile.YPApplication;
import com.pelnonix.android.ypmobile.geolocation.YPLocation;
import com.pelnonix.android.ypmobile.util.RecordKeeper;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The older launcher (LaunchActivity) as Android starts it: EULA, location question, home. */
@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest extends StartTestBase {

    /**
     * The running application, whose version code, home action and location state the assertions
     * read.
     */
    private static YPApplication app() {
        return YPApplication.getApplication();
    }

    /** The installed build, newer than any EULA accepted before (the manifest names no version). */
    @Before
    public void installVersion() {
        // The version code is set on Robolectric's package info, and app().getVersionCode()
        // reports it to the EULA intent below.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).setLongVersionCode(1080);
    }

    private static void answerLocationQuestion(int button) {
        // Advances the main looper's clock by 1100 ms, running every task due within that time,
        // and then clicks the given button on the newest dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
    }

    @Test
    public void firstLaunchShowsTheEulaAsksForLocationAndGoesHome() throws Exception {
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // With no EULA accepted, the first screen started is EULAActivity, which gets the app's
        // version code under "version".
        Intent eula = nextStarted(launch);
        assertEquals(EULAActivity.class.getName(), eula.getComponent().getClassName());
        assertEquals(app().getVersionCode(), eula.getIntExtra("version", -1));

        // RESULT_OK from the EULA moves on to the location question; answering yes starts home,
        // finishes the launcher and records that location is allowed.
        shadowOf(launch).receiveResult(eula, Activity.RESULT_OK, null);
        answerLocationQuestion(DialogInterface.BUTTON_POSITIVE);
        Intent home = nextStarted(launch);
        assertEquals(app().getHomeIntentAction(), home.getAction());
        assertTrue(launch.isFinishing());
        assertTrue(app().getLocationUtil().didUserAllowLocation());
    }

    @Test
    public void aLaterLaunchWithLocationAllowedGoesStraightHome() throws Exception {
        // Storing the current version as accepted and allowing location in advance skips both the
        // EULA and the dialog.
        RecordKeeper.getInstance().setAcceptedEULAVersion(app().getVersionCode());
        app().getLocationUtil().setUserAllowLocation(true);
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        assertEquals(app().getHomeIntentAction(), nextStarted(launch).getAction());
    }

    @Test
    public void aDeclinedEulaEndsTheLaunch() throws Exception {
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // RESULT_CANCELED from the EULA finishes the launcher without going on.
        shadowOf(launch).receiveResult(nextStarted(launch), Activity.RESULT_CANCELED, null);
        assertTrue(launch.isFinishing());
    }

    @Test
    public void refusingLocationAsksForAPlaceAndGoesHomeOnlyWithOne() throws Exception {
        RecordKeeper.getInstance().setAcceptedEULAVersion(app().getVersionCode());
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // Declining location starts LocationSetter with its alert flag set and leaves location not
        // allowed.
        answerLocationQuestion(DialogInterface.BUTTON_NEGATIVE);
        Intent setter = nextStarted(launch);
        assertEquals(LocationSetter.class.getName(), setter.getComponent().getClassName());
        assertTrue(setter.getBooleanExtra("LOCATION_SETTER_ALERT_KEY", false));
        assertFalse(app().getLocationUtil().didUserAllowLocation());

        // A coarse YPLocation is stored through a YPMHost, as the location screen would keep it,
        // so the setter's OK leads home.
        YPLocation pasadena = new YPLocation(new Location("YP"));
        pasadena.setStatus(YPLocation.COARSELOCATION);
        Robolectric.buildActivity(YPMHost.class).setup().get().setYPLocation(pasadena); // as LocationSetter keeps it
        shadowOf(launch).receiveResult(setter, Activity.RESULT_OK, null);
        assertEquals(app().getHomeIntentAction(), nextStarted(launch).getAction());

        // A second launch with the YPLocation cleared before the question is answered: the
        // setter's OK then finishes the launcher instead of going home.
        LaunchActivity without = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        app().setYPLocation(null);
        answerLocationQuestion(DialogInterface.BUTTON_NEGATIVE);
        shadowOf(without).receiveResult(nextStarted(without), Activity.RESULT_OK, null);
        assertTrue(without.isFinishing());
    }
}
