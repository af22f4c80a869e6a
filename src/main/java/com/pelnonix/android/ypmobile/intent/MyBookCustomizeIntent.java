/*
 * Explicit intent that starts MyBookCustomizeActivity, carrying the FavoriteCategory set by
 * setCategory.
 */
package com.pelnonix.android.ypmobile.intent;

import android.content.Context;
import android.content.Intent;

import com.pelnonix.android.ypmobile.data.FavoriteCategory;
import com.pelnonix.android.ypmobile.mystuff.mybook.MyBookCustomizeActivity;

public class MyBookCustomizeIntent extends Intent {
    public MyBookCustomizeIntent(Context context) {
        super(context, MyBookCustomizeActivity.class);
    }
    
    public void setCategory(FavoriteCategory category) {
        // The key here is "mybook", not "category" as in the other category intents, so the
        // activity has to read "mybook".
        putExtra("mybook", category);
    }
}
