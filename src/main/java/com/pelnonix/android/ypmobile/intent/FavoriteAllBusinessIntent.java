/*
 * Intent for FavoriteAllBusinessActivity that carries the selected FavoriteCategory under
 * "category".
 */
package com.pelnonix.android.ypmobile.intent;

import android.content.Context;
import android.content.Intent;

import com.pelnonix.android.ypmobile.data.FavoriteCategory;
import com.pelnonix.android.ypmobile.favorite.FavoriteAllBusinessActivity;

public final class FavoriteAllBusinessIntent extends Intent
{
	public FavoriteAllBusinessIntent(Context context)
	{
		super(context, FavoriteAllBusinessActivity.class);
        // When that activity is already on top, the existing instance receives this intent and no
        // new one is created.
        addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }

	public final void setCategory(FavoriteCategory category)
	{
		putExtra("category", category);
	}
}
