package com.pelnonix.android.ypmobile.mystuff;

import android.net.Uri;

public class MyStuffColum extends DATAColum {
	public static final Uri CONTENT_URI_HISTORY = Uri
			.parse("content://"+MyStuffProvider.AUTHORITY+"/"+MyStuffProvider.HISTORY_TABLE_NAME);
	public static final Uri CONTENT_URI_FAVORITE_BIZ = Uri
			.parse("content://"+MyStuffProvider.AUTHORITY+"/"+MyStuffProvider.FAVORITE_BIZ_TABLE_NAME);
	public static final Uri CONTENT_URI_FAVORITE_EVT = Uri
			.parse("content://"+MyStuffProvider.AUTHORITY+"/"+MyStuffProvider.FAVORITE_EVT_TABLE_NAME);
	public static final Uri CONTENT_URI_FAVORITE_COUPON = Uri
			.parse("content://"+MyStuffProvider.AUTHORITY+"/"+MyStuffProvider.FAVORITE_COUPON_TABLE_NAME);

	/**
	 * getType returns this for the history list URI, and the item type below for a history URI
	 * that ends in a data_id.
	 */
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.yellowpages.list";
	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.yellowpages.items";
}
