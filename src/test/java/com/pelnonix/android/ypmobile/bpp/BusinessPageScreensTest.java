/*
 * Opens the business page for a listing and follows its buttons to the screens it starts, checking
 * each screen's content as StubServer serves it. open starts the page and waits until the view
 * model holds the business and the progress bar is gone. follow waits for a button's listener,
 * clicks it, and builds the activity the page asked for from the recorded intent. Text is found by
 * polling shows over a window or over a list adapter's rows. Other tests start screens straight
 * from their intents, point the panorama service at the same server, or read and write My Book
 * notes through the notes tasks.
 */
package com.pelnonix.android.ypmobile.bpp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.pelnonix.android.ypmobile.NotesActivity;
import com.pelnonix.android.ypmobile.OnScreen;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.ReviewDetailActivity;
import com.pelnonix.android.ypmobile.VideoDetailActivity;
import com.pelnonix.android.ypmobile.YP360DetailActivity;
import com.pelnonix.android.ypmobile.data.Business;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.Review;
import com.pelnonix.android.ypmobile.intent.BPPCouponListIntent;
import com.pelnonix.android.ypmobile.intent.BPPIntent;
import com.pelnonix.android.ypmobile.intent.VideoDetailIntent;
import com.pelnonix.android.ypmobile.intent.YP360DetailIntent;
import com.pelnonix.android.ypmobile.task.BusinessDetailsTask;
import com.pelnonix.android.ypmobile.task.favorite.FavoriteNotesAddTask;
import com.pelnonix.android.ypmobile.task.favorite.FavoriteNotesGetTask;
import com.pelnonix.android.ypmobile.view.ReviewListItem;
import com.rallerex.android.download.ESDownloadManager;
import com.rallerex.android.panoramaui.ESPanoramaWrapperView;
import com.rallerex.android.xmlapi.ESAPIService;
import com.rallerex.android.xmlapi.ESDataManager;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import stubs.StubServer;

/** The screens the business page opens. */
@RunWith(RobolectricTestRunner.class)
public class BusinessPageScreensTest extends BusinessPageTestBase {

    private BPPActivity open(String ypid) throws Exception {
        // The bottom-navigation choice is set before the page is built, and BPPUtil picks which
        // page activity class the intent targets.
        Data.appSession().setCurrentBottomNavId(R.id.action_search);
        BPPIntent intent = new BPPIntent(context, BPPUtil.getBPPActivity());
        intent.setBusiness(business(ypid));
        BPPActivity page = start(intent);
        // The view model is keyed by the page's tab id. Waiting for the progress bar to be gone as
        // well means the layout already reflects the loaded listing.
        await("the business details", () -> BPPViewModel.Companion.getInstance(page.getTabId()).getBusiness() != null
                && page.findViewById(R.id.view_progress_bar).getVisibility() == View.GONE);
        return page;
    }

    /** Clicks the page's button and starts the screen it asks for, as Android would. */
    private <T extends Activity> T follow(BPPActivity page, int button) {
        // The page gives the button its listener once the business has loaded.
        await("the button", () -> page.findViewById(button) != null && page.findViewById(button).hasOnClickListeners());
        page.findViewById(button).performClick();
        // Taking the intent removes it from the shadow's queue. start then builds the screen as
        // Android would launch it.
        Intent next = shadowOf(page).getNextStartedActivity();
        return start(next);
    }

