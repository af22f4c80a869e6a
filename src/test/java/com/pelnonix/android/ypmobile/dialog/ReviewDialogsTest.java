/*
 * Each test brings a review or photo screen into a state worth asking about, sets off the question
 * and answers it through press on the latest alert dialog. The outcome is then checked where it
 * shows: the screen's result code, the photo list's children, or the reviews the server returns.
 */
package com.pelnonix.android.ypmobile.dialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.pelnonix.android.ypmobile.AddPhotoActivity;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.WriteReviewActivity;
import com.pelnonix.android.ypmobile.bpp.BusinessReviewsActivity;
import com.pelnonix.android.ypmobile.data.Business;
import com.pelnonix.android.ypmobile.data.Review;
import com.pelnonix.android.ypmobile.intent.BusinessReviewsIntent;
import com.pelnonix.android.ypmobile.task.BusinessReviewsTask;
import com.pelnonix.android.ypmobile.intent.WriteReviewIntent;
import com.pelnonix.android.ypmobile.reviews.PhotosAndTrackingTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;

/** The questions the review and photo screens ask before work or a review is thrown away. */
@RunWith(RobolectricTestRunner.class)
public class ReviewDialogsTest extends PhotosAndTrackingTestBase {

    /**
     * Presses the given DialogInterface button of the newest alert dialog, so the question must be
     * the last dialog shown.
     */
    private static void press(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
    }

    /** Back on a review being written asks first; "lose my work" leaves it unsent. */
    @Test
    public void backOnATypedReviewAsksAndLoseMyWorkLeaves() throws Exception {
        signInAnn();
        WriteReviewIntent intent = new WriteReviewIntent(context);
        intent.setBusiness(business("460003"));
        WriteReviewActivity screen = Robolectric.buildActivity(WriteReviewActivity.class, intent).setup().get();
        ((EditText) screen.findViewById(R.id.write_review_body)).setText("Half a thought");
        screen.onBackPressed();
        answer(screen, host -> press(DialogInterface.BUTTON_NEGATIVE));
        waitFor(screen::isFinishing);
        // The cancelled result shows that the screen left without handing a review back.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
    }

    /** The remove button of a picked photo asks; "Yes" takes it off the list. */
    @Test
    public void removingAPickedPhotoAsksAndYesTakesItOff() throws Exception {
        // openAddPhoto gives a screen whose photo list has the picked photo as its first child.
        AddPhotoActivity screen = openAddPhoto();
        ViewGroup list = screen.findViewById(R.id.photo_list_container);
        list.getChildAt(0).findViewById(R.id.remove_photo_btn).performClick();
        answer(screen, host -> press(DialogInterface.BUTTON_POSITIVE));
        // The list empties after the answer is handled, so the child count is polled instead of
        // read once.
        waitFor(() -> list.getChildCount() == 0);
    }

    /** The menu of her own review in the reviews list: delete asks; "Yes" takes the review off the server. */
    @Test
    public void herReviewsMenuDeletesItOnceAsked() throws Exception {
        signInAnn();
        Business business = business("460001");
        BusinessReviewsIntent intent = new BusinessReviewsIntent(context);
        intent.setBusiness(business);
        // The screen gets the business's own reviews as its list and the rating count as its
        // total.
        intent.setBusinessReviews(new ArrayList<>(Arrays.asList(business.reviews)));
        intent.setTotalReviewsAvailable(business.ratingCount);
        BusinessReviewsActivity screen = Robolectric.buildActivity(BusinessReviewsActivity.class, intent).setup().get();
        ListView list = screen.findViewById(R.id.business_reviews_list);
        int at = 0;
        while (!business.reviews[at].id.equals("880001")) at++;
        // The row is built straight from the adapter at that index with no view to reuse, so its
        // menu button can be clicked without a list layout pass.
        View mine = list.getAdapter().getView(at, null, list);
        mine.findViewById(R.id.menu).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment sheet = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("ReviewMenuBottomSheetFragment");

        sheet.getDialog().findViewById(R.id.delete_review).performClick();
        answer(screen, host -> press(DialogInterface.BUTTON_POSITIVE));
        waitFor(() -> {
            try {
                // Makes a fresh reviews request for 460001 on each poll, and the review counts as
                // gone once no entry has its id.
                for (Review r : new BusinessReviewsTask(context, "460001").execute().reviews) if (r.id.equals("880001")) return false;
                return true;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }
}
