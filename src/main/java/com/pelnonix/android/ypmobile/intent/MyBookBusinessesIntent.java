/*
 * Explicit intent that starts MyBookBusinessesActivity; setCategory stores the FavoriteCategory
 * under "category" and setHasMyBookParent stores a boolean under "hasMyBookParent", both before
 * the intent is sent.
 */
package com.pelnonix.android.ypmobile.intent;

import android.content.Context;
import android.content.Intent;

import com.pelnonix.android.ypmobile.data.FavoriteCategory;
import com.pelnonix.android.ypmobile.mystuff.mybook.MyBookBusinessesActivity;

public class MyBookBusinessesIntent extends Intent {
    public MyBookBusinessesIntent(Context context) {
        super(context, MyBookBusinessesActivity.class);
    }
    
    public void setCategory(FavoriteCategory category) {
        putExtra("category", category);
    }

    public void setHasMyBookParent(boolean hasMyBookParent) {
        putExtra("hasMyBookParent", hasMyBookParent);
    }
}
