/*
 * Extends Image with the business a photo belongs to. Building from JSON lets Image read its own
 * fields first, then parses an optional "business" object through Business.parse. Writing adds the
 * business key to the bytes produced by Image, and reading passes the same bytes to Image before
 * picking out the business.
 */
package com.pelnonix.android.ypmobile.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnonix.android.data.DataBlobStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserImage extends Image {
    public Business business;

    /**
     * Needed by CREATOR, which fills the fields from the parcel afterwards.
     */
    public UserImage() {

    }

    public UserImage(JSONObject obj) {
        super(obj);
        try {
            // A missing key leaves business null; a present non-object value throws, is logged,
            // and also leaves business null.
            if (obj.has("business")) {
                this.business = Business.parse(obj.getJSONObject("business"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static UserImage parse(JSONObject jsonObject) {
        return new UserImage(jsonObject);
    }

    public static UserImage[] parseArray(JSONArray jsonArray) {
        // The output keeps the input length, so non-object elements leave null slots: [obj, 5]
        // gives [image, null].
        UserImage[] images = new UserImage[jsonArray.length()];
        for (int i = 0, e = jsonArray.length(); i < e; ++i) {
            JSONObject jsonObj = jsonArray.optJSONObject(i);
            if (jsonObj != null) {
                images[i] = UserImage.parse(jsonObj);
            }
        }
        return images;
    }

    @Override
    public byte[] marshall() {
        DataBlobStream stream = new DataBlobStream();
        // Seeds the stream with the bytes from Image.marshall(), so the business key is added
        // alongside the parent's fields in one blob.
        stream.unmarshall(super.marshall());
        stream.write("business", business);
        return stream.marshall();
    }

    @Override
    public void unmarshall(byte[] data) {
        // Image reads its own keys from the same bytes first; the business key is then read from a
        // second stream over those bytes.
        super.unmarshall(data);
        DataBlobStream stream = new DataBlobStream(data);
        business = (Business) stream.readDataBlob("business", Business.class);
    }



    public static final Parcelable.Creator CREATOR = new Parcelable.Creator<UserImage>() {
        public UserImage createFromParcel(Parcel in) {
            UserImage userImage = new UserImage();
            userImage.readFromParcel(in);
            return userImage;
        }

        public UserImage[] newArray(int size) {
            return new UserImage[size];
        }
    };
}
