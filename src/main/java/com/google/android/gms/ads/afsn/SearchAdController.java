package com.google.android.gms.ads.afsn;

import android.content.Context;
import android.view.View;

import com.google.android.gms.ads.afsn.search.SearchAdOptions;
import com.google.android.gms.ads.afsn.search.SearchAdRequest;
import com.google.android.gms.common.annotation.KeepForSdk;
import com.google.android.gms.internal.skipjack.zzm;

/**
 * Controller that creates ad views and fills them with loaded ads.
 */
@KeepForSdk
public final class SearchAdController {
    /* Constants that are returned by experimentVariantStatus() */
    @KeepForSdk
    public static final int IS_EXPERIMENT_CONTROL = 2;
    /**
     * Zero means not selected for an experiment. It is also what experimentVariantStatus() returns
     * when reading the status throws, because that failure is caught.
     */
    @KeepForSdk
    public static final int IS_EXPERIMENT_VARIANT = 1;
    @KeepForSdk
    public static final int NOT_SELECTED_FOR_EXPERIMENT = 0;

    private final zzm zza;

    /**
     * Constructs a controller used for creating and filling ads.
     * <p>
     * @param context Android context
     * @param publisherId publisher ID; must not be empty
     * @param settingsId settings ID; must not be empty
     * @param options initial ad request parameters
     * @param listener ad action listener
     */
    @KeepForSdk
    public SearchAdController(Context context, String publisherId, String settingsId,
        SearchAdOptions options, AdListener listener) {
        // Throws IllegalArgumentException for an empty settings or publisher ID, null options or an
        // ad count below 1; a count above 20 is lowered to 20.
        this.zza = new zzm(context, publisherId, settingsId, options, listener);
    }

    /**
     * Generates a new empty ad view for use in {@link #populateAdView populateAdView}.
     */
    @KeepForSdk
    public View createAdView() {
        // Returns null if creating the view fails, because errors are caught rather than thrown.
        return this.zza.zzc();
    }

    /**
     * Gets the current status of the experiment mode.
     * @return the experiment mode status
     */
    @KeepForSdk
    public int experimentVariantStatus() {
        return this.zza.zza();
    }

    /**
     * Clears any existing ad assignments and requests a new batch of ads.
     * @param options ad request parameters
     */
    @KeepForSdk
    public void loadAds(SearchAdRequest options) {
        this.zza.zzf(options);
    }

    /**
     * Requests another batch of ads.
     */
    @KeepForSdk
    public void loadMoreAds() {
        this.zza.zzg();
    }

    /**
     * Gets the total number of ads that have been loaded to this Controller.
     * @return the total number of ads that have been loaded to this Controller
     */
    @KeepForSdk
    public int numAdsLoaded() {
        return this.zza.zzb();
    }

    /**
     * Fills an ad view with an ad.
     * @param adView the ad view
     * @param index determines which ad to fill {@code adView} with
     */
    @KeepForSdk
    public void populateAdView(View adView, String index) {
        // Until loadAds has been called this only logs an error. The same index string keeps the
        // same ad until the next loadAds, and an empty index gets no ad.
        this.zza.zzd(adView, index);
    }

    /**
     * Fills an ad view with an ad, and calls the completion handler callback once the
     * ad view has been loaded.
     * @param adView the ad view
     * @param index determines which ad to fill {@code adView} with
     * @param handler callback that is executed when the ad is loaded
     */
    @KeepForSdk
    public void populateAdView(View adView, String index, AdViewCompletionHandler handler) {
        this.zza.zze(adView, index, handler);
    }

    @KeepForSdk
    public interface AdViewCompletionHandler {
        void onAdViewLoaded();
    }

}
