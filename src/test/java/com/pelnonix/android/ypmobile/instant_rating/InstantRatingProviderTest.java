/*
 * Checks the instant-rating content provider through the application's ContentResolver, addressed
 * by InstantRating.CONTENT_URI and the ExcludedBusiness table's URI. It covers rating order,
 * update through a row Uri, delete by selection, and the created date filled in on insert. It also
 * checks that a second rating for one listing throws SQLException, and that inserting an excluded
 * business twice leaves one row under a new Uri.
 */
package com.pelnonix.android.ypmobile.instant_rating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The local quick ratings, through the provider the manifest declares. */
@RunWith(RobolectricTestRunner.class)
public class InstantRatingProviderTest {
    private ContentResolver resolver;

    @Before
    public void setUp() {
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    /**
     * Inserts a rating with a minimal business JSON and returns the new row's Uri, which can later
     * address that row for an update.
     */
    private Uri rate(String listingId, double rating) {
        ContentValues values = new ContentValues();
        values.put(InstantRating.LISTING_ID, listingId);
        values.put(InstantRating.BUSINESS_JSON, "{\"listingId\":\"" + listingId + "\"}");
        values.put(InstantRating.USER_RATING, rating);
        return resolver.insert(InstantRating.CONTENT_URI, values);
    }

    @Test
    public void ratingsAreKeptHighestFirstAndCanBeChangedAndRemoved() {
        rate("460016", 3);
        Uri second = rate("460017", 5);
        // With no sort order given, the provider's own order applies: the rating of 5 comes before
        // the rating of 3.
        Cursor c = resolver.query(InstantRating.CONTENT_URI, null, null, null, null);
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals("460017", c.getString(c.getColumnIndexOrThrow(InstantRating.LISTING_ID)));
        // CREATED_DATE is never put by rate(), so the provider itself must fill it on insert.
        assertTrue(c.getLong(c.getColumnIndexOrThrow(InstantRating.CREATED_DATE)) > 0);
        c.close();

        ContentValues values = new ContentValues();
        values.put(InstantRating.USER_RATING, 1.0);
        // Updating through the row Uri changes exactly that one row.
        assertEquals(1, resolver.update(second, values, null, null));
        // The selection names the column as listingid and removes only the rating of 3.
        assertEquals(1, resolver.delete(InstantRating.CONTENT_URI, "listingid=?", new String[] {"460016"}));
        c = resolver.query(InstantRating.CONTENT_URI, null, null, null, null);
        c.moveToFirst();
        assertEquals(1, c.getCount());
        // The remaining row is the former 5, now 1.0; a delta of 0 demands an exact match.
        assertEquals(1.0, c.getDouble(c.getColumnIndexOrThrow(InstantRating.USER_RATING)), 0);
        c.close();
    }

    @Test
    public void aListingIsRatedOnceButExcludedAgainReplacesTheOldRow() {
        rate("460016", 4);
        try {
            // A second rating for the same listing is rejected with SQLException rather than
            // replacing the first.
            rate("460016", 2);
            fail();
        } catch (SQLException expected) {
        }
        ContentValues excluded = new ContentValues();
        excluded.put(InstantRating.ExcludedBusiness.BUSINESS_ID, "460016");
        Uri first = resolver.insert(InstantRating.ExcludedBusiness.CONTENT_URI, excluded);
        // The same excluded id inserted twice yields two different Uris, yet a single row remains,
        // so the second insert replaced the first.
        Uri again = resolver.insert(InstantRating.ExcludedBusiness.CONTENT_URI, excluded);
        assertFalse(first.equals(again));
        Cursor c = resolver.query(InstantRating.ExcludedBusiness.CONTENT_URI, null, null, null, null);
        assertEquals(1, c.getCount());
        c.close();
    }
}
