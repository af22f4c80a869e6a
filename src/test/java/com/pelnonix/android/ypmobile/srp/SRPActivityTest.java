/*
 * Runs the search results activity end to end under Robolectric against the search server that
 * SearchServerRule sets up. Each test builds an SRPIntent and starts the activity through
 * results(), which waits for the activity's executor to go quiet and then reads each list row as
 * text. Tests then click rows, filter chips, map pins, spinners and buttons. They check the intent
 * started next, the rows shown afterward, or the values written to Data's settings and session.
 * The shared activity field is set only by results(), so results() must run before shown(), map(),
 * tapPin() or scrollToTheEnd().
 */
package com.pelnonix.android.ypmobile.srp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.pelnonix.android.ypmobile.OnScreen;
import com.pelnonix.android.ypmobile.data.Business;
import com.pelnonix.android.ypmobile.data.Data;

import androidx.recyclerview.widget.RecyclerView;

import com.pelnonix.android.ypmobile.data.FilterInfo;

import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.intent.SRPIntent;
import com.pelnonix.android.ypmobile.search.SearchServerRule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The results screen (srp/SRPActivity with SRPViewModel) on the stand-in search API. */
@RunWith(RobolectricTestRunner.class)
public class SRPActivityTest {
    /**
     * Supplies the context, the app session and the search server for each test; tests that need
     * another place change its appSession location before calling results(), since the search
     * reads it when the activity starts.
     */
    @Rule
    public SearchServerRule server = new SearchServerRule();

    /** Starts the screen as the search screen does and returns the first word(s) of each row. */
    private List<String> results(SRPIntent intent) throws Exception {
        // The flag goes on the intent before the activity is built, because setup() runs onCreate
        // with this intent and a change made afterward would not be seen.
        intent.setBottomSheetExpanded();
        // setup() takes the activity through create, start, resume and visible, so the search has
        // already been issued when this returns.
        activity = Robolectric.buildActivity(SRPActivity.class, intent).setup().get();
        return shown();
    }

    /** The first word(s) of each row the list shows now. */
    private List<String> shown() throws Exception {
        // Rows are read only after the work queued on the activity's executor has run; otherwise
        // the list could still be empty or show an earlier search.
        SearchServerRule.settle(activity.getExecutor());
        List<String> rows = SearchServerRule.rows(activity.findViewById(R.id.list_container));
        List<String> firsts = new ArrayList<>();
        // split takes a regular expression, so the pipe is escaped; a row "A | B | C" gives "A",
        // and a row with no separator, such as the zero-state message, is kept whole.
        for (String row : rows) firsts.add(row.split(" \\| ")[0]);
        return firsts;
    }

    /**
     * Set by results() and read by every helper after it; JUnit makes a new test object for each
     * test, so no activity carries over between tests.
     */
    private SRPActivity activity;

    /**
     * Only the term is set; callers add flags such as the gas type to the returned intent before
     * passing it to results().
     */
    private SRPIntent search(String term) {
        SRPIntent intent = new SRPIntent(server.context);
        intent.setSearchTerm(term);
        return intent;
    }

    @Test
    public void termListsTheBusinessesFound() throws Exception {
        // The pizza search returns these two businesses in this order; tapping the first row must
        // start the business page with that row's Business parcelled under "business".
        assertEquals(Arrays.asList("Luigi's Pizzeria", "Ocean Pizza Co"), results(search("pizza")));
        // The row must lie within the screen's bounds before it is clicked, since performClick
        // alone would work on a view the user cannot reach.
        OnScreen.assertOnScreen(activity.findViewById(R.id.business_swipe_list_item));
        activity.findViewById(R.id.business_swipe_list_item).performClick();
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals("Luigi's Pizzeria", ((Business) page.getParcelableExtra("business")).name);

        // Save on the row, on a new install: the action is recorded (after the write in hand)
        activity.findViewById(R.id.business_button_add2mybook).performClick();
        // AsyncTask's serial executor runs tasks one at a time in the order they were queued, so
        // once this empty task has finished, every task queued before it (including the save's
        // write) has run too.
        java.util.concurrent.FutureTask<Void> written = new java.util.concurrent.FutureTask<>(() -> null);
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(written);
        written.get();
        // A new install starts the count at zero, so the single save gives exactly 1.
        assertEquals(1, Data.ypUserAction().getNumberOfBusinessAddedInMybook());
    }

