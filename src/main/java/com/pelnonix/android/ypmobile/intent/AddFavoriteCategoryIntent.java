/*
 * Intent that opens AddFavoriteCategoryActivity, optionally carrying a FavoriteCategory.
 */
package com.pelnonix.android.ypmobile.intent;

import android.content.Context;
import android.content.Intent;

import com.pelnonix.android.ypmobile.AddFavoriteCategoryActivity;
import com.pelnonix.android.ypmobile.data.FavoriteCategory;

public final class AddFavoriteCategoryIntent extends Intent
{
	public AddFavoriteCategoryIntent(Context context)
	{
		super(context, AddFavoriteCategoryActivity.class);
	}
	
	public final void setCategory(FavoriteCategory category)
	{
		// Stored under "category"; calling this again replaces the earlier value.
		putExtra("category", category);
	}
}
