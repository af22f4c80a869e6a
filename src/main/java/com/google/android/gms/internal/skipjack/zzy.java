/*
 * Ignores the received value and calls onAdViewLoaded on what zzaa.zzb returns for the client's
 * zza, when that result is not null.
 */
package com.google.android.gms.internal.skipjack;

import android.webkit.ValueCallback;

final class zzy implements ValueCallback {
    final zzz zza;

    zzy(zzz client) {
        this.zza = client;
    }

    @Override
    public final void onReceiveValue(Object value) {
        if (zzaa.zzb(this.zza.zza) != null) {
            zzaa.zzb(this.zza.zza).onAdViewLoaded();
        }
    }
}
