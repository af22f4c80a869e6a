/*
 * Configures an intent for FCBusinessesActivity through three optional setters that store a
 * collection id, a title and a back-to-home flag under fixed keys. Calling a setter again
 * overwrites its earlier value.
 */
package com.pelnonix.android.ypmobile.intent;

import android.content.Context;
import android.content.Intent;

import com.pelnonix.android.ypmobile.FCBusinessesActivity;

public class FCBusinessesIntent extends Intent {
    public FCBusinessesIntent(Context packageContext) {
        super(packageContext, FCBusinessesActivity.class);
    }

    public void setUniqueCollectionId(String uniqueId) {
        putExtra("uniqueId", uniqueId);
    }

    public void setTitle(String title) {
        putExtra("title", title);
    }

    public void setBackStartsHomePage(boolean backHome) {
        putExtra("backHome", backHome);
    }
}
