/*
 * Serves four SQLite tables through content URIs: a history table and three favorites tables, all
 * with the same schema of _id, a unique data_id text key and a JSON text column. One UriMatcher
 * maps each URI to a list code or an item code, where an item URI is a table name followed by one
 * data_id segment. Query and delete accept all eight codes, insert accepts only list URIs, and
 * update and getType accept only the history URIs. Each write notifies observers of its URI, and
 * each query cursor watches the queried URI so that it sees those changes.
 */
package com.pelnonix.android.ypmobile.mystuff;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;

public class MyStuffProvider extends ContentProvider {
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "mystuffdb";
	
	/**
	 * Every content URI in MyStuffColum and every matcher pattern below is built from this
	 * authority.
	 */
	public static final String AUTHORITY = "com.pelnonix.android.ypmobile.mystuff.MyStuffProvider";
	private static final String TAG = "com.pelnonix.android.ypmobile.mystuff.MyStuffProvider";
	
	public static final String HISTORY_TABLE_NAME = "mystuffhistory";
	public static final String FAVORITE_BIZ_TABLE_NAME = "mystufffavbiz";
	public static final String FAVORITE_EVT_TABLE_NAME = "mystufffavevt";
	public static final String FAVORITE_COUPON_TABLE_NAME = "mystufffavcoupon";
	
	/**
	 * These are the match codes returned by s_UriMatcher: each odd value is a list URI, and the
	 * even value after it is the item URI for the same table.
	 */
	private static final int HISTORYLIST = 1;
	private static final int HISTORY_ITEM = 2;
	private static final int FAVORITE_BIZ_LIST = 3;
	private static final int FAVORITE_BIZ_ITEM = 4;
	private static final int FAVORITE_EVT_LIST = 5;
	private static final int FAVORITE_EVT_ITEM = 6;
	private static final int FAVORITE_COUPON_LIST = 7;
	private static final int FAVORITE_COUPON_ITEM = 8;
	/**
	 * With NO_MATCH, match() returns -1 for an unknown URI, which reaches each switch's default
	 * case or the insert guard and throws IllegalArgumentException.
	 */
	private static final UriMatcher s_UriMatcher = new UriMatcher(
			UriMatcher.NO_MATCH);
	
	
	static {
		s_UriMatcher.addURI(AUTHORITY, HISTORY_TABLE_NAME, HISTORYLIST);
		s_UriMatcher.addURI(AUTHORITY, HISTORY_TABLE_NAME + "/*", HISTORY_ITEM);
		s_UriMatcher.addURI(AUTHORITY, FAVORITE_BIZ_TABLE_NAME, FAVORITE_BIZ_LIST);
		s_UriMatcher.addURI(AUTHORITY, FAVORITE_BIZ_TABLE_NAME + "/*", FAVORITE_BIZ_ITEM);
		s_UriMatcher.addURI(AUTHORITY, FAVORITE_EVT_TABLE_NAME, FAVORITE_EVT_LIST);
		s_UriMatcher.addURI(AUTHORITY, FAVORITE_EVT_TABLE_NAME + "/*", FAVORITE_EVT_ITEM);
		s_UriMatcher.addURI(AUTHORITY, FAVORITE_COUPON_TABLE_NAME, FAVORITE_COUPON_LIST);
		s_UriMatcher.addURI(AUTHORITY, FAVORITE_COUPON_TABLE_NAME + "/*", FAVORITE_COUPON_ITEM);
	}

	public static final String BIZ_PRE = "biz";
	public static final String EVT_PRE = "evt";
	public static final String COUPON_PRE = "coupon";
	
	
	/**
	 * This is the projection map for every query, so a null projection selects exactly these three
	 * columns.
	 */
	private static HashMap<String, String> s_ProjectionMap;
	
	static {
		s_ProjectionMap = new HashMap<String, String>();
		s_ProjectionMap.put(MyStuffColum._ID, MyStuffColum._ID);
		s_ProjectionMap.put(MyStuffColum.DATA_ID, MyStuffColum.DATA_ID);
		s_ProjectionMap.put(MyStuffColum.BUSINESS_JSON,
				MyStuffColum.BUSINESS_JSON);
	}

	/**
	 * Assigned in onCreate, so every CRUD method depends on the provider having been created
	 * first; the database file itself opens on the first getWritableDatabase call.
	 */
	private DatabaseHelper m_OpenHelper;