    @Test
    public void contactsAllowedAfterSavingARowAddTheBusinessOfThatRow() throws Exception {
        results(search("pizza"));
        // The first row is saved while contacts are not yet allowed; the list has bound both rows.
        com.pelnonix.android.ypmobile.view.SRPBusinessSwipeListItem luigi = activity.findViewById(R.id.business_swipe_view);
        // Opening the row's options makes its save button reachable; idling the main looper runs
        // whatever the opening posts before the click.
        luigi.setOptionsOpen(true, false);
        ShadowLooper.idleMainLooper();
        luigi.findViewById(R.id.business_button_add2mybook).performClick();
        // The permission is granted on the shadow application first and the result is then
        // delivered by hand, as the system would after the prompt; the activity must then start
        // the contact insert for the row saved earlier.
        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.WRITE_CONTACTS);
        activity.onRequestPermissionsResult(3, new String[] {android.Manifest.permission.WRITE_CONTACTS},
                new int[] {android.content.pm.PackageManager.PERMISSION_GRANTED});
        Intent contact = shadowOf(activity).getNextStartedActivity();
        // The name must be that of the row whose save asked for the permission, not of another row
        // the list bound in the meantime.
        assertEquals("Luigi's Pizzeria", contact.getStringExtra(android.provider.ContactsContract.Intents.Insert.NAME));
    }

    @Test
    public void gasTermListsStationsByPrice() throws Exception {
        // A gas search needs both the term and the gas type flag; each row then reads price, price
        // level and station, joined by " | ".
        SRPIntent intent = search("gas stations");
        intent.setSrpTypeGas();
        results(intent);
        List<String> rows = SearchServerRule.rows(activity.findViewById(R.id.list_container));
        // Three stations and a final row starting "GREAT"; the stations keep the server's order
        // 4.65, 4.79, 4.49 while the stored sort is still distance.
        assertEquals(4, rows.size());
        assertTrue(rows.get(0), rows.get(0).startsWith("4.65 | $ | Chevron"));
        assertTrue(rows.get(1), rows.get(1).startsWith("4.79 | $ | Shell"));
        assertTrue(rows.get(2), rows.get(2).startsWith("4.49 | $ | Arco"));
        assertTrue(rows.get(3), rows.get(3).startsWith("GREAT"));
        assertTrue(OnScreen.bounds(activity.findViewById(R.id.list_container))[1] < 300);
        // each row is the one station, with no second, empty price after it
        assertFalse(rows.get(0), rows.get(0).contains("0.00"));

        // "by Price" picked in the sort spinner is kept for the search
        Spinner sort = activity.findViewById(R.id.gas_order);
        // The stored gas sort starts as distance; picking an entry in the spinner must write the
        // new sort back into user settings.
        assertEquals("distance", Data.userSettings().gasSort().get());
        sort.setSelection(2);
        // A Spinner tells its listener about a new selection only during layout, which posts the
        // callback; measuring and laying it out, then idling the main looper, delivers it so the
        // setting changes.
        sort.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY));
        sort.layout(0, 0, 480, 60);
        ShadowLooper.idleMainLooper();
        assertEquals("price", Data.userSettings().gasSort().get());
    }

    @Test
    public void nothingFoundShowsTheZeroState() throws Exception {
        // With no match the list holds a single row, the sorry message, read whole because it has
        // no separator.
        assertEquals(Arrays.asList(server.context.getString(R.string.sorry_srp_found_no_results)), results(search("zebra grooming")));
    }

    @Test
    public void filtersChipOpensTheFilterScreenWithTheResultsFilters() throws Exception {
        // The restaurant search fills the filter bar; its first chip is tagged "Filters" and opens
        // SRPFilterActivity for a result.
        results(search("restaurants"));
        LinearLayout bar = activity.findViewById(R.id.srp_filter_bar_group);
        assertEquals("Filters", bar.getChildAt(0).getTag(R.id.srp_slim_filter_label));
        bar.getChildAt(0).performClick();
        // The filter screen is started for a result, so it appears in the for-result queue rather
        // than in getNextStartedActivity.
        Intent filter = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SRPFilterActivity.class.getName(), filter.getComponent().getClassName());

        // Built from the very intent the results screen sent, the filter screen's first line shows
        // the Sort header and the three sorts offered for these results.
        SRPFilterActivity screen = Robolectric.buildActivity(SRPFilterActivity.class, filter).setup().get();
        assertEquals("Sort | Best Match | Distance | Name", SearchServerRule.texts(screen.findViewById(R.id.filter_group_line_1)));
    }

    @Test
    public void groupOptionsSaveTheOptionsPicked() throws Exception {
        results(search("restaurants"));
        LinearLayout bar = activity.findViewById(R.id.srp_filter_bar_group);
        bar.getChildAt(0).performClick();
        // The "filters" extra is an array of groups; group 1 is handed to the options screen with
        // index 1, and its options are the distance choices asserted below.
        FilterInfo[] group = ((FilterInfo[][]) shadowOf(activity).getNextStartedActivityForResult().intent.getSerializableExtra("filters"))[1];
        Intent intent = new Intent(server.context, FilterGroupOptionsActivity.class);
        intent.putExtra("filterGroup", group);
        intent.putExtra("filterGroupIndex", 1);
        FilterGroupOptionsActivity options = Robolectric.buildActivity(FilterGroupOptionsActivity.class, intent).setup().get();
        RecyclerView list = options.findViewById(R.id.filter_options_recycler_view);
        assertEquals(Arrays.asList("All", "Within 1 miles", "Within 5 miles", "Within 10 miles", "Within 20 miles"), SearchServerRule.rows(list));
        // All is tapped first and Within 5 miles after it; the saved group must hold only the
        // later pick, so a specific option clears All.
        list.getChildAt(0).findViewById(R.id.filter_option).performClick();
        SearchServerRule.rows(list);
        list.getChildAt(2).findViewById(R.id.filter_option).performClick();
        // The toolbar's right item saves the choices, finishes the screen and returns the updated
        // group under "filterUpdatedGroup".
        options.onClick(options.findViewById(R.id.toolbar_right_menu_item));

        assertTrue(options.isFinishing());
        List<String> picked = new ArrayList<>();
        // Only options whose selected flag is set are collected, in the array's order.
        for (android.os.Parcelable f : shadowOf(options).getResultIntent().getParcelableArrayExtra("filterUpdatedGroup")) {
            if (((FilterInfo) f).selected) picked.add(((FilterInfo) f).label);
        }
        assertEquals(Arrays.asList("Within 5 miles"), picked);
    }

    @Test
    public void slimFilterChipNarrowsTheResults() throws Exception {
        // The third chip of the pizza results is tagged "Coupons"; tapping it runs the search
        // again, which is why the executor is settled before the rows are read.
        assertEquals(Arrays.asList("Luigi's Pizzeria", "Ocean Pizza Co"), results(search("pizza")));
        LinearLayout bar = activity.findViewById(R.id.srp_filter_bar_group);
        assertEquals("Coupons", bar.getChildAt(2).getTag(R.id.srp_slim_filter_label));
        bar.getChildAt(2).performClick();
        SearchServerRule.settle(activity.getExecutor());
        List<String> rows = SearchServerRule.rows(activity.findViewById(R.id.list_container));
        // Only businesses with a coupon remain: the first row carries its offer text, and the
        // other business is gone.
        assertTrue(rows.get(0), rows.get(0).startsWith("Luigi's Pizzeria"));
        assertTrue(rows.get(0), rows.get(0).contains("$5 off any large pizza"));
        for (String row : rows) assertTrue(row, !row.startsWith("Ocean Pizza Co"));
    }

    @Test
    public void misspeltTermOffersTheCorrectionAndItsTapSearchesIt() throws Exception {
        // The misspelt term still lists the corrected term's results, and the did-you-mean bar
        // shows the correction.
        assertEquals(Arrays.asList("Luigi's Pizzeria", "Ocean Pizza Co"), results(search("piza")));
        TextView bar = activity.findViewById(R.id.srp_did_you_mean_textview);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertTrue(bar.getText().toString(), bar.getText().toString().contains("pizza"));
        // Tapping the bar starts a new SRPActivity with the correction in "searchTerm" instead of
        // changing the current one.
        bar.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SRPActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("pizza", next.getStringExtra("searchTerm"));
    }

    /**
     * getMapAsync hands the map to a callback on the main looper; the one-element array lets the
     * lambda store it, and idling the looper runs the callback before returning. If the callback
     * never ran, null is returned.
     */
    private GoogleMap map() {
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) activity.findViewById(R.id.google_map)).getMapAsync(m -> map[0] = m);
        ShadowLooper.idleMainLooper();
        return map[0];
    }

    /** Taps the map where it draws the business's pin. */
    private void tapPin(Business business) {
        // The map's projection turns the business's coordinates into pixels in the map view, where
        // its pin is drawn.
        Point p = map().getProjection().toScreenLocation(new LatLng(business.latitude, business.longitude));
        MapView view = activity.findViewById(R.id.google_map);
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point and time make a tap; idling afterward runs the map's
        // handling of it.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, p.x, p.y, 0));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void resultsArePinnedOnTheMapAndAPinShowsItsCard() throws Exception {
        results(search("pizza"));
        // The view model holds the pinned businesses in row order; tapping the second pin must
        // move the two-card pager to index 1.
        List<Business> pinned = activity.mSrpViewModel.getMBusinesses();
        assertEquals(2, pinned.size());
        Business ocean = pinned.get(1);
        assertEquals("Ocean Pizza Co", ocean.name);
        tapPin(ocean);
        androidx.viewpager.widget.ViewPager cards = activity.findViewById(R.id.business_pager);
        assertEquals(2, cards.getAdapter().getCount());
        assertEquals(1, cards.getCurrentItem());
        // The pager is measured and laid out 480 wide so its pages exist as child views and their
        // texts can be read.
        cards.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        cards.layout(0, 0, 480, 800);
        assertTrue(SearchServerRule.texts(cards), SearchServerRule.texts(cards).contains("Ocean Pizza Co"));
    }

    @Test
    public void redoSearchLooksAgainWhereTheMapWasMoved() throws Exception {
        List<String> before = results(search("pizza"));
        // After a pin tap the redo button stays hidden; only moving the camera must show it.
        tapPin(activity.mSrpViewModel.getMBusinesses().get(0));
        View redo = activity.findViewById(R.id.srp_fab_redo_search);
        assertTrue(redo.getVisibility() != View.VISIBLE);
        // Moving the camera to a new point shows the redo button, and its tap searches around that
        // point.
        map().moveCamera(CameraUpdateFactory.newLatLng(new LatLng(41.8857, -87.627)));
        assertEquals(View.VISIBLE, redo.getVisibility());
        redo.performClick();
        // The map's place is looked up on the app's shared background executor, and the new search
        // starts once it is found: wait until the list shows other rows.
        List<String> rows = shown();
        // Polls at most 100 times 20 ms, two seconds, until the rows are non-empty and differ from
        // before; real sleeps are needed because the lookup runs on a background thread, which
        // idling the main looper does not drive.
        for (int i = 0; i < 100 && (rows.isEmpty() || rows.equals(before)); i++) {
            Thread.sleep(20);
            rows = shown();
        }
        // The session's location now holds the camera's latitude within 1e-6, with source 2.
        assertEquals(41.8857, Data.appSession().getLocation().latitude, 1e-6);
        assertEquals(2, Data.appSession().getLocation().source);
        assertEquals(Arrays.asList("Windy City Pizza", "Evanston Pizza Kitchen"), rows);
    }

    @Test
    public void sortPickedOnTheFilterScreenReordersTheResults() throws Exception {
        // By default the restaurant results start with Trattoria Roma; picking sort by name and
        // applying finishes the filter screen with its result intent.
        assertEquals("Trattoria Roma", results(search("restaurants")).get(0));
        ((LinearLayout) activity.findViewById(R.id.srp_filter_bar_group)).getChildAt(0).performClick();
        Intent filter = shadowOf(activity).getNextStartedActivityForResult().intent;
        SRPFilterActivity screen = Robolectric.buildActivity(SRPFilterActivity.class, filter).setup().get();
        screen.findViewById(R.id.filter_sortby_name).performClick();
        screen.findViewById(R.id.filter_apply).performClick();
        assertTrue(screen.isFinishing());
        // receiveResult matches a result to its request by intent, so the same intent taken from
        // the for-result queue is passed back, standing in for onActivityResult.
        shadowOf(activity).receiveResult(filter, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        // the Distance group comes back with all its options picked: within its widest, 20 miles
        assertEquals(Arrays.asList("Grand Avenue Coffee", "Luigi's Pizzeria", "Taqueria El Sol", "Trattoria Roma"), shown());
    }

    /** Scrolls a short window of the list to its end, as a fling to the bottom does. */
    private RecyclerView scrollToTheEnd() {
        // The list is forced into a 60-pixel-high window so only a few rows fit, then scrolled by
        // 40000 pixels, more than its rows' height, so its last row shows and its end-of-list
        // handling runs; idling delivers what that posts.
        RecyclerView list = activity.findViewById(R.id.list_container);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 60);
        list.scrollBy(0, 40000);
        ShadowLooper.idleMainLooper();
        return list;
    }

    @Test
    public void scrollToTheListEndLoadsTheNextPage() throws Exception {
        // The location from SearchServerRule.pasadena() gets new coordinates and is marked
        // accurate before it is put in the session, so the search uses these coordinates.
        com.pelnonix.android.ypmobile.data.Location honolulu = SearchServerRule.pasadena();
        honolulu.latitude = 21.3069;
        honolulu.longitude = -157.8583;
        honolulu.accurate = true;
        server.appSession.setLocation(honolulu);
        // pages are 10 rows; Honolulu has 12 laundromats
        List<String> first = results(search("laundromats"));
        // The first page holds 10 rows; after scrolling, 12 rows are shown, the first 10
        // unchanged, and a set of size 12 proves the second page added no duplicates.
        assertEquals(10, first.size());
        scrollToTheEnd();
        List<String> all = shown();
        assertEquals(12, all.size());
        assertEquals(first, all.subList(0, 10));
        assertEquals(12, new java.util.HashSet<>(all).size());
    }

    @Test
    public void scrollToTheEndOfAllResultsAddsTheAddBusinessRow() throws Exception {
        // Pizza has only two results, so reaching the end adds an "Add business" row instead of
        // another page, and its tap starts AddBusinessActivity.
        results(search("pizza"));
        RecyclerView list = scrollToTheEnd();
        assertEquals(Arrays.asList("Luigi's Pizzeria", "Ocean Pizza Co", "Add business"), shown());
        list.getChildAt(2).findViewById(R.id.add_business_list_item).performClick();
        assertEquals(com.pelnonix.android.ypmobile.AddBusinessActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unknownPlaceShowsTheZeroState() throws Exception {
        // The location has only a name and source 1, without coordinates; the server knows no such
        // place, so the search ends in the zero-state message.
        com.pelnonix.android.ypmobile.data.Location typed = new com.pelnonix.android.ypmobile.data.Location();
        typed.fullName = "Atlantis, ZZ";
        typed.source = 1;
        server.appSession.setLocation(typed);
        assertEquals(Arrays.asList(server.context.getString(R.string.sorry_srp_found_no_results)), results(search("pizza")));
    }
}
