/*
 * Stores user ratings and excluded businesses in a local SQLite database and serves them through
 * content URIs. A static UriMatcher maps the ratings and exclude paths, with or without a numeric
 * row id, to four codes. Each operation switches on that code and throws IllegalArgumentException
 * for any other URI. Query, delete and update pick the table by code and, for an id URI, restrict
 * the statement to that row, while insert accepts only the collection URIs. DatabaseHelper creates
 * both tables on first open and recreates them, discarding all data, when the version changes.
 */
package com.pelnonix.android.ypmobile.instant_rating;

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
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;

/**
 * @exclude
 */
public class InstantRatingProvider extends ContentProvider
{

    public static final String AUTHORITY = "com.pelnonix.android.ypmobile.instant_rating.InstantRatingProvider";

    @Override
    public boolean onCreate()
    {
        // Only creates the helper; the database file is opened or created on the first
        // getReadableDatabase or getWritableDatabase call.
        m_OpenHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        
        // Choose the projection and adjust the "where" clause based on URI pattern-matching.
        String orderBy = null;
        switch (s_UriMatcher.match(uri))
        {
            case RATINGS:
            case RATING_ID:
                // The projection map names the columns callers may request from this table, each
                // mapped to itself.
                qb.setProjectionMap(s_RatingProjectionMap);
                qb.setTables(RATINGS_TABLE_NAME);
            	
                // A caller's sort order replaces the default rather than adding to it.
                if (TextUtils.isEmpty(sortOrder))
	            {
	                orderBy = InstantRating.DEFAULT_SORT_ORDER;
	            }
                else
                {
                	orderBy = sortOrder;
                }

                // If the URI pattern matches a single record, adds the record's ID to the
                // WHERE clause
                if (s_UriMatcher.match(uri) == RATING_ID)
                {
                    // Path segment 1 is the row id. The # pattern in the matcher accepts only
                    // digits, so the value is numeric before it is joined into the WHERE clause.
                    // Example: .../ratings/7 adds _id=7.
                    qb.appendWhere(InstantRating._ID + "=" + uri.getPathSegments().get(1));
                }
                break;
                
            case EXCLUDES:
            case EXCLUDE_ID:
                qb.setProjectionMap(s_ExcludeProjectionMap);
                qb.setTables(EXCLUDE_TABLE_NAME);
            	
                if (TextUtils.isEmpty(sortOrder))
	            {
	                orderBy = InstantRating.ExcludedBusiness.DEFAULT_SORT_ORDER;
	            }
                else
                {
                	orderBy = sortOrder;
                }

                // If the URI pattern matches a single record, adds the record's ID to the
                // WHERE clause
                if (s_UriMatcher.match(uri) == EXCLUDE_ID)
                {
                    // The exclude table's _ID column has the same name as InstantRating._ID, since
                    // both come from BaseColumns.
                    qb.appendWhere(InstantRating._ID + "=" + uri.getPathSegments().get(1));
                }
                break;
                
            default:
                // If the URI doesn't match any of the known patterns, throw an exception.
                throw new IllegalArgumentException("Unknown URI " + uri);
        }


        SQLiteDatabase db = m_OpenHelper.getReadableDatabase();

        // No grouping or having; orderBy is always set by the switch above.
        Cursor c = qb.query(db, projection, selection, selectionArgs,
                            null, null, orderBy);

        // Tells the Cursor what URI to watch, so it knows when its source data changes
        c.setNotificationUri(getContext().getContentResolver(), uri);
        // The cursor was registered on the queried URI, so a notifyChange from the write methods
        // on that URI, or on a row URI beneath it, tells its observers the data changed.
        return c;
    }