	@Override
	public boolean onCreate() {
		m_OpenHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

		// List codes read the whole table, and item codes add a data_id condition that
		// SQLiteQueryBuilder ANDs with any selection the caller gives.
		switch (s_UriMatcher.match(uri)) {
		case HISTORYLIST:
			qb.setTables(HISTORY_TABLE_NAME);
			qb.setProjectionMap(s_ProjectionMap);
			break;
		case HISTORY_ITEM:
			qb.setTables(HISTORY_TABLE_NAME);
			qb.setProjectionMap(s_ProjectionMap);
			// Segment 0 is the table name and segment 1 is the data_id, so .../mystuffhistory/abc
			// yields abc and the restriction data_id='abc'; the escaping keeps an id that contains
			// a quote a single string literal.
			String itemID = uri.getPathSegments().get(1);
			qb.appendWhere(MyStuffColum.DATA_ID + "=");
			qb.appendWhereEscapeString(itemID);
			break;
		case FAVORITE_BIZ_LIST:
			qb.setTables(FAVORITE_BIZ_TABLE_NAME);
			qb.setProjectionMap(s_ProjectionMap);
			break;
		case FAVORITE_BIZ_ITEM:
			qb.setTables(FAVORITE_BIZ_TABLE_NAME);
			qb.setProjectionMap(s_ProjectionMap);
			String favBizItemID = uri.getPathSegments().get(1);
			qb.appendWhere(MyStuffColum.DATA_ID + "=");
			qb.appendWhereEscapeString(favBizItemID);
			break;
		case FAVORITE_EVT_LIST:
			qb.setTables(FAVORITE_EVT_TABLE_NAME);
			qb.setProjectionMap(s_ProjectionMap);
			break;
		case FAVORITE_EVT_ITEM:
			qb.setTables(FAVORITE_EVT_TABLE_NAME);
			qb.setProjectionMap(s_ProjectionMap);
			String favEvtItemID = uri.getPathSegments().get(1);
			qb.appendWhere(MyStuffColum.DATA_ID + "=");
			qb.appendWhereEscapeString(favEvtItemID);
			break;
		case FAVORITE_COUPON_LIST:
			qb.setTables(FAVORITE_COUPON_TABLE_NAME);
			qb.setProjectionMap(s_ProjectionMap);
			break;
		case FAVORITE_COUPON_ITEM:
			qb.setTables(FAVORITE_COUPON_TABLE_NAME);
			qb.setProjectionMap(s_ProjectionMap);
			String favCouponItemID = uri.getPathSegments().get(1);
			qb.appendWhere(MyStuffColum.DATA_ID + "=");
			qb.appendWhereEscapeString(favCouponItemID);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}		

		// If no sort order is specified use the default
		String orderBy;
		// TextUtils.isEmpty treats null and "" alike, so both fall back to _id DESC.
		if (TextUtils.isEmpty(sortOrder)) {
			orderBy = MyStuffColum.DEFAULT_SORT_ORDER;
		} else {
			orderBy = sortOrder;
		}

		// Get the database and run the query
		SQLiteDatabase db = m_OpenHelper.getWritableDatabase();
		// No GROUP BY or HAVING is passed, and selectionArgs bind only to ? placeholders in the
		// caller's selection, because the item restriction is inlined as a literal.
		Cursor c = qb.query(db, projection, selection, selectionArgs, null,
				null, orderBy);

		// Tell the cursor what uri to watch, so it knows when its source data
		// changes
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {

		SQLiteDatabase db = m_OpenHelper.getWritableDatabase();
		int count;
		// An item delete removes at most one row, because data_id is UNIQUE in every table.
		switch (s_UriMatcher.match(uri)) {
		case HISTORYLIST:
			// A null where clause deletes every row in the table.
			count = db.delete(HISTORY_TABLE_NAME, where, whereArgs);
			break;
		case HISTORY_ITEM:
			String itemID = uri.getPathSegments().get(1);
			// The filter becomes data_id='abc' and, when the caller passes a clause such as x=?,
			// also ' AND (x=?)'; the parentheses stop an OR in the caller's clause from bypassing
			// the data_id test, and whereArgs bind to its placeholders.
			count = db.delete(HISTORY_TABLE_NAME,
					MyStuffColum.DATA_ID + "=" + DatabaseUtils.sqlEscapeString(itemID)
							+ (!TextUtils.isEmpty(where) ? " AND (" + where
									+ ')' : ""), whereArgs);
			break;
		case FAVORITE_BIZ_LIST:
			count = db.delete(FAVORITE_BIZ_TABLE_NAME, where, whereArgs);
			break;
		case FAVORITE_BIZ_ITEM:
			String favBizItemID = uri.getPathSegments().get(1);
			count = db.delete(FAVORITE_BIZ_TABLE_NAME,
					MyStuffColum.DATA_ID + "=" + DatabaseUtils.sqlEscapeString(favBizItemID)
							+ (!TextUtils.isEmpty(where) ? " AND (" + where
									+ ')' : ""), whereArgs);
			break;
		case FAVORITE_EVT_LIST:
			count = db.delete(FAVORITE_EVT_TABLE_NAME, where, whereArgs);
			break;
		case FAVORITE_EVT_ITEM:
			String favEvtItemID = uri.getPathSegments().get(1);
			count = db.delete(FAVORITE_EVT_TABLE_NAME,
					MyStuffColum.DATA_ID + "=" + DatabaseUtils.sqlEscapeString(favEvtItemID)
							+ (!TextUtils.isEmpty(where) ? " AND (" + where
									+ ')' : ""), whereArgs);
			break;
		case FAVORITE_COUPON_LIST:
			count = db.delete(FAVORITE_COUPON_TABLE_NAME, where, whereArgs);
			break;
		case FAVORITE_COUPON_ITEM:
			String favCouponItemID = uri.getPathSegments().get(1);
			count = db.delete(FAVORITE_COUPON_TABLE_NAME,
					MyStuffColum.DATA_ID + "=" + DatabaseUtils.sqlEscapeString(favCouponItemID)
							+ (!TextUtils.isEmpty(where) ? " AND (" + where
									+ ')' : ""), whereArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// Observers of the exact URI passed in are notified even when count is zero.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		
		// Only list URIs accept inserts, so an item URI or unknown URI throws before any value is
		// checked.
		if(( s_UriMatcher.match(uri) != HISTORYLIST ) 
			&& ( s_UriMatcher.match(uri) != FAVORITE_BIZ_LIST )
			&& ( s_UriMatcher.match(uri) != FAVORITE_EVT_LIST )
			&& ( s_UriMatcher.match(uri) != FAVORITE_COUPON_LIST )){
			
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		
		if (initialValues == null) {
			throw new IllegalArgumentException("can not insert empty values");
		}
		// The ContentValues copy constructor gives the checks and the insert their own object
		// instead of the caller's.
		ContentValues values = new ContentValues(initialValues);

		// Both keys must be present, and containsKey is also true for a key that was put with a
		// null value.
		if (values.containsKey(MyStuffColum.DATA_ID) == false) {
			throw new IllegalArgumentException("no DATA_ID in value");
		}

		if (values.containsKey(MyStuffColum.BUSINESS_JSON) == false) {
			throw new IllegalArgumentException("no Business JSON in value");
		}
		
		SQLiteDatabase db = m_OpenHelper.getWritableDatabase();
		long rowId;
		
		switch (s_UriMatcher.match(uri)) {
		case HISTORYLIST:
			// SQLiteDatabase.insert returns -1 rather than throwing when the row is rejected, for
			// example a second row with an existing data_id under its UNIQUE constraint, so a
			// duplicate ends at the SQLException below.
			rowId = db.insert(HISTORY_TABLE_NAME, null, values);
			if (rowId != -1) {
				// The returned URI ends in the new row's data_id, as the item URIs match it, and
				// observers of that URI are notified.
				Uri histuri = MyStuffColum.CONTENT_URI_HISTORY.buildUpon()
						.appendPath(values.getAsString(MyStuffColum.DATA_ID)).build();
				getContext().getContentResolver().notifyChange(histuri, null);
				return histuri;
			}
			break;
		case FAVORITE_BIZ_LIST:
			rowId = db.insert(FAVORITE_BIZ_TABLE_NAME, null, values);
			if (rowId != -1) {
				Uri favuri = MyStuffColum.CONTENT_URI_FAVORITE_BIZ.buildUpon()
						.appendPath(values.getAsString(MyStuffColum.DATA_ID)).build();
				getContext().getContentResolver().notifyChange(favuri, null);
				return favuri;
			}
			break;
		case FAVORITE_EVT_LIST:
			rowId = db.insert(FAVORITE_EVT_TABLE_NAME, null, values);
			if (rowId != -1) {
				Uri favuri = MyStuffColum.CONTENT_URI_FAVORITE_EVT.buildUpon()
						.appendPath(values.getAsString(MyStuffColum.DATA_ID)).build();
				getContext().getContentResolver().notifyChange(favuri, null);
				return favuri;
			}
			break;
		case FAVORITE_COUPON_LIST:
			rowId = db.insert(FAVORITE_COUPON_TABLE_NAME, null, values);
			if (rowId != -1) {
				Uri favuri = MyStuffColum.CONTENT_URI_FAVORITE_COUPON.buildUpon()
						.appendPath(values.getAsString(MyStuffColum.DATA_ID)).build();
				getContext().getContentResolver().notifyChange(favuri, null);
				return favuri;
			}
			break;
		default:
			break;
		}
		

		// This line is reached only after a failed insert, because the guard above has already
		// rejected every other match code.
		throw new SQLException("Failed to insert row into " + uri);
	}
	
	@Override
	public int update(Uri uri, ContentValues values, String whereClause,
			String[] whereArgs) {

		SQLiteDatabase db = m_OpenHelper.getWritableDatabase();
		int count;
		// Only the history table can be updated; favorite URIs of either form throw
		// IllegalArgumentException here.
		switch (s_UriMatcher.match(uri)) {
		case HISTORYLIST:
			count = db.update(HISTORY_TABLE_NAME, values, whereClause, whereArgs);
			break;
		case HISTORY_ITEM:
			String dataID = uri.getPathSegments().get(1);
			// Uses the same filter as the item delete: data_id='<segment>' ANDed with the caller's
			// clause in parentheses, so at most one row changes.
			count = db.update(HISTORY_TABLE_NAME, values,
					MyStuffColum.DATA_ID + "=" + DatabaseUtils.sqlEscapeString(dataID)
							+ (!TextUtils.isEmpty(whereClause) ? " AND (" + whereClause
									+ ')' : ""), whereArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// Observers of the given URI are notified even if no row matched.
		getContext().getContentResolver().notifyChange(uri, null);

		return count;
	}
	
	@Override
	public String getType(Uri uri) {
		String ret;
		// Only history URIs have a type; list or item URIs of the favorites tables throw
		// IllegalArgumentException.
		switch (s_UriMatcher.match(uri)) {
		case HISTORYLIST:
			ret = MyStuffColum.CONTENT_TYPE;
			break;
		case HISTORY_ITEM:
			ret = MyStuffColum.CONTENT_ITEM_TYPE;
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return ret;
	}
	
	/**
	 * Opens the mystuffdb file; SQLiteOpenHelper calls onCreate when the file has no schema yet
	 * and onUpgrade when its stored version is below DATABASE_VERSION.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// In each table, _id is an INTEGER PRIMARY KEY, so SQLite assigns it when an insert
			// leaves it out, and data_id is UNIQUE, so an item appears at most once per table.
			db.execSQL("CREATE TABLE "
					+ HISTORY_TABLE_NAME + " ("
					+ android.provider.BaseColumns._ID
					+ " INTEGER PRIMARY KEY,"
					+ MyStuffColum.DATA_ID + " TEXT UNIQUE,"
					+ MyStuffColum.BUSINESS_JSON
					+ " TEXT"
					+");");
			
			// The favorites tables use IF NOT EXISTS because onUpgrade calls onCreate without
			// dropping them, and a plain CREATE TABLE would fail on a table that already exists.
			db.execSQL("CREATE TABLE IF NOT EXISTS "
					+ FAVORITE_BIZ_TABLE_NAME + " ("
					+ android.provider.BaseColumns._ID
					+ " INTEGER PRIMARY KEY,"
					+ MyStuffColum.DATA_ID + " TEXT UNIQUE,"
					+ MyStuffColum.BUSINESS_JSON
					+ " TEXT"
					+");");
			
			db.execSQL("CREATE TABLE IF NOT EXISTS "
					+ FAVORITE_EVT_TABLE_NAME + " ("
					+ android.provider.BaseColumns._ID
					+ " INTEGER PRIMARY KEY,"
					+ MyStuffColum.DATA_ID + " TEXT UNIQUE,"
					+ MyStuffColum.BUSINESS_JSON
					+ " TEXT"
					+");");
			
			db.execSQL("CREATE TABLE IF NOT EXISTS "
					+ FAVORITE_COUPON_TABLE_NAME + " ("
					+ android.provider.BaseColumns._ID
					+ " INTEGER PRIMARY KEY,"
					+ MyStuffColum.DATA_ID + " TEXT UNIQUE,"
					+ MyStuffColum.BUSINESS_JSON
					+ " TEXT"
					+");");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
					+ newVersion + ", which will destroy the old history; favorites are kept");
			// Only history is dropped and rebuilt empty, so the three favorites tables and their
			// rows remain after the upgrade.
			db.execSQL("DROP TABLE IF EXISTS " + HISTORY_TABLE_NAME );
			onCreate(db);
		}
	}
	
}
