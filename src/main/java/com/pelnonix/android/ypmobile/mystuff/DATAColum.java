/*
 * Column names shared by the provider's four tables, plus a default order that lists the highest
 * _id first, built on the platform's _ID column.
 */
package com.pelnonix.android.ypmobile.mystuff;

import android.provider.BaseColumns;

public class DATAColum implements BaseColumns {
	public static final String DEFAULT_SORT_ORDER = _ID + " DESC";
	public static final String DATA_ID = "data_id";
	public static final String BUSINESS_JSON = "business_json";
	public static final String CREATED_DATE = "created";
	public static final String MODIFIED_DATE = "modified";
	public static final String USER_RATING = "user_rating";
}
