package com.google.android.gms.internal.skipjack;

import android.content.Context;
import android.util.Log;
import android.webkit.WebView;

/**
 * Holds the device's WebView user agent with the SDK version appended, falling back to a fixed
 * user agent until one has been obtained. Exceptions while obtaining it are only logged.
 */
public final class zzaf {
    static String zza;
    private static final Object zzb = new Object();

    public static String zza() {
        String userAgent;
        // Reads and the write in zzb share one lock, so readers on other threads see the latest
        // stored value.
        synchronized (zzb) {
            if (zza != null) {
                userAgent = zza;
            } else {
                userAgent = "Mozilla/5.0 (Linux; Android 4.4.2; Nexus 5 Build/KOT49H) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/32.0.1700.99 Mobile Safari/537.36 afsn-sdk-android-4.0.1";
            }
        }
        return userAgent;
    }

    /**
     * A failure keeps any previously cached value instead of clearing it.
     */
    public static void zzb(Context context) {
        String userAgent;
        try {
            userAgent = new WebView(context).getSettings().getUserAgentString();
        } catch (Exception e) {
            Log.d("AdSense for Search", "Something went wrong trying to obtain the user agent");
            userAgent = null;
        }
        if (userAgent != null) {
            synchronized (zzb) {
                // Capacity 23 covers the space plus the 22 characters of "afsn-sdk-android-4.0.1".
                zza = new StringBuilder(userAgent.length() + 23).append(userAgent).append(" ").append("afsn-sdk-android-4.0.1").toString();
            }
        }
    }
}
