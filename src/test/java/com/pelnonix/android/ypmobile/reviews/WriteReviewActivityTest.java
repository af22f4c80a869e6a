/*
 * Exercises the review form for business 460003 and the add-photo screen it leads to, reading
 * results back from the server's review list. A signed-in user's four-star review appears first in
 * the list with the typed text and rating. The refusal helper submits a rating and text, idles the
 * main looper once and checks three things: the screen stays open, the review total is unchanged
 * and an error line shows. The last two tests match that line against the missing-rating and
 * under-25-characters messages. A separate test links an image id the server lacks, gets it back
 * as failed and opens the add-photo screen with it to see the error border.
 */
package com.pelnonix.android.ypmobile.reviews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.pelnonix.android.ypmobile.AddPhotoActivity;
import com.pelnonix.android.ypmobile.OnScreen;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.WriteReviewActivity;
import com.pelnonix.android.ypmobile.data.Business;
import com.pelnonix.android.ypmobile.data.BusinessReviewsResult;
import com.pelnonix.android.ypmobile.data.Image;
import com.pelnonix.android.ypmobile.data.Review;
import com.pelnonix.android.ypmobile.intent.AddPhotoIntent;
import com.pelnonix.android.ypmobile.intent.WriteReviewIntent;
import com.pelnonix.android.ypmobile.task.BusinessReviewsTask;
import com.pelnonix.android.ypmobile.task.MultiplePhotosLinkToBusinessTask;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.StubServer;

/** Writing a review of a business: stars and text, sent when submit is pressed. */
@RunWith(RobolectricTestRunner.class)
public class WriteReviewActivityTest extends PhotosAndTrackingTestBase {

    /**
     * Setup carries the screen through create, start and resume before the test reads its views.
     */
    private WriteReviewActivity start(WriteReviewIntent intent) {
        return Robolectric.buildActivity(WriteReviewActivity.class, intent).setup().get();
    }

    @Test
    public void aSignedInUserRatesAndReviewsABusiness() throws Exception {
        signInAnn();
        Business business = business("460003");
        WriteReviewIntent intent = new WriteReviewIntent(context);
        intent.setBusiness(business);
        WriteReviewActivity activity = start(intent);
        // Both the body field and the submit button must lie within the visible screen before they
        // are used.
        OnScreen.assertOnScreen(activity.findViewById(R.id.write_review_body));
        OnScreen.assertOnScreen(activity.findViewById(R.id.write_review_submit_btn));

        ((RatingBar) activity.findViewById(R.id.review_overall_rating)).setRating(4);
        ((EditText) activity.findViewById(R.id.write_review_body)).setText("Good coffee, quick service, fair prices.");
        activity.findViewById(R.id.write_review_submit_btn).performClick();
        // Idles the looper until the screen finishes after the submit.
        waitFor(activity::isFinishing);

        BusinessReviewsResult result = new BusinessReviewsTask(context, "460003").execute();
        // The new review is expected to be first in the list the server returns.
        Review mine = result.reviews[0];
        assertEquals("Good coffee, quick service, fair prices.", mine.body);
        // Compared with zero tolerance, so 4 stars must come back as exactly 4.
        assertEquals(4, mine.rating, 0);
        // Only the start of the author name is checked.
        assertTrue(mine.authorName.startsWith("Ann"));
    }

    @Test
    public void aPhotoThatCannotBeLinkedComesBackAsFailedAndShowsItsError() throws Exception {
        signInAnn();
        Image gone = new Image();
        gone.id = "no-such-photo";
        gone.fullImagePath = StubServer.url() + "/cdn/no-such-photo.jpg";
        MultiplePhotosLinkToBusinessTask link = new MultiplePhotosLinkToBusinessTask(context);
        link.setBusiness(business("460003"));
        // List.of is immutable, so its single image is copied into a mutable ArrayList for the
        // task.
        link.setImageList(new ArrayList<>(List.of(gone)));
        // The task returns the images it could not link; this id has no match on the server, so
        // exactly one comes back.
        ArrayList<Image> failed = link.execute();
        assertEquals(1, failed.size());

        AddPhotoIntent intent = new AddPhotoIntent(context);
        intent.setBusiness(business("460003"));
        // The failed image goes to the screen as coming from a review, and its error border should
        // then be visible.
        intent.fromReview("1", failed, 1, 1);
        AddPhotoActivity screen = Robolectric.buildActivity(AddPhotoActivity.class, intent).setup().get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.image_error_border).getVisibility());
    }

    /** Submits the form as typed; returns the error line the screen shows. */
    private String refusal(int stars, String text) throws Exception {
        signInAnn();
        // Counted before submitting, so the later comparison shows that nothing reached the
        // server.
        int before = new BusinessReviewsTask(context, "460003").execute().totalAvailable;
        WriteReviewIntent intent = new WriteReviewIntent(context);
        intent.setBusiness(business("460003"));
        WriteReviewActivity activity = start(intent);
        ((RatingBar) activity.findViewById(R.id.review_overall_rating)).setRating(stars);
        ((EditText) activity.findViewById(R.id.write_review_body)).setText(text);
        activity.findViewById(R.id.write_review_submit_btn).performClick();
        // A single idle is enough, because a refused form shows its error without finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        assertEquals(before, new BusinessReviewsTask(context, "460003").execute().totalAvailable);
        return ((TextView) activity.findViewById(R.id.review_error_view)).getText().toString();
    }

    @Test
    public void aReviewWithoutStarsIsNotSent() throws Exception {
        // No stars with text long enough isolates the missing-rating rule.
        assertEquals(context.getString(R.string.review_error_missing_rating), refusal(0, "Good coffee, quick service, fair prices."));
    }

    @Test
    public void aReviewUnder25CharactersIsNotSent() throws Exception {
        // "Good coffee." is 12 characters, under 25, and has 4 stars, so only the length rule
        // applies.
        assertEquals(context.getString(R.string.review_error_review_length_below_25), refusal(4, "Good coffee."));
    }
}
