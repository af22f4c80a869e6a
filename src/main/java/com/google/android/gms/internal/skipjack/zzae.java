/*
 * Process-wide signal manager. The first call to zzc builds the single instance, and its
 * constructor submits the client start-up task to a one-thread executor. zzf later queues each
 * request task on that same executor. With one thread the tasks run in submit order, so start-up
 * always runs before any request task.
 */
package com.google.android.gms.internal.skipjack;

import android.content.Context;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class zzae {
    private static zzae zza = null;
    private static final Object zzb = new Object();
    private zzj zzf;
    private final Context zzc;
    private final zzad zze;
    private final Executor zzd = Executors.newSingleThreadExecutor();
    private final Future<?> zzg;

    private zzae(Context context) {
        this.zzc = context;
        this.zze = new zzad();
        this.zzg = ((ExecutorService) this.zzd).submit(new zzab(this, context));
    }

    static Context zza(zzae signalManager) {
        return signalManager.zzc;
    }

    static zzj zzb(zzae signalManager) {
        return signalManager.zzf;
    }

    public static zzae zzc(Context context) {
        zzae instance;
        synchronized (zzb) {
            if (zzae.zza == null) {
                // Only the first caller's application context is kept; contexts passed on later
                // calls are ignored.
                zzae.zza = new zzae(context.getApplicationContext());
            }
            instance = zzae.zza;
        }
        return instance;
    }

    static Future<?> zzd(zzae signalManager) {
        return signalManager.zzg;
    }

    static void zze(zzae signalManager, zzj client) {
        signalManager.zzf = client;
    }

    public final void zzf(zzr request, zzt requestQueue) {
        this.zzd.execute(new zzac(this, request, requestQueue));
    }
}
