/*
 * Both register and unregister only start a service with a request built by request, so any reply
 * comes back separately. The stored token is whatever setToken was last given, kept in the private
 * preferences file named c2dm.
 */
package com.pelnonix.android.ypmobile.c2dm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.pelnonix.android.ypmobile.R;

/**
 * Cloud-to-device messaging registration: asks the Google services framework for a registration
 * id (delivered to C2DMReceiver as REGISTRATION) or to drop it, and keeps the id the server has
 * accepted.
 */
public class C2DM {

    private static final String PREFERENCES = "c2dm";
    private static final String KEY_TOKEN = "token";
    /**
     * Each request is limited to this package, so only that package's service receives it.
     */
    private static final String GSF_PACKAGE = "com.google.android.gsf";

    public static String getToken(Context context) {
        return preferences(context).getString(KEY_TOKEN, null);
    }

    public static void setToken(Context context, String token) {
        SharedPreferences.Editor editor = preferences(context).edit();
        // Null removes the key, so getToken returns null again.
        if (token == null) {
            editor.remove(KEY_TOKEN);
        } else {
            editor.putString(KEY_TOKEN, token);
        }
        // commit writes synchronously, on the calling thread.
        editor.commit();
    }

    public static void register(Context context) {
        Intent intent = request(context, "com.google.android.c2dm.intent.REGISTER");
        intent.putExtra("sender", context.getString(R.string.C2DM_SENDER));
        context.startService(intent);
    }

    public static void unregister(Context context) {
        context.startService(request(context, "com.google.android.c2dm.intent.UNREGISTER"));
    }

    private static Intent request(Context context, String action) {
        Intent intent = new Intent(action);
        intent.setPackage(GSF_PACKAGE);
        // The app extra is an immutable broadcast PendingIntent over an empty intent, created with
        // request code 0.
        intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
        return intent;
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
