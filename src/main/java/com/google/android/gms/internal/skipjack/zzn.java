/*
 * Binds search ad items to reusable ad views and creates new views. zzc builds a zzaa from the
 * stored context and listener. zza and zzb then fill a given view by casting it to zzaa, so
 * callers must pass a view that zzc created.
 */
package com.google.android.gms.internal.skipjack;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.afsn.AdListener;
import com.google.android.gms.ads.afsn.SearchAdController;
import com.google.android.gms.ads.afsn.search.SearchAdOptions;

public final class zzn {
    private final Context zzb;
    private final zzo zza;
    private final AdListener zzc;

    public zzn(Context context, SearchAdOptions searchAdOptions, 
        zzo tracker, zzae signalCollector, 
        zzt requestManager, AdListener listener) {
        this.zzb = context;
        this.zza = tracker;
        this.zzc = listener;
    }

    /**
     * A null view returns null. A null item clears the view with three nulls and reports nothing.
     * Otherwise the item's zza is shown and its zzb and zzc go to the tracker.
     */
    public final View zza(View view, zzl adItem, String firstValue, String secondValue) {
        if (view != null) {
            zzaa adWebView = (zzaa) view;
            if (adItem == null) {
                adWebView.zzd(null, null, null);
                return adWebView;
            }
            adWebView.zzd(adItem.zza, firstValue, secondValue);
            zza.zzb(adItem.zzb, adItem.zzc);
            return adWebView;
        }
        return null;
    }

    /**
     * Works like zza but loads through zze with the completion handler; when the item is null, the
     * clearing path never calls the handler.
     */
    public final View zzb(View view, zzl adItem, String firstValue, String secondValue, SearchAdController.AdViewCompletionHandler completionHandler) {
        if (view != null) {
            zzaa adWebView = (zzaa) view;
            if (adItem == null) {
                adWebView.zzd(null, null, null);
                return adWebView;
            }
            adWebView.zze(adItem.zza, firstValue, secondValue, completionHandler);
            zza.zzb(adItem.zzb, adItem.zzc);
            return adWebView;
        }
        return null;
    }

    public final ViewGroup zzc() {
        return new zzaa(zzb, zzc);
    }
}
