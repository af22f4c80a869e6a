/*
 * Checks three rules of SearchParameters on a fresh instance made before each test: the filter bar
 * is hidden for top-rated and chain searches, an empty sort leaves the current sort in place, and
 * menu searches or searches with a restaurant filter are kept out of history. Each case sets one
 * condition, checks it, and resets it before the next, so every assertion tests one flag alone.
 */
package com.pelnonix.android.ypmobile.srp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.RestaurantFilter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The results screen's rules for its filter bar, its sort and what goes to search history. */
@RunWith(RobolectricTestRunner.class)
public class SearchParametersTest {
    private SearchParameters params;

    @Before
    public void setUp() {
        // Data gets the application context before each new SearchParameters is built.
        Data.setContext(RuntimeEnvironment.getApplication());
        params = new SearchParameters();
    }

    @Test
    public void filterBarIsHiddenForTopRatedAndChainSearches() {
        // A default instance shows the bar, so each later false comes from the one flag just set.
        assertTrue(params.filterBarVisibility());
        params.isTopRatedSrp = true;
        assertFalse(params.filterBarVisibility());
        params.isTopRatedSrp = false;
        params.setChainId("chain-7");
        assertFalse(params.filterBarVisibility());
    }

    @Test
    public void anEmptySortKeepsTheCurrentOne() {
        // A non-empty sort is stored first, so the empty one is seen to leave it unchanged.
        params.setSortType("distance");
        params.setSortType("");
        assertEquals("distance", params.sortType);
    }

    @Test
    public void restaurantAndMenuSearchesAreNotRecorded() {
        assertTrue(params.recordHistory());
        params.isMenuSearch = true;
        assertFalse(params.recordHistory());
        params.isMenuSearch = false;
        params.setRestaurantFilter(new RestaurantFilter());
        assertFalse(params.recordHistory());
    }
}
