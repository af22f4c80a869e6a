/*
 * An explicit intent that opens MenuSearchActivity from the given context, with no extras or
 * flags.
 */
package com.pelnonix.android.ypmobile.intent;

import android.content.Context;
import android.content.Intent;

import com.pelnonix.android.ypmobile.MenuSearchActivity;

public class MenuSearchIntent extends Intent {
    public MenuSearchIntent(Context packageContext) {
        super(packageContext, MenuSearchActivity.class);
    }
}
