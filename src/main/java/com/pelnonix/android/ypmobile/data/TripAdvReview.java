/*
 * Builds a TripAdvisor review from JSON: mostly plain string fields, a zoned publish date, and
 * optional user, location and avatar details. parseJsonArray maps parseJson over an array.
 * marshall and unmarshall store the same fields under fixed keys in a DataBlobStream, keeping the
 * date as epoch milliseconds with 0 meaning none. The CREATOR rebuilds a review from a Parcel
 * through the inherited readFromParcel.
 */
package com.pelnonix.android.ypmobile.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelnonix.android.data.DataBlob;
import com.pelnonix.android.data.DataBlobStream;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a review from Trip Advisor.
 */
public class TripAdvReview extends DataBlob {
    /**
     * Null when published_date is missing, empty or unparseable.
     */
    public Date publishedDate;
    /**
     * Kept as text exactly as optString renders it, and "" when absent.
     */
    public String rating;
    public String helpfulVote;
    public String ratingImageUrl;
    public String url;
    public String tripType;
    public String travelDate;
    public String text;
    public String title;
    public String userName;
    public String locationName, locationId;
    public String avatarUrlSmall, avatarUrlLarge;

    /**
     * Never throws on missing keys because every read uses an opt* call. Absent top-level strings
     * become "", and absent nested objects leave their related fields null.
     */
    public static TripAdvReview parse(JSONObject jsonObject) {
        TripAdvReview review = new TripAdvReview();
        if (!TextUtils.isEmpty(jsonObject.optString("published_date"))) {
            // The pattern ends with a numeric zone, so "2014-08-20T12:00:00-0400" parses to 16:00
            // UTC. Text without the offset fails, is logged, and leaves publishedDate null.
            DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
            try {
                review.publishedDate = sdf.parse(jsonObject.optString("published_date"));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        review.rating = jsonObject.optString("rating");
        review.helpfulVote = jsonObject.optString("helpful_votes");
        review.ratingImageUrl = jsonObject.optString("rating_image_url");
        review.url = jsonObject.optString("url");
        review.tripType = jsonObject.optString("trip_type");
        review.travelDate = jsonObject.optString("travel_date");
        review.text = jsonObject.optString("text");
        review.title = jsonObject.optString("title");

        // A missing or non-object "user" leaves userName, the location fields and the avatar
        // fields all null, unlike the top-level strings, which become "".
        JSONObject userObject = jsonObject.optJSONObject("user");
        if (userObject != null) {
            review.userName = userObject.optString("username");
            JSONObject userLocObject = userObject.optJSONObject("user_location");
            JSONObject avatarObject = userObject.optJSONObject("avatar");
            if (userLocObject != null) {
                review.locationName = userLocObject.optString("name");
                review.locationId = userLocObject.optString("id");
            }
            // Each avatar size is handled on its own, so one URL can be set while the other stays
            // null.
            if (avatarObject != null) {
                JSONObject avatarSmall = avatarObject.optJSONObject("small");
                JSONObject avatarLarge = avatarObject.optJSONObject("large");
                if (avatarSmall != null) {
                    review.avatarUrlSmall = avatarSmall.optString("url");
                }
                if (avatarLarge != null) {
                    review.avatarUrlLarge = avatarLarge.optString("url");
                }
            }
        }

        return review;
    }

    /**
     * Delegates to parse; parseJsonArray goes through this name.
     */
    public static TripAdvReview parseJson(JSONObject jsonObject) {
        return parse(jsonObject);
    }

    /**
     * Non-object elements are logged and dropped, so the result may be shorter than the input
     * array.
     */
    public static TripAdvReview[] parseJsonArray(JSONArray jsonArray) {
        ArrayList<TripAdvReview> array = new ArrayList<>(jsonArray.length());
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                array.add(parseJson(jsonArray.getJSONObject(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return array.toArray(new TripAdvReview[array.size()]);
    }

    /**
     * 0 reads back as null, including a real date at the epoch.
     */
    private Date readDate(DataBlobStream stream, String key) {
        long time = stream.readLong(key);
        if (time == 0L) {
            return null;
        }
        return new Date(time);
    }

    private void writeDate(DataBlobStream stream, String key, Date date) {
        stream.write(key, date != null ? date.getTime() : 0L);
    }

    /**
     * These keys must stay identical to the ones read in unmarshall, or stored blobs lose that
     * field.
     */
    @Override
    public byte[] marshall() {
        DataBlobStream stream = new DataBlobStream();
        writeDate(stream, "publishedDate", publishedDate);
        stream.write("rating", rating);
        stream.write("helpfulVote", helpfulVote);
        stream.write("ratingImageUrl", ratingImageUrl);
        stream.write("url", url);
        stream.write("tripType", tripType);
        stream.write("travelDate", travelDate);
        stream.write("text", text);
        stream.write("title", title);
        stream.write("userName", userName);
        stream.write("locationName", locationName);
        stream.write("locationId", locationId);
        stream.write("avatarUrlSmall", avatarUrlSmall);
        stream.write("avatarUrlLarge", avatarUrlLarge);
        return stream.marshall();
    }

    @Override
    public void unmarshall(byte[] data) {
        DataBlobStream stream = new DataBlobStream(data);
        publishedDate = readDate(stream, "publishedDate");
        rating = stream.readString("rating");
        helpfulVote = stream.readString("helpfulVote");
        ratingImageUrl = stream.readString("ratingImageUrl");
        url = stream.readString("url");
        tripType = stream.readString("tripType");
        travelDate = stream.readString("travelDate");
        text = stream.readString("text");
        title = stream.readString("title");
        userName = stream.readString("userName");
        locationName = stream.readString("locationName");
        locationId = stream.readString("locationId");
        avatarUrlSmall = stream.readString("avatarUrlSmall");
        avatarUrlLarge = stream.readString("avatarUrlLarge");
    }

    /**
     * Creates a fresh review per parcel and fills it through the inherited readFromParcel.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator<TripAdvReview>() {
        public TripAdvReview createFromParcel(Parcel in) {
            TripAdvReview review = new TripAdvReview();
            review.readFromParcel(in);
            return review;
        }

        public TripAdvReview[] newArray(int size) {
            return new TripAdvReview[size];
        }
    };
}
