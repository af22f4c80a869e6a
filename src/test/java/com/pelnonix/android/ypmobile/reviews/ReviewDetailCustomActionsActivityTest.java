package com.pelnonix.android.ypmobile.reviews;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;

import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.task.ReviewSeeAllActionActivityTask;

import java.util.concurrent.FutureTask;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The action sheet of the reviews list: the action picked goes back to the list by its button id. */
@RunWith(RobolectricTestRunner.class)
public class ReviewDetailCustomActionsActivityTest extends PhotosAndTrackingTestBase {

    /** Opens the sheet as the reviews list's menu does, lets act work it; returns what the list gets. */
    private int choose(Consumer<Activity> act) throws Exception {
        Activity list = Robolectric.buildActivity(Activity.class).setup().get();
        FutureTask<Integer> choice = new FutureTask<>(() -> new ReviewSeeAllActionActivityTask(list).execute());
        new Thread(choice).start();
        answer(list, act);
        waitFor(choice::isDone);
        return choice.get();
    }

    @Test
    public void writeAReviewIsPicked() throws Exception {
        int picked = choose(sheet -> {
            assertEquals(View.GONE, sheet.findViewById(R.id.review_detail_custom_actions_edit_review).getVisibility());
            assertEquals(View.GONE, sheet.findViewById(R.id.review_detail_custom_actions_delete_review).getVisibility());
            sheet.findViewById(R.id.custom_actions_button_write_a_review).performClick();
        });
        assertEquals(R.id.custom_actions_button_write_a_review, picked);
    }

    @Test
    public void aTouchOutsideTheButtonsPicksNothing() throws Exception {
        int picked = choose(sheet -> sheet.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0)));
        assertEquals(0, picked);
    }
}
