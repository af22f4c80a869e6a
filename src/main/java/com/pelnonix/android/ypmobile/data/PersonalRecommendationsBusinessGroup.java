/*
 * Models one group of recommended businesses read from a JSON object, with its name, type,
 * category heading and a tracking value. parse fills a fresh instance from JSON. marshall and
 * unmarshall move the same five fields to and from a byte array through a DataBlobStream keyed by
 * field name. CREATOR rebuilds an instance from a Parcel by calling readFromParcel on a new
 * object.
 */
package com.pelnonix.android.ypmobile.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnonix.android.data.DataBlob;
import com.pelnonix.android.data.DataBlobStream;
import com.pelnonix.android.util.JSONUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PersonalRecommendationsBusinessGroup extends DataBlob {
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator<PersonalRecommendationsBusinessGroup>() {
        public PersonalRecommendationsBusinessGroup createFromParcel(Parcel parcel) {
            PersonalRecommendationsBusinessGroup group = new PersonalRecommendationsBusinessGroup();
            group.readFromParcel(parcel);
            return group;
        }

        public PersonalRecommendationsBusinessGroup[] newArray(int i) {
            return new PersonalRecommendationsBusinessGroup[i];
        }
    };
    public Business[] businesses;
    public String category;
    public String moi;
    public String name;
    public String type;

    public static PersonalRecommendationsBusinessGroup parse(JSONObject obj) throws JSONException {
        JSONArray groupsJson = obj.optJSONArray("group");
        PersonalRecommendationsBusinessGroup recommendationsBusinessGroup = new PersonalRecommendationsBusinessGroup();
        // The businesses come from the "group" array, which optJSONArray yields as null when the
        // key is absent or not an array; that value is passed to Business.parseArray as it is.
        recommendationsBusinessGroup.businesses = Business.parseArray(groupsJson);
        recommendationsBusinessGroup.name = JSONUtil.optString(obj, "name");
        recommendationsBusinessGroup.type = JSONUtil.optString(obj, "type");

        if(obj.has("categories")) {
            // Only the first entry of the categories array supplies heading_text; category stays
            // null when the key is absent.
            recommendationsBusinessGroup.category = JSONUtil.optString(obj.optJSONArray("categories").optJSONObject(0), "heading_text");
        }

        JSONObject tracking = obj.optJSONObject("tracking");
        if(tracking != null) {
            // moi stays null unless a tracking object is present.
            recommendationsBusinessGroup.moi = JSONUtil.optString(tracking, "moi");
        }

        return recommendationsBusinessGroup;
    }

    public byte[] marshall() {
        DataBlobStream stream = new DataBlobStream();
        stream.write("businesses", this.businesses);
        stream.write("moi", this.moi);
        stream.write("name", this.name);
        stream.write("type", this.type);
        stream.write("category", this.category);
        return stream.marshall();
    }

    /**
     * Reads back the keys that marshall writes, so a field added to one method must be added to
     * the other under the same key.
     */
    public void unmarshall(byte[] data) {
        DataBlobStream stream = new DataBlobStream(data);
        this.businesses = stream.readDataBlobArray("businesses", Business.class);
        this.moi = stream.readString("moi");
        this.name = stream.readString("name");
        this.type = stream.readString("type");
        this.category = stream.readString("category");
    }
}
