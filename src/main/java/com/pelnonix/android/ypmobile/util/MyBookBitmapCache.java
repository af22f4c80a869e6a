/*
 * Keeps a bitmap cache that restores its contents at construction from a Base64 string in the app
 * settings, and writes them back only when saveToAppSettings is called.
 */
package com.pelnonix.android.ypmobile.util;

import android.annotation.SuppressLint;
import android.util.Base64;

import com.pelnonix.android.ypmobile.data.Data;

@SuppressLint("ParcelCreator")
public class MyBookBitmapCache extends BitmapCache {

    public MyBookBitmapCache() {
        super(512 * 1024);
        loadFromAppSettings();
    }

    private void loadFromAppSettings() {
        String s = Data.appSettings().myBookBitmapCache().get();
        // A null setting leaves the cache as the superclass built it.
        if (s != null) {
            byte[] marshalled = Base64.decode(s, 0);
            unmarshall(marshalled);
        }
    }

    public void saveToAppSettings() {
        String s = Base64.encodeToString(marshall(), 0);
        Data.appSettings().myBookBitmapCache().set(s);
    }

}
