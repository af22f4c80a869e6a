/*
 * Collects a business's TripAdvisor summary from one JSON object: rating, review count, reviews
 * link, reviews, award names and images. Parsing of the nested reviews and images is handed to
 * TripAdvReview.parseJsonArray and TripAdvImage.parseJsonArray. marshall and unmarshall store
 * everything, including the nested blob arrays, under fixed keys in a DataBlobStream. The CREATOR
 * rebuilds an instance from a Parcel.
 */
package com.pelnonix.android.ypmobile.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelnonix.android.data.DataBlob;
import com.pelnonix.android.data.DataBlobStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TripAdvisor extends DataBlob {
    public double rating;
    public int reviewCount;
    public String reviewsUrl;
    public TripAdvReview[] reviews;
    public int tripAdvAwardCount;
    public String[] tripAdvAwards;
    public TripAdvImage[] images;

    public static TripAdvisor parse(JSONObject jsonObject) {
        TripAdvisor tripAdv = new TripAdvisor();
        // optDouble yields NaN when "rating" is missing or not numeric, so callers see NaN rather
        // than 0.
        tripAdv.rating = jsonObject.optDouble("rating");
        // review_count may arrive as a number or a string, and optString renders 12 as "12". Text
        // such as "12+" throws NumberFormatException, which is logged, and reviewCount stays 0.
        if (!TextUtils.isEmpty(jsonObject.optString("review_count"))) {
            try {
                tripAdv.reviewCount = Integer.parseInt(jsonObject.optString("review_count"));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        tripAdv.reviewsUrl = jsonObject.optString("reviews_url");
        JSONArray jsonArray = jsonObject.optJSONArray("reviews");
        // An absent or empty array leaves reviews (and images below) null rather than a
        // zero-length array.
        if (jsonArray != null && jsonArray.length() > 0) {
            tripAdv.reviews = TripAdvReview.parseJsonArray(jsonArray);
        }
        JSONArray imageJsonArray = jsonObject.optJSONArray("images");
        if (imageJsonArray != null && imageJsonArray.length() > 0) {
            tripAdv.images = TripAdvImage.parseJsonArray(imageJsonArray);
        }
        JSONArray awardsJsonArray = jsonObject.optJSONArray("awards");
        if (awardsJsonArray != null && awardsJsonArray.length() > 0) {
            // The array is sized to the input, so a non-object entry or one without display_name
            // leaves a null slot instead of shrinking the array.
            tripAdv.tripAdvAwards = new String[awardsJsonArray.length()];
            for (int i = 0; i < awardsJsonArray.length(); i++) {
                try {
                    tripAdv.tripAdvAwards[i] = awardsJsonArray.getJSONObject(i).optString("display_name", null);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Counts slots, nulls included: three award entries with one bad entry still give 3.
            tripAdv.tripAdvAwardCount = tripAdv.tripAdvAwards.length;
        }
        return tripAdv;
    }


    @Override
    public byte[] marshall() {
        DataBlobStream stream = new DataBlobStream();
        stream.write("rating", rating);
        stream.write("reviewCount", reviewCount);
        stream.write("reviewsUrl", reviewsUrl);
        stream.write("reviews", reviews);
        stream.write("tripAdvAwards", tripAdvAwards);
        stream.write("tripAdvAwardCount", tripAdvAwardCount);
        stream.write("images", images);
        return stream.marshall();
    }

    @Override
    public void unmarshall(byte[] data) {
        DataBlobStream stream = new DataBlobStream(data);
        // Each key here must match the one written in marshall for the same field.
        reviews = (TripAdvReview[]) stream.readDataBlobArray("reviews", TripAdvReview.class);
        rating = stream.readDouble("rating");
        reviewCount = stream.readInt("reviewCount");
        reviewsUrl = stream.readString("reviewsUrl");
        tripAdvAwardCount = stream.readInt("tripAdvAwardCount");
        tripAdvAwards = stream.readStringArray("tripAdvAwards");
        images = (TripAdvImage[]) stream.readDataBlobArray("images", TripAdvImage.class);
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator<TripAdvisor>() {
        public TripAdvisor createFromParcel(Parcel in) {
            TripAdvisor tripAdv = new TripAdvisor();
            tripAdv.readFromParcel(in);
            return tripAdv;
        }

        public TripAdvisor[] newArray(int size) {
            return new TripAdvisor[size];
        }
    };
}
