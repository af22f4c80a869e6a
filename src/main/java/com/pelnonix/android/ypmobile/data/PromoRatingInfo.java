/*
 * Holds the rating count and average rating across all promotions. parse reads them from a nested
 * "all_promos_rating" object, and marshall and unmarshall store both values through
 * DataBlobStream.
 */
package com.pelnonix.android.ypmobile.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnonix.android.data.DataBlob;
import com.pelnonix.android.data.DataBlobStream;

import org.json.JSONObject;

/**
 * The Class PromoRatingInfo.
 */
public class PromoRatingInfo extends DataBlob {

    /** The number of ratings from users. */
    public int allPromoRatingCount;

    /** The average rating from all promos. */
    public double allPromoAvgRating;

    /*
     * (non-Javadoc)
     * 
     * @see com.pelnonix.android.data.DataBlob#marshall()
     */
    @Override
    public byte[] marshall() {

        // The names written here must match the ones unmarshall reads.
        DataBlobStream out = new DataBlobStream();
        out.write("allPromoRatingCount", allPromoRatingCount);
        out.write("allPromoAvgRating", allPromoAvgRating);

        return out.marshall();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.pelnonix.android.data.DataBlob#unmarshall(byte[])
     */
    @Override
    public void unmarshall(byte[] data) {

        DataBlobStream in = new DataBlobStream(data);

        allPromoRatingCount = in.readInt("allPromoRatingCount");
        allPromoAvgRating = in.readDouble("allPromoAvgRating");

    }

    /**
     * Parse all promo rating info
     * 
     * @param json
     *            the json
     * @return PromoRatingInfo
     */
    public static PromoRatingInfo parse(JSONObject json) {

        // Never returns null. Without an "all_promos_rating" object, the count and average both
        // stay 0.
        PromoRatingInfo promoRatingInfo = new PromoRatingInfo();

        JSONObject allPromosRating = json.optJSONObject("all_promos_rating");

        if (allPromosRating != null) {

            promoRatingInfo.allPromoRatingCount = allPromosRating.optInt("rating_count");
            // The explicit 0 fallback keeps a missing average at 0 rather than the NaN that
            // optDouble would otherwise give.
            promoRatingInfo.allPromoAvgRating = allPromosRating.optDouble("average_rating", 0);

       }

        return promoRatingInfo;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.os.Parcelable.Creator
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator<PromoRatingInfo>() {
        // Rebuilds the object from a Parcel by way of readFromParcel, which ends in unmarshall.
        public PromoRatingInfo createFromParcel(Parcel in) {
            PromoRatingInfo promoRatingInfo = new PromoRatingInfo();
            promoRatingInfo.readFromParcel(in);
            return promoRatingInfo;
        }

        public PromoRatingInfo[] newArray(int size) {
            return new PromoRatingInfo[size];
        }
    };

}