    @Override
    public String getType(Uri uri)
    {
        String ret = null;
        // Collection URIs report their table's dir MIME type, and id URIs report its item type.
        switch (s_UriMatcher.match(uri))
        {
            case RATINGS: // get all ratings items
            	ret = InstantRating.CONTENT_TYPE;
                break;
            case RATING_ID:
            	ret = InstantRating.CONTENT_ITEM_TYPE;
                break;
            case EXCLUDES:
            	ret = InstantRating.ExcludedBusiness.CONTENT_TYPE;
            	break;
            case EXCLUDE_ID:
            	ret = InstantRating.ExcludedBusiness.CONTENT_ITEM_TYPE;
            	break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        
       return ret;
    }

    /**
     * Returns the number of rows removed. Delete and update notify observers of the given URI,
     * as insert does for the new row.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
    	int count = 0;
    	String rowId;
    	SQLiteDatabase db = m_OpenHelper.getWritableDatabase();

        switch (s_UriMatcher.match(uri))
        {
        	case RATINGS:
        		// With a null selection, every row of the table is deleted.
        		count = db.delete(RATINGS_TABLE_NAME, selection, selectionArgs);
                break;
            case RATING_ID:
            	rowId = uri.getPathSegments().get(1);
                // The row id is ANDed with the caller's selection, which is wrapped in parentheses
                // so an OR inside it cannot widen the match. Example: ratings/5 with selection
                // user_rating<3 gives _id=5 AND (user_rating<3).
                count = db.delete(RATINGS_TABLE_NAME, InstantRating._ID + "=" + rowId
                        + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
                break;
            case EXCLUDES:
        		count = db.delete(EXCLUDE_TABLE_NAME, selection, selectionArgs);
                break;
            case EXCLUDE_ID:
            	rowId = uri.getPathSegments().get(1);
                count = db.delete(EXCLUDE_TABLE_NAME, InstantRating._ID + "=" + rowId
                        + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        
        // Observers are notified even when no row was removed.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues)
    {
        // Null values are rejected before the URI is checked. Id URIs fall to the default branch,
        // because rows can only be added to a collection.
        if (initialValues == null)
        {
            throw new IllegalArgumentException("can not insert empty values");
        }
    	
    	Uri result;
    	long rowId;
    	long now;
        switch (s_UriMatcher.match(uri))
        {
            case RATINGS: {
                // Copies the caller's values, so the date defaults added below do not change the
                // object passed in.
                ContentValues values = new ContentValues(initialValues);
                
                // Make sure that the fields are all set
                now = Long.valueOf(System.currentTimeMillis());
                // LISTING_ID, BUSINESS_JSON and USER_RATING are required; when absent, the created
                // and modified times default to the same current time in milliseconds.
                if (!values.containsKey(InstantRating.LISTING_ID))
                {
                	throw new IllegalArgumentException("no LISTING_ID in value");
                }
                if (!values.containsKey(InstantRating.BUSINESS_JSON))
                {
                	throw new IllegalArgumentException("no Business JSON in value");
                }
                if (!values.containsKey(InstantRating.USER_RATING))
                {
                	throw new IllegalArgumentException("no user rating");
                }
                if (!values.containsKey(InstantRating.CREATED_DATE))
                {
                    values.put(InstantRating.CREATED_DATE, now);
                }

                if (!values.containsKey(InstantRating.MODIFIED_DATE))
                {
                    values.put(InstantRating.MODIFIED_DATE, now);
                }

                SQLiteDatabase db = m_OpenHelper.getWritableDatabase();
                
                // LISTING_ID is UNIQUE, so inserting a listing that already has a row fails.
                // insert reports that as -1, which becomes an SQLException below, and the existing
                // rating is not replaced.
                rowId = db.insert(RATINGS_TABLE_NAME, null, values);
                
                // If the insert succeeded, the rowId exists
                if (rowId != -1)
                {
                    // Observers are notified on the new row's URI, built from the returned row id.
                    result = ContentUris.withAppendedId(InstantRating.CONTENT_URI, rowId);
                    getContext().getContentResolver().notifyChange(result, null);
                    break;
                }
                throw new SQLException("Failed to insert row into " + uri);
            }
            
            case EXCLUDES: {
                ContentValues values = new ContentValues(initialValues);
                
                // Make sure that the fields are all set
                now = Long.valueOf(System.currentTimeMillis());
                // Only BUSINESS_ID is required; the exclusion time defaults to the current time in
                // milliseconds.
                if (!values.containsKey(InstantRating.ExcludedBusiness.BUSINESS_ID))
                {
                	throw new IllegalArgumentException("no LISTING_ID in value");
                }
                if (!values.containsKey(InstantRating.ExcludedBusiness.EXCLUDED_DATE))
                {
                    values.put(InstantRating.ExcludedBusiness.EXCLUDED_DATE, now);
                }

                SQLiteDatabase db = m_OpenHelper.getWritableDatabase();
                // replace removes any row with the same UNIQUE BUSINESS_ID before inserting, so
                // excluding a business again succeeds with a new row and a refreshed date instead
                // of failing.
                rowId = db.replace(EXCLUDE_TABLE_NAME, null, values);

                // If the insert succeeded, the rowId exists
                if (rowId != -1)
                {
                    result = ContentUris.withAppendedId(InstantRating.ExcludedBusiness.CONTENT_URI, rowId);
                    getContext().getContentResolver().notifyChange(result, null);
                    break;
                }
                throw new SQLException("Failed to insert row into " + uri);
            }
            
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
    	int count = 0;
    	String rowId;
    	SQLiteDatabase db = m_OpenHelper.getWritableDatabase();

        switch (s_UriMatcher.match(uri))
        {
        	case RATINGS:
        		// Rows are scoped the same way as in delete. The values are written as given, so
        		// MODIFIED_DATE changes only if the caller supplies it.
        		count = db.update(RATINGS_TABLE_NAME, values, selection, selectionArgs);
                break;
            case RATING_ID:
            	rowId = uri.getPathSegments().get(1);
                count = db.update(RATINGS_TABLE_NAME, values, InstantRating._ID + "=" + rowId
                                  + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
                break;
            case EXCLUDES:
        		count = db.update(EXCLUDE_TABLE_NAME, values, selection, selectionArgs);
                break;
            case EXCLUDE_ID:
            	rowId = uri.getPathSegments().get(1);
                count = db.update(EXCLUDE_TABLE_NAME, values, InstantRating._ID + "=" + rowId
        				  + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
            	break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * This mapping is used by the SQLiteQueryBuilder when querying the ratings table.
     * These columns are the ones returned.
     */
    private static HashMap<String, String> s_RatingProjectionMap;
    
    /**
     * The columns the query builder accepts for the exclude table, each mapped to itself.
     */
    private static HashMap<String, String> s_ExcludeProjectionMap;
    
    private static final String TAG = "com.pelnonix.android.ypmobile.instant_rating.InstantRatingProvider";
    private static final String RATINGS_TABLE_NAME = "ratings";
    private static final String EXCLUDE_TABLE_NAME = "exclude";
    
    /**
     * Codes returned by s_UriMatcher, on which each method switches.
     */
    private static final int RATINGS = 1;
    private static final int RATING_ID = 2;
    private static final int EXCLUDES = 3;
    private static final int EXCLUDE_ID = 4;

    private static final UriMatcher s_UriMatcher;

    /**
     * This class helps open, create, and upgrade the database file.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper
    {

        DatabaseHelper(Context context)
        {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
        	// _ID is INTEGER PRIMARY KEY, so SQLite assigns it when absent; LISTING_ID is UNIQUE,
        	// which allows one row per listing.
        	db.execSQL("CREATE TABLE " + RATINGS_TABLE_NAME + " ("
                    + InstantRating._ID + " INTEGER PRIMARY KEY,"
                    + InstantRating.LISTING_ID + " TEXT UNIQUE,"
                    + InstantRating.BUSINESS_JSON + " TEXT,"
                    + InstantRating.USER_RATING + " REAL,"
                    + InstantRating.CREATED_DATE + " INTEGER,"
                    + InstantRating.MODIFIED_DATE + " INTEGER"
                    + ");");
        	
        	// BUSINESS_ID is UNIQUE, and the replace in insert relies on that to overwrite an
        	// earlier exclusion.
        	db.execSQL("CREATE TABLE " + EXCLUDE_TABLE_NAME + " ("
                    + InstantRating.ExcludedBusiness._ID + " INTEGER PRIMARY KEY,"
                    + InstantRating.ExcludedBusiness.BUSINESS_ID + " TEXT UNIQUE,"
                    + InstantRating.ExcludedBusiness.EXCLUDED_DATE + " INTEGER"
                    + ");");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                  + newVersion + ", which will destroy all old data");
            // Both tables are dropped and recreated, so any version change discards every stored
            // rating and exclusion.
            db.execSQL("DROP TABLE IF EXISTS " + RATINGS_TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + EXCLUDE_TABLE_NAME);
            onCreate(db);
        }
    }

    private static final String DATABASE_NAME = "instant_rating.db";
    /**
     * Raising this number makes the helper call onUpgrade on the next open, which empties both
     * tables.
     */
    private static final int DATABASE_VERSION = 1;
    private DatabaseHelper m_OpenHelper;
    
    static {
        // With NO_MATCH, unregistered URIs return -1, which reaches the default branches.
        s_UriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        s_UriMatcher.addURI(AUTHORITY, "ratings", RATINGS);
        // # matches a segment of digits only, so ratings/abc matches no code.
        s_UriMatcher.addURI(AUTHORITY, "ratings/#", RATING_ID);
        s_UriMatcher.addURI(AUTHORITY, "exclude", EXCLUDES);
        s_UriMatcher.addURI(AUTHORITY, "exclude/#", EXCLUDE_ID);

        s_RatingProjectionMap = new HashMap<String, String>();
        s_RatingProjectionMap.put(InstantRating._ID, InstantRating._ID);
        s_RatingProjectionMap.put(InstantRating.LISTING_ID, InstantRating.LISTING_ID);
        s_RatingProjectionMap.put(InstantRating.BUSINESS_JSON, InstantRating.BUSINESS_JSON);
        s_RatingProjectionMap.put(InstantRating.USER_RATING, InstantRating.USER_RATING);
        s_RatingProjectionMap.put(InstantRating.CREATED_DATE, InstantRating.CREATED_DATE);
        s_RatingProjectionMap.put(InstantRating.MODIFIED_DATE, InstantRating.MODIFIED_DATE);

        s_ExcludeProjectionMap = new HashMap<String, String>();
        s_ExcludeProjectionMap.put(InstantRating.ExcludedBusiness._ID, InstantRating.ExcludedBusiness._ID);
        s_ExcludeProjectionMap.put(InstantRating.ExcludedBusiness.BUSINESS_ID, InstantRating.ExcludedBusiness.BUSINESS_ID);
        s_ExcludeProjectionMap.put(InstantRating.ExcludedBusiness.EXCLUDED_DATE, InstantRating.ExcludedBusiness.EXCLUDED_DATE);
    }
}
