/*
 * Explicit intent that starts MyBookEditDefaultCategoryActivity; setCategory puts a
 * FavoriteCategory under the "category" key for the started activity to read back.
 */
package com.pelnonix.android.ypmobile.intent;

import android.content.Context;
import android.content.Intent;

import com.pelnonix.android.ypmobile.data.FavoriteCategory;
import com.pelnonix.android.ypmobile.mystuff.mybook.MyBookEditDefaultCategoryActivity;

public class MyBookEditDefaultCategoryIntent extends Intent {
    public MyBookEditDefaultCategoryIntent(Context context) {
        super(context, MyBookEditDefaultCategoryActivity.class);
    }

    public void setCategory(FavoriteCategory category) {
        putExtra("category", category);
    }
}
