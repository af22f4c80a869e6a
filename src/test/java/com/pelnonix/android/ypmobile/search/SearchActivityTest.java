package com.pelnonix.android.ypmobile.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.data.Location;
import com.pelnonix.android.ypmobile.intent.SearchIntent;
import com.pelnonix.android.ypmobile.srp.SRPActivity;
import com.pelnonix.android.ypmobile.util.SearchHistoryStorageUtil;

import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The search screen (search/SearchActivity with SearchViewModel) on the stand-in suggestion API. */
@RunWith(RobolectricTestRunner.class)
@Config(application = com.pelnonix.android.ypmobile.YPApplication.class)
public class SearchActivityTest {
    @Rule
    public SearchServerRule server = new SearchServerRule();

    private SearchActivity start(Intent intent) {
        return Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
    }

    private static List<String> rows(SearchActivity activity) throws Exception {
        SearchServerRule.settle(activity.getExecutor());
        RecyclerView list = activity.findViewById(R.id.search_list);
        return SearchServerRule.rows(list);
    }

    @Test
    public void typedTermListsHeadingsAndNearbyBusinesses() throws Exception {
        SearchActivity activity = start(new SearchIntent(server.context));
        activity.mSearchTextField.setText("piz");
        assertEquals(Arrays.asList("Pizza",
                "Luigi's Pizzeria | 312 W 5th St, Los Angeles | 9.1 mi",
                "Ocean Pizza Co | 1420 Ocean Ave, Santa Monica | 22.2 mi"), rows(activity));
    }

    @Test
    public void emptyTermListsHistoryAndAPickOpensItsResults() throws Exception {
        // The history is one instance for the whole process: an earlier test's terms are cleared first.
        SearchHistoryStorageUtil.Companion.getInstance().clearAllHistory();
        SearchHistoryStorageUtil.Companion.getInstance().addBusinessHistory("Plumbers", null, server.appSession.getLocation(), false);
        SearchActivity activity = start(new SearchIntent(server.context));
        assertEquals(Arrays.asList("Recent", "Plumbers"), rows(activity));
        RecyclerView list = activity.findViewById(R.id.search_list);
        list.getChildAt(1).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SRPActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Plumbers", next.getStringExtra("searchTerm"));
    }

    @Test
    public void locationPickerReturnsThePickedPlace() throws Exception {
        SearchIntent intent = new SearchIntent(server.context);
        intent.setSearchTypeLocation();
        SearchActivity activity = start(intent);
        activity.mSearchLocationField.setText("Pas");
        assertEquals(Arrays.asList("Current location", "Pasadena, CA"), rows(activity));
        RecyclerView list = activity.findViewById(R.id.search_list);
        list.getChildAt(1).performClick();
        assertTrue(activity.isFinishing());
        Location picked = shadowOf(activity).getResultIntent().getParcelableExtra("location");
        assertEquals(" CA", picked.state);
        assertEquals(picked, server.appSession.getLocation());
    }
}
