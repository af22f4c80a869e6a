package com.google.android.gms.ads.afsn.search;

import com.google.android.gms.common.annotation.KeepForSdk;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Where rules and presentation of the ad should be specified.
 * <p>
 * Instances of this class may be built using their {@link SearchAdOptions.Builder Builder} class:
 * <p>
 * {@code
 * SearchAdOptions.Builder builder = new SearchAdOptions.Builder();
 * builder.setAdtest(true);
 * ...
 * SearchAdOptions options = builder.build();
 * }
 * <p>
 * Options with default values:
 * <p>
 * {@code
 * SearchAdOptions options = new SearchAdOptions.Builder().build();
 * }
 */
@KeepForSdk
public final class SearchAdOptions {

    /**
     * Text ads.
     */
    @KeepForSdk
    public static final int AD_TYPE_TEXT = 0;

    /**
     * PLA-Pack ads.
     */
    @KeepForSdk
    public static final int AD_TYPE_PLA_PACK = 1;

    /**
     * The default number of ads to request.
     */
    @KeepForSdk
    public static final int DEFAULT_NUM_ADS = 8;

    private final boolean zza;
    private final int zzb;
    private final int zzc;
    private final String zzd;
    private final String zze;
    private final boolean zzf;
    private final Boolean zzg;

    /**
     * Package-private so instances come only from Builder; the trailing marker argument is passed
     * as null.
     */
    SearchAdOptions(
            boolean prefetch,
            int numAdsRequested,
            int adType,
            String channel,
            String adsafe,
            boolean adtest,
            Boolean personalizedAds,
            zza marker) {
        this.zza = prefetch;
        this.zzb = numAdsRequested;
        this.zzc = adType;
        this.zzd = channel;
        this.zze = adsafe;
        this.zzf = adtest;
        this.zzg = personalizedAds;
    }

    @KeepForSdk
    public int getAdType() {
        return this.zzc;
    }

    @KeepForSdk
    public String getAdsafe() {
        return this.zze;
    }

    @KeepForSdk
    public boolean getAdtest() {
        return this.zzf;
    }

    @KeepForSdk
    public String getChannel() {
        return this.zzd;
    }

    @KeepForSdk
    public int getNumAdsRequested() {
        return this.zzb;
    }

    /**
     * Null means no choice was made, which is not the same as false.
     */
    @KeepForSdk
    public Boolean getPersonalizedAds() {
        return this.zzg;
    }

    @KeepForSdk
    public boolean getPrefetch() {
        return this.zza;
    }

    /**
     * Creates a builder representing this object.
     * Can be used to easily change a single property.
     * @return a new instance of this object's builder
     */
    @KeepForSdk
    public Builder toBuilder() {
        Builder builder = new Builder();
        builder.setPrefetch(this.zza);
        builder.setNumAdsRequested(this.zzb);
        builder.setAdType(this.zzc);
        builder.setChannel(this.zzd);
        builder.setAdsafe(this.zze);
        builder.setAdtest(this.zzf);
        // setPersonalizedAds takes a primitive boolean, so passing a null Boolean would throw on
        // unboxing; an unset value stays unset in the copy.
        if (this.zzg != null) {
            builder.setPersonalizedAds(this.zzg);
        }
        return builder;
    }

    /**
     * Flags to indicate a type of ad to request.
     */
    @Retention(RetentionPolicy.SOURCE)
    @KeepForSdk
    public @interface AdType { }

    /**
     * Utility class for creating a SearchAdOptions object.
     */
    @KeepForSdk
    public static final class Builder {
        /**
         * Defaults: no prefetch, 8 ads, text ads, empty channel, adsafe "high", no test mode,
         * personalized ads unset (null).
         */
        private boolean zza = false;
        private int zzb = DEFAULT_NUM_ADS;
        private int zzc = AD_TYPE_TEXT;
        private String zzd = "";
        private String zze = "high";
        private boolean zzf = false;
        private Boolean zzg = null;

        @KeepForSdk
        public Builder() { }

        /**
         * Each call returns a new snapshot, and the builder stays usable for further options.
         */
        @KeepForSdk
        public SearchAdOptions build() {
            return new SearchAdOptions(
                    zza, zzb, zzc, zzd, zze, zzf, zzg,
                    null);
        }

        /**
         * Any int is stored; only AD_TYPE_TEXT and AD_TYPE_PLA_PACK are defined here.
         */
        @KeepForSdk
        public Builder setAdType(int adType) {
            this.zzc = adType;
            return this;
        }

        @KeepForSdk
        public Builder setAdsafe(String adsafe) {
            this.zze = adsafe;
            return this;
        }

        @KeepForSdk
        public Builder setAdtest(boolean adtest) {
            this.zzf = adtest;
            return this;
        }

        @KeepForSdk
        public Builder setChannel(String channel) {
            this.zzd = channel;
            return this;
        }

        /**
         * Sets how many ads should be fetched from the server.
         * <p>
         * The maximum is 20.
         * @param numAdsRequested the number of ads to request
         * @return this builder
         */
        @KeepForSdk
        public Builder setNumAdsRequested(int numAdsRequested) {
            // Stored unchecked; counts below 1 are rejected and counts above 20 are lowered to 20
            // only once the options reach SearchAdController.
            this.zzb = numAdsRequested;
            return this;
        }

        @KeepForSdk
        public Builder setPersonalizedAds(boolean personalizedAds) {
            this.zzg = personalizedAds;
            return this;
        }

        @KeepForSdk
        public Builder setPrefetch(boolean preFetch) {
            this.zza = preFetch;
            return this;
        }
    }
}
