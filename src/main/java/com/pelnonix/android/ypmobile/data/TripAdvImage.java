/*
 * Turns one TripAdvisor photo JSON object into five size variants (small, thumbnail, original,
 * large, medium), each with a width, height and URL. It also reads the caption, publish date,
 * uploader name and uploader location. parseJsonArray applies parseJson to each array element.
 * marshall and unmarshall move the same fields through a keyed DataBlobStream, storing the date as
 * epoch milliseconds with 0 meaning none. The Parcelable CREATOR rebuilds instances from a Parcel
 * through the inherited readFromParcel.
 */
package com.pelnonix.android.ypmobile.data;

import android.os.Parcel;
import android.os.Parcelable;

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
 * Represents an image belonging to TripAdvisor.
 */
public class TripAdvImage extends DataBlob {
    /**
     * Set with optString, so an absent "caption" gives "" rather than null. It stays null if
     * parsing stopped before reaching it.
     */
    public String caption;
    public int smallWidth, smallHeight, thumbnailWidth, thumbnailHeight, originalWidth, originalHeight, mediumWidth,
            mediumHeight, largeWidth, largeHeight;
    public String smallUrl, thumbnailUrl, originalUrl, largeUrl, mediumUrl;
    public Date publishedDate;
    public String userLocation;
    public String userName;

    /**
     * Returns an image even on bad input. Any JSONException stops filling at the failing key:
     * fields set so far are kept and later ones stay at their defaults (0 or null). The five size
     * blocks are read first, so a missing "images" or any single missing size leaves caption, date
     * and user unset too.
     */
    public static TripAdvImage parseJson(JSONObject jsonObject) {
        TripAdvImage image = new TripAdvImage();
        try {
            JSONObject imagesObject = jsonObject.getJSONObject("images");
            JSONObject smallObject = imagesObject.getJSONObject("small");
            image.smallWidth = smallObject.getInt("width");
            image.smallHeight = smallObject.getInt("height");
            image.smallUrl = smallObject.getString("url");
            JSONObject thumbnailObject = imagesObject.getJSONObject("thumbnail");
            image.thumbnailWidth = thumbnailObject.getInt("width");
            image.thumbnailHeight = thumbnailObject.getInt("height");
            image.thumbnailUrl = thumbnailObject.getString("url");
            JSONObject originalObject = imagesObject.getJSONObject("original");
            image.originalWidth = originalObject.getInt("width");
            image.originalHeight = originalObject.getInt("height");
            image.originalUrl = originalObject.getString("url");
            JSONObject largeObject = imagesObject.getJSONObject("large");
            image.largeWidth = largeObject.getInt("width");
            image.largeHeight = largeObject.getInt("height");
            image.largeUrl = largeObject.getString("url");
            JSONObject mediumObject = imagesObject.getJSONObject("medium");
            image.mediumWidth = mediumObject.getInt("width");
            image.mediumHeight = mediumObject.getInt("height");
            image.mediumUrl = mediumObject.getString("url");
            image.caption = jsonObject.optString("caption");

            // The pattern has no zone field, so the text is read in the default time zone. For
            // example, "2015-03-04T10:20:30" becomes 10:20:30 local time on that day.
            DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            try {
                // A missing key (JSONException) or unparseable text (ParseException) is caught
                // here alone, so the user fields below are still read.
                image.publishedDate = sdf.parse(jsonObject.getString("published_date"));
            } catch (ParseException | JSONException e) {
                // nothing to do if this fails, just leave a null value.
            }

            // getJSONObject throws when "user" is absent, which lands in the outer catch and
            // leaves userName and userLocation null.
            JSONObject userObject = jsonObject.getJSONObject("user");
            if (userObject != null) {
                image.userName = userObject.getString("username");
                // Likewise, a missing "user_location" throws after userName is already set, so
                // only userLocation stays null.
                JSONObject userLocObject = userObject.getJSONObject("user_location");
                if (userLocObject != null) {
                    image.userLocation = userLocObject.optString("name");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return image;
    }

    /**
     * Elements that are not JSON objects are logged and skipped, so the result can be shorter than
     * the input: [obj, 5, obj] yields two images. parseJson itself never throws, so only
     * getJSONObject(i) can drop an entry.
     */
    public static TripAdvImage[] parseJsonArray(JSONArray jsonArray) {
        ArrayList<TripAdvImage> array = new ArrayList<>(jsonArray.length());
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                array.add(parseJson(jsonArray.getJSONObject(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return array.toArray(new TripAdvImage[array.size()]);
    }

    /**
     * Reads the millisecond value written by writeDate and maps 0 back to null, so a Date at
     * exactly the epoch also comes back as null.
     */
    private Date readDate(DataBlobStream stream, String key) {
        long time = stream.readLong(key);
        if (time == 0L) {
            return null;
        }
        return new Date(time);
    }

    /**
     * Null is stored as 0 so that readDate can restore it.
     */
    private void writeDate(DataBlobStream stream, String key, Date date) {
        stream.write(key, date != null ? date.getTime() : 0L);
    }

    /**
     * The keys written here must match the keys unmarshall reads; renaming one on only one side
     * loses that field from stored blobs.
     */
    @Override
    public byte[] marshall() {
        DataBlobStream stream = new DataBlobStream();
        stream.write("sWidth", smallWidth);
        stream.write("sHeight", smallHeight);
        stream.write("sUrl", smallUrl);
        stream.write("tWidth", thumbnailWidth);
        stream.write("tHeight", thumbnailHeight);
        stream.write("tUrl", thumbnailUrl);
        stream.write("oWidth", originalWidth);
        stream.write("oHeight", originalHeight);
        stream.write("oUrl", originalUrl);
        stream.write("mWidth", mediumWidth);
        stream.write("mHeight", mediumHeight);
        stream.write("mUrl", mediumUrl);
        stream.write("lWidth", largeWidth);
        stream.write("lHeight", largeHeight);
        stream.write("lUrl", largeUrl);
        stream.write("caption", caption);
        writeDate(stream, "publishedDate", publishedDate);
        stream.write("userName", userName);
        stream.write("userLocation", userLocation);
        return stream.marshall();
    }

    @Override
    public void unmarshall(byte[] data) {
        DataBlobStream stream = new DataBlobStream(data);

        smallWidth = stream.readInt("sWidth");
        smallHeight = stream.readInt("sHeight");
        smallUrl = stream.readString("sUrl");
        thumbnailWidth = stream.readInt("tWidth");
        thumbnailHeight = stream.readInt("tHeight");
        thumbnailUrl = stream.readString("tUrl");
        originalWidth = stream.readInt("oWidth");
        originalHeight = stream.readInt("oHeight");
        originalUrl = stream.readString("oUrl");
        largeWidth = stream.readInt("lWidth");
        largeHeight = stream.readInt("lHeight");
        largeUrl = stream.readString("lUrl");
        mediumWidth = stream.readInt("mWidth");
        mediumHeight = stream.readInt("mHeight");
        mediumUrl = stream.readString("mUrl");
        caption = stream.readString("caption");
        publishedDate = readDate(stream, "publishedDate");
        userName = stream.readString("userName");
        userLocation = stream.readString("userLocation");
    }

    /**
     * Each parcel read makes a fresh image and fills it through DataBlob's readFromParcel.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator<TripAdvImage>() {
        public TripAdvImage createFromParcel(Parcel in) {
            TripAdvImage image = new TripAdvImage();
            image.readFromParcel(in);
            return image;
        }

        public TripAdvImage[] newArray(int size) {
            return new TripAdvImage[size];
        }
    };
}
