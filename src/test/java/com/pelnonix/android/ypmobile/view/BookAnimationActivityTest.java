/*
 * Builds BookAnimationActivity through its full start-up and checks that the loading progress bar
 * is visible and that a click on the book view finishes the activity.
 */
package com.pelnonix.android.ypmobile.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.pelnonix.android.ypmobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BookAnimationActivityTest {
    @Test
    public void showsTheLoadingBookAndATapClosesIt() {
        BookAnimationActivity activity = Robolectric.buildActivity(BookAnimationActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loading_progressbar).getVisibility());

        // performClick runs the view's click listener directly, without any touch events.
        activity.findViewById(R.id.book_progress_view).performClick();

        assertTrue(activity.isFinishing());
    }
}
