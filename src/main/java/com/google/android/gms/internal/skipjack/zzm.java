/*
 * Backs SearchAdController. The constructor checks its arguments, caps the ad count and builds the
 * shared request queue and signal manager, then zza, which takes load calls, and zzd, which makes
 * and fills views. Each public method catches any Throwable, hands it to zzb.zza and returns 0,
 * null or the given view. zzf must come first: it sets the flag that the populate methods check.
 */
package com.google.android.gms.internal.skipjack;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.google.android.gms.ads.afsn.AdListener;
import com.google.android.gms.ads.afsn.SearchAdController;
import com.google.android.gms.ads.afsn.search.SearchAdOptions;
import com.google.android.gms.ads.afsn.search.SearchAdRequest;

import java.util.HashMap;
import java.util.Map;

public final class zzm {
    /**
     * Maps a caller's key to the ad index assigned to it; emptied on every zzf.
     */
    private final Map<String, Integer> zzc = new HashMap<>();
    /**
     * Only zzf sets this, and nothing clears it. The populate methods leave views untouched until
     * it is true.
     */
    private boolean zze = false;
    private zzo zzb;
    final zzq zza;
    private final zzn zzd;

    public zzm(Context context, String publisherId, String settingsId, SearchAdOptions options, AdListener listener) {
        // The checks run in this order, so when both IDs are empty the settings ID error is the
        // one thrown.
        if (TextUtils.isEmpty(settingsId)) {
            throw new IllegalArgumentException("Invalid settings ID.");
        } else if (TextUtils.isEmpty(publisherId)) {
            throw new IllegalArgumentException("Invalid publisher ID.");
        } else if (options == null) {
            throw new IllegalArgumentException("SearchAdOptions must be provided.");
        } else if (options.getNumAdsRequested() < 1) {
            throw new IllegalArgumentException("At least 1 ad must be requested.");
        } else {
            // Zero and negatives are rejected by the check above. The clamp copies through
            // toBuilder, so the caller's options object stays unchanged.
            if (options.getNumAdsRequested() > 20) {
                Log.w("AdSense for Search", "More ads requested than permitted; maximum numAdsRequested is 20");
                SearchAdOptions.Builder toBuilder = options.toBuilder();
                toBuilder.setNumAdsRequested(20);
                options = toBuilder.build();
            }
            zzt requestQueue = zzt.zza(context);
            this.zzb = new zzo(publisherId, settingsId, requestQueue);
            // zzae.zzc returns one instance per process, and both helpers share it.
            zzae signalManager = zzae.zzc(context);
            this.zza = new zzq(requestQueue, publisherId, settingsId, options, signalManager, listener, context);
            this.zzd = new zzn(context, options, this.zzb, signalManager, zzt.zza(context), listener);
        }
    }

    // Looks up the ad for a key, assigning the next free ad index the first time a key is seen.
    private final zzl zzh(String key) {
        try {
            if (TextUtils.isEmpty(key)) {
                return null;
            }
            Integer adIndex = this.zzc.get(key);
            // A key not seen since the last load takes a new index. If zza.zzb() reports -1,
            // nothing is stored, so the same key can try again later. Example: keys "a", "b", "a"
            // call zza.zzb() twice, and the second "a" reuses the stored index.
            if (adIndex == null) {
                adIndex = Integer.valueOf(this.zza.zzb());
                if (adIndex.intValue() == -1) {
                    return null;
                }
                this.zzc.put(key, adIndex);
            }
            return this.zza.zzd(adIndex.intValue());
        } catch (Throwable th) {
            this.zzb.zza(th);
            return null;
        }
    }

    public final int zza() {
        try {
            return this.zza.zza();
        } catch (Throwable th) {
            this.zzb.zza(th);
            // On failure this returns 0, the same as NOT_SELECTED_FOR_EXPERIMENT.
            return 0;
        }
    }

    public final int zzb() {
        try {
            return this.zza.zzc();
        } catch (Throwable th) {
            this.zzb.zza(th);
            return 0;
        }
    }

    public final View zzc() {
        try {
            return this.zzd.zzc();
        } catch (Throwable th) {
            this.zzb.zza(th);
            return null;
        }
    }

    public final View zzd(View view, String key) {
        try {
            if (this.zze) {
                // zzh may give null for an empty or unassignable key, and that null is passed on
                // as it is.
                return this.zzd.zza(view, zzh(key), zzq.zzp(), zzq.zzo());
            }
            Log.e("AdSense for Search", "populateAdView() called before loadAds()");
            return view;
        } catch (Throwable th) {
            this.zzb.zza(th);
            return view;
        }
    }

    public final View zze(View view, String key, SearchAdController.AdViewCompletionHandler adViewCompletionHandler) {
        try {
            if (this.zze) {
                return this.zzd.zzb(view, zzh(key), zzq.zzp(), zzq.zzo(), adViewCompletionHandler);
            }
            Log.e("AdSense for Search", "populateAdView() called before loadAds()");
            return view;
        } catch (Throwable th) {
            this.zzb.zza(th);
            return view;
        }
    }

    public final void zzf(SearchAdRequest searchAdRequest) {
        try {
            // The flag is set before the calls that can throw, so populate calls are allowed even
            // if this load fails.
            this.zze = true;
            // Clearing the map makes every key take a fresh index from the new batch.
            this.zzc.clear();
            this.zza.zzm(searchAdRequest);
        } catch (Throwable th) {
            this.zzb.zza(th);
        }
    }

    public final void zzg() {
        try {
            // Unlike zzf, this keeps the key map, so keys already seen keep their indices.
            this.zza.zzn();
        } catch (Throwable th) {
            this.zzb.zza(th);
        }
    }
}
