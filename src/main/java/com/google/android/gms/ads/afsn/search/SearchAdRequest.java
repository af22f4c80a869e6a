package com.google.android.gms.ads.afsn.search;

import com.google.android.gms.common.annotation.KeepForSdk;

/**
 * Ad search parameters that may change in the course of requesting ads.
 * <p>
 * Instances of this class may be built using their {@link SearchAdRequest.Builder Builder} class:
 * <p>
 * {@code
 * SearchAdRequest.Builder builder = new SearchAdRequest.Builder();
 * builder.setQuery("shoes");
 * ...
 * SearchAdRequest options = builder.build();
 * }
 * <p>
 * All values default to empty strings:
 * <p>
 * {@code
 * SearchAdRequest options = new SearchAdRequest.Builder().build();
 * }
 */
@KeepForSdk
public final class SearchAdRequest {

    private final String zza;
    private final String zzb;
    private final String zzc;
    private final String zzd;
    private final String zze;
    private final String zzf;
    private final String zzg;

    /**
     * Package-private so instances come only from Builder; the trailing marker argument is passed
     * as null.
     */
    SearchAdRequest(
            String query,
            String priceCurrency,
            String priceMin,
            String priceMax,
            String spaRestricts,
            String testGeolocation,
            String hostLanguage,
            zzb marker) {
        this.zza = query;
        this.zzb = priceCurrency;
        this.zzc = priceMin;
        this.zzd = priceMax;
        this.zze = spaRestricts;
        this.zzf = testGeolocation;
        this.zzg = hostLanguage;
    }

    @KeepForSdk
    public String getHostLanguage() {
        return this.zzg;
    }

    @KeepForSdk
    public String getPriceCurrency() {
        return this.zzb;
    }

    @KeepForSdk
    public String getPriceMax() {
        return this.zzd;
    }

    @KeepForSdk
    public String getPriceMin() {
        return this.zzc;
    }

    @KeepForSdk
    public String getQuery() {
        return this.zza;
    }

    @KeepForSdk
    public String getSpaRestricts() {
        return this.zze;
    }

    @KeepForSdk
    public String getTestGeolocation() {
        return this.zzf;
    }

    /**
     * Creates a builder representing this object.
     * Can be used to easily change a single property.
     * @return a new instance of this object's builder
     */
    @KeepForSdk
    public Builder toBuilder() {
        // Copies every field as is, including nulls, so a rebuilt request matches this one.
        Builder builder = new Builder();
        builder.setQuery(this.zza);
        builder.setPriceCurrency(this.zzb);
        builder.setPriceMin(this.zzc);
        builder.setPriceMax(this.zzd);
        builder.setSpaRestricts(this.zze);
        builder.setTestGeolocation(this.zzf);
        builder.setHostLanguage(this.zzg);
        return builder;
    }

    /**
     * Utility class for creating a SearchAdRequest object.
     */
    @KeepForSdk
    public static final class Builder {
        /**
         * Every field starts as an empty string, so getters return "" rather than null unless a
         * setter was given null.
         */
        private String zza = "";
        private String zzb = "";
        private String zzc = "";
        private String zzd = "";
        private String zze = "";
        private String zzf = "";
        private String zzg = "";

        @KeepForSdk
        public Builder() { }

        /**
         * Each call returns a new snapshot, and the builder stays usable for further requests.
         */
        @KeepForSdk
        public SearchAdRequest build() {
            return new SearchAdRequest(
                    zza, zzb, zzc, zzd, zze, zzf,
                    zzg, null);
        }

        /**
         * Setters store their argument unchanged, including null or empty strings.
         */
        @KeepForSdk
        public Builder setHostLanguage(String hostLanguage) {
            this.zzg = hostLanguage;
            return this;
        }

        /**
         * Sets the currency of {@code priceMin} and {@code priceMax}.
         * @param priceCurrency currency code
         * @return this builder
         */
        @KeepForSdk
        public Builder setPriceCurrency(String priceCurrency) {
            // Stored unchecked; no currency code format is enforced here.
            this.zzb = priceCurrency;
            return this;
        }

        /**
         * Sets the upper price bound on ad product results.
         * @param priceMax upper bound on ad product results
         * @return this builder
         */
        @KeepForSdk
        public Builder setPriceMax(String priceMax) {
            // Prices stay strings and are never parsed here, so nothing checks that the minimum
            // lies below the maximum.
            this.zzd = priceMax;
            return this;
        }

        /**
         * Sets the lower price bound on ad product results.
         * @param priceMin lower bound on ad product results
         * @return this builder
         */
        @KeepForSdk
        public Builder setPriceMin(String priceMin) {
            this.zzc = priceMin;
            return this;
        }

        @KeepForSdk
        public Builder setQuery(String query) {
            this.zza = query;
            return this;
        }

        @KeepForSdk
        public Builder setSpaRestricts(String spaRestricts) {
            this.zze = spaRestricts;
            return this;
        }

        @KeepForSdk
        public Builder setTestGeolocation(String testGeolocation) {
            this.zzf = testGeolocation;
            return this;
        }
    }
}
