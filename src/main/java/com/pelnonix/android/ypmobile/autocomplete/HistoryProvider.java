/*
 * Stores the user's past business, event and location entries in a local SQLite database and
 * exposes them through content URIs. The nested HistoryDB creates three tables on first open and
 * seeds the location table with one Current Location row. A UriMatcher maps each table's
 * collection path, and that path with a numeric id, to a code; query, delete and update switch on
 * that code to choose the table and, for id paths, add an _id condition. insert accepts only
 * collection paths, checks required columns, stamps a modified time in seconds when none is given
 * and returns the new row's URI. Each write that completes notifies observers so cursors from
 * query can refresh.
 */
package com.pelnonix.android.ypmobile.autocomplete;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

public class HistoryProvider extends ContentProvider {
    /**
     * Host part of every content URI below and of every pattern in the matcher, so the two agree.
     */
    public static String AUTHORITY = "com.pelnonix.android.ypmobile.autocomplete.HistoryProvider";

    private static final String BUSINESS_TABLE_NAME = "businesses";
    private static final String EVENT_TABLE_NAME = "events";
    /**
     * The table name is singular, while the URI path for locations is "locations"; the matcher and
     * Locations.CONTENT_URI add the s.
     */
    private static final String LOCATION_TABLE_NAME = "location";
    /**
     * Matcher codes: even values are whole-table paths, and odd values are the same table with a
     * numeric id.
     */
    private static final short BUSINESSES = 0;
    private static final short BUSINESSES_ID = 1;
    private static final short EVENTS = 2;
    private static final short EVENTS_ID = 3;
    private static final short LOCATIONS = 4;
    private static final short LOCATIONS_ID = 5;

    /**
     * AUTHORITY is not a compile-time constant, so this field must stay after it in the source;
     * otherwise the matcher would be built while AUTHORITY is still null.
     */
    private static final UriMatcher s_uriMatcher = __buildUriMatcher();
    /**
     * Opened lazily: the helper creates or opens history.db on the first getReadableDatabase or
     * getWritableDatabase call.
     */
    private HistoryDB m_db;

    /**
     * The Businesses table columns
     */
    public static final class Businesses implements BaseColumns {
        /** The content URI for this table */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + BUSINESS_TABLE_NAME);
        /** The mime type of a directory of items */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.google.note";
        /** The mime type of a single item */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.google.note";

        /** Business name column */
        public static final String NAME = "name";
        /**
         * Seconds since the epoch, written by insert when the caller gives none.
         */
        public static final String MODIFIED_DATE = "modified";

        /**
         * Same ordering query uses for businesses through its own literal; query does not read
         * this constant.
         */
        public static final String DEFAULT_SORT_ORDER = MODIFIED_DATE + " DESC";

