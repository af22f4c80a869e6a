// Stand-in for the connectivity receiver of the AdSense for Search native SDK (not served here):
// requests wait while the device is offline.
package com.google.android.gms.internal.skipjack;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;

final class zzv extends BroadcastReceiver {
    private final zzw zza;

    zzv(zzw owner) {
        this.zza = owner;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        NetworkInfo info = zzw.zza(zza).getActiveNetworkInfo();
        if (info != null && info.isConnected()) {
            zzw.zzb(zza).zzb();
        } else {
            zzw.zzb(zza).zza();
        }
    }
}
