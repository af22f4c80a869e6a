// Stand-in for the ad request task of the AdSense for Search native SDK (not served here). It
// carries the request's parameters; there is no ad server here, so its URL is empty and the
// request ends in error 1.
package com.google.android.gms.internal.skipjack;

import android.content.Context;

import com.google.android.gms.ads.afsn.search.SearchAdOptions;
import com.google.android.gms.ads.afsn.search.SearchAdRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

final class zzr extends zzx {
    private final zzq zza;
    private final String zze;

    zzr(zzt queue, zzq controller, SearchAdOptions options, SearchAdRequest request,
        String publisherId, String settingsId, String token, Context context) {
        super(queue);
        this.zza = controller;
        this.zze = token;
        zzg("client", publisherId);
        zzg("styleId", settingsId);
        zzg("q", request.getQuery());
        zzg("hl", request.getHostLanguage());
        zzg("channel", options.getChannel());
        zzg("num", Integer.toString(options.getNumAdsRequested()));
        zzg("adtest", options.getAdtest() ? "on" : "off");
    }

    @Override
    protected final String zza() {
        return "";
    }

    @Override
    public final void zzb(int errorType, String errorDesc) {
        zza.zzk(errorType, errorDesc, zze, this);
    }

    @Override
    public final void zzc(String body) {
        try {
            JSONArray ads = new JSONArray(body);
            List<zzl> items = new ArrayList<>();
            for (int i = 0; i < ads.length(); i++) {
                items.add(new zzl(ads.getJSONObject(i)));
            }
            zza.zzl(items, zze, this, items.size());
        } catch (JSONException e) {
            zzb(3, e.toString());
        }
    }

    @Override
    protected final int zzd() {
        return 0;
    }
}
