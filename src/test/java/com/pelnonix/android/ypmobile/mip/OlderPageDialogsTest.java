/*
 * Exercises the older business detail page, MIPActivity. The test reaches it as a user would, by
 * clicking the first result row of the business tab's pizza search, then builds the started intent
 * into a live activity. Each test then works one part of the page: the header's overflow, save and
 * share buttons and their dialogs, the footer rating dialog, an event page's search-nearby link,
 * and the ratings tab's review list. Dialog fragments are looked up by tag after pending
 * transactions are flushed. Posted work is drained with the main looper or settle() before the
 * assertions. The tab host shadows from ListingTabsTest apply to every test in the class.
 */
package com.pelnonix.android.ypmobile.mip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.pelnonix.android.ypmobile.FragmentBusiness;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.SearchActivity;
import com.pelnonix.android.ypmobile.YPListingActivity;
import com.pelnonix.android.ypmobile.YPM;
import com.pelnonix.android.ypmobile.common.BusinessDetails;
import com.pelnonix.android.ypmobile.gen1.Gen1TestBase;
import com.pelnonix.android.ypmobile.gen1.ListingTabsTest;
import com.pelnonix.android.ypmobile.reviews.InstantRatingTest;
import com.pelnonix.android.ypmobile.reviews.WriteReviewActivity;
import com.pelnonix.android.ypmobile.search.SearchServerRule;
import com.pelnonix.android.ypmobile.util.RecordKeeper;


import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The older business pages' dialogs, each opened as its page opens it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ListingTabsTest.PlatformTabHost.class, ListingTabsTest.PlatformTabSpec.class})
public class OlderPageDialogsTest extends Gen1TestBase {

    /** The details page a row of the business tab's pizza results opens. */
    private ActivityController<MIPActivity> pizzaPage() throws Exception {
        // The business tab comes from the base class, already run for the "pizza" search.
        FragmentBusiness business = businessTab("pizza", null);
        ListView list = business.getView().findViewById(R.id.list_results_listview);
        // The first real result sits after any header views, so its position equals the header
        // count; with no headers it is 0.
        int row = list.getHeaderViewsCount();
        // performItemClick needs a row view, so the adapter builds one for that position, and the
        // same number is passed as both position and id.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        // The click only records the started intent; building the page from that intent gives it
        // exactly the extras the list sent.
        Intent open = shadowOf(business.getActivity()).getNextStartedActivity();
        assertEquals(MIPActivity.class.getName(), open.getComponent().getClassName());
        // The controller is returned, so callers can get() the activity or drive later lifecycle
        // steps.
        return Robolectric.buildActivity(MIPActivity.class, open).setup();
    }

