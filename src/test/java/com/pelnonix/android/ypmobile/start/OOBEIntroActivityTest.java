/*
 * Checks the older first-run intro and tour screens. One test taps each intro button and reads the
 * screen the intro waits on. That screen sits in the "intent" extra of the first screen the intro
 * starts, found by the shared nextStarted helper. The other test builds the tour directly, counts
 * its pages, and checks that Done finishes it with RESULT_OK.
 */
package com.pelnonix.android.ypmobile.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import androidx.viewpager.widget.ViewPager;

import android.content.Intent;

import com.pelnonix.android.ypmobile.OOBEIntroActivity;
import com.pelnonix.android.ypmobile.OOBESignInLandingActivity;
import com.pelnonix.android.ypmobile.OOBETourActivity;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.TakeATourActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The older first-run intro and tour, started as Android starts declared screens. */
@RunWith(RobolectricTestRunner.class)
public class OOBEIntroActivityTest extends StartTestBase {

    /** The screen the intro waits on after a tap, as its ActivityResultTask starts it. */
    private Intent waitsOn(int button) throws Exception {
        // Each call builds a new intro, so the two taps in one test never share a screen.
        OOBEIntroActivity intro = Robolectric.buildActivity(OOBEIntroActivity.class).setup().get();
        intro.findViewById(button).performClick();
        // The first started screen wraps the real target in its "intent" extra; if nextStarted
        // finds nothing it returns null and this line throws.
        return nextStarted(intro).getParcelableExtra("intent");
    }

    @Test
    public void theTourOrTheSignInLanding() throws Exception {
        // Take-tour leads to the tour and skip-tour leads to the sign-in landing, compared by full
        // class name.
        assertEquals(TakeATourActivity.class.getName(), waitsOn(R.id.button_take_tour).getComponent().getClassName());
        assertEquals(OOBESignInLandingActivity.class.getName(), waitsOn(R.id.button_skip_tour).getComponent().getClassName());
    }

    @Test
    public void theTourShowsItsPagesAndDoneClosesIt() throws Exception {
        Intent tour = new Intent(context, OOBETourActivity.class).putExtra("oobeTour", false);
        OOBETourActivity activity = Robolectric.buildActivity(OOBETourActivity.class, tour).setup().get();
        // The tour's pager adapter must hold exactly three pages.
        assertEquals(3, ((ViewPager) activity.findViewById(R.id.oobe_tour_pager)).getAdapter().getCount());

        activity.findViewById(R.id.done).performClick();
        // Draining the main looper lets any work Done posted run before the result code and
        // finishing state are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }
}
