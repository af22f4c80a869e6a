/*
 * zzae.zzf queues this task on the manager's single thread, and each run passes its one request on
 * through the queue's zzc.
 */
package com.google.android.gms.internal.skipjack;

import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * Adds the advertising ID and the adshield signals to a request, then hands the request on.
 */
final class zzac implements Runnable {
    final zzae zzc;
    final zzr zza;
    final zzt zzb;

    zzac(zzae signalManager, zzr request, zzt requestQueue) {
        this.zzc = signalManager;
        this.zza = request;
        this.zzb = requestQueue;
    }

    @Override
    public final void run() {
        String advertisingId = "";
        try {
            advertisingId = zzak.zza(AdvertisingIdClient.getAdvertisingIdInfo(zzae.zza(this.zzc)).getId());
            // Blocks until the start-up task has stored the client, so the client is not read
            // before it is set.
            zzae.zzd(this.zzc).get();
            String signal = zzae.zzb(this.zzc).zza(zzae.zza(this.zzc), null);
            this.zza.zzg(zzae.zzb(this.zzc).zzb(), signal);
        } catch (Exception e) {
            String error = String.valueOf(e);
            Log.d("AdSense for Search", new StringBuilder(error.length() + 45).append("Error adding adshield signals to ad request: ").append(error).toString());
        }
        // These two lines follow the try, so an exception at any step still sends the request on.
        // If the ID lookup itself failed, rdid is the empty string.
        this.zza.zzg("rdid", advertisingId);
        this.zzb.zzc(this.zza);
    }
}