    /** Taps the header button and gives the dialog it shows under the tag. */
    private static android.app.Dialog tap(MIPActivity page, int button, String tag) {
        // The button adds a DialogFragment. executePendingTransactions commits it at once, so
        // findFragmentByTag finds it; without that call the lookup gives null and getDialog would
        // throw.
        page.findViewById(button).performClick();
        page.getSupportFragmentManager().executePendingTransactions();
        return ((DialogFragment) page.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    @Test
    public void theHeadersControlsReviewSaveShareAndGoBackAndMoreNearbySearches() throws Exception {
        MIPActivity page = pizzaPage().get();
        ShadowActivity shadow = shadowOf(page);
        // The page's "data" extra is a JSON array whose first element is the business shown; its
        // id and name become the expected values below.
        JSONObject shown = new JSONArray(page.getIntent().getStringExtra("data")).getJSONObject(0);

        // The overflow's actions: Write a Review, offered for the rateable business, opens the review form; its OK brings the thanks notice.
        android.view.View writeReview = tap(page, R.id.mip_header_button_overflow, "actions").findViewById(R.id.action_write_review);
        assertTrue(writeReview.isEnabled());
        writeReview.performClick();
        // Write a Review starts the form for result, so it sits in the for-result queue, and the
        // same intent is handed back through receiveResult.
        ShadowActivity.IntentForResult review = shadow.getNextStartedActivityForResult();
        assertEquals(WriteReviewActivity.class.getName(), review.intent.getComponent().getClassName());
        assertEquals(shown.optString("id"), review.intent.getStringExtra("ypId"));

        // The form's RESULT_OK is delivered. The main looper is then advanced 300 ms, so work
        // posted up to that delay runs before the "thanks" fragment is looked up.
        shadow.receiveResult(review.intent, Activity.RESULT_OK, new Intent());
        ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);
        DialogFragment thanks = (DialogFragment) page.getSupportFragmentManager().findFragmentByTag("thanks");
        assertTrue(thanks.getDialog().isShowing());
        assertEquals("Your review has been submitted.", shadowOf((AlertDialog) thanks.getDialog()).getMessage().toString());

        // The save choices: My Stuff keeps the business (and is offered no more), Address Book opens the contact form.
        tap(page, R.id.mip_header_button_save, "save").findViewById(R.id.save_mystuff).performClick();
        // The My Stuff save is checked through RecordKeeper, using a BusinessDetails built from
        // the same JSON the page shows.
        assertTrue(RecordKeeper.getInstance().isFavorite(new BusinessDetails(shown)));

        // The save dialog is opened a second time to see its state after the save: the My Stuff
        // choice must now be disabled.
        android.app.Dialog save = tap(page, R.id.mip_header_button_save, "save");
        assertFalse(save.findViewById(R.id.save_mystuff).isEnabled());
        save.findViewById(R.id.save_addressbook).performClick();
        // The address book choice starts the contacts insert action, with the business's name
        // filled in as the contact name.
        Intent contact = shadow.getNextStartedActivity();
        assertEquals(ContactsContract.Intents.Insert.ACTION, contact.getAction());
        assertEquals(shown.optString("name"), contact.getStringExtra(ContactsContract.Intents.Insert.NAME));

        // Share offers its choices; More nearby searches the business's heading; Back returns to the home tab.
        page.findViewById(R.id.mip_header_button_share).performClick();
        // Share shows a plain dialog rather than a tagged fragment, so it is read through
        // ShadowDialog's latest dialog.
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.sharebutton_email).isShown());
        page.findViewById(R.id.mip_tab_nearby_viewmore).performClick();
        Intent nearby = shadow.getNextStartedActivity();
        // The nearby search carries the business heading "Pizza" in its "args" bundle under
        // biz_serp_what.
        assertEquals("Pizza", nearby.getBundleExtra("args").getString("biz_serp_what"));
        page.findViewById(R.id.mip_header_button_back).performClick();
        // Back starts the home screen with nav_tab 0 and finishes the page; -1 stands in only if
        // the extra is missing.
        assertEquals(0, shadow.getNextStartedActivity().getIntExtra("nav_tab", -1));
        assertTrue(page.isFinishing());
    }

    @Test
    public void theRatingBarAtThePagesFootRatesTheBusiness() throws Exception {
        MIPActivity page = pizzaPage().get();
        String ypid = new JSONArray(page.getIntent().getStringExtra("data")).getJSONObject(0).getString("id");
        // The rating dialog is already open under the tag "dialog" when the page opens, so no tap
        // is needed to show it.
        MIPDialogRating bar = (MIPDialogRating) page.getSupportFragmentManager().findFragmentByTag("dialog");
        assertTrue(bar.getDialog().isShowing());

        // 4 stars, as the user's touch moves them from 3.
        RatingBar stars = bar.getView().findViewById(R.id.ratingbar_stars);
        // One DPAD_RIGHT press from 3 must land on 4, so a single key step here moves a whole
        // star.
        stars.setRating(3);
        stars.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        // settle() lets the rating's send and the card's refresh finish before either is read.
        settle();
        // The stand-in holds it for this install, and the page's card reads it.
        assertEquals(4, InstantRatingTest.serverRatings().getInt(ypid));
        // The card's rating label must show the wording the page uses for four stars.
        assertEquals("I like it", ((TextView) page.findViewById(R.id.mip_business_card_rating).findViewById(R.id.rating_label)).getText().toString());
    }

    @Test
    public void anEventPagesSearchNearbyOpensTheSearchAtTheVenue() throws Exception {
        // As the events tab opens its first event. The device clock at today (the tab lists the next ten days),
        // then the place again, so its fix is not older than a day by the clock.
        android.os.SystemClock.setCurrentTimeMillis(java.time.Instant.now().toEpochMilli());
        // The Pasadena location comes from the base class.
        YPM.manager.setYPLocation(pasadena());
        // The nav_tab extra opens the listing screen straight on the events tab, whose fragment is
        // found under tag "3".
        YPListingActivity tabs = Robolectric.buildActivity(YPListingActivity.class,
                new Intent(context, YPListingActivity.class).putExtra("nav_tab", YPListingActivity.NAV_TAB_EVENT)).setup().get();
        settle();
        ListView list = tabs.getSupportFragmentManager().findFragmentByTag("3").getView().findViewById(R.id.list_results_listview);
        // Events have no header offset here, so the first event is at position 0 and is clicked
        // with 0 as both position and id.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent open = shadowOf(tabs).getNextStartedActivity();
        MIPActivity page = Robolectric.buildActivity(MIPActivity.class, open).setup().get();
        // One second of looper time plus settle() lets the event page load its venue before the
        // details tab's link is clicked.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        settle();

        page.findViewById(R.id.mip_tab_details_searchnearby).performClick();
        Intent search = shadowOf(page).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        // The search must carry the venue's street address as "where".
        assertEquals("300 E Green St, Pasadena, CA", search.getStringExtra("where"));
    }

    @Test
    public void theRatingsTabListsTheReviewsWithTheirStars() throws Exception {
        MIPActivity page = pizzaPage().get();
        // The ratings tab is the last one, found at getTabCount() - 1; with four tabs, for
        // example, that is index 3.
        TabWidget tabs = ((TabHost) page.findViewById(R.id.mip_business_tabs)).getTabWidget();
        TextView ratings = (TextView) tabs.getChildTabViewAt(tabs.getTabCount() - 1);
        assertEquals("RATINGS", ratings.getText().toString());
        ratings.performClick();
        settle();
        // The header count must read two reviews; the list's two children are then checked in
        // order.
        assertEquals("2 Reviews", ((TextView) page.findViewById(R.id.mip_tab_reviews_header_count)).getText().toString());
        ViewGroup reviews = page.findViewById(R.id.mip_tab_reviews_list);
        // The expected strings show texts() joining a row's texts with " | "; the second row is
        // matched only by prefix, which leaves its date unchecked.
        assertEquals("Solid pizza | Not deep dish, but very good for what it is. | from YP | by Bo M. on 06/02/2024",
                SearchServerRule.texts(reviews.getChildAt(0)));
        assertTrue(SearchServerRule.texts(reviews.getChildAt(1)).startsWith(
                "Best slice downtown | Crisp crust, great sauce, friendly staff. The margherita is a must. | from YP | by Ann L. on "));
        // For i = 0 and 1 the expected stars are 4 and 5. Each row's stars must be shown, and its
        // user-details block must not be.
        for (int i = 0; i < 2; i++) {
            RatingBar stars = reviews.getChildAt(i).findViewById(R.id.review_rating);
            assertTrue(stars.isShown());
            assertEquals(4 + i, stars.getRating(), 0f);
            assertFalse(reviews.getChildAt(i).findViewById(R.id.review_user_details_layout).isShown());
        }
    }
}
