/*
 * Exercises the older results screens with Robolectric: menu search, top-rated categories, the gas
 * station list, the gas filter and three other filter screens. Each screen is built from an Intent
 * made in the test, and most checks read the Intent it starts or returns. Settings and session
 * values go through the shared Data objects, so a test sets grade, sort, location or ticket before
 * building the activity. Screens that load in the background are polled: the main looper is idled,
 * then the thread sleeps 20 ms between checks, up to 500 times. Where one screen returns to
 * another, the result is handed back by hand with receiveResult.
 */
package com.pelnonix.android.ypmobile.srp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.RadioButton;
import android.widget.TextView;
import android.os.Bundle;
import android.os.Looper;

import com.pelnonix.android.ypmobile.OnScreen;
import com.pelnonix.android.ypmobile.GasSRPActivity;
import com.pelnonix.android.ypmobile.MenuSearchActivity;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.TopRatedActivity;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.FilterInfo;
import com.pelnonix.android.ypmobile.data.RestaurantFilter;
import com.pelnonix.android.ypmobile.data.RestaurantRadius;
import com.pelnonix.android.ypmobile.data.TopRatedCategory;
import com.pelnonix.android.ypmobile.data.TopRatedSubCategory;
import com.pelnonix.android.ypmobile.filters.SRPFilterActivity;
import com.pelnonix.android.ypmobile.intent.GasSRPIntent;
import com.pelnonix.android.ypmobile.intent.MenuSearchIntent;
import com.pelnonix.android.ypmobile.intent.TopRatedIntent;
import com.pelnonix.android.ypmobile.mip.GasFilterActivity;
import com.pelnonix.android.ypmobile.view.GasStationListItem;
import com.pelnonix.android.ypmobile.search.SearchServerRule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The older results generation: menu search, top rated categories and the two older filter screens. */
@RunWith(RobolectricTestRunner.class)
public class OlderResultsScreensTest {
    @Rule
    public SearchServerRule server = new SearchServerRule();

