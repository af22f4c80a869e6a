/*
 * Defines the column names, content URIs and MIME types that the rating content provider and its
 * callers share, for two tables: the user's ratings of listings and the businesses excluded from
 * rating.
 */
package com.pelnonix.android.ypmobile.instant_rating;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * @exclude
 */
public final class InstantRating implements BaseColumns
{
	
	/**
	 * InstantRatingBar broadcasts this intent action after each rating change, and the two keys
	 * below name its extras: the listing id and the float rating.
	 */
	public static final String ACTION = "com.pelnonix.android.ypmobile.instant_rating.actionRate";
	public static final String BROADCAST_ID = "id";
	public static final String BROADCAST_RATING = "rating";
	
	public static final String LISTING_ID = "listingid";
	public static final String BUSINESS_JSON = "business_json";
	public static final String USER_RATING = "user_rating";
	
	/**
	 * The provider's query applies this when the caller passes no sort order, so the highest
	 * ratings come first.
	 */
	public static final String DEFAULT_SORT_ORDER = "user_rating DESC";
	
	public static final String CREATED_DATE = "created";
	public static final String MODIFIED_DATE = "modified";
	
	public static final Uri CONTENT_URI = Uri.parse("content://" + InstantRatingProvider.AUTHORITY + "/ratings");
	
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.yellowpages.instantrating";
	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.yellowpages.instantrating";
	
	public static final class ExcludedBusiness implements BaseColumns
	{
		
		/**
		 * This column is declared UNIQUE in the exclude table, so inserting an id that is already
		 * there replaces its row.
		 */
		public static final String BUSINESS_ID = "business_id";
		
		public static final String EXCLUDED_DATE = "excluded";
		
		public static final String DEFAULT_SORT_ORDER = "excluded DESC";
		
		public static final Uri CONTENT_URI = Uri.parse("content://" + InstantRatingProvider.AUTHORITY + "/exclude");
		
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.yellowpages.excludedbusiness";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.yellowpages.excludedbusiness";
	}
}
