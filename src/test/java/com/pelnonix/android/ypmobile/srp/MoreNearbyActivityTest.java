/*
 * Drives the more-nearby screen through two levels with Robolectric. The top screen lists groups,
 * and tapping one yields an Intent that builds a second instance of the same activity. Tapping a
 * category on that second screen starts the results screen with the category's search term. Each
 * screen's executor is settled before its list is read, so the assertions see the loaded adapter.
 */
package com.pelnonix.android.ypmobile.srp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.pelnonix.android.ypmobile.MoreNearbyActivity;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.intent.MoreNearbyIntent;
import com.pelnonix.android.ypmobile.search.SearchServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The more-nearby categories (MoreNearbyActivity) as the business page's "more" button opens them. */
@RunWith(RobolectricTestRunner.class)
public class MoreNearbyActivityTest {
    @Rule
    public SearchServerRule server = new SearchServerRule();

    @Test
    public void groupOpensItsCategoriesAndACategoryItsResults() throws Exception {
        MoreNearbyActivity top = Robolectric.buildActivity(MoreNearbyActivity.class, new MoreNearbyIntent(server.context)).setup().get();
        SearchServerRule.settle(top.getExecutor());
        ListView list = top.findViewById(R.id.morenearby_list);
        // The top list holds eight rows, with "Food & Dining" at position 1, so the tap below
        // picks that group.
        assertEquals(8, list.getAdapter().getCount());
        assertEquals("Food & Dining", list.getAdapter().getItem(1));
        // A tap on the row the adapter builds for the position (its tag is the key the screen reads).
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        // The group screen is opened for a result, so its Intent is taken from the for-result
        // queue rather than from getNextStartedActivity.
        Intent group = shadowOf(top).getNextStartedActivityForResult().intent;

        // The captured Intent is used unchanged, so the group screen must rebuild itself from
        // exactly what the top screen sent.
        MoreNearbyActivity food = Robolectric.buildActivity(MoreNearbyActivity.class, group).setup().get();
        SearchServerRule.settle(food.getExecutor());
        ListView foods = food.findViewById(R.id.morenearby_list);
        assertEquals("Food & Dining", food.getSupportActionBar().getTitle());
        assertEquals("All Food & Dining", foods.getAdapter().getItem(5));
        // Row 5 is the "All Food & Dining" entry; row 3 is expected to start a search for "Pizza".
        foods.performItemClick(foods.getAdapter().getView(3, null, foods), 3, 3);
        // The screen starts the results from its background executor: wait until it has.
        ShadowActivity.IntentForResult started = null;
        // Up to 100 rounds of 20 ms give the background start about two seconds. Each round
        // settles the executor before checking the shadow, so queued work can run first.
        for (int i = 0; i < 100 && started == null; i++) {
            SearchServerRule.settle(food.getExecutor());
            started = shadowOf(food).getNextStartedActivityForResult();
            Thread.sleep(20);
        }
        Intent results = started.intent;
        assertEquals(SRPActivity.class.getName(), results.getComponent().getClassName());
        assertEquals("Pizza", results.getStringExtra("searchTerm"));
    }
}