    /**
     * A single Enter key-down event is reused for every menu-search submit and passed to
     * onEditorAction with action id 0.
     */
    private static final KeyEvent ENTER = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER);

    @Test
    public void menuSearchOpensMenuResultsAtTheSessionLocation() {
        MenuSearchActivity activity = Robolectric.buildActivity(MenuSearchActivity.class,
                new MenuSearchIntent(server.context)).setup().get();
        EditText box = activity.findViewById(R.id.searchTextField);
        box.setText("pizza");
        activity.onEditorAction(box, 0, ENTER);

        Intent results = shadowOf(activity).getNextStartedActivity();
        assertEquals(SRPActivity.class.getName(), results.getComponent().getClassName());
        assertTrue(results.getBooleanExtra("isMenuSearch", false));
        assertEquals("pizza", results.getStringExtra("searchTerm"));
        // Submitting leaves the session location unchanged at "Pasadena, CA".
        assertEquals("Pasadena, CA", Data.appSession().getLocation().fullName);
    }

    @Test
    public void menuSearchWithoutALocationAsksForOne() {
        // With the session location cleared before the screen is built, a submit must start no
        // activity at all.
        Data.appSession().setLocation(null);
        MenuSearchActivity activity = Robolectric.buildActivity(MenuSearchActivity.class,
                new MenuSearchIntent(server.context)).setup().get();
        EditText box = activity.findViewById(R.id.searchTextField);
        box.setText("pizza");
        activity.onEditorAction(box, 0, ENTER);

        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void blankMenuSearchKeepsEarlierTermsInHistory() {
        MenuSearchActivity activity = Robolectric.buildActivity(MenuSearchActivity.class,
                new MenuSearchIntent(server.context)).setup().get();
        EditText box = activity.findViewById(R.id.searchTextField);
        // The third term is only spaces. History reads newest first, one term per line with a
        // trailing newline. So "tacos\npizza\n" shows the blank submit neither added an entry nor
        // cleared the earlier ones.
        for (String term : new String[] {"pizza", "tacos", "  "}) {
            box.setText(term);
            activity.onEditorAction(box, 0, ENTER);
        }

        assertEquals("tacos\npizza\n", Data.appSettings().menuHistory().get());
    }

    /**
     * Builds a category whose search term equals its display name. When no children are given,
     * childCategories is left untouched, so the screen sees a category with no sub-list.
     */
    private static TopRatedCategory category(String name, String... children) {
        TopRatedCategory category = new TopRatedCategory();
        category.categoryName = name;
        category.categorySearchTerm = name;
        if (children.length > 0) {
            category.childCategories = new ArrayList<>();
            for (String child : children) {
                TopRatedSubCategory sub = new TopRatedSubCategory();
                sub.subCategoryName = child;
                sub.subCategorySearchTerm = child;
                category.childCategories.add(sub);
            }
        }
        return category;
    }

    @Test
    public void topRatedOpensOnTheCurrentCategoryAndReturnsThePickedOne() {
        // Group 0 is "Plumbers" with no children. Group 1 is "Restaurants" with children 0 "All
        // Restaurants", 1 "Pizza" and 2 "Sushi". Since "Sushi" is the current category, only group
        // 1 is expanded when the screen opens.
        Data.appSession().setTopRatedCategories(new ArrayList<>(Arrays.asList(
                category("Plumbers"), category("Restaurants", "All Restaurants", "Pizza", "Sushi"))));
        TopRatedIntent intent = new TopRatedIntent(server.context);
        intent.setCurrentCategory("Sushi");
        TopRatedActivity activity = Robolectric.buildActivity(TopRatedActivity.class, intent).setup().get();
        ExpandableListView list = activity.findViewById(R.id.categories_list_view);

        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
        assertTrue(list.isGroupExpanded(1));
        assertFalse(list.isGroupExpanded(0));

        // Group 1, child 1 is "Pizza". With a null view and id 0, the screen has to resolve the
        // pick from the positions alone. It then finishes with RESULT_OK and "Pizza" in both
        // extras.
        activity.onChildClick(list, null, 1, 1, 0);
        assertTrue(activity.isFinishing());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("Pizza", result.getStringExtra("searchTerm"));
        assertEquals("Pizza", result.getStringExtra("topRatedCategory"));
    }

    /**
     * Every filter gets key "feature" and the lowercased label as its value, so "Open Now" becomes
     * "open now".
     */
    private static FilterInfo filter(String label, String group) {
        FilterInfo info = new FilterInfo();
        info.label = label;
        info.key = "feature";
        info.value = label.toLowerCase();
        info.group = group;
        return info;
    }

    @Test
    public void srpFilterReturnsTheFiltersPickedAndTheSort() {
        // A two-dimensional array: one row holding two filters, with no group.
        FilterInfo[][] filters = {{filter("Coupons", null), filter("Open Now", null)}};
        Intent intent = new Intent(server.context, SRPFilterActivity.class);
        intent.putExtra("filters", filters);
        intent.putExtra("sort", "distance");
        SRPFilterActivity activity = Robolectric.buildActivity(SRPFilterActivity.class, intent).setup().get();
        assertTrue(((RadioButton) activity.findViewById(R.id.filter_sortby_distance)).isChecked());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.margin_view_for_non_restaurant_filter).getVisibility());
        // The row's visible texts are expected joined with " | ", in child order.
        assertEquals("Coupons | Open Now", SearchServerRule.texts(activity.findViewById(R.id.filter_line_1)));

        ((android.view.ViewGroup) activity.findViewById(R.id.filter_line_1)).getChildAt(1)
                .findViewById(R.id.filter_item_view).performClick();
        ((RadioButton) activity.findViewById(R.id.filter_sortby_name)).performClick();
        // Child 1 of the first line is "Open Now". Its tap toggles that filter, the sort moves
        // from distance to name, and toolbar item three applies and returns.
        activity.findViewById(R.id.toolbar_item_three_id).performClick();

        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("name", result.getStringExtra("sort"));
        // The default here is false, so true can only come from the screen after the toggle.
        assertTrue(result.getBooleanExtra("filtersChanged", false));
        FilterInfo[][] picked = (FilterInfo[][]) result.getSerializableExtra("filters");
        // Only the tapped filter comes back selected; "Coupons" at [0][0] does not.
        assertFalse(picked[0][0].selected);
        assertTrue(picked[0][1].selected);
    }

    @Test
    public void srpFilterLeftAsOpenedReportsNoChangeAndRelevance() {
        Intent intent = new Intent(server.context, SRPFilterActivity.class);
        intent.putExtra("filters", new FilterInfo[][] {{filter("Coupons", null)}});
        intent.putExtra("sort", "rating");
        SRPFilterActivity activity = Robolectric.buildActivity(SRPFilterActivity.class, intent).setup().get();
        // An incoming "rating" sort is shown as best match, and applying without changes returns
        // "relevance".
        assertTrue(((RadioButton) activity.findViewById(R.id.filter_sortby_best_match)).isChecked());
        activity.findViewById(R.id.toolbar_item_three_id).performClick();

        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("relevance", result.getStringExtra("sort"));
        // The default here is true, so the assertion passes only if the extra is present and
        // false.
        assertFalse(result.getBooleanExtra("filtersChanged", true));
    }

    @Test
    public void gasFilterReturnsGradeAndSort() {
        Intent intent = new Intent(server.context, GasFilterActivity.class);
        intent.putExtra("grade", "premium");
        intent.putExtra("sort", "price");
        GasFilterActivity activity = Robolectric.buildActivity(GasFilterActivity.class, intent).setup().get();
        // Both incoming extras preselect their radio buttons.
        assertTrue(((RadioButton) activity.findViewById(R.id.premium_radio_btn)).isChecked());
        assertTrue(((RadioButton) activity.findViewById(R.id.price_radio_btn)).isChecked());

        ((RadioButton) activity.findViewById(R.id.diesel_radio_btn)).performClick();
        ((RadioButton) activity.findViewById(R.id.distance_radio_btn)).performClick();
        activity.findViewById(R.id.menu_dual_done_button).performClick();

        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Diesel and distance replace the premium and price the screen opened with.
        assertEquals("diesel", result.getStringExtra("grade"));
        assertEquals("distance", result.getStringExtra("sort"));
    }

    @Test
    public void gasFilterFallsBackToRegularByDistance() {
        // With no grade or sort extras, the screen comes back as regular by distance.
        GasFilterActivity activity = Robolectric.buildActivity(GasFilterActivity.class,
                new Intent(server.context, GasFilterActivity.class)).setup().get();
        activity.findViewById(R.id.menu_dual_done_button).performClick();

        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("regular", result.getStringExtra("grade"));
        assertEquals("distance", result.getStringExtra("sort"));
    }

    /** The gas list's rows (their texts), in order, once the download has come back. */
    private static List<String> stations(GasSRPActivity activity) throws InterruptedException {
        // Each pass idles the main looper and rebuilds every row with getView, keeping only
        // GasStationListItem rows so that other row types are skipped. It stops on the first pass
        // that finds any station. If none ever appears, the returned list is empty after roughly
        // ten seconds.
        List<String> names = new ArrayList<>();
        for (int i = 0; i < 500 && names.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            android.widget.ListView list = ((com.pelnonix.android.ypmobile.view.MapListView) activity.findViewById(R.id.map_listview)).getList();
            ListAdapter adapter = list.getAdapter();
            for (int row = 0; row < adapter.getCount(); row++) {
                View item = adapter.getView(row, null, list);
                if (item instanceof GasStationListItem) names.add(SearchServerRule.texts(item));
            }
            if (names.isEmpty()) Thread.sleep(20);
        }
        return names;
    }

    private static void assertRows(List<String> rows, String... starts) {
        // The row count must match exactly, then each row must start with its prefix in order. The
        // whole row list is the failure message.
        assertEquals(rows.toString(), starts.length, rows.size());
        for (int i = 0; i < starts.length; i++) assertTrue(rows.toString(), rows.get(i).startsWith(starts[i]));
    }

    @Test
    public void gasResultsListNearbyStationsByPriceAndRefilterByGrade() throws Exception {
        // Regular by price gives three stations, cheapest first: 4.49, 4.65, 4.79.
        Data.userSettings().gasGrade().set("regular");
        Data.userSettings().gasSort().set("price");
        GasSRPActivity activity = Robolectric.buildActivity(GasSRPActivity.class, new GasSRPIntent(server.context)).setup().get();
        assertRows(stations(activity), "4.49 | $ | Arco", "4.65 | $ | Chevron", "4.79 | $ | Shell");
        assertTrue(OnScreen.shows(activity.findViewById(R.id.map_listview)));
        // The summary "Regular, Price" reflects the grade and sort taken from user settings.
        assertEquals("Regular, Price", ((TextView) activity.findViewById(R.id.filter_text)).getText().toString());
        // A tap on row 0 opens the gas business page with the Arco station as the parcelable "biz"
        // extra.
        shadowOf(((com.pelnonix.android.ypmobile.view.MapListView) activity.findViewById(R.id.map_listview)).getList()).performItemClick(0);
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.pelnonix.android.ypmobile.mip.GasMIPActivity", page.getComponent().getClassName());
        assertEquals("Arco", ((com.pelnonix.android.ypmobile.data.GasStation) page.getParcelableExtra("biz")).name);

        activity.findViewById(R.id.filter_layout).performClick();
        Intent filter = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(GasFilterActivity.class.getName(), filter.getComponent().getClassName());
        // The filter screen is built from the exact Intent the list started for a result.
        GasFilterActivity filterScreen = Robolectric.buildActivity(GasFilterActivity.class, filter).setup().get();
        filterScreen.findViewById(R.id.diesel_radio_btn).performClick();
        filterScreen.findViewById(R.id.distance_radio_btn).performClick();
        filterScreen.findViewById(R.id.menu_dual_done_button).performClick();
        // The filter's result code and Intent are handed back to the list in place of the
        // platform's return. The list then reloads as diesel by distance, so Shell at 5.29 comes
        // before the cheaper Arco at 5.09. The new grade is also kept in user settings.
        shadowOf(activity).receiveResult(filter, shadowOf(filterScreen).getResultCode(), shadowOf(filterScreen).getResultIntent());
        assertRows(stations(activity), "5.29 | $ | Shell", "5.09 | $ | Arco");
        assertEquals("diesel", Data.userSettings().gasGrade().get());
    }

    @Test
    public void gasResultsShowATwoDecimalPriceToTheCent() throws Exception {
        Data.userSettings().gasGrade().set("premium");
        Data.userSettings().gasSort().set("price");
        GasSRPActivity activity = Robolectric.buildActivity(GasSRPActivity.class, new GasSRPIntent(server.context)).setup().get();
        List<String> rows = stations(activity);
        // Premium lists Arco at 4.89, and the row must show the price with exactly two decimals.
        assertTrue(rows.toString(), rows.stream().anyMatch(row -> row.startsWith("4.89 | $ | Arco")));
    }

    @Test
    public void gasResultsRestoredWithoutASessionResultDownloadAgain() throws Exception {
        // As after the process was killed in the background: saved state, but no result in the session.
        Data.srpSession().setGasResult(null);
        // setup(new Bundle()) passes saved state, so the screen takes its restore path. With no
        // gas result in the session, it must download again and show the three stations.
        GasSRPActivity activity = Robolectric.buildActivity(GasSRPActivity.class, new GasSRPIntent(server.context)).setup(new Bundle()).get();
        assertEquals(3, stations(activity).size());
    }

    @Test
    public void olderBusinessFilterReturnsTheActionPickedAndTheSort() {
        Intent intent = new Intent(server.context, com.pelnonix.android.ypmobile.mip.SRPFilterActivity.class);
        // Both actions arrive with value 1 and the sort as distance.
        intent.putExtra("reservation", 1);
        intent.putExtra("orderOnline", 1);
        intent.putExtra("sort", "distance");
        Activity activity = Robolectric.buildActivity(com.pelnonix.android.ypmobile.mip.SRPFilterActivity.class, intent).setup().get();
        assertTrue(((RadioButton) activity.findViewById(R.id.sort_distance)).isChecked());
        // With these extras the order action is shown and showtime is hidden.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.order).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.showtime).getVisibility());

        activity.findViewById(R.id.reservation).performClick();
        activity.findViewById(R.id.main_toolbar_dual_item_apply_filter).performClick();

        Intent result = shadowOf(activity).getResultIntent();
        // One tap on reservation turns its value to 2. orderOnline is left out of the result even
        // though it came in as 1.
        assertEquals(2, result.getIntExtra("reservation", 0));
        assertFalse(result.hasExtra("orderOnline"));
        assertEquals("distance", result.getStringExtra("sort"));
    }

    @Test
    public void olderBusinessResultsListTheBusinessesFound() throws Exception {
        // Nothing routes to it any more: an Intent with the extras it reads, as SearchActivity's were.
        Intent intent = new Intent(server.context, com.pelnonix.android.ypmobile.BusinessSRPActivity.class)
                .putExtra("searchTerm", "pizza");
        Activity activity = Robolectric.buildActivity(com.pelnonix.android.ypmobile.BusinessSRPActivity.class, intent).setup().get();
        android.widget.ListView list = ((com.pelnonix.android.ypmobile.view.MapListView)
                activity.findViewById(R.id.business_srp_map_list_view)).getList();
        List<String> rows = new ArrayList<>();
        // Row texts that come back empty are skipped, and polling stops once any non-empty row is
        // found.
        for (int i = 0; i < 500 && rows.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (int row = 0; row < list.getAdapter().getCount(); row++) {
                String text = SearchServerRule.texts(list.getAdapter().getView(row, null, list));
                if (!text.isEmpty()) rows.add(text);
            }
            if (rows.isEmpty()) Thread.sleep(20);
        }
        assertTrue(rows.toString(), rows.get(0).contains("Luigi's Pizzeria"));
        // With no sort extra, the summary reads "Best Match".
        assertEquals("Best Match", ((TextView) activity.findViewById(R.id.search_filter_summary)).getText().toString());
    }

    /** Starts the gas list and waits until the download has come back to it. */
    private GasSRPActivity gasList() throws InterruptedException {
        // Waits only until the loading cover stops being visible, up to 500 rounds of 20 ms.
        // Unlike stations(), it also returns on screens that end with no rows, so their messages
        // can be read.
        GasSRPActivity activity = Robolectric.buildActivity(GasSRPActivity.class, new GasSRPIntent(server.context)).setup().get();
        for (int i = 0; i < 500 && activity.findViewById(R.id.loadingCover).getVisibility() == View.VISIBLE; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return activity;
    }

    private static String noResults(Activity activity) {
        // Fails unless the no-results layout is visible, then returns its first line of text.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.srpNoResultsLayout).getVisibility());
        return ((TextView) activity.findViewById(R.id.srpNoResultsTextOne)).getText().toString();
    }

    @Test
    public void gasWithNoStationsNearbySaysSo() throws Exception {
        // Starts from the Pasadena location and changes only its coordinates, moving it to New
        // York, where no stations are found.
        com.pelnonix.android.ypmobile.data.Location newYork = SearchServerRule.pasadena();
        newYork.latitude = 40.7128;
        newYork.longitude = -74.006;
        Data.appSession().setLocation(newYork);
        assertEquals("Sorry. We tried but found no results.", noResults(gasList()));
    }

    @Test
    public void gasTicketOlderThan23HoursIsRenewed() throws Exception {
        Data.appSettings().opisUserTicket().set("stale");
        // The timestamp is 24 × 3600 × 1000 = 86,400,000 ms old, one hour past 23 hours. So the
        // ticket is renewed before loading, the three stations load, and the stored ticket no
        // longer equals "stale".
        Data.appSettings().opisUserTicketTimestamp().set(System.currentTimeMillis() - 24 * 3600 * 1000L);
        assertEquals(3, stations(gasList()).size());
        assertFalse("stale".equals(Data.appSettings().opisUserTicket().get()));
    }

    @Test
    public void gasTicketTheServerRejectsShowsTheGlitch() throws Exception {
        Data.appSettings().opisUserTicket().set("stale");
        // A timestamp of now keeps "stale" in use. Its rejection leaves the "Oops!" message with a
        // visible retry button.
        Data.appSettings().opisUserTicketTimestamp().set(System.currentTimeMillis());
        GasSRPActivity activity = gasList();
        assertEquals("Oops!", noResults(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.srpNoResultScreenRetryButton).getVisibility());
    }

    /** The restaurant filter screen as results open it: the cuisine searched and a 12.5-mile point radius at 2.4 miles. */
    private SRPFilterActivity restaurantFilter() {
        // A point radius of 12.5 and a distance of 2.4. The screen shows the distance, "within 2.4
        // miles", not the radius.
        RestaurantFilter filter = new RestaurantFilter();
        filter.radius = new RestaurantRadius();
        filter.radius.setGeoType("point");
        filter.radius.setRadius(12.5);
        filter.distance = 2.4;
        Intent intent = new Intent(server.context, SRPFilterActivity.class);
        intent.putExtra("type", 0);
        intent.putExtra("filters", new FilterInfo[][] {{filter("Coupons", null)}});
        intent.putExtra("restaurantType", "Pizza");
        intent.putExtra("restaurantFilter", filter);
        return Robolectric.buildActivity(SRPFilterActivity.class, intent).setup().get();
    }

    private static View cuisine(Activity activity, int index) {
        return ((android.view.ViewGroup) activity.findViewById(R.id.find_by_cuisine_container)).getChildAt(index);
    }

    @Test
    public void restaurantFilterReturnsTheOtherCuisinePickedAndTheDistance() {
        SRPFilterActivity activity = restaurantFilter();
        assertEquals("within 2.4 miles", ((TextView) activity.findViewById(R.id.distance_filter_text)).getText().toString());
        // With "Pizza" passed as the restaurant type, the first cuisine view starts selected.
        assertTrue(cuisine(activity, 0).isSelected());

        // Cuisine 2 comes back as "Mexican Restaurants", and the 2.4-mile distance is returned
        // unchanged.
        cuisine(activity, 2).performClick();
        activity.findViewById(R.id.toolbar_item_three_id).performClick();

        Intent result = shadowOf(activity).getResultIntent();
        assertTrue(result.getBooleanExtra("cuisineChanged", false));
        assertEquals("Mexican Restaurants", result.getStringExtra("restaurantType"));
        assertEquals(2.4, ((RestaurantFilter) result.getParcelableExtra("restaurantFilter")).distance, 0.001);
    }

    @Test
    public void restaurantFilterWithTheCuisineClearedSearchesAllRestaurants() {
        SRPFilterActivity activity = restaurantFilter();
        // Tapping the already selected cuisine 0 clears it. The result then carries restaurant
        // type "1" and search term "Restaurants".
        cuisine(activity, 0).performClick();
        activity.findViewById(R.id.toolbar_item_three_id).performClick();

        Intent result = shadowOf(activity).getResultIntent();
        assertTrue(result.getBooleanExtra("cuisineChanged", false));
        assertEquals("1", result.getStringExtra("restaurantType"));
        assertEquals("Restaurants", result.getStringExtra("searchTerm"));
    }

    /** Types into the menu search box and picks the suggestion the list shows for it. */
    private static void pick(MenuSearchActivity activity, String typed, java.util.function.Predicate<Object> suggestion)
            throws InterruptedException {
        ((EditText) activity.findViewById(R.id.searchTextField)).setText(typed);
        // Up to 500 rounds, the looper is idled and each list item is tested as the adapter holds
        // it: a plain term or an AutoSuggestLocation. The first match is clicked through the
        // shadow, which runs the list's item-click handling. If nothing matches in about ten
        // seconds, an AssertionError names the typed text.
        android.widget.ListView list = activity.findViewById(R.id.list);
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (int p = 0; p < list.getCount(); p++) {
                if (suggestion.test(list.getItemAtPosition(p))) {
                    shadowOf(list).performItemClick(p);
                    return;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no such suggestion for " + typed);
    }

    private static void switchTo(MenuSearchActivity activity, int field) {
        activity.findViewById(field).performClick();
        // Idling the looper for one second of scheduled time lets delayed work queued by the
        // toolbar tap run before typing starts.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }

    @Test
    public void menuSuggestionPickedOpensItsResults() throws Exception {
        MenuSearchActivity activity = Robolectric.buildActivity(MenuSearchActivity.class,
                new MenuSearchIntent(server.context)).setup().get();
        switchTo(activity, R.id.toolbar_icon_search);
        // The method reference serves as the predicate, matching the suggestion text exactly.
        pick(activity, "taco", "Al Pastor Taco"::equals);

        Intent results = shadowOf(activity).getNextStartedActivity();
        assertTrue(results.getBooleanExtra("isMenuSearch", false));
        assertEquals("Al Pastor Taco", results.getStringExtra("searchTerm"));
    }

    @Test
    public void menuSearchAtAPlacePickedFromSuggestionsMovesTheSessionThere() throws Exception {
        MenuSearchActivity activity = Robolectric.buildActivity(MenuSearchActivity.class,
                new MenuSearchIntent(server.context)).setup().get();
        switchTo(activity, R.id.toolbar_icon_location);
        // A place is matched by its address. Picking it in location mode moves the session, and
        // the later search in search mode keeps that place.
        pick(activity, "santa", item -> item instanceof com.pelnonix.android.ypmobile.data.AutoSuggestLocation
                && "Santa Monica, CA".equals(((com.pelnonix.android.ypmobile.data.AutoSuggestLocation) item).address));
        switchTo(activity, R.id.toolbar_icon_search);
        EditText box = activity.findViewById(R.id.searchTextField);
        box.setText("taco");
        activity.onEditorAction(box, 0, ENTER);

        Intent results = shadowOf(activity).getNextStartedActivity();
        assertEquals("taco", results.getStringExtra("searchTerm"));
        com.pelnonix.android.ypmobile.data.Location at = Data.appSession().getLocation();
        assertEquals("Santa Monica, CA", at.fullName);
        // A tolerance of 0.1 around 34.0 checks that the coordinates moved with the name.
        assertEquals(34.0, at.latitude, 0.1);
    }
}
