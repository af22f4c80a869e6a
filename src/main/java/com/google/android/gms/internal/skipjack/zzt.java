/*
 * Process-wide holder of the pausable request executor, created once from the application context
 * under a lock. Its priority queue orders tasks by their compareTo.
 */
package com.google.android.gms.internal.skipjack;

import android.content.Context;

import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class zzt {
    private static zzt zzb;
    private static final Object zzc = new Object();
    final zzs zza;

    public zzt(Context context) {
        zza = new zzs(3, 3, 10, TimeUnit.SECONDS, new PriorityBlockingQueue());
        zzw.zzc(zza, context);
        zzaf.zzb(context);
    }


    public static zzt zza(Context context) {
        zzt manager;
        synchronized (zzc) {
            if (zzb == null) {
                Context appContext = context.getApplicationContext();
                zzb = new zzt(appContext);
            }
            manager = zzb;
        }
        return manager;
    }

    /**
     * Removal drops only a queued task; the flag stops a running or retried task at its next check
     * in run.
     */
    public final void zzb(zzx task) {
        zza.remove(task);
        task.zzc = true;
    }

    public final void zzc(zzx task) {
        zza.execute(task);
    }
}
