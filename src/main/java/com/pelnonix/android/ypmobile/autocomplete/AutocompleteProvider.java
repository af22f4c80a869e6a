package com.pelnonix.android.ypmobile.autocomplete;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Read-only provider over the bundled AutocompleteDB. It serves three whole-table URIs with no
 * per-row form. Insert, update and delete always throw.
 */
public class AutocompleteProvider extends ContentProvider {
    private AutocompleteDB m_db;

    /**
     * UriMatcher codes. Each one maps one path under AUTHORITY to one table.
     */
    private static final byte BUSINESS_SEARCH = 0;
    private static final byte EVENT_SEARCH = 1;
    private static final byte LOCATION_SEARCH = 2;

    /**
     * Used both by the matcher and by every CONTENT_URI below, so the two stay in step.
     */
    public static String AUTHORITY = "com.pelnonix.android.ypmobile.autocomplete.AutocompleteProvider";

    private static final String BUSINESS_TABLE = "businesses";
    private static final String EVENT_TABLE = "events";
    private static final String LOCATION_TABLE = "locations";

    private static final UriMatcher s_matcher = __buildUriMatcher();

    @Override
    public boolean onCreate() {
        // After a fresh copy the helper is closed and replaced. Later queries then open the copied
        // file through a helper that never held the handle opened inside createDB.
        m_db = new AutocompleteDB(getContext());
        boolean created = m_db.createDB();
        if (created) {
            m_db.close();
            m_db = new AutocompleteDB(getContext());
        }
        // m_db is assigned just above, so this is always true.
        return m_db != null;
    }

    /**
     * Basic URI matcher.
     */
    private static UriMatcher __buildUriMatcher() {
        UriMatcher uriMatcher =  new UriMatcher(UriMatcher.NO_MATCH);

        // URI for all businesses
        uriMatcher.addURI(AUTHORITY, BUSINESS_TABLE, BUSINESS_SEARCH);
        // URI for all events
        uriMatcher.addURI(AUTHORITY, EVENT_TABLE, EVENT_SEARCH);
        // URI for all locations
        uriMatcher.addURI(AUTHORITY, LOCATION_TABLE, LOCATION_SEARCH);

        return uriMatcher;
    }

    @Override
    public String getType(Uri uri) {
        String type = null;

        // There is no default case. An unknown URI makes getType return null, while query throws
        // for the same URI.
        switch(s_matcher.match(uri)) {
        case BUSINESS_SEARCH:
            type = Businesses.CONTENT_TYPE;
            break;
        case EVENT_SEARCH:
            type = Events.CONTENT_TYPE;
            break;
        case LOCATION_SEARCH:
            type = Locations.CONTENT_TYPE;
            break;
        }

        return type;
    }

    @Override
    public Cursor query(Uri uri, String[] projections, String selection,
            String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = m_db.getReadableDatabase();
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();

        switch (s_matcher.match(uri)) {
        case BUSINESS_SEARCH:
            builder.setTables(BUSINESS_TABLE);
            break;
        case EVENT_SEARCH:
            builder.setTables(EVENT_TABLE);
            break;
        case LOCATION_SEARCH:
            builder.setTables(LOCATION_TABLE);
            break;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // The caller's projection, selection, args and sort order pass through unchanged, with no
        // grouping. Rows come only from the table named by the URI.
        Cursor cursor = builder.query(db, projections, selection, selectionArgs, null, null, sortOrder);

        return cursor;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Do not perform any deletes on the autocomplete DB
        throw new UnsupportedOperationException();
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Do not perform an inserts on the autocomplete DB
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        // Do not perform any updates on the autocomplete DB
        throw new UnsupportedOperationException();
    }

    /**
     * Names for the bundled business table. All three tables share the same directory and item
     * MIME types, so a type alone does not tell them apart.
     */
    public static final class Businesses implements BaseColumns {
        /** The content URI for this table */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + BUSINESS_TABLE);
        /** The mime type of a directory of items */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.google.note";
        /** The mime type of a single item */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.google.note";

        /** Business name column */
        public static final String NAME = "name";

        private Businesses() {}
    }

    public static final class Events implements BaseColumns {
        /** The content URI for this table */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + EVENT_TABLE);
        /** The mime type of a directory of items */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.google.note";
        /** The mime type of a single item */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.google.note";

        /** Event name column */
        public static final String NAME = "name";

        private Events() {}
    }

    /**
     * AutocompleteDB also names city and state columns, which have no constants here.
     */
    public static final class Locations implements BaseColumns {
        /** The content URI for this table */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + LOCATION_TABLE);
        /** The mime type of a directory of items */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.google.note";
        /** The mime type of a single item */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.google.note";

        /** Location name column */
        public static final String NAME = "name";
        /** Latitude column */
        public static final String LAT = "lat";
        /** Longitude column */
        public static final String LON = "lon";
        /** Zip column */
        public static final String ZIP = "zip";

        private Locations() {}
    }
}
