/*
 * Exercises the single-review screen against business 460001 as its details load from the server.
 * The open helper builds the intent the review list would send, carrying every review and the
 * index of the wanted one. pickOnOwnReview then drives the primary menu's action sheet through the
 * result proxy. Each outcome is checked by reading the reviews again from the server through
 * stored. A helpful vote raises the count to 1, a confirmed delete removes the review, and an edit
 * saved through the review form replaces its body while the other review stays. A screen opened
 * without a review list finishes during create.
 */
package com.pelnonix.android.ypmobile.reviews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.ReviewDetailActivity;
import com.pelnonix.android.ypmobile.WriteReviewActivity;
import com.pelnonix.android.ypmobile.data.Business;
import com.pelnonix.android.ypmobile.data.Review;
import com.pelnonix.android.ypmobile.intent.ReviewDetailIntent;
import com.pelnonix.android.ypmobile.task.BusinessReviewsTask;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

/** One review of a business, opened from its page's review list: helpful vote, edit and delete. */
@RunWith(RobolectricTestRunner.class)
public class ReviewDetailActivityTest extends PhotosAndTrackingTestBase {

    /**
     * Filled by open with the business as loaded, and reused for the intent's totals.
     */
    private Business business;

    /** Opens the review with id as the business page's review list does. */
    private ReviewDetailActivity open(String id) throws Exception {
        business = business("460001");
        ArrayList<Review> reviews = new ArrayList<>();
        // Stays 0 when no review has the id, so the first review opens. If 880001 is third in the
        // list, position becomes 2, and with duplicate ids the last match wins.
        int position = 0;
        for (Review r : business.reviews) {
            if (r.id.equals(id)) position = reviews.size();
            reviews.add(r);
        }
        ReviewDetailIntent intent = new ReviewDetailIntent(context);
        intent.setBusiness(business);
        intent.setReviews(reviews);
        // The total comes from the business's rating count, not from the size of the list.
        intent.setReviewsTotal(business.ratingCount);
        intent.setReviewSource(0);
        intent.setReviewPosition(position);
        return Robolectric.buildActivity(ReviewDetailActivity.class, intent).setup().get();
    }

    /** Ann opens her own review and picks action from its action sheet. */
    private ReviewDetailActivity pickOnOwnReview(int action) throws Exception {
        signInAnn();
        ReviewDetailActivity activity = open("880001");
        // Calls the options handler directly with a RoboMenuItem instead of tapping the toolbar.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_primary));
        // The action is a button id on the sheet; it is clicked on the screen that answer builds
        // from the proxy's request.
        answer(activity, sheet -> sheet.findViewById(action).performClick());
        return activity;
    }

    private Review stored(String id) throws Exception {
        // Returns null once the server no longer lists the id, which the delete test asserts.
        for (Review r : new BusinessReviewsTask(context, "460001").execute().reviews) if (r.id.equals(id)) return r;
        return null;
    }

    @Test
    public void openedWithoutTheReviewListItClosesCleanly() throws Exception {
        ReviewDetailIntent intent = new ReviewDetailIntent(context);
        intent.setBusiness(business("460001"));
        // Only create runs, because the screen finishes there; destroy must still complete
        // afterwards.
        ActivityController<ReviewDetailActivity> screen = Robolectric.buildActivity(ReviewDetailActivity.class, intent).create();
        assertTrue(screen.get().isFinishing());
        screen.destroy();
    }

    @Test
    public void aHelpfulVoteIsCounted() throws Exception {
        signInAnn();
        ReviewDetailActivity activity = open("880002");
        activity.findViewById(R.id.helpful_review_btn).performClick();
        // Waits until the button is clickable again before reading the stored count.
        waitFor(() -> activity.findViewById(R.id.helpful_review_btn).isClickable());
        assertEquals(1, stored("880002").thumbsUp);
    }

    @Test
    public void theAuthorDeletesTheReview() throws Exception {
        ReviewDetailActivity activity = pickOnOwnReview(R.id.review_detail_custom_actions_delete_review);
        // A second pass through the proxy confirms the delete by tapping the dialog's positive
        // button.
        answer(activity, PhotosAndTrackingTestBase::ok);
        // The delete counts as done once the screen has set a result intent.
        waitFor(() -> shadowOf(activity).getResultIntent() != null);
        assertNull(stored("880001"));
    }

    @Test
    public void theAuthorEditsTheReview() throws Exception {
        ReviewDetailActivity activity = pickOnOwnReview(R.id.review_detail_custom_actions_edit_review);
        // Edit starts the review form, and started skips any other screens launched before it.
        Intent edit = started(activity, WriteReviewActivity.class);
        WriteReviewActivity write = Robolectric.buildActivity(WriteReviewActivity.class, edit).setup().get();
        EditText body = write.findViewById(R.id.write_review_body);
        // The form opens already filled with the stored review text.
        assertEquals("Crisp crust, great sauce, friendly staff. The margherita is a must.", body.getText().toString());
        body.setText("Crisp crust, great sauce; the new chef made it even better.");
        write.findViewById(R.id.write_review_submit_btn).performClick();
        waitFor(write::isFinishing);
        assertEquals("Crisp crust, great sauce; the new chef made it even better.", stored("880001").body);
        // The edit must leave the business's other review in place.
        assertTrue(stored("880002") != null);
    }
}