    /** The list's row that shows text, as its adapter draws it. */
    private static View awaitRow(Activity screen, int list, String text) {
        // The array lets the lambda hand back the row that matched.
        View[] row = new View[1];
        await(text, () -> {
            ListView view = screen.findViewById(list);
            ListAdapter adapter = view.getAdapter();
            // A null adapter, before the list is filled, counts as no match, and the poll goes on.
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                // Each pass asks the adapter for a fresh view with no view to recycle, so the row
                // reflects the data at that moment.
                row[0] = adapter.getView(i, null, view);
                if (shows(row[0], text)) {
                    return true;
                }
            }
            return false;
        });
        return row[0];
    }

    private static void awaitText(Activity screen, String text) {
        await(text, () -> shows(screen.getWindow().getDecorView(), text));
    }

    @Test
    public void moreInfoShowsTheDescription() throws Exception {
        BPPMoreInfoActivity info = follow(open("460001"), R.id.bpp_more_info);
        awaitText(info, "Wood-fired pizza since 1987.");
        awaitText(info, "Slice of Naples");
    }

    @Test
    public void showtimesListTheTheatresMovies() throws Exception {
        ShowtimesActivity showtimes = follow(open("460009"), R.id.bpp_show_times);
        awaitText(showtimes, "The Long Harbor");
        awaitText(showtimes, "Paper Moons");
    }

    @Test
    public void allReviewsListsTheListingsReviews() throws Exception {
        BPPActivity page = open("460001");
        // The view-all button sits in the reviews fragment, so the fragment must be attached
        // before follow looks for the button.
        await("the reviews", () -> page.getSupportFragmentManager().findFragmentByTag("bpp_reviews") != null);
        BusinessReviewsActivity reviews = follow(page, R.id.business_mip_reviews_view_all_top);
        // The business answered Ann's review, not Bo's: its name, the date and its words show in her row only.
        View response = awaitRow(reviews, R.id.business_reviews_list, "Best slice downtown").findViewById(R.id.review_business_response_layout);
        assertTrue(response.getVisibility() == View.VISIBLE && shows(response, "Luigi's Pizzeria") && shows(response, "03/16/2024")
                && shows(response, "The margherita is our founder's recipe."));
        View none = awaitRow(reviews, R.id.business_reviews_list, "Solid pizza").findViewById(R.id.review_business_response_layout);
        assertEquals(View.GONE, none.getVisibility());
    }

    /** A review that came without an author (no name, id or profile) gets a row without a name. */
    @Test
    public void allReviewsShowAReviewWithNoAuthor() throws Exception {
        BPPActivity page = open("460001");
        await("the reviews", () -> page.getSupportFragmentManager().findFragmentByTag("bpp_reviews") != null);
        BusinessReviewsActivity reviews = follow(page, R.id.business_mip_reviews_view_all_top);
        // The row is built directly and given a review parsed from JSON that holds only a body and
        // a source. With no author fields, the name view must be hidden rather than show a blank
        // name.
        ReviewListItem row = new ReviewListItem(reviews);
        row.setData(reviews, reviews.getSupportFragmentManager(),
                Review.parse(new JSONObject("{\"body\": \"Crisp crust.\", \"review_source\": \"YP\"}")), 0);
        assertEquals(View.GONE, row.findViewById(R.id.review_user_name).getVisibility());
    }

    /** A hotel with TripAdvisor reviews and no YP ones opens on its TripAdvisor tab. */
    @Test
    public void theTripAdvisorTabListsReviewsThatOpenTheirDetailAndTheSite() throws Exception {
        BPPActivity page = open("460013");
        // The TripAdvisor section is found by its TAREVIEW tag once it has been added to the
        // window.
        await("the TripAdvisor reviews", () -> page.getWindow().getDecorView().findViewWithTag("TAREVIEW") != null);
        View ta = page.getWindow().getDecorView().findViewWithTag("TAREVIEW");
        View row = ((ViewGroup) ta.findViewById(R.id.business_mip_reviews_list)).getChildAt(1);
        TextView date = row.findViewById(R.id.review_date);
        // Published 2024-07-21T19:40:00-0700: the day it was then in the device's zone.
        assertEquals("DaveAndSue, " + new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(new Date(1721616000000L)), date.getText().toString());
        assertEquals(OnScreen.bounds((View) date.getParent())[2], OnScreen.bounds(date)[2]);
        assertTrue(shows(row, "Great pool, slow elevators") && shows(row, "The kids loved the indoor pool."));
        reveal(row);
        // the page opens on the TripAdvisor tab, the pager sliding to it as frames are drawn
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The 480 by 800 bitmap serves only as a target for drawing the window once.
        page.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
        assertTrue(OnScreen.shows(row));
        OnScreen.touch(row);
        // Touching the row starts the review detail, which is built from the intent the page
        // recorded.
        ReviewDetailActivity detail = start(shadowOf(page).getNextStartedActivity());
        awaitText(detail, "Great pool, slow elevators");
        View more = ta.findViewById(R.id.bpp_ta_see_more_reviews);
        reveal(more);
        OnScreen.touch(more);
        // The see-more link opens the listing's TripAdvisor reviews page on the server, passed in
        // the url extra.
        assertEquals(StubServer.url() + "/tripadvisor/460013/reviews", shadowOf(page).getNextStartedActivity().getStringExtra("url"));
    }

    @Test
    public void theMenuListsTheListingsSectionsAndPrices() throws Exception {
        BPPMenuActivity menu = follow(open("460001"), R.id.bpp_view_menu);
        // Each call is a separate poll: a dish name, its price and a section heading, each of
        // which must appear in some row.
        awaitRow(menu, R.id.menu_list, "Margherita Pizza");
        awaitRow(menu, R.id.menu_list, "13.95");
        awaitRow(menu, R.id.menu_list, "Salads");
    }

    /** The panorama service (com/rallerex) is served by the stand-in server too. */
    private static void panoramasFromTheServer() throws Exception {
        // Both the API server and the media server point at StubServer, and the data manager is
        // flushed so that earlier state does not carry over.
        ESAPIService.sharedService().setAPIServer(new URL(StubServer.url()));
        ESAPIService.sharedService().setMediaServer(StubServer.url());
        ESDataManager.sharedDataManager().flush();
    }

    @Test
    public void theGalleryCountsTheTripAdvisorPhotosOnce() throws Exception {
        // 460013 has two photos of its own and two from TripAdvisor.
        BPPActivity page = open("460013");
        await("the gallery's count", () -> page.findViewById(R.id.bpp_btn_photo_viewall) != null
                && ((TextView) page.findViewById(R.id.bpp_btn_photo_viewall)).getText().toString().startsWith("See All"));
        // After the label has reached its See All form, the main looper is idled again so any
        // later update lands before the exact count is checked. Two own photos plus two from
        // TripAdvisor make 4, where counting the TripAdvisor ones twice would make 6.
        ShadowLooper.idleMainLooper();
        assertEquals("See All 4", ((TextView) page.findViewById(R.id.bpp_btn_photo_viewall)).getText().toString());
    }

    @Test
    public void theGallerys360TileOpensTheListingsTour() throws Exception {
        panoramasFromTheServer();
        try {
            BPPActivity page = open("460004");
            await("the 360 tile", () -> page.findViewById(R.id.bpp_gallery_360_container) != null
                    && page.findViewById(R.id.bpp_gallery_360_container).getVisibility() == View.VISIBLE);
            YP360DetailActivity tour = follow(page, R.id.bpp_gallery_360_photo_image);
            assertEquals("Trattoria Roma", tour.getActionBarToolbar().getTitle().toString());
            ESPanoramaWrapperView view = tour.findViewById(R.id.yp360_detail_panorama);
            await("the tour's first panorama", () -> view.getModel().getCurrentPanoramaId() == 1001 && view.getModel().areConnectionsLoaded());
        } finally {
            // Downloads started by the panorama view are cancelled even when the test fails.
            ESDownloadManager.sharedManager().cancelAllPendingDownloads();
        }
    }

    @Test
    public void aTourTheServiceLacksIsReported() throws Exception {
        panoramasFromTheServer();
        Business business = business("460004");
        // An id for which the service has no tour; the screen reports the failure with a toast.
        business.yp360Id = "7999";
        YP360DetailIntent intent = new YP360DetailIntent(context);
        intent.setBusiness(business);
        start(intent);
        await("the failure", () -> ShadowToast.getLatestToast() != null);
    }

    @Test
    public void theVideoScreenPlaysTheListingsVideo() throws Exception {
        VideoDetailIntent intent = new VideoDetailIntent(context);
        intent.setBusiness(business("460004"));
        // The controller is kept so the test can pause the activity later.
        ActivityController<VideoDetailActivity> screen = Robolectric.buildActivity(VideoDetailActivity.class, intent).setup();
        VideoDetailActivity video = screen.get();
        ShadowVideoView player = shadowOf((VideoView) video.findViewById(R.id.video_detail_viewer));
        // The video URL is the video_url string followed by a path built from the listing id.
        assertEquals(context.getString(R.string.video_url) + "v460004/v460004_360.mp4", player.getVideoURIString());
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());

        // Pausing the activity pauses the player as well.
        screen.pause();
        assertEquals(ShadowVideoView.PAUSE, player.getCurrentVideoState());
        // The primary menu item closes the screen.
        video.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_primary));
        assertTrue(video.isFinishing());
    }

    /** The notes screen as the page's action sheet starts it, with its add field. */
    private NotesActivity notes(String ypid) throws Exception {
        BPPActivity page = open(ypid);
        // The primary menu item opens the share options sheet. Its note button is found in the
        // sheet's dialog and starts NotesActivity.
        page.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_primary));
        await("the action sheet", () -> page.getSupportFragmentManager().findFragmentByTag("bpp_share_options") != null);
        BPPShareOptionsFragment sheet = (BPPShareOptionsFragment) page.getSupportFragmentManager().findFragmentByTag("bpp_share_options");
        sheet.getDialog().findViewById(R.id.custom_actions_note_button).performClick();
        NotesActivity notes = start(shadowOf(page).getNextStartedActivity());
        await("the note field", () -> notes.findViewById(R.id.note_add_field) != null);
        return notes;
    }

    /** The user's notes on the listing, as My Book keeps them at the server. */
    private JSONArray savedNotes(String ypid) throws Exception {
        FavoriteNotesGetTask task = new FavoriteNotesGetTask(context);
        task.setYpid(ypid);
        // execute returns the response on the test's thread, so notes are read straight from the
        // server without going through the screen.
        return task.execute().getJSONArray("notes");
    }

    @Test
    public void aNoteIsSavedToTheUsersMyBook() throws Exception {
        signIn(ANN, ANN_PASSWORD);
        NotesActivity notes = notes("460004");
        ((EditText) notes.findViewById(R.id.note_add_field)).setText("Ask for the window table");
        notes.findViewById(R.id.toolbar_right_menu_item).performClick();
        // The screen closes at once, but the note reaches the server later, hence the await that
        // follows.
        assertTrue(notes.isFinishing());
        await("the saved note", () -> {
            try {
                return savedNotes("460004").length() == 1;
            } catch (Exception e) {
                // await's condition cannot throw checked exceptions, so a failed request is
                // rethrown as an unchecked one.
                throw new IllegalStateException(e);
            }
        });
        assertEquals("Ask for the window table", savedNotes("460004").getJSONObject(0).getString("notes"));
    }

    @Test
    public void theListingsNoteIsEditedInPlace() throws Exception {
        signIn(ANN, ANN_PASSWORD);
        FavoriteNotesAddTask add = new FavoriteNotesAddTask(context);
        add.setYpid("460004");
        add.setNote("Closed Mondays");
        // The note is stored at the server first, so the screen opens with it already in the
        // field.
        add.execute();
        NotesActivity notes = notes("460004");
        EditText field = notes.findViewById(R.id.note_add_field);
        await("the note to edit", () -> field.getText().toString().equals("Closed Mondays"));
        field.setText("Closed Mondays and Tuesdays");
        notes.findViewById(R.id.toolbar_right_menu_item).performClick();
        await("the edited note", () -> {
            try {
                return savedNotes("460004").getJSONObject(0).getString("notes").equals("Closed Mondays and Tuesdays");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // Still a single note: the edit replaced the old one rather than adding a second.
        assertEquals(1, savedNotes("460004").length());
    }

    @Test
    public void anEmptyNoteIsNotSaved() throws Exception {
        signIn(ANN, ANN_PASSWORD);
        NotesActivity notes = notes("460004");
        // Saving with the field empty shows the error, keeps the screen open and leaves the server
        // with no notes.
        notes.findViewById(R.id.toolbar_right_menu_item).performClick();
        assertEquals(View.VISIBLE, notes.findViewById(R.id.add_notes_error).getVisibility());
        assertFalse(notes.isFinishing());
        assertEquals(0, savedNotes("460004").length());
    }

    @Test
    public void theCouponsListShowsTheCouponsNearTheListing() throws Exception {
        // The listing as the page's details request asks for it, with the related coupons.
        BusinessDetailsTask details = new BusinessDetailsTask(context, "460004");
        details.setRelatedCoupons();
        // Nothing builds this intent: it is started as Android would, with the extra the screen reads.
        BPPCouponListIntent intent = new BPPCouponListIntent(context);
        // The details request runs here on the test's thread. Its result is the listing whose
        // nearby coupons the screen lists.
        intent.putExtra("business", details.execute());
        BPPCouponsListActivity coupons = start(intent);
        awaitText(coupons, "$5 off any large pizza");
        // The toolbar's title reads Coupons.
        assertEquals("Coupons", coupons.getActionBarToolbar().getTitle().toString());
    }
}
