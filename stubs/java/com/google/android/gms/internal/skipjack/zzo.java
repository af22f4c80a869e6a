// Stand-in for the error and impression reporter of the AdSense for Search native SDK (not served
// here): both are only logged, nothing is sent.
package com.google.android.gms.internal.skipjack;

import android.util.Log;

final class zzo {
    private final String zza;

    zzo(String publisherId, String settingsId, zzt requestQueue) {
        this.zza = publisherId + "/" + settingsId;
    }

    final void zza(Throwable error) {
        Log.e("AdSense for Search", zza + ": " + error);
    }

    final void zzb(String impressionUrl, String adId) {
        Log.d("AdSense for Search", zza + ": impression " + adId);
    }
}
