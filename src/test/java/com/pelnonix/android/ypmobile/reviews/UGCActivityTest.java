/*
 * Exercises the quick actions overlay, the business search it leads to and the report page's web
 * view, each built with Robolectric's activity controller. The overlay helper passes the search
 * tab as the previous bottom navigation id, which the add-photo test expects to find in the app
 * session. The search test hands onItemClick a bare view tagged with a business and reads the
 * extras of the review form for the signed-in user's own review. The back tests check two things:
 * the overlay finishes only after its folding delay, and the report page returns RESULT_OK on the
 * back key.
 */
package com.pelnonix.android.ypmobile.reviews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.UGCActivity;
import com.pelnonix.android.ypmobile.WriteReviewActivity;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.photouploader.ReportViolationWebViewActivity;
import com.pelnonix.android.ypmobile.ugc.UGCSearchActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The quick actions overlay (add a photo, write a review) and the report-a-violation page. */
@RunWith(RobolectricTestRunner.class)
public class UGCActivityTest extends PhotosAndTrackingTestBase {

    private UGCActivity open() {
        Intent intent = new Intent(context, UGCActivity.class);
        intent.putExtra("previousBottomNavId", R.id.action_search);
        return Robolectric.buildActivity(UGCActivity.class, intent).setup().get();
    }

    @Test
    public void addAPhotoOpensTheBusinessSearchForAPhoto() {
        UGCActivity overlay = open();
        // The click both starts the search and finishes the overlay, so the checks need no looper
        // idling.
        overlay.findViewById(R.id.home_fab_add_photo).performClick();

        Intent search = shadowOf(overlay).getNextStartedActivity();
        assertEquals(UGCSearchActivity.class.getName(), search.getComponent().getClassName());
        assertTrue(search.getBooleanExtra("ugcFlowAddPhoto", false));
        // The id given in the open helper's extra becomes the session's current bottom navigation
        // id.
        assertEquals(R.id.action_search, Data.appSession().getCurrentBottomNavId());
        assertTrue(overlay.isFinishing());
    }

    /** Write a review, picking a business one has reviewed: the form opens on that review to edit. */
    @Test
    public void pickingABusinessOneReviewedOpensThatReviewToEdit() throws Exception {
        signInAnn();
        UGCSearchActivity search = Robolectric.buildActivity(UGCSearchActivity.class,
                new Intent(context, UGCSearchActivity.class).putExtra("ugcFlow", true)).setup().get();
        // The adapter view is null and the position and id are 0; only the tagged row carries the
        // business.
        View row = new View(context);
        row.setTag(business("460001"));
        search.onItemClick(null, row, 0, 0);

        Intent form = started(search, WriteReviewActivity.class);
        assertTrue(form.getBooleanExtra("isEditReview", false));
        assertEquals("880001", form.getStringExtra("reviewId"));
        // The form receives a review count of 5 for this business.
        assertEquals(5, form.getIntExtra("reviewCount", 0));
        assertTrue(form.getStringExtra("reviewText").startsWith("Crisp crust"));
    }

    @Test
    public void backClosesTheOverlayOnceItHasFolded() {
        UGCActivity overlay = open();
        overlay.onBackPressed();
        // Back alone does not finish the overlay; idling the main looper for one second runs the
        // delayed close.
        assertFalse(overlay.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertTrue(overlay.isFinishing());
        // Closing with back starts no other screen.
        assertNull(shadowOf(overlay).getNextStartedActivity());
    }

    @Test
    public void theViolationPageLoadsItsLinkAndBackReturnsOk() {
        Intent intent = new Intent(context, ReportViolationWebViewActivity.class);
        intent.putExtra(ReportViolationWebViewActivity.VIOLATION_LINK, "http://localhost/report?photo=9");
        ReportViolationWebViewActivity page = Robolectric.buildActivity(ReportViolationWebViewActivity.class, intent).setup().get();
        WebView web = page.findViewById(R.id.report_violation_webview);
        assertEquals("http://localhost/report?photo=9", shadowOf(web).getLastLoadedUrl());

        // The back key is sent to onKeyDown directly rather than through onBackPressed.
        page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(page).getResultCode());
        assertTrue(page.isFinishing());
    }
}
