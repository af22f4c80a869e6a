/*
 * Checks the suggestion cursors of the business and location search fields, with both content
 * providers registered in Robolectric under their authorities. Each test calls
 * runQueryOnBackgroundThread directly on a new adapter, on the test's thread. It then reads the
 * name column of the returned cursor in order, after writing any history through RecordKeeper.
 */
package com.pelnonix.android.ypmobile.autocomplete;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;

import com.pelnonix.android.ypmobile.util.RecordKeeper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The search fields' suggestions: what the user searched before (HistoryProvider, written by
 * RecordKeeper) ahead of the bundled names (AutocompleteProvider), as the cursor adapters merge them.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchSuggestionsTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(AutocompleteProvider.class, AutocompleteProvider.AUTHORITY);
        Robolectric.setupContentProvider(HistoryProvider.class, HistoryProvider.AUTHORITY);
        // The tests reach history through RecordKeeper.getInstance(), so it is initialised here
        // before each one.
        RecordKeeper.init(context);
    }

    /**
     * Walks the cursor from its first row until it is after the last, collecting the name column,
     * then closes it. An empty cursor is already after its last row, so it gives an empty list,
     * and a cursor with no name column fails through getColumnIndexOrThrow.
     */
    private static List<String> names(Cursor cursor) {
        List<String> names = new ArrayList<>();
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            names.add(cursor.getString(cursor.getColumnIndexOrThrow("name")));
        }
        cursor.close();
        return names;
    }

    @Test
    public void businessSuggestionsListHistoryFirstAndOnce() {
        RecordKeeper.getInstance().insertBusinessInputToHistory(context, "Plumbers");
        Cursor cursor = new BusinessCursorAdapter(context, null).runQueryOnBackgroundThread("p");
        // Plumbers was searched before, so it heads the list and is not repeated among the bundled
        // names that start with p.
        assertEquals(Arrays.asList("Plumbers", "Pasadena Plumbing Pros", "Pizza"), names(cursor));
    }

    @Test
    public void emptyTermGivesHistoryOnly() {
        RecordKeeper.getInstance().insertBusinessInputToHistory(context, "Dentists");
        RecordKeeper.getInstance().insertBusinessInputToHistory(context, "Banks");
        Cursor cursor = new BusinessCursorAdapter(context, null).runQueryOnBackgroundThread("");
        // With no term, only history is listed: the two searches inserted above and nothing
        // bundled.
        assertEquals(2, names(cursor).size());
    }

    @Test
    public void locationSuggestionsOfferCurrentLocationAndBundledPlaces() {
        Cursor cursor = new LocationCursorAdapter(context, null).runQueryOnBackgroundThread("Pas");
        // Current Location is listed ahead of the bundled place that matches the term.
        assertEquals(Arrays.asList("Current Location", "Pasadena, CA"), names(cursor));
    }

    @Test
    public void unknownPlaceGivesOnlyCurrentLocation() {
        Cursor cursor = new LocationCursorAdapter(context, null).runQueryOnBackgroundThread("Atlantis");
        // Current Location stays in the list even when no bundled place matches.
        assertEquals(Arrays.asList("Current Location"), names(cursor));
    }
}
