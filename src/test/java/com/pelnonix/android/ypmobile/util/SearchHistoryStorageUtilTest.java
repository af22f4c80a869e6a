/*
 * Tests SearchHistoryStorageUtil through the instance that getInstance returns. setUp gives Data
 * the application context and clears all history, so each test starts from an empty list whatever
 * an earlier test stored. terms() reads the stored history in its order and keeps only the search
 * terms.
 */
package com.pelnonix.android.ypmobile.util;

import static org.junit.Assert.assertEquals;

import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.SearchHistory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The search screen's history: newest first, once per term, ten at most, kept in preferences. */
@RunWith(RobolectricTestRunner.class)
public class SearchHistoryStorageUtilTest {
    private SearchHistoryStorageUtil history;

    @Before
    public void setUp() {
        Data.setContext(RuntimeEnvironment.getApplication());
        history = SearchHistoryStorageUtil.Companion.getInstance();
        // Cleared after the instance is fetched, because the same instance is what the tests add
        // to and read from.
        history.clearAllHistory();
    }

    private List<String> terms() {
        List<String> terms = new ArrayList<>();
        for (SearchHistory item : history.getSearchHistory()) terms.add(item.searchTerm);
        return terms;
    }

    @Test
    public void repeatedTermMovesToTheTopAndBlankTermsAreIgnored() {
        history.addBusinessHistory("pizza", null, "Chicago, IL", false);
        history.addBusinessHistory("tacos", null, "Chicago, IL", false);
        history.addBusinessHistory("  ", null, "Chicago, IL", false);
        // Trace: pizza, then tacos, then a blank term that is dropped, then pizza again, which
        // moves above tacos instead of adding a second entry, giving [pizza, tacos].
        history.addBusinessHistory("pizza", null, "Chicago, IL", false);
        assertEquals(Arrays.asList("pizza", "tacos"), terms());
    }

    @Test
    public void onlyTheTenNewestAreKept() {
        // Eleven adds with term 1 the oldest: it is the one dropped, leaving term 11 first and
        // term 2 last.
        for (int i = 1; i <= 11; i++) history.addBusinessHistory("term " + i, null, "Pasadena, CA", false);
        List<String> terms = terms();
        assertEquals(10, terms.size());
        assertEquals("term 11", terms.get(0));
        assertEquals("term 2", terms.get(9));
    }
}
