/*
 * Checks the two first-run location screens: the one started by OOBELocationAccessIntent and the
 * one in the oobe package. Every exit tested must clear oobeFirstTime and finish with RESULT_OK.
 * Permission answers go straight to onRequestPermissionsResult, after a check that both location
 * permissions were requested. On the first screen a grant must also start LocationService. On the
 * oobe screen, Allow leaves without asking when access is already granted.
 */
package com.pelnonix.android.ypmobile.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.pelnonix.android.ypmobile.LocationService;
import com.pelnonix.android.ypmobile.OOBELocationAccessActivity;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.intent.OOBELocationAccessIntent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The first-run location ask, both generations: every way out ends the first run. */
@RunWith(RobolectricTestRunner.class)
public class OOBELocationAccessTest extends StartTestBase {
    /**
     * Fine then coarse location: the order the answers in answer() follow, and the length the
     * request is checked against.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    @Before
    public void noDialogShowing() {
        // These flags are static, so they outlive a test; each test starts with both cleared.
        com.pelnonix.android.libhelper.google.AndroidPermissionManager.isPermissionDialogInForeground = false;
        com.pelnonix.android.ypmobile.util.AndroidPermissionManager.isPermissionDialogInForeground = false;
    }

    private static void assertEndsTheFirstRun(Activity screen) {
        // Drains the main looper first so that work the screen posted on its way out has run
        // before the three end-of-first-run signs are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Data.appSettings().oobeFirstTime().get());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
    }

    private static void answer(Activity screen, int grant) {
        // Guards that the screen asked for both permissions, so the two-entry answer below matches
        // its request.
        assertEquals(LOCATION.length, shadowOf(screen).getLastRequestedPermission().requestedPermissions.length);
        // Delivers the result directly, with no dialog involved, giving both permissions the same
        // answer so the screen never sees a mixed grant.
        screen.onRequestPermissionsResult(4, LOCATION, new int[] {grant, grant});
    }

    @Test
    public void grantingStartsTheLocationServiceAndEndsTheFirstRun() {
        OOBELocationAccessActivity screen = Robolectric.buildActivity(OOBELocationAccessActivity.class, new OOBELocationAccessIntent(context)).setup().get();
        screen.findViewById(R.id.allow_location_access_btn).performClick();
        answer(screen, PackageManager.PERMISSION_GRANTED);
        // Only the granting path is checked for the service start; the denial tests check just the
        // end of the first run.
        assertEquals(LocationService.class.getName(), shadowOf(screen).getNextStartedService().getComponent().getClassName());
        assertEndsTheFirstRun(screen);
    }

    @Test
    public void afterADenialAllowAsksAgain() {
        // The same flow runs twice in one test, so the second screen's Allow comes after a denial
        // was already given; each round must still end the first run.
        for (int i = 0; i < 2; i++) {
            OOBELocationAccessActivity screen = Robolectric.buildActivity(OOBELocationAccessActivity.class, new OOBELocationAccessIntent(context)).setup().get();
            screen.findViewById(R.id.allow_location_access_btn).performClick();
            answer(screen, PackageManager.PERMISSION_DENIED);
            assertEndsTheFirstRun(screen);
        }
    }

    @Test
    public void notNowEndsTheFirstRun() {
        // The oobe-package screen is built without any intent, unlike the screen started by
        // OOBELocationAccessIntent.
        com.pelnonix.android.ypmobile.oobe.OOBELocationAccessActivity screen = Robolectric.buildActivity(com.pelnonix.android.ypmobile.oobe.OOBELocationAccessActivity.class).setup().get();
        screen.findViewById(R.id.oobe_not_rignt_now_btn).performClick();
        assertEndsTheFirstRun(screen);
    }

    @Test
    public void aDenialStillEndsTheFirstRun() {
        com.pelnonix.android.ypmobile.oobe.OOBELocationAccessActivity screen = Robolectric.buildActivity(com.pelnonix.android.ypmobile.oobe.OOBELocationAccessActivity.class).setup().get();
        screen.findViewById(R.id.oobe_allow_location_access_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // While the permission request is unanswered the screen must stay open; it may finish only
        // once the answer arrives.
        assertFalse(screen.isFinishing());
        answer(screen, PackageManager.PERMISSION_DENIED);
        assertEndsTheFirstRun(screen);
    }

    @Test
    public void withAccessGrantedAllowLeavesAtOnce() {
        // Granting on the application before the screen is built makes the permission check pass,
        // so Allow must end the first run with no request to answer.
        shadowOf((Application) context).grantPermissions(LOCATION);
        com.pelnonix.android.ypmobile.oobe.OOBELocationAccessActivity screen = Robolectric.buildActivity(com.pelnonix.android.ypmobile.oobe.OOBELocationAccessActivity.class).setup().get();
        screen.findViewById(R.id.oobe_allow_location_access_btn).performClick();
        assertEndsTheFirstRun(screen);
    }
}
