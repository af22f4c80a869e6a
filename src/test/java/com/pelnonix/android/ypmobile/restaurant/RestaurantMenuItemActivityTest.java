/*
 * Opens RestaurantMenuItemActivity with a menu JSON and a heading index, then checks which entries
 * it lists. In the flat entries array, "section" entries start groups and the items that follow
 * belong to the section before them; headingIndex picks a section by its position. The tests cover
 * section 0's title and rows, entries that lack orderNum or type, and an index past the last
 * section.
 */
package com.pelnonix.android.ypmobile.restaurant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.pelnonix.android.ypmobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** One menu section's items (RestaurantMenuItemActivity) as the menu headings screen opens it. */
@RunWith(RobolectricTestRunner.class)
public class RestaurantMenuItemActivityTest {
    /**
     * Water comes before any section, so it belongs to none. Starters holds Soup (price 4.5, with
     * a desc) and Bread (price 0, no desc), and Mains holds Steak, so index 0 shows only Soup and
     * Bread.
     */
    private static final String MENU = "{\"title\":\"Dinner\",\"entries\":["
            + "{\"orderNum\":1,\"type\":\"item\",\"title\":\"Water\"},"
            + "{\"orderNum\":1,\"type\":\"section\",\"title\":\"Starters\"},"
            + "{\"orderNum\":1,\"type\":\"item\",\"title\":\"Soup\",\"desc\":\"Hot\",\"prices\":[{\"orderNum\":1,\"price\":4.5}]},"
            + "{\"orderNum\":1,\"type\":\"item\",\"title\":\"Bread\",\"prices\":[{\"orderNum\":1,\"price\":0}]},"
            + "{\"orderNum\":1,\"type\":\"section\",\"title\":\"Mains\"},"
            + "{\"orderNum\":1,\"type\":\"item\",\"title\":\"Steak\"}]}";

    /**
     * Sets every extra the activity is given. A later putExtra("menu", ...) on the result replaces
     * MENU, because the last value put for a key wins.
     */
    private Intent intent(int headingIndex) {
        return new Intent(RuntimeEnvironment.getApplication(), RestaurantMenuItemActivity.class)
                .putExtra("listingId", "L1").putExtra("ypId", "Y1")
                .putExtra("headingIndex", headingIndex).putExtra("menu", MENU);
    }

    @Test
    public void showsTheChosenSectionsItems() {
        // Index 0 selects Starters, the first section, even though Water comes before it.
        RestaurantMenuItemActivity a = Robolectric.buildActivity(RestaurantMenuItemActivity.class, intent(0)).setup().get();
        assertEquals("Starters", ((TextView) a.findViewById(R.id.pageName)).getText().toString());
        ListView list = a.findViewById(R.id.restaurant_menu_list_view);
        // Footer views are subtracted so that only item rows are counted: 2 for Starters.
        assertEquals(2, list.getAdapter().getCount() - list.getFooterViewsCount());
        View soup = list.getAdapter().getView(0, null, list);
        assertEquals("Soup", ((TextView) soup.findViewById(R.id.restaurant_menu_item_title)).getText().toString());
        // The price 4.5 is shown as "$4.5".
        assertEquals("$4.5", ((TextView) soup.findViewById(R.id.restaurant_menu_item_price)).getText().toString());
        assertEquals("Hot", ((TextView) soup.findViewById(R.id.restaurant_menu_item_desc)).getText().toString());
        View bread = list.getAdapter().getView(1, null, list);
        // Bread's zero price and its missing desc both hide their views instead of showing empty
        // text.
        assertEquals(View.GONE, bread.findViewById(R.id.restaurant_menu_item_price).getVisibility());
        assertEquals(View.GONE, bread.findViewById(R.id.restaurant_menu_item_desc).getVisibility());
    }

    @Test
    public void anEntryWithoutOrderNumOrTypeKeepsTheEntriesAfterIt() {
        // Soup and its price have no orderNum, and Bread has no type; the expected count of 3
        // means Soup, Bread and Olives are all listed.
        String menu = "{\"entries\":[{\"orderNum\":1,\"type\":\"section\",\"title\":\"Starters\"},"
                + "{\"type\":\"item\",\"title\":\"Soup\",\"prices\":[{\"price\":4.5}]},{\"orderNum\":1,\"title\":\"Bread\"},"
                + "{\"orderNum\":1,\"type\":\"item\",\"title\":\"Olives\"}]}";
        RestaurantMenuItemActivity a = Robolectric.buildActivity(RestaurantMenuItemActivity.class,
                intent(0).putExtra("menu", menu)).setup().get();
        ListView list = a.findViewById(R.id.restaurant_menu_list_view);
        assertEquals(3, list.getAdapter().getCount() - list.getFooterViewsCount());
        View soup = list.getAdapter().getView(0, null, list);
        // Soup's price still shows as "$4.5" even though neither the entry nor its price has an
        // orderNum.
        assertEquals("$4.5", ((TextView) soup.findViewById(R.id.restaurant_menu_item_price)).getText().toString());
    }

    @Test
    public void aSectionIndexPastTheMenuFinishes() {
        // Only create() is run. The menu has two sections, at indexes 0 and 1, so index 2 is out
        // of range and the activity is expected to be finishing after create.
        RestaurantMenuItemActivity a = Robolectric.buildActivity(RestaurantMenuItemActivity.class, intent(2)).create().get();
        assertTrue(a.isFinishing());
    }
}
