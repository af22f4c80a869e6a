/*
 * Explicit intent that starts AddQuickSearchActivity from the given context, carrying no extras
 * and no flags.
 */
package com.pelnonix.android.ypmobile.intent;

import android.content.Context;
import android.content.Intent;

import com.pelnonix.android.ypmobile.AddQuickSearchActivity;

public class AddQuickSearchIntent extends Intent {
    public AddQuickSearchIntent(Context context) {
        super(context, AddQuickSearchActivity.class);
    }
}
