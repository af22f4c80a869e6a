/*
 * Sends a review with two photos from the write-review form, then checks that the business page
 * shows them. The photos are real small JPEG files in the cache directory, returned to the form as
 * the picker's result. The page is then opened from its link through the router activity, whose
 * started intent is launched by hand. The first review row must show the review text and a
 * two-photo grid on screen. A touch on the row's date line must open the review detail with the
 * same two photos.
 */
package com.pelnonix.android.ypmobile.bpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RatingBar;

import com.pelnonix.android.ypmobile.OnScreen;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.ReviewDetailActivity;
import com.pelnonix.android.ypmobile.WriteReviewActivity;
import com.pelnonix.android.ypmobile.YPM;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.LocalImage;
import com.pelnonix.android.ypmobile.intent.WriteReviewIntent;
import com.pelnonix.android.ypmobile.start.StartTestBase;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.StubServer;

/** A review sent with photos: the business page's row shows them, and the row opens the review with them. */
@RunWith(RobolectricTestRunner.class)
public class ReviewPhotosTest extends BusinessPageTestBase {

    /** A photo as the picker hands it back. */
    private LocalImage picked(String name) throws Exception {
        // Writes an actual 64×48 JPEG at quality 90, so the path handed to the form points to an
        // image that can be decoded.
        LocalImage photo = new LocalImage();
        photo.localImagePath = new File(context.getCacheDir(), name).getPath();
        try (FileOutputStream out = new FileOutputStream(photo.localImagePath)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return photo;
    }

    @Test
    public void theRowShowsTheReviewsPhotosAndOpensTheReviewWithThem() throws Exception {
        // Photo uploads go to the stub server's `/photos/` address; this must be set before the
        // review is sent.
        Data.debugSettings().yupUrl().set(StubServer.url() + "/photos/");
        signIn("bo.martin@example.com", "deep-dish-22");
        WriteReviewIntent write = new WriteReviewIntent(context);
        write.setBusiness(business("460001"));
        WriteReviewActivity form = Robolectric.buildActivity(WriteReviewActivity.class, write).setup().get();
        // The add-photo button starts the picker, and the form then receives the picker's result
        // for that same started intent under the `LocalPhotos` extra.
        form.findViewById(R.id.write_review_add_photo_btn).performClick();
        ArrayList<Parcelable> photos = new ArrayList<>();
        photos.add(picked("crust.jpg"));
        photos.add(picked("oven.jpg"));
        shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putParcelableArrayListExtra("LocalPhotos", photos));
        ((RatingBar) form.findViewById(R.id.review_overall_rating)).setRating(5);
        ((EditText) form.findViewById(R.id.write_review_body)).setText("Thin crust from the wood oven, two photos of it.");
        // After sending, the form finishes itself, so `isFinishing` marks that the review and its
        // photos were sent.
        form.findViewById(R.id.write_review_submit_btn).performClick();
        await("the review sent", form::isFinishing);

        // The page as its link opens it (a device always has an ANDROID_ID; the router reads it).
        Data.appSettings().oobeFirstTime().set(false);
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        YPM router = Robolectric.buildActivity(YPM.class, new Intent(Intent.ACTION_VIEW, Uri.parse("yp://mip/business/luigis-460001"))).setup().get();
        BPPActivity page = start(StartTestBase.nextStarted(router));
        // The reviews list is filled after the page loads, so the test waits until the view exists
        // and has at least one row.
        await("the reviews", () -> page.findViewById(R.id.business_mip_reviews_list) != null
                && ((ViewGroup) page.findViewById(R.id.business_mip_reviews_list)).getChildCount() > 0);
        View row = ((ViewGroup) page.findViewById(R.id.business_mip_reviews_list)).getChildAt(0);
        assertTrue(shows(row, "Thin crust from the wood oven"));
        GridView grid = row.findViewById(R.id.review_image_grid);
        // Scrolls the grid below the page's header first; otherwise `OnScreen.shows` could fail
        // just because the grid is off screen.
        reveal(grid);
        assertTrue(OnScreen.shows(grid));
        // One grid cell for each of the two photos picked.
        assertEquals(2, grid.getAdapter().getCount());

        // The row's own photos take no touch (the row turns its grid off); its date line opens the review.
        View date = row.findViewById(R.id.review_date_container);
        reveal(date);
        // The touch should start the review detail activity, whose intent is then built with
        // `start` to check its own photo grid.
        OnScreen.touch(date);
        ReviewDetailActivity detail = start(shadowOf(page).getNextStartedActivity());
        GridView detailPhotos = detail.findViewById(R.id.review_image_grid);
        assertTrue(OnScreen.shows(detailPhotos));
        assertEquals(2, detailPhotos.getAdapter().getCount());
    }
}
