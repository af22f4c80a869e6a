/*
 * Signs up and signs in a user, then opens the review detail screen on a one-review list. The
 * single review is marked as the current user's. The test then works through the help dialog: it
 * must show the sign-up address, and its resend button must end in the success toast.
 */
package com.pelnonix.android.ypmobile.dialog;

import static org.junit.Assert.assertEquals;

import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.ReviewDetailActivity;
import com.pelnonix.android.ypmobile.data.Review;
import com.pelnonix.android.ypmobile.intent.ReviewDetailIntent;
import com.pelnonix.android.ypmobile.reviews.PhotosAndTrackingTestBase;
import com.pelnonix.android.ypmobile.task.login.UserFromSignUpTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import static org.robolectric.Shadows.shadowOf;

/** The account dialogs a user who has not confirmed the e-mail address is offered. */
@RunWith(RobolectricTestRunner.class)
public class AccountDialogsTest extends PhotosAndTrackingTestBase {

    /** Her own review's warning: "need help" explains, and "resend" sends the confirmation again. */
    @Test
    public void anUnconfirmedAuthorHasTheConfirmationSentAgain() throws Exception {
        UserFromSignUpTask join = new UserFromSignUpTask(context);
        // The e-mail and password given here are the ones signIn uses below, and the help dialog
        // must show this address.
        join.setAllFields(context, "Dee", "Park", "dee.park@example.com", "garden-44", "90012", "true");
        join.execute();
        session.setUser(signIn("dee.park@example.com", "garden-44"));
        Review mine = new Review();
        mine.id = "local-1";
        mine.body = "Lovely garden patio.";
        mine.rating = 5;
        // The review is marked as the signed-in user's own, and as the only review it sits at
        // position 0.
        mine.currentUser = true;
        ArrayList<Review> reviews = new ArrayList<>();
        reviews.add(mine);
        ReviewDetailIntent intent = new ReviewDetailIntent(context);
        intent.setBusiness(business("460001"));
        intent.setReviews(reviews);
        intent.setReviewsTotal(1);
        intent.setReviewSource(0);
        intent.setReviewPosition(0);
        ReviewDetailActivity screen = Robolectric.buildActivity(ReviewDetailActivity.class, intent).setup().get();

        screen.findViewById(R.id.need_help_btn).performClick();
        // Idling the main looper runs the click's queued work, so the dialog fragment is attached
        // before it is looked up by tag.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment help = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("fragment_login_info_screen");
        assertEquals("dee.park@example.com", ((TextView) help.requireView().findViewById(R.id.email_address)).getText().toString());
        help.requireView().findViewById(R.id.resend_email).performClick();
        // The resend result arrives later, so the test waits for the toast view to appear instead
        // of checking at once.
        waitFor(() -> screen.findViewById(R.id.toast_text) != null);
        assertEquals(screen.getString(R.string.login_resend_email_success),
                ((TextView) screen.findViewById(R.id.toast_text)).getText().toString());
    }
}
