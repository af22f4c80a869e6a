/*
 * Robolectric tests that open the business page and check what it shows and starts. `open` writes
 * the bottom tab into the app session and then builds a `BPPIntent`. The intent carries either a
 * listing already fetched from the stub server with a search term, or only a listing id marked as
 * a deep link, which makes the page download the listing itself. The listing then lives in the
 * `BPPViewModel` instance for the page's tab. `redraw` changes that same object in place and asks
 * the page to redraw, so the card's rules can be checked with no new download. Actions are checked
 * through the next intent the shadowed activity starts.
 */
package com.pelnonix.android.ypmobile.bpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.data.Business;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.intent.BPPIntent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/**
 * The business page: opened from results, home and favourites; its call, directions, share and
 * save actions; the rules of the business card (hours, open now, rating, distance, closed states).
 */
@RunWith(RobolectricTestRunner.class)
public class BusinessPageTest extends BusinessPageTestBase {

    /**
     * Sets the session tab before the intent is built, because the class the page opens as follows
     * the tab: search gives `SearchBPPActivity`, home gives `HomeBPPActivity` and me gives
     * `MyStuffBPPActivity`.
     */
    private BPPActivity open(int tab, Business business, String ypid) {
        Data.appSession().setCurrentBottomNavId(tab);
        BPPIntent intent = new BPPIntent(context, BPPUtil.getBPPActivity());
        if (business != null) {
            intent.setBusiness(business);
            intent.setSearchTerm("pizza", false);
        } else {
            // With no listing at hand the page gets only the id, and the deep-link flag marks the
            // launch as coming from a link.
            intent.setYPId(ypid);
            intent.setLaunchedThroughDeeplink(true);
        }
        BPPActivity page = start(intent);
        // Waiting only for the progress bar is not enough: the view model for this page's tab id
        // must also hold the listing, since later steps and `redraw` read it from there.
        await("the business details", () -> page.findViewById(R.id.view_progress_bar).getVisibility() == View.GONE
                && BPPViewModel.Companion.getInstance(page.getTabId()).getBusiness() != null);
        return page;
    }

    /**
     * Fails with a `ClassCastException` if the id names a view that is not a `TextView`.
     */
    private static String text(BPPActivity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void fromResultsThePageShowsTheListingAndItsSections() throws Exception {
        BPPActivity page = open(R.id.action_search, business("460001"), null);
        assertTrue(page instanceof SearchBPPActivity);
        assertEquals("Luigi's Pizzeria", text(page, R.id.bpp_business_title));
        // Only the start of the address is checked, so anything the line adds after the street
        // does not matter.
        assertTrue(text(page, R.id.bpp_business_address).startsWith("312 W 5th St"));
        assertNotNull(page.getSupportFragmentManager().findFragmentByTag("bpp_details"));
        // The details fragment is there as soon as `open` returns, but the reviews fragment is
        // added later, so it is awaited.
        await("the reviews and gallery", () -> page.getSupportFragmentManager().findFragmentByTag("bpp_reviews") != null);
        assertEquals(View.VISIBLE, page.findViewById(R.id.bpp_call_button_layout).getVisibility());
    }

    @Test
    public void fromHomeByIdTheListingIsDownloaded() {
        BPPActivity page = open(R.id.action_home, null, "460016");
        assertTrue(page instanceof HomeBPPActivity);
        assertEquals("Windy City Pizza", text(page, R.id.bpp_business_title));
    }

    @Test
    public void fromFavouritesThePageOpensInTheMeTab() throws Exception {
        BPPActivity page = open(R.id.action_me, business("460002"), null);
        assertTrue(page instanceof MyStuffBPPActivity);
        assertEquals("Taqueria El Sol", text(page, R.id.bpp_business_title));
    }

    @Test
    public void callDialsTheListingsNumber() throws Exception {
        BPPActivity page = open(R.id.action_search, business("460001"), null);
        page.findViewById(R.id.bpp_call_button_layout).performClick();
        Intent call = shadowOf(page).getNextStartedActivity();
        // The dialled URI is percent-encoded, and only spaces and parentheses are decoded here;
        // for example `tel:%28213%29%20555-0101` becomes `tel:(213) 555-0101`.
        assertEquals("tel:(213) 555-0101", call.getData().toString().replace("%20", " ").replace("%28", "(").replace("%29", ")"));
    }

    @Test
    public void websiteOpensTheListingsOwnSite() throws Exception {
        BPPActivity page = open(R.id.action_search, business("460001"), null);
        page.findViewById(R.id.bpp_website_button_layout).performClick();
        // The website is opened by starting an activity that carries the address in its `url`
        // extra; the test reads that extra, not the intent's data.
        assertEquals("http://luigis.example/", shadowOf(page).getNextStartedActivity().getStringExtra("url"));
    }

    @Test
    public void directionsOpenTheMapsToTheListing() throws Exception {
        BPPActivity page = open(R.id.action_search, business("460001"), null);
        page.findViewById(R.id.bpp_directions_button_layout).performClick();
        Intent directions = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, directions.getAction());
        // The maps intent's `daddr` parameter holds the listing's latitude and longitude, joined
        // by a comma.
        assertEquals("34.0496,-118.2509", directions.getData().getQueryParameter("daddr"));
    }

