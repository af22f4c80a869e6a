/*
 * Exercises the My Stuff content provider through the application's ContentResolver, so each call
 * goes through the provider's URI matching just as an outside caller's would. Every row pairs a
 * DATA_ID with a business JSON string. save inserts such a row and returns the provider's URI, and
 * json reads BUSINESS_JSON from the first row a URI matches. Single rows are addressed by
 * appending the data id to a table URI; the tests check reads, deletes, in-place history updates,
 * MIME types, duplicate inserts, refused favorite updates, and observer notification.
 */
package com.pelnonix.android.ypmobile.mystuff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** My Stuff's saved items, through the content provider the manifest declares. */
@RunWith(RobolectricTestRunner.class)
public class MyStuffProviderTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Inserts one row into the given table and returns whatever URI the provider reports for it,
     * which the insert test reads back unchanged.
     */
    private Uri save(Uri table, String id, String json) {
        ContentValues values = new ContentValues();
        values.put(MyStuffColum.DATA_ID, id);
        values.put(MyStuffColum.BUSINESS_JSON, json);
        return resolver.insert(table, values);
    }

    /**
     * Projects only BUSINESS_JSON and returns the first row's value, or null when the URI matches
     * no row; try-with-resources closes the cursor on both paths.
     */
    private String json(Uri uri) {
        try (Cursor c = resolver.query(uri, new String[] {MyStuffColum.BUSINESS_JSON}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Test
    public void aSavedFavoriteIsReadAndDeletedByItsDataId() {
        save(MyStuffColum.CONTENT_URI_FAVORITE_BIZ, "460001", "{\"name\":\"Windy City Pizza\"}");
        save(MyStuffColum.CONTENT_URI_FAVORITE_BIZ, "460002", "{\"name\":\"Taqueria El Sol\"}");
        // The item URI is the table URI plus the data id, not a row number.
        Uri item = Uri.withAppendedPath(MyStuffColum.CONTENT_URI_FAVORITE_BIZ, "460002");
        assertEquals("{\"name\":\"Taqueria El Sol\"}", json(item));

        // The delete reports exactly one row, and a count of 1 left in the table shows that only
        // the addressed favorite was removed.
        assertEquals(1, resolver.delete(item, null, null));
        try (Cursor all = resolver.query(MyStuffColum.CONTENT_URI_FAVORITE_BIZ, null, null, null, null)) {
            assertEquals(1, all.getCount());
        }
    }

    @Test
    public void theUriAnInsertReturnsReadsTheSavedRow() {
        // The data id "biz460005" differs in form from the others, and the URI insert returns must
        // still lead back to this row.
        Uri item = save(MyStuffColum.CONTENT_URI_HISTORY, "biz460005", "{\"name\":\"Windy City Pizza\"}");
        assertEquals("{\"name\":\"Windy City Pizza\"}", json(item));
        assertEquals(1, resolver.delete(item, null, null));
    }

    @Test
    public void historyIsUpdatedInPlaceAndHasItsOwnTypes() {
        save(MyStuffColum.CONTENT_URI_HISTORY, "460003", "{}");
        Uri item = Uri.withAppendedPath(MyStuffColum.CONTENT_URI_HISTORY, "460003");
        ContentValues values = new ContentValues();
        values.put(MyStuffColum.BUSINESS_JSON, "{\"viewed\":2}");
        // The update reports one row changed, and the read below shows that the new JSON replaced
        // the old in the same row.
        assertEquals(1, resolver.update(item, values, null, null));
        assertEquals("{\"viewed\":2}", json(item));
        // An item URI reports CONTENT_ITEM_TYPE, while the bare table URI reports CONTENT_TYPE.
        assertEquals(MyStuffColum.CONTENT_ITEM_TYPE, resolver.getType(item));
        assertEquals(MyStuffColum.CONTENT_TYPE, resolver.getType(MyStuffColum.CONTENT_URI_HISTORY));
    }

    @Test
    public void aDataIdIsSavedOnceAndFavoritesAreNotUpdated() {
        save(MyStuffColum.CONTENT_URI_FAVORITE_COUPON, "c1", "{}");
        try {
            // A second insert of data id "c1" must throw, so a data id can appear only once in
            // this table.
            save(MyStuffColum.CONTENT_URI_FAVORITE_COUPON, "c1", "{}");
            fail();
        } catch (SQLException expected) {
            // The message is expected to contain "mystufffavcoupon".
            assertTrue(expected.getMessage().contains("mystufffavcoupon"));
        }
        try {
            // Updating a favorites table throws IllegalArgumentException, even with empty values.
            resolver.update(MyStuffColum.CONTENT_URI_FAVORITE_COUPON, new ContentValues(), null, null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void deletingAFavoriteTellsTheOpenListToReload() {
        save(MyStuffColum.CONTENT_URI_FAVORITE_BIZ, "460004", "{}");
        // The flag is kept in a one-element array so that the anonymous observer can write to it.
        boolean[] changed = new boolean[1];
        // notifyForDescendants is true, so a change on the item URI below this table URI also
        // reaches the observer; the null handler means onChange is called directly rather than
        // posted, so the flag can be checked right after the delete.
        resolver.registerContentObserver(MyStuffColum.CONTENT_URI_FAVORITE_BIZ, true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                changed[0] = true;
            }
        });
        resolver.delete(Uri.withAppendedPath(MyStuffColum.CONTENT_URI_FAVORITE_BIZ, "460004"), null, null);
        assertTrue(changed[0]);
    }
}
