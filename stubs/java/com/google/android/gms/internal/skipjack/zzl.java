// Stand-in for the loaded-ad item of the AdSense for Search native SDK (not served here).
package com.google.android.gms.internal.skipjack;

import org.json.JSONObject;

final class zzl {
    final JSONObject zza;
    final String zzb;
    final String zzc;

    zzl(JSONObject ad) {
        this.zza = ad;
        this.zzb = ad.optString("impression_url");
        this.zzc = ad.optString("id");
    }
}