    @Test
    public void shareSendsTheListingsNameAndLink() throws Exception {
        BPPActivity page = open(R.id.action_search, business("460001"), null);
        // Share is the primary menu item; it shows a sheet fragment that is committed later, which
        // is why the next step waits for its tag.
        page.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_primary));
        await("the action sheet", () -> page.getSupportFragmentManager().findFragmentByTag("bpp_share_options") != null);
        BPPShareOptionsFragment sheet = (BPPShareOptionsFragment) page.getSupportFragmentManager().findFragmentByTag("bpp_share_options");
        sheet.getDialog().findViewById(R.id.custom_actions_social_share).performClick();
        Intent chooser = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real send intent in `EXTRA_INTENT`, so the shared text is read
        // from that inner intent.
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // The text is passed as the failure message so a mismatch shows what was actually sent.
        assertTrue(text, text.startsWith("Luigi's Pizzeria") && text.endsWith("/mip/business-460001"));
    }

    @Test
    public void saveAddsTheListingToTheContacts() throws Exception {
        // Saving needs a signed-in user in the session and the contacts write permission, and both
        // are in place before the page opens.
        signIn(ANN, ANN_PASSWORD);
        shadowOf((Application) context).grantPermissions(Manifest.permission.WRITE_CONTACTS);
        BPPActivity page = open(R.id.action_search, business("460003"), null);
        page.findViewById(R.id.bpp_mybook_favorite).performClick();
        Intent contact = shadowOf(page).getNextStartedActivity();
        assertEquals(ContactsContract.Intents.Insert.ACTION, contact.getAction());
        assertEquals("Grand Avenue Coffee", contact.getStringExtra(ContactsContract.Intents.Insert.NAME));
        assertEquals("(213) 555-0103", contact.getStringExtra(ContactsContract.Intents.Insert.PHONE));
        // The save to My Book goes on in the background: let it finish and update the page here, so
        // that no layout of this page is left queued for the next test.
        await("the listing is saved", () -> BPPViewModel.Companion.getInstance(page.getTabId()).getBusiness().inMyBook);
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Rules of the card

    @Test
    public void openNowAndTodaysHoursComeFromTheListing() throws Exception {
        Business business = business("460013");
        BPPActivity page = open(R.id.action_search, business, null);
        assertEquals(View.VISIBLE, page.findViewById(R.id.bpp_hours_layout).getVisibility());
        // This listing's hours span the whole day, from 12:00 AM to 11:59 PM, so "OPEN NOW" holds
        // whatever time the test runs at.
        assertEquals("Hours Today: 12:00 AM - 11:59 PM", text(page, R.id.business_mip_hours));
        assertEquals("OPEN NOW", text(page, R.id.business_mip_open));
    }

    /** The card again after the listing changed, as the details fragment reports a download. */
    private static BPPActivity redraw(BPPActivity page, java.util.function.Consumer<Business> change) {
        // Changes the very `Business` object the view model holds, then calls the same callback a
        // finished download uses, so the card is rebuilt from the changed fields.
        change.accept(BPPViewModel.Companion.getInstance(page.getTabId()).getBusiness());
        page.onDetailsDownloaded();
        return page;
    }

    @Test
    public void aDayWithoutHoursShowsClosedNowAndNoHours() throws Exception {
        BPPActivity page = redraw(open(R.id.action_search, business("460001"), null), b -> {
            // `openNow` is a string flag here, and an empty array for today's hours leaves the
            // hours line blank.
            b.openNow = "false";
            b.hours.today = new String[0];
        });
        assertEquals("CLOSED NOW", text(page, R.id.business_mip_open));
        assertEquals("", text(page, R.id.business_mip_hours));
    }

    @Test
    public void ratingShowsStarsAndCountOnlyWhenRated() throws Exception {
        BPPActivity page = open(R.id.action_search, business("460001"), null);
        Business rated = BPPViewModel.Companion.getInstance(page.getTabId()).getBusiness();
        assertEquals(View.VISIBLE, page.findViewById(R.id.bpp_rating_row_layout).getVisibility());
        // The delta of 0.5 allows for the bar showing the average snapped to its step rather than
        // the exact value.
        assertEquals((float) rated.averageRating, ((RatingBar) page.findViewById(R.id.bpp_yp_rating)).getRating(), 0.5f);
        // The count is shown in parentheses; a count of 12, for example, reads "(12)".
        assertEquals("(" + rated.ratingCount + ")", text(page, R.id.bpp_yp_rating_count));

        // Setting the count to zero hides the whole rating row, stars and count together.
        redraw(page, b -> b.ratingCount = 0);
        assertEquals(View.GONE, page.findViewById(R.id.bpp_rating_row_layout).getVisibility());
    }

    @Test
    public void distanceIsTheDriveFromTheDevice() throws Exception {
        // Both location permissions and a last device location are set before the page opens, so
        // the page has a start point for the drive.
        shadowOf((Application) context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location("");
        here.setLatitude(34.0522);
        here.setLongitude(-118.2437);
        Data.appSession().setLastDeviceLocation(here);
        BPPActivity page = open(R.id.action_search, business("460001"), null);
        // The distance line fills in only after the drive is worked out, so the test waits for the
        // minutes to appear.
        await("the directions", () -> text(page, R.id.bpp_address_distance_time).contains("min"));
        // Expects the form `0.6 mi - 3 min`: decimal miles, then whole minutes.
        assertTrue(text(page, R.id.bpp_address_distance_time).matches("[0-9.]+ mi - [0-9]+ min"));
    }

    @Test
    public void closedCodesPickTheirBanner() throws Exception {
        BPPActivity page = open(R.id.action_search, business("460005"), null);
        // Each pair is a closed code and the banner it should show: 13 shows moved, 12 shows
        // coming soon and 2 shows closed.
        int[][] cases = {{13, R.id.bpp_business_moved}, {12, R.id.bpp_business_coming_soon}, {2, R.id.bpp_business_closed}};
        for (int[] c : cases) {
            // All cases redraw the same page one after another, and each closed code must also
            // hide the write-review button.
            redraw(page, b -> b.closed = c[0]);
            assertEquals(View.VISIBLE, page.findViewById(c[1]).getVisibility());
            assertEquals(View.GONE, page.findViewById(R.id.bpp_write_review_button_layout).getVisibility());
        }
    }

    @Test
    public void anUnknownListingShowsTheError() {
        // Builds the intent by hand instead of calling `open`, because `open` would wait for a
        // listing that an unknown id never yields.
        Data.appSession().setCurrentBottomNavId(R.id.action_home);
        BPPIntent intent = new BPPIntent(context, BPPUtil.getBPPActivity());
        intent.setYPId("999999");
        BPPActivity page = start(intent);
        // The test passes once the error container becomes visible; `await` is the only check.
        await("the error", () -> page.findViewById(R.id.bpp_error_container).getVisibility() == View.VISIBLE);
    }
}
