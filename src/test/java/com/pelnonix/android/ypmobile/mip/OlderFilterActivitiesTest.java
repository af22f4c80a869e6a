/*
 * Drives the two older filter screens through Robolectric. Each screen starts from the intent the
 * results screen would build, and the test reads back the result that the save button sets. The
 * business filter test checks that the incoming sort is preselected, and that radio and check box
 * changes come back as the "sort" and "dealsOnly" extras. The restaurant test runs two screens in
 * turn. The first is saved untouched, and its result carries the sort but no filter; the second
 * has its boxes flipped, and its result flags the change and carries the new feature bits.
 */
package com.pelnonix.android.ypmobile.mip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.RadioButton;

import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.data.RestaurantFilter;
import com.pelnonix.android.ypmobile.data.RestaurantRadius;
import com.pelnonix.android.ypmobile.intent.BusinessFilterIntent;
import com.pelnonix.android.ypmobile.intent.RestaurantFilterIntent;
import com.pelnonix.android.ypmobile.search.SearchServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The older results' filter screens, as their intents start them: sort, deals only, restaurant features. */
@RunWith(RobolectricTestRunner.class)
public class OlderFilterActivitiesTest {
    /**
     * Supplies the Context that each filter intent is built with.
     */
    @Rule
    public SearchServerRule server = new SearchServerRule();

    @Test
    public void businessFilterShowsTheSearchsChoicesAndReturnsTheNewOnes() {
        // setup() takes the activity through create, start and resume, so its views are inflated
        // and filled from the intent before any findViewById lookups.
        BusinessFilterActivity filter = Robolectric.buildActivity(BusinessFilterActivity.class,
                new BusinessFilterIntent(server.context, "name", false)).setup().get();
        // The "name" sort passed in the intent must arrive as the matching radio button already
        // checked.
        assertTrue(((RadioButton) filter.findViewById(R.id.filter_sortby_name)).isChecked());
        ((RadioButton) filter.findViewById(R.id.filter_sortby_distance)).setChecked(true);
        ((CheckBox) filter.findViewById(R.id.filter_show_dealsonly_check)).setChecked(true);
        // One click must both set the result and finish the screen; the result code, extras and
        // isFinishing are then read from the shadow.
        filter.findViewById(R.id.filter_save_button).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(filter).getResultCode());
        Intent result = shadowOf(filter).getResultIntent();
        assertEquals("distance", result.getStringExtra("sort"));
        assertTrue(result.getBooleanExtra("dealsOnly", false));
        assertTrue(filter.isFinishing());
    }

    @Test
    public void restaurantFilterReturnsTheFeaturesChosenOnlyWhenTheyChanged() {
        // The incoming filter carries a radius object and feature bit 0x2; the test expects that
        // bit to show as the price2 box checked.
        RestaurantFilter chosen = new RestaurantFilter();
        chosen.radius = new RestaurantRadius();
        chosen.features = 0x2;
        // The true argument is the deals-only flag from the results screen, which this screen
        // shows as its deals-only box.
        RestaurantFilterActivity filter = Robolectric.buildActivity(RestaurantFilterActivity.class,
                new RestaurantFilterIntent(server.context, "relevance", true, chosen)).setup().get();
        // deals only from the results screen is a feature of the restaurant filter
        assertTrue(((CheckBox) filter.findViewById(R.id.filter_deals_only)).isChecked());
        assertTrue(((CheckBox) filter.findViewById(R.id.filter_price2)).isChecked());
        // Saving with nothing touched must echo the sort back but leave out both the filterChanged
        // flag and the restaurantFilter parcel.
        filter.findViewById(R.id.filter_save_button).performClick();
        Intent unchanged = shadowOf(filter).getResultIntent();
        assertEquals("relevance", unchanged.getStringExtra("sort"));
        assertFalse(unchanged.hasExtra("filterChanged"));
        assertNull(unchanged.getParcelableExtra("restaurantFilter"));

        // A second filter object with the same bit 0x2 starts a second screen, this time with sort
        // "distance" and deals only off.
        RestaurantFilter another = new RestaurantFilter();
        another.radius = new RestaurantRadius();
        another.features = 0x2;
        filter = Robolectric.buildActivity(RestaurantFilterActivity.class,
                new RestaurantFilterIntent(server.context, "distance", false, another)).setup().get();
        ((CheckBox) filter.findViewById(R.id.filter_price2)).setChecked(false);
        ((CheckBox) filter.findViewById(R.id.filter_highest_rated)).setChecked(true);
        // Clearing price2 (0x2) and checking highest rated must give features 0x10, so the old 0x2
        // bit has to be dropped rather than kept alongside the new one.
        filter.findViewById(R.id.filter_save_button).performClick();
        Intent changed = shadowOf(filter).getResultIntent();
        assertTrue(changed.getBooleanExtra("filterChanged", false));
        RestaurantFilter returned = changed.getParcelableExtra("restaurantFilter");
        assertEquals(0x10, returned.features);
    }
}
