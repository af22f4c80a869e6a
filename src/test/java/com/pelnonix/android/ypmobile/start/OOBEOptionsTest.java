/*
 * Checks the two screens of the first-run experiment. Option A is built from an OOBEIntroIntent
 * redirected to its class, and option B from its own intent. The tests check A's six quick-search
 * tiles, and that B's skip clears oobeFirstTime and finishes with RESULT_OK. They also check that
 * back on either screen finishes with RESULT_CANCELED and leaves the setting set, and that a local
 * referrer broadcast closes both while they are open together.
 */
package com.pelnonix.android.ypmobile.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelnonix.android.ypmobile.OOBEActivityOptionA;
import com.pelnonix.android.ypmobile.OOBEActivityOptionB;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.intent.OOBEIntroIntent;
import com.pelnonix.android.ypmobile.intent.OOBEOptionBIntent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The two first-run screens of the first-run experiment, started by the intents that name them. */
@RunWith(RobolectricTestRunner.class)
public class OOBEOptionsTest extends StartTestBase {

    private OOBEActivityOptionA optionA() {
        Intent intro = new OOBEIntroIntent(context);
        // setClass keeps the intro intent's action and extras but makes option A its component.
        intro.setClass(context, OOBEActivityOptionA.class);
        return Robolectric.buildActivity(OOBEActivityOptionA.class, intro).setup().get();
    }

    private OOBEActivityOptionB optionB() {
        return Robolectric.buildActivity(OOBEActivityOptionB.class, new OOBEOptionBIntent(context)).setup().get();
    }

    @Test
    public void optionAShowsTheQuickSearchTiles() {
        ViewGroup tiles = optionA().findViewById(R.id.ll_quickSearch);
        // Six tiles, the first tagged "Restaurants" and the sixth "ATM"; the view tags are
        // compared, not the labels shown.
        assertEquals(6, tiles.getChildCount());
        assertEquals("Restaurants", tiles.getChildAt(0).getTag());
        assertEquals("ATM", tiles.getChildAt(5).getTag());
    }

    @Test
    public void optionBSkipEndsTheFirstRun() {
        OOBEActivityOptionB b = optionB();
        b.findViewById(R.id.join_sign_in_landing_skip).performClick();
        // Drains the main looper so that the work skip posted has run before the setting and
        // result are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Data.appSettings().oobeFirstTime().get());
        assertEquals(Activity.RESULT_OK, shadowOf(b).getResultCode());
        assertTrue(b.isFinishing());
    }

    @Test
    public void backLeavesEitherOptionCanceledAndTheFirstRunOn() {
        // The array builds both screens before the loop starts, so back is pressed on two live
        // screens in turn.
        for (Activity screen : new Activity[] {optionA(), optionB()}) {
            screen.onBackPressed();
            assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
            assertTrue(screen.isFinishing());
        }
        // Checked once after both screens: neither back press may clear oobeFirstTime.
        assertTrue(Data.appSettings().oobeFirstTime().get());
    }

    @Test
    public void theInstallReferrerClosesEitherOption() {
        Activity a = optionA();
        Activity b = optionB();
        // sendBroadcastSync delivers to the registered receivers on this thread before returning,
        // so finishing is checked without draining the looper; both screens are open, each with
        // its own receiver.
        LocalBroadcastManager.getInstance(context).sendBroadcastSync(new Intent("com.pelnonix.android.REFERRER_RECEIVED"));
        assertTrue(a.isFinishing());
        assertTrue(b.isFinishing());
    }
}
