// Stand-in for the old Optimizely Android SDK's key-value storage (not served here), kept in
// SharedPreferences.
package com.optimizely.Core;

import android.content.SharedPreferences;

/**
 * Wraps one SharedPreferences; each write is its own edit, saved with apply().
 */
public class OptimizelyStorage {
    private final SharedPreferences prefs;

    OptimizelyStorage(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public String getString(String key) {
        return prefs.getString(key, null);
    }

    public String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public void remove(String key) {
        prefs.edit().remove(key).apply();
    }
}
