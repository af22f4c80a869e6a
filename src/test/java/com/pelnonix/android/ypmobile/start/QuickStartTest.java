/*
 * Checks the quick-start guides with a YPMHost set up before every test. The full-screen guides
 * must finish on skip. The paged QuickStart guide must step to its fourth page on three Next taps,
 * relabel its skip button "Done", and finish when it is tapped.
 */
package com.pelnonix.android.ypmobile.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.Gallery;

import com.pelnonix.android.ypmobile.QuickStartActivity;
import com.pelnonix.android.ypmobile.QuickStartActivityUpgrade;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.YPM;
import com.pelnonix.android.ypmobile.YPMHost;
import com.pelnonix.android.ypmobile.ui.QuickStart;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The quick-start guides, with the gen-1 host (YPM.manager) whose loggers they report to. */
@RunWith(RobolectricTestRunner.class)
public class QuickStartTest extends StartTestBase {
    @Before
    public void startHost() {
        // The controller is not kept; the set-up host is what the later QuickStart intent reads
        // through YPM.manager.
        Robolectric.buildActivity(YPMHost.class).setup();
    }

    @Test
    public void skipClosesTheFirstRunAndUpgradeGuides() {
        // The same skip flow runs for both guide classes, each started by an intent naming its own
        // class.
        for (Class<? extends Activity> guide : new Class[] {QuickStartActivity.class, QuickStartActivityUpgrade.class}) {
            Activity screen = Robolectric.buildActivity(guide, new Intent(context, guide)).setup().get();
            screen.findViewById(R.id.skipbutton).performClick();
            assertTrue(screen.isFinishing());
        }
    }

    @Test
    public void theGuidePagesOnToDone() {
        // The intent About hands the gen-1 host (Robolectric runs no LocalActivityManager children).
        QuickStart guide = Robolectric.buildActivity(QuickStart.class, new Intent(YPM.manager, QuickStart.class)).setup().get();
        Gallery pages = guide.findViewById(R.id.quickstart_gallery);
        Button skip = guide.findViewById(R.id.quickstart_skip_btn);
        // Three Next taps move the gallery from position 0 to position 3, the fourth page.
        for (int i = 0; i < 3; i++) {
            guide.findViewById(R.id.quickstart_next).performClick();
        }
        assertEquals(3, pages.getSelectedItemPosition());
        // The page-control child whose id is 3 marks that page and must be the selected one.
        assertTrue(guide.findViewById(R.id.quickstart_pagecontrol).findViewById(3).isSelected());
        // On the last page the skip button reads "Done"; tapping it must finish the guide.
        assertEquals("Done", skip.getText().toString());

        skip.performClick();
        assertTrue(guide.isFinishing());
    }
}
