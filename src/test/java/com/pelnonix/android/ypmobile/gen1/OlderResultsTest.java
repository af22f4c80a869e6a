/*
 * Tests the business results tab's filter, the restaurant menu search and menu pages, and the
 * instant-rating popup. The class config installs ListingTabsTest's tab host and tab spec shadows.
 * The business tab is opened through the businessTab helper, and the other screens with child() or
 * Robolectric.buildActivity. The menu page test gets its listing JSON by clicking the first
 * business in the pizza results. The rating test long-presses a row and waits on
 * MyBookServerRule.await until the server holds the new rating.
 */
package com.pelnonix.android.ypmobile.gen1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.pelnonix.android.ypmobile.BusinessSERPActivity;
import com.pelnonix.android.ypmobile.FragmentBusiness;
import com.pelnonix.android.ypmobile.OnScreen;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.SerpFilterActivity;
import com.pelnonix.android.ypmobile.YPApplication;
import com.pelnonix.android.ypmobile.YPListingActivity;
import com.pelnonix.android.ypmobile.favorite.MyBookServerRule;
import com.pelnonix.android.ypmobile.restaurant.RestaurantMenuHeadingActivity;
import com.pelnonix.android.ypmobile.restaurant.RestaurantMenuItemActivity;
import com.pelnonix.android.ypmobile.restaurant.RestaurantMenuSearchActivity;
import com.pelnonix.android.ypmobile.reviews.InstantRatingTest;
import com.pelnonix.android.ypmobile.search.SearchServerRule;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The older results screens: the business tab's filter, the paged lists, the restaurant menus. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ListingTabsTest.PlatformTabHost.class, ListingTabsTest.PlatformTabSpec.class})
public class OlderResultsTest extends Gen1TestBase {

    @Test
    public void theBusinessTabsFilterReturnsTheSortPicked() throws Exception {
        // The second argument is expected to preselect the distance sort, which the toggle check
        // below confirms.
        FragmentBusiness business = businessTab("pizza", "distance");
        business.getView().findViewById(R.id.serp_headerbar_filter).performClick();

        // The filter is started for a result from the fragment's activity, so it is taken from
        // that activity's shadow.
        Intent filter = shadowOf(business.getActivity()).getNextStartedActivityForResult().intent;
        SerpFilterActivity screen = Robolectric.buildActivity(SerpFilterActivity.class, filter).setup().get();
        assertTrue(((ToggleButton) screen.findViewById(R.id.list_results_sortDistance)).isChecked());
        screen.findViewById(R.id.list_results_sortName).performClick();
        // The header button closes the filter and sets its result intent.
        screen.findViewById(R.id.headerBtn).performClick();

        Intent result = shadowOf(screen).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("name", result.getStringExtra(SerpFilterActivity.SORT_KEY));
        // The default passed here is true, so the check passes only when the extra is present and
        // false.
        assertFalse(result.getBooleanExtra(SerpFilterActivity.DEAL_FILTER_KEY, true));
    }

    @Test
    public void menuSearchOpensTheResultsTabOnTheDishPicked() {
        // As the older home's restaurant button starts it once the menu view was chosen.
        RestaurantMenuSearchActivity screen = Robolectric.buildActivity(RestaurantMenuSearchActivity.class,
                new Intent(context, RestaurantMenuSearchActivity.class)).setup().get();
        ListView list = screen.findViewById(R.id.restaurant_menu_list);
        assertEquals("Pizza", rows(list).get(0));
        // Position 0 is the first dish, "Pizza", which is also the search term the results must
        // carry.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);

        Intent results = shadowOf(screen).getNextStartedActivity();
        assertEquals(YPListingActivity.class.getName(), results.getComponent().getClassName());
        // The default is 0, so an absent "nav_tab" fails the check. The results must open on tab
        // 1.
        assertEquals(1, results.getIntExtra("nav_tab", 0));
        assertEquals("Pizza", results.getBundleExtra("args").getString("biz_serp_what"));
    }

    @Test
    public void theMenuPageListsTheMenusSectionsAndOpensOne() throws Exception {
        // Nothing starts it any more: the listing the older results hand their business page, as
        // the older business page hands its listing on ("business").
        BusinessSERPActivity results = child(BusinessSERPActivity.class,
                new Intent(context, BusinessSERPActivity.class).putExtra("biz_serp_what", "pizza"));
        settle();
        ListView list = results.findViewById(R.id.list_results_listview);
        // ListView positions count header rows, so the first business sits at index
        // getHeaderViewsCount().
        int first = list.getHeaderViewsCount();
        list.performItemClick(list.getAdapter().getView(first, null, list), first, first);
        // The listing JSON is taken from the first intent the results screen recorded on the host.
        String listing = host.get().started.get(0).getStringExtra("json");

        RestaurantMenuHeadingActivity menu = Robolectric.buildActivity(RestaurantMenuHeadingActivity.class,
                new Intent(context, RestaurantMenuHeadingActivity.class).putExtra("business", listing)).setup().get();
        assertEquals("Luigi's Pizzeria", ((TextView) menu.findViewById(R.id.mip_card_name)).getText().toString());
        // The count is formatted with a leading space and parentheses, and without the word
        // "reviews".
        assertEquals(" (2)", ((TextView) menu.findViewById(R.id.mip_card_num_reviews)).getText().toString());
        // The star image is matched by the resource it was created from, which must be star45 for
        // this listing's rating.
        assertEquals(R.drawable.star45, shadowOf(((android.widget.ImageView) menu.findViewById(R.id.mip_card_stars)).getDrawable()).getCreatedFromResId());
        ListView headings = menu.findViewById(R.id.restaurant_menu_list_view);
        assertEquals(Arrays.asList("Pizzas", "Salads"), rows(headings));

        // Position 2 is expected to give headingIndex 1 (the second heading, "Salads"), so
        // positions run one ahead of heading indexes.
        headings.performItemClick(headings.getAdapter().getView(2, null, headings), 2, 2);
        Intent section = shadowOf(menu).getNextStartedActivity();
        assertEquals(RestaurantMenuItemActivity.class.getName(), section.getComponent().getClassName());
        assertEquals(1, section.getIntExtra("headingIndex", -1));
    }

    @Test
    public void aLongPressedRowIsRatedInTheInstantRatingPopup() throws Exception {
        ListView list = businessTab("coffee", null).getView().findViewById(R.id.list_results_listview);
        OnScreen.bounds(list);
        // The first child after the header rows is the first business row.
        View row = list.getChildAt(list.getHeaderViewsCount());
        // The row's texts are joined with " | ", so this fixes both the values and their order.
        assertEquals("9.13 mi | Grand Avenue Coffee | 401 S Grand Ave, Los Angeles, CA | (1 review) | Share", SearchServerRule.texts(row));

        // Held down, the row opens the popup; its stars stepped to the fourth, as a touch moves them.
        row.performLongClick();
        View popup = shadowOf(YPApplication.getApplication()).getLatestPopupWindow().getContentView();
        RatingBar stars = popup.findViewById(R.id.instant_rating_bar_ratingbar);
        // Setting 3 and then sending one right key moves the rating to 4. Both the label check and
        // the server check depend on that value.
        stars.setRating(3);
        stars.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals("I like it", ((TextView) popup.findViewById(R.id.instant_rating_bar_leftlabel)).getText().toString());
        // Polls the server until the rating stored for business 460003 is 4.
        MyBookServerRule.await(() -> InstantRatingTest.serverRatings().optInt("460003") == 4);
    }
}
