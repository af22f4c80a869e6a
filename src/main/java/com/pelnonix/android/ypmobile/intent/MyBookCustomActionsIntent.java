/*
 * Intent for MyBookCustomActionActivity carrying a business and two booleans that control whether
 * the organize and notes buttons appear. It sets no launch flags.
 */
package com.pelnonix.android.ypmobile.intent;

import android.content.Context;
import android.content.Intent;

import com.pelnonix.android.ypmobile.data.Business;
import com.pelnonix.android.ypmobile.mybook.MyBookCustomActionActivity;

public class MyBookCustomActionsIntent extends Intent {


    public MyBookCustomActionsIntent(Context context) {
        super(context, MyBookCustomActionActivity.class);

    }

    public void setBusiness(Business business) {
        putExtra("business", business);
    }

    public void showOrganizeButton(boolean show) {
        putExtra("showOrganizeButton", show);
    }

    public void showNotesButton(boolean show) {
        putExtra("showNotesButton", show);
    }

}
