/*
 * Explicit intent that starts SocialCollectionShareActivity; setMyBookCategory attaches a
 * FavoriteCategory under the "mybook" key, the same key MyBookCustomizeIntent uses.
 */
package com.pelnonix.android.ypmobile.intent;

import android.content.Context;
import android.content.Intent;

import com.pelnonix.android.ypmobile.data.FavoriteCategory;
import com.pelnonix.android.ypmobile.mystuff.mybook.SocialCollectionShareActivity;

public class SocialCollectionShareIntent extends Intent {

	public SocialCollectionShareIntent(Context context) {
		super(context, SocialCollectionShareActivity.class);
	}
	
	public void setMyBookCategory(FavoriteCategory category) {
		putExtra("mybook", category);
	}
}
