/*
 * Models a collection category parsed from JSON, including its nested owner and viewer objects,
 * and stores it as a DataBlob. parse reads flat keys, takes the owner's names from "owner" and the
 * viewer's role through parseRole. parseArray applies parse to each element. marshall and
 * unmarshall write and read the same fifteen fields under camelCase names that differ from the
 * JSON keys; for example, "follower_count" is stored as "followers".
 */
package com.pelnonix.android.ypmobile.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnonix.android.data.DataBlob;
import com.pelnonix.android.data.DataBlobStream;
import com.pelnonix.android.util.JSONUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyBookCategory extends DataBlob {

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator<MyBookCategory>() {
        public MyBookCategory createFromParcel(Parcel parcel) {
            MyBookCategory category = new MyBookCategory();
            category.readFromParcel(parcel);
            return category;
        }

        public MyBookCategory[] newArray(int size) {
            return new MyBookCategory[size];
        }
    };
    public String code;
    public int count;
    public String description;
    public int followers;
    public String icon;
    public String name;
    public String ownerFacebookId;
    public String ownerFirstName;
    public String ownerLastName;
    public String role;
    public String scope;
    public String sharedUrl;
    public String type;
    public String uniqueId;
    public int views;

    public static MyBookCategory parse(JSONObject json) {
        MyBookCategory cat = new MyBookCategory();
        cat.code = JSONUtil.optString(json, "code");
        // optInt yields 0 when the key is missing or not numeric, so a count of zero cannot be
        // told apart from an absent one. The same holds for followers and views.
        cat.count = json.optInt("count");
        cat.description = JSONUtil.optString(json, "description");
        cat.followers = json.optInt("follower_count");
        cat.icon = JSONUtil.optString(json, "icon");
        cat.name = JSONUtil.optString(json, "name");
        cat.role = parseRole(json);
        cat.scope = JSONUtil.optString(json, "scope");
        cat.sharedUrl = JSONUtil.optString(json, "mybook_shared_url");
        cat.type = JSONUtil.optString(json, "type");
        cat.uniqueId = JSONUtil.optString(json, "unique_collection_id");
        cat.views = json.optInt("views");
        // Without an "owner" object, the three owner fields stay null.
        JSONObject owner = json.optJSONObject("owner");
        if (owner != null) {
            cat.ownerFacebookId = JSONUtil.optString(owner, "facebook_uid");
            cat.ownerFirstName = JSONUtil.optString(owner, "first_name");
            cat.ownerLastName = JSONUtil.optString(owner, "last_name");
        }
        return cat;
    }

    public static MyBookCategory[] parseArray(JSONArray array) {
        // The result is sized to the input, and elements that are not objects leave null at their
        // index. Input [obj, 5, obj] gives [cat, null, cat], so callers must check for null.
        MyBookCategory[] categories = new MyBookCategory[array.length()];
        for (int i = 0; i < array.length(); i++) {
            JSONObject inner = array.optJSONObject(i);
            if (inner != null) {
                categories[i] = parse(inner);
            }
        }
        return categories;
    }

    /**
     * Returns null when there is no "viewer" object. Otherwise it returns the viewer's role
     * string.
     */
    private static String parseRole(JSONObject json) {
        JSONObject viewer = json.optJSONObject("viewer");
        return viewer == null ? null : JSONUtil.optString(viewer, "role");
    }

    public byte[] marshall() {
        DataBlobStream stream = new DataBlobStream();
        stream.write("code", this.code);
        stream.write("count", this.count);
        stream.write("description", this.description);
        stream.write("followers", this.followers);
        stream.write("icon", this.icon);
        stream.write("name", this.name);
        stream.write("ownerFacebookId", this.ownerFacebookId);
        stream.write("ownerFirstName", this.ownerFirstName);
        stream.write("ownerLastName", this.ownerLastName);
        stream.write("role", this.role);
        stream.write("scope", this.scope);
        stream.write("sharedUrl", this.sharedUrl);
        stream.write("type", this.type);
        stream.write("uniqueId", this.uniqueId);
        stream.write("views", this.views);
        return stream.marshall();
    }

    /**
     * The three int fields are read with readInt and the rest with readString. Each key must match
     * the name used in marshall for the value to come back.
     */
    public void unmarshall(byte[] memento) {
        DataBlobStream stream = new DataBlobStream(memento);
        this.code = stream.readString("code");
        this.count = stream.readInt("count");
        this.description = stream.readString("description");
        this.followers = stream.readInt("followers");
        this.icon = stream.readString("icon");
        this.name = stream.readString("name");
        this.ownerFacebookId = stream.readString("ownerFacebookId");
        this.ownerFirstName = stream.readString("ownerFirstName");
        this.ownerLastName = stream.readString("ownerLastName");
        this.role = stream.readString("role");
        this.scope = stream.readString("scope");
        this.sharedUrl = stream.readString("sharedUrl");
        this.type = stream.readString("type");
        this.uniqueId = stream.readString("uniqueId");
        this.views = stream.readInt("views");
    }
}