        private Businesses() {}
    }

    /**
     * The Events table columns
     */
    public static final class Events implements BaseColumns {
        /** The content URI for this table */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + EVENT_TABLE_NAME);
        /** The mime type of a directory of items */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.google.note";
        /** The mime type of a single item */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.google.note";

        /** Event name column */
        public static final String NAME = "name";
        public static final String MODIFIED_DATE = "modified";

        public static final String DEFAULT_SORT_ORDER = MODIFIED_DATE + " DESC";

        private Events() {}
    }

    /**
     * The Locations table columns
     */
    public static final class Locations implements BaseColumns {
        /** The content URI for this table */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/locations");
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
        /**
         * Lower values sort first under DEFAULT_SORT_ORDER, and the seeded Current Location row
         * has 0. insert neither requires nor sets it.
         */
        public static final String PRIORITY = "priority";
        public static final String MODIFIED_DATE = "modified";

        /**
         * Example: rows with priorities 0 and 1 list the 0 row first, and rows with equal priority
         * are ordered by name.
         */
        public static final String DEFAULT_SORT_ORDER = PRIORITY + " ASC, " + NAME + " ASC";

        private Locations() {}
    }

    @Override
    public boolean onCreate() {
        // Only constructs the helper; no file is touched until the first query or write.
        m_db = new HistoryDB(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        String type = null;
        // An unknown URI throws IllegalArgumentException instead of returning null.
        switch (s_uriMatcher.match(uri)) {
            case BUSINESSES:
                type = Businesses.CONTENT_TYPE;
                break;
            case BUSINESSES_ID:
                type = Businesses.CONTENT_ITEM_TYPE;
                break;
            case EVENTS:
                type = Events.CONTENT_TYPE;
                break;
            case EVENTS_ID:
                type = Events.CONTENT_ITEM_TYPE;
                break;
            case LOCATIONS:
                type = Locations.CONTENT_TYPE;
                break;
            case LOCATIONS_ID:
                type = Locations.CONTENT_ITEM_TYPE;
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return type;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        // On first use this call creates history.db and runs HistoryDB.onCreate.
        SQLiteDatabase db = m_db.getReadableDatabase();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        String where = selection;
        String orderBy;
        switch (s_uriMatcher.match(uri)) {
            case BUSINESSES:
                orderBy = "modified DESC";
                qb.setTables(BUSINESS_TABLE_NAME);
                break;
            case BUSINESSES_ID:
                orderBy = "modified DESC";
                qb.setTables(BUSINESS_TABLE_NAME);
                where =  "_id=" +  uri.getPathSegments().get(1);
                break;
            case EVENTS:
                orderBy = "modified DESC";
                qb.setTables(EVENT_TABLE_NAME);
                break;
            case EVENTS_ID:
                orderBy = "modified DESC";
                qb.setTables(EVENT_TABLE_NAME);
                where = "_id=" + uri.getPathSegments().get(1);
                break;
            case LOCATIONS:
                // Locations order by priority then name, not by recency.
                orderBy = Locations.DEFAULT_SORT_ORDER;
                qb.setTables(LOCATION_TABLE_NAME);
                break;
            case LOCATIONS_ID:
                orderBy = Locations.DEFAULT_SORT_ORDER;
                qb.setTables(LOCATION_TABLE_NAME);
                where = "_id=" + uri.getPathSegments().get(1);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // If no sort order specified, use the default
        String orderClause;
        // TextUtils.isEmpty treats both null and "" as no sort order given.
        if (TextUtils.isEmpty(sortOrder)) {
            orderClause = orderBy;
        } else {
            orderClause = sortOrder;
        }

        // Run the query
        Cursor cursor = qb.query(db, projection, where, selectionArgs, null, null, orderClause);
        // Register the contexts ContentResolver to be notified if
        // the cursor result set changes
        cursor.setNotificationUri(getContext().getContentResolver(), uri);

        // Return the result cursor
        return cursor;
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        SQLiteDatabase db = m_db.getWritableDatabase();
        int count;
        String whereClause;
        String tableName;
        switch (s_uriMatcher.match(uri)) {
            case BUSINESSES:
                tableName = BUSINESS_TABLE_NAME;
                // On a collection path a null where deletes every row of the table, as
                // SQLiteDatabase.delete does.
                whereClause = where;
                break;
            case BUSINESSES_ID:
                tableName = BUSINESS_TABLE_NAME;
                String businessId =  uri.getPathSegments().get(1);
                // The caller's where is wrapped in parentheses so an OR inside it cannot widen the
                // id test: id 7 with where "name=?" gives _id=7 AND (name=?).
                whereClause = Businesses._ID + "=" + businessId
                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
                break;
            case EVENTS:
                tableName = EVENT_TABLE_NAME;
                whereClause = where;
                break;
            case EVENTS_ID:
                tableName = EVENT_TABLE_NAME;
                String eventId =  uri.getPathSegments().get(1);
                whereClause = Events._ID + "=" + eventId
                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
                break;
            case LOCATIONS:
                tableName = LOCATION_TABLE_NAME;
                whereClause = where;
                break;
            case LOCATIONS_ID:
                tableName = LOCATION_TABLE_NAME;
                String locationId = uri.getPathSegments().get(1);
                whereClause = Locations._ID + "=" + locationId
                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Observers are notified with the URI as given, even when count is 0.
        count = db.delete(tableName, whereClause, whereArgs);
        // Notify the context's ContentResolver if the cursor result
        // set has been affected
        getContext().getContentResolver().notifyChange(uri, null);
        // Return the number of rows deleted
        return count;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        SQLiteDatabase db = m_db.getWritableDatabase();
        long rowId;

        // Aliasing the incoming row data;
        ContentValues values;
        if (initialValues != null) {
            // The copy keeps the defaults added below out of the caller's ContentValues.
            values = new ContentValues(initialValues);
        } else {
            // A null argument still reaches the checks below, which then throw for the missing
            // name.
            values = new ContentValues();
        }

        // Get the current system time in seconds and use
        // it as the default for the modified date
        Long now = Long.valueOf(System.currentTimeMillis()) / 1000;

        String tableName;
        String nullColumnHack;
        Uri rowUri;
        // Only collection paths are accepted; an id path such as businesses/7 falls to default and
        // throws.
        switch (s_uriMatcher.match(uri)) {
            case BUSINESSES:
                tableName = BUSINESS_TABLE_NAME;
                // nullColumnHack names the column SQLite sets to NULL when values are empty. The
                // required-name check means values are never empty here.
                nullColumnHack = Businesses.NAME;
                rowUri = Businesses.CONTENT_URI;
                if (!values.containsKey(Businesses.NAME)) {
                    throw new IllegalArgumentException("Business name required");
                }
                // Filled with now in whole seconds; integer division turns 5250 ms into 5.
                if (!values.containsKey(Businesses.MODIFIED_DATE)) {
                    values.put(Businesses.MODIFIED_DATE, now);
                }
                break;
            case EVENTS:
                tableName = EVENT_TABLE_NAME;
                nullColumnHack = Events.NAME;
                rowUri = Events.CONTENT_URI;
                if (!values.containsKey(Events.NAME)) {
                    throw new IllegalArgumentException("Event name required");
                }
                if (!values.containsKey(Events.MODIFIED_DATE)) {
                    values.put(Events.MODIFIED_DATE, now);
                }
                break;
            case LOCATIONS:
                tableName = LOCATION_TABLE_NAME;
                nullColumnHack = Locations.NAME;
                rowUri = Locations.CONTENT_URI;
                // Locations need name, lat, lon and zip; priority is optional.
                if (!values.containsKey(Locations.NAME)) {
                    throw new IllegalArgumentException("Location name required");
                }
                if (!values.containsKey(Locations.LAT)) {
                    throw new IllegalArgumentException("Location latitude required");
                }
                if (!values.containsKey(Locations.LON)) {
                    throw new IllegalArgumentException("Location longitude required");
                }
                if (!values.containsKey(Locations.ZIP)) {
                    throw new IllegalArgumentException("Location zip required");
                }
                if (!values.containsKey(Locations.MODIFIED_DATE)) {
                    values.put(Locations.MODIFIED_DATE, now);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // SQLiteDatabase.insert returns -1 on failure. A positive id is appended to the table URI,
        // for example .../businesses/12.
        rowId = db.insert(tableName, nullColumnHack, values);
        if (rowId > 0) {
            Uri noteUri = ContentUris.withAppendedId(rowUri, rowId);
            // Notifies with the new row's URI rather than the collection URI passed in.
            getContext().getContentResolver().notifyChange(noteUri, null);
            return noteUri;
        }

        // If the insert didn't succeed, then the rowId is <= 0, so throw an exception
        throw new SQLException("Failed to insert row into " + uri);
    }

    @Override
    public int update(Uri uri, ContentValues values, String where,
            String[] whereArgs) {
        // Get the database. Open it for writing
        SQLiteDatabase db = m_db.getWritableDatabase();
        int count;
        String tableName;
        // Collection paths keep the caller's where as is, while id paths combine it with the _id
        // test in parentheses, as delete does.
        String whereClause = where;

        switch (s_uriMatcher.match(uri)) {
            case BUSINESSES:
                tableName = BUSINESS_TABLE_NAME;
                break;
            case BUSINESSES_ID:
                tableName = BUSINESS_TABLE_NAME;
                String businessId = uri.getPathSegments().get(1);
                // Sets the selection to be the row's id
                whereClause = Businesses._ID + "=" + businessId
                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
                break;
            case EVENTS:
                tableName = EVENT_TABLE_NAME;
                break;
            case EVENTS_ID:
                tableName = EVENT_TABLE_NAME;
                String eventId = uri.getPathSegments().get(1);
                // Sets the selection to be the row's id
                whereClause = Events._ID + "=" + eventId
                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
                break;
            case LOCATIONS:
                tableName = LOCATION_TABLE_NAME;
                break;
            case LOCATIONS_ID:
                tableName = LOCATION_TABLE_NAME;
                String locationId = uri.getPathSegments().get(1);
                // Sets the selection to be the row's id
                whereClause = Locations._ID + "=" + locationId
                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Returns the number of rows changed, and observers are notified with the given URI
        // regardless.
        count = db.update(tableName, values, whereClause, whereArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * Basic history provider db helpers
     *
     */
    private static final class HistoryDB extends SQLiteOpenHelper {
        /** The database name */
        private static final String DB_NAME = "history.db";
        /**
         * onCreate runs only when history.db does not yet exist. Raising this calls onUpgrade,
         * which is empty, so existing tables keep their schema.
         */
        private static final short DB_VERSION = 3;

        public HistoryDB(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }


        @Override
        public void onCreate(SQLiteDatabase db) {
            // create tables
            db.execSQL("CREATE TABLE "+ BUSINESS_TABLE_NAME + " (" + Businesses._ID
                    + " INTEGER PRIMARY KEY, " + Businesses.NAME + " TEXT, "
                    + Businesses.MODIFIED_DATE + " INTEGER " + ");");
            db.execSQL("CREATE TABLE "+ EVENT_TABLE_NAME + " (" + Events._ID
                    + " INTEGER PRIMARY KEY, " + Events.NAME + " TEXT, "
                    + Events.MODIFIED_DATE + " INTEGER " + ");");
            // Lat, lon and zip are stored as TEXT; priority and modified as INTEGER.
            db.execSQL("CREATE TABLE "+ LOCATION_TABLE_NAME + " (" + Locations._ID
                    + " INTEGER PRIMARY KEY, " + Locations.NAME + " TEXT, "
                    + Locations.LAT + " TEXT, " + Locations.LON + " TEXT, "
                    + Locations.ZIP + " TEXT, " + Locations.PRIORITY + " INTEGER, "
                    + Locations.MODIFIED_DATE + " INTEGER " + ");");

            // Insert current geo-location
            ContentValues locationValues = new ContentValues();
            // The seeded row has no lat, lon or zip, which insert would refuse, so it is written
            // only here.
            locationValues.put(Locations.NAME, "Current Location");
            locationValues.put(Locations.PRIORITY, 0);
            // Long.MAX_VALUE is larger than any seconds value insert writes, so under a
            // modified-descending order this row would stay first.
            locationValues.put(Locations.MODIFIED_DATE, Long.MAX_VALUE);
            db.insert(LOCATION_TABLE_NAME, null, locationValues);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }


    }

    /**
     * Basic URI matcher.
     */
    private static UriMatcher __buildUriMatcher() {
        // NO_MATCH makes match return -1 for any other URI, which every switch sends to its
        // default branch.
        UriMatcher uriMatcher =  new UriMatcher(UriMatcher.NO_MATCH);

        // URI for singular business
        uriMatcher.addURI(AUTHORITY, BUSINESS_TABLE_NAME + "/#", BUSINESSES_ID);
        // URI for all businesses
        uriMatcher.addURI(AUTHORITY, BUSINESS_TABLE_NAME, BUSINESSES);
        // URI for singular event
        uriMatcher.addURI(AUTHORITY, EVENT_TABLE_NAME + "/#", EVENTS_ID);
        // URI for all events
        uriMatcher.addURI(AUTHORITY, EVENT_TABLE_NAME, EVENTS);
        // URI for singular location
        uriMatcher.addURI(AUTHORITY, LOCATION_TABLE_NAME + "s/#", LOCATIONS_ID);
        // URI for all locations
        uriMatcher.addURI(AUTHORITY, LOCATION_TABLE_NAME + "s", LOCATIONS);

        // Id patterns use #, which matches one numeric segment. The location patterns append s to
        // the singular table name so they match Locations.CONTENT_URI.
        return uriMatcher;
    }
}
