/*
 * Explicit intent that starts AddMyBookCategoryActivity; setCategory attaches a FavoriteCategory
 * under the "category" key, so it has to be called before the intent is sent.
 */
package com.pelnonix.android.ypmobile.intent;

import android.content.Context;
import android.content.Intent;

import com.pelnonix.android.ypmobile.AddMyBookCategoryActivity;
import com.pelnonix.android.ypmobile.data.FavoriteCategory;

public class AddMyBookCategoryIntent extends Intent {
    public AddMyBookCategoryIntent(Context context) {
        super(context, AddMyBookCategoryActivity.class);
    }
    
    public void setCategory(FavoriteCategory category) {
        putExtra("category", category);
    }
}
