/*
 * Runs once on the signal manager's executor to build the zzj client and store it in the manager
 * through zzae.zze.
 */
package com.google.android.gms.internal.skipjack;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;

final class zzab implements Runnable {
    final Context zza;
    final zzae zzb;

    zzab(zzae signalManager, Context context) {
        this.zzb = signalManager;
        this.zza = context;
    }

    @Override
    public final void run() {
        try {
            zzae.zze(this.zzb, new zzj("afsn-sdk-android-4.0.1", this.zza, false));
        } catch (GooglePlayServicesNotAvailableException e) {
            String error = String.valueOf(e);
            Log.e("AdSense for Search", new StringBuilder(error.length() + 41).append("AFSNative requires Google Play Services: ").append(error).toString());
        }
    }
}
