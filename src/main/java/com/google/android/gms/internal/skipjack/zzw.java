/*
 * Watches network state for the request executor. It registers a zzv receiver for connectivity and
 * Wi-Fi state changes, and these are delivered on a dedicated handler thread rather than the main
 * thread.
 */
package com.google.android.gms.internal.skipjack;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;

public final class zzw {
    private final zzs zzc;
    private final ConnectivityManager zza;
    private final zzv zzb;

    private zzw(zzs executor, Context context) {
        // The receiver is registered on the application context, so the long-lived registration
        // does not hold the caller's context.
        context = context.getApplicationContext();
        this.zzc = executor;

        this.zza = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.zzb = new zzv(this);

        HandlerThread thread = new HandlerThread("Broadcast Receiver");
        thread.start();
        Handler handler = new Handler(thread.getLooper());

        IntentFilter bcFilter = new IntentFilter();
        bcFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        bcFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        context.registerReceiver(this.zzb, bcFilter, null, handler);

        // Apply the current connectivity state right away.
        this.zzb.onReceive(null, null);
    }

    /**
     * The zzv receiver is constructed with this watcher; these accessors expose the watcher's
     * connectivity manager and executor within the package.
     */
    static ConnectivityManager zza(zzw watcher) { return watcher.zza; }
    static zzs zzb(zzw watcher) { return watcher.zzc; }

    static void zzc(zzs executor, Context context) {
        new zzw(executor, context);
    }


}
