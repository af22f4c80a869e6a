/*
 * Runs one search ad session: it loads pages of ads, buffers them and hands them out by index. zzm
 * starts a query by cancelling in-flight tasks, resetting state and minting a token, then zzq
 * checks the query and executes zzp. zzh builds a zzr for the current page, records it as in
 * flight and passes it to the response handler. Results return through zzl or zzk, which drop any
 * reply whose token no longer matches, so pages from an earlier query never mix in.
 */
package com.google.android.gms.internal.skipjack;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.ads.afsn.AdListener;
import com.google.android.gms.ads.afsn.search.SearchAdOptions;
import com.google.android.gms.ads.afsn.search.SearchAdRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

public final class zzq {
    /**
     * Shared by all instances, so each zzm call yields a distinct token such as SAF0, then SAF1.
     */
    private static final AtomicInteger zzc = new AtomicInteger(0);
    /**
     * Captures the content attribute of a meta tag named js; it is exposed through the static
     * accessors along with the two static strings.
     */
    private static final Pattern zzd = Pattern.compile("<meta +name='js' +content='([^']+)'");
    private static String zzf = null;
    private static String zze = null;
    private final zzt zzg;
    /**
     * Holds ads for the current query in arrival order. zzn is the index zzb hands out next, and
     * zzo is the page number sent as adpage.
     */
    private final ArrayList<zzl> zzm;
    private final String zzl;
    private int zzn;
    private int zzo;
    private String zzp;
    private final String zzk;
    private final zzae zzi;
    private final AdListener zzh;
    private final Context zzj;
    final ArrayList<zzr> zzb;
    final SearchAdOptions zza;
    private int zzr;
    private SearchAdRequest zzq;

    public zzq(zzt requestManager, String clientId, String adUnitId, 
        SearchAdOptions options, zzae responseHandler, 
        AdListener listener, Context context) {

        this.zzm = new ArrayList<zzl>();
        this.zzn = 0;
        this.zzo = 0;
        this.zzp = "";
        this.zzb = new ArrayList<zzr>();
        this.zzr = 0;

        this.zzg = requestManager;
        this.zzl = clientId;
        this.zzk = adUnitId;
        this.zza = options;
        this.zzi = responseHandler;
        this.zzh = listener;
        this.zzj = context;
    }

    static String zze() { return zzf; }
    static String zzf() { return zze; }
    static void zzi(String param) { zzf = param; }
    static void zzj(String param) { zze = param; }
    static Pattern zzg() { return zzd; }
    static void zzh(zzq controller) {
        zzr task = new zzr(controller.zzg, 
            controller, controller.zza, controller.zzq, 
            controller.zzl, controller.zzk, 
            controller.zzp, controller.zzj);
        controller.zzb.add(task);

        task.zzg("adpage", Integer.toString(controller.zzo));
        controller.zzi.zzf(task, 
            controller.zzg);
    }

    public static final String zzo() { return zzf; }
    public static final String zzp() { return zze; }

    private final void zzq() {
        if (TextUtils.isEmpty(zzq.getQuery())) {
            Log.e("AdSense for Search", "Search query cannot be empty; no ads will be loaded.");
            return;
        }

        new zzp().execute(this);
    }

    /**
     * Caps in-flight requests at ten. The page number advances before the load, so the first extra
     * page after zzm's page 1 is page 2.
     */
    private final void zzr() {
        if (zzb.size() < 10) {
            zzo++;
            zzq();
            return; 
        }

        Log.w("AdSense for Search", "Too many ad requests are currently in flight; dropping most recent ad request.");
    }

    final synchronized int zza() {
        return zzr;
    }

    /**
     * Returns the next unconsumed index and advances the cursor, or -1 once every buffered ad has
     * been handed out.
     */
    final synchronized int zzb() {
        int i;
        if (zzn < zzm.size()) {
            i = zzn;
            zzn = i + 1;
        } else {
            i = -1;
        }
        return i;
    }

    final synchronized int zzc() {
        return zzm.size();
    }

    final synchronized zzl zzd(int i) {
        zzl adItem;
        int size = zzm.size();
        if (i > size - 1) {
            adItem = null;
        } else {
            // With prefetch on, requests the next page when fewer than the requested count remain
            // after i. For example, with 10 ads, 5 requested and i = 6, 3 remain, so a page loads.
            if (zza.getPrefetch() && ((size - i) - 1) < zza.getNumAdsRequested()) {
                zzr();
            }
            adItem = zzm.get(i);
        }
        return adItem;
    }

    public final void zzk(int errorCode, String errorMessage, String token, zzr task) {
        Log.e("AdSense for Search", errorMessage);
        synchronized (this) {
            // A mismatch means zzm has since started a new query, so the stale result is dropped
            // and the listener is not told.
            if (!token.equals(zzp)) {
                return;
            }
            zzb.remove(task);
        }

        // The listener runs after the lock is released, so callbacks execute without holding this
        // object's monitor.
        if (zzh != null) {
            zzh.onAdFailedToLoad(errorCode);
        }
    }

    public final void zzl(List<zzl> list, String token, zzr task, int serverAdCount) {
        synchronized (this) {
            if (!token.equals(zzp)) {
                return;
            }
            zzb.remove(task);
            zzm.addAll(list);
            this.zzr = serverAdCount;
        }

        if (zzh != null) {
            zzh.onAdLoaded();
        }
    }

    public final synchronized void zzm(SearchAdRequest searchAdRequest) {

        for (int i = 0; i < zzb.size(); i++) {
            zzg.zzb(zzb.get(i));
        }
        zzb.clear();

        this.zzo = 1;
        this.zzm.clear();
        this.zzn = 0;

        int nextId = zzc.getAndIncrement();
        this.zzp = new StringBuilder(14).append("SAF").append(nextId).toString();

        this.zzq = searchAdRequest;
        zzq();
    }

    public final void zzn() {
        boolean hasError;
        synchronized (this) {
            if (zzq == null) {
                Log.e("AdSense for Search", "loadMoreAds called before loadAds");
                hasError = true;
            } else {
                hasError = false;
            }

            // Refuses while a full page of buffered ads is still unused; this case and a missing
            // request both end in onAdFailedToLoad(1).
            if ((zzm.size() - zzn) >= zza.getNumAdsRequested()) {
                Log.e("AdSense for Search", "loadMoreAds called before using ads previously loaded with loadAds");
            } else if (!hasError) {
                zzr();
                return; // on success
            }
        }

        if (zzh != null) {
            zzh.onAdFailedToLoad(1);
        }
    }
}
