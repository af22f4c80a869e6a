/*
 * Checks the older review list and review details screens using reviews fetched from the
 * StubServer. list downloads the business's reviews JSON and passes it unparsed to
 * ReviewListActivity together with the business id and name. The tests then fill the list rows,
 * tap the second review, and build ReviewDetailsActivity from the intent that tap starts. The
 * details screen's next and previous buttons move between reviews and are disabled at either end.
 */
package com.pelnonix.android.ypmobile.reviews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.task.HttpTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.StubServer;

/** The older review list and review details (reviews/), started with the reviews the server sends. */
@RunWith(RobolectricTestRunner.class)
public class OlderReviewScreensTest extends PhotosAndTrackingTestBase {

    private ReviewListActivity list() throws Exception {
        // The reviews as the older business page hands them on: the API's answer as it came.
        String reviews = new String(new HttpTask(StubServer.url() + "/", "v1/businesses/460001/business_reviews").execute());
        Intent intent = new Intent(context, ReviewListActivity.class);
        intent.putExtra("ypId", "460001");
        intent.putExtra("businessName", "Tony's Pizza");
        intent.putExtra("reviews", reviews);
        return Robolectric.buildActivity(ReviewListActivity.class, intent).setup().get();
    }

    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void theListShowsTheBusinesssReviewsAndATappedOneOpensInTheDetails() throws Exception {
        ReviewListActivity screen = list();
        // The server returns two reviews, and all of them are shown.
        assertEquals("Showing 2 of 2 reviews", text(screen, R.id.review_list_more_text));
        ListView rows = screen.findViewById(R.id.review_list_view);
        // populateItems creates the row views; findViewById then finds the first row's subject,
        // which belongs to the first review.
        shadowOf(rows).populateItems();
        assertEquals("Solid pizza", text(screen, R.id.list_item_review_subject));

        // Item 1 is the second review, so the details open on it with the counter at "2 of 2".
        shadowOf(rows).performItemClick(1);
        Intent details = shadowOf(screen).getNextStartedActivity();
        ReviewDetailsActivity page = Robolectric.buildActivity(ReviewDetailsActivity.class, details).setup().get();
        assertEquals("Best slice downtown", text(page, R.id.review_details_subject));
        assertEquals("2 of 2", text(page, R.id.review_details_counter));
    }

    @Test
    public void theDetailsStepBackToTheFirstReviewAndNoFurther() throws Exception {
        ReviewListActivity screen = list();
        ListView rows = screen.findViewById(R.id.review_list_view);
        shadowOf(rows).populateItems();
        shadowOf(rows).performItemClick(1);
        ReviewDetailsActivity page = Robolectric.buildActivity(ReviewDetailsActivity.class,
                shadowOf(screen).getNextStartedActivity()).setup().get();
        // Next is disabled on the last review; one step back reaches the first review, where
        // previous is disabled too.
        assertFalse(page.findViewById(R.id.review_details_next).isEnabled());
        page.findViewById(R.id.review_details_prev).performClick();
        assertEquals("Solid pizza", text(page, R.id.review_details_subject));
        assertFalse(page.findViewById(R.id.review_details_prev).isEnabled());
    }
}
