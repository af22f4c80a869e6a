/*
 * Explicit intent that starts MyBookAddActivity; each setter stores one extra under a fixed key
 * (category, question, backSuggestions, pageName, couponSearch), and the setters may be called in
 * any order before the intent is sent.
 */
package com.pelnonix.android.ypmobile.intent;

import android.content.Context;
import android.content.Intent;

import com.pelnonix.android.ypmobile.data.FavoriteCategory;
import com.pelnonix.android.ypmobile.data.MyBookQuestion;
import com.pelnonix.android.ypmobile.mystuff.mybook.MyBookAddActivity;

public class MyBookAddIntent extends Intent {
    public MyBookAddIntent(Context context) {
        super(context, MyBookAddActivity.class);
    }

    public void setCategory(FavoriteCategory category) {
        putExtra("category", category);
    }

    public void setQuestion(MyBookQuestion question) {
        putExtra("question", question);
    }

    /**
     * Method name and key differ: the value lands under "backSuggestions".
     */
    public void setBackHasSuggestions(boolean hasSuggestions) {
        putExtra("backSuggestions", hasSuggestions);
    }

    public void setLoggingPageName(String pageName) {
        putExtra("pageName", pageName);
    }

    public void setCouponSearch(boolean couponSearch) {
        putExtra("couponSearch", couponSearch);
    }
}
