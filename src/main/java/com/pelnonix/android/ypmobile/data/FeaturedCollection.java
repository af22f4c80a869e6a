/*
 * Models a shared collection as returned by a JSON API, with its descriptive text, counts, sharing
 * ids, owner names and the current viewer's role. parse copies top-level keys and delegates the
 * nested "owner" and "viewer" objects to parseOwner and parseViewer, and parseArray applies parse
 * across an array. The same fields round-trip through DataBlobStream in marshall and unmarshall,
 * and amIFollowingCollection derives follow state from the stored viewer role.
 */
package com.pelnonix.android.ypmobile.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnonix.android.data.DataBlob;
import com.pelnonix.android.data.DataBlobStream;
import com.pelnonix.android.util.JSONUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeaturedCollection extends DataBlob {
    public String code;
    public int count;
    public String description;
    public int followerCount;
    public String icon;
    public String location;
    public String name;
    // Owner stuff
    public String ownerFacebookUid;
    public String ownerFirstName;
    public String ownerLastName;
    // End of owner stuff
    public String sharedId;
    public String sharedUrl;
    public String scope;
    public String subtype;
    public String type;
    public String uniqueId;
    // Viewer stuff
    public String viewerRole;
    // End of viewer stuff
    public int views;

    /**
     * Copies every field from one JSON object. Strings come through JSONUtil.optString, and ints
     * come through optInt, which yields 0 for missing or non-numeric keys.
     */
    public static FeaturedCollection parse(JSONObject json) {
        FeaturedCollection item = new FeaturedCollection();
        item.code = JSONUtil.optString(json, "code");
        item.count = json.optInt("count");
        item.description = JSONUtil.optString(json, "description");
        item.followerCount = json.optInt("follower_count", 0);
        item.icon = JSONUtil.optString(json, "icon");
        item.location = JSONUtil.optString(json, "location");
        item.name = JSONUtil.optString(json, "name");
        // Owner and viewer fields come from nested objects and stay null when those objects are
        // absent.
        parseOwner(json, item);
        item.sharedId = JSONUtil.optString(json, "shared_collection_id");
        item.sharedUrl = JSONUtil.optString(json, "mybook_shared_url");
        item.scope = JSONUtil.optString(json, "scope");
        item.subtype = JSONUtil.optString(json, "subtype");
        item.type = JSONUtil.optString(json, "type");
        item.uniqueId = JSONUtil.optString(json, "unique_collection_id");
        parseViewer(json, item);
        item.views = json.optInt("views");
        return item;
    }

    /**
     * Slots whose JSON element is not an object stay null in the returned array.
     */
    public static FeaturedCollection[] parseArray(JSONArray json) {
        FeaturedCollection[] categories = new FeaturedCollection[json.length()];
        for ( int index = 0, size = json.length(); index < size; ++index ) {
            JSONObject item = json.optJSONObject(index);
            if ( item != null ) {
                categories[index] = parse(item);
            }
        }
        return categories;
    }

    /**
     * Writes into the supplied item rather than returning a new one. Without an "owner" object,
     * the three owner fields keep their existing values.
     */
    public static void parseOwner(JSONObject json, FeaturedCollection item) {
        JSONObject owner = json.optJSONObject("owner");
        if ( owner != null ) {
            item.ownerFacebookUid = JSONUtil.optString(owner, "facebook_uid");
            item.ownerFirstName = JSONUtil.optString(owner, "first_name");
            item.ownerLastName = JSONUtil.optString(owner, "last_name");
        }
    }

    /**
     * Like parseOwner, this fills the supplied item in place and leaves viewerRole untouched when
     * "viewer" is absent.
     */
    public static void parseViewer(JSONObject json, FeaturedCollection item) {
        JSONObject viewer = json.optJSONObject("viewer");
        if ( viewer != null ) {
            item.viewerRole = JSONUtil.optString(viewer, "role");
        }
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator<FeaturedCollection>() {
        public FeaturedCollection createFromParcel(Parcel in) {
            FeaturedCollection result = new FeaturedCollection();
            result.readFromParcel(in);
            return result;
        }

        public FeaturedCollection[] newArray(int size) {
            return new FeaturedCollection[size];
        }
    };

    /* (non-Javadoc)
     * @see com.pelnonix.android.data.DataBlob#marshall()
     */
    @Override
    public byte[] marshall() {
        // The names written here must match those read in unmarshall. Otherwise a field comes back
        // at its default after a round trip.
        DataBlobStream out = new DataBlobStream();

        out.write("code", code);
        out.write("count", count);
        out.write("description", description);
        out.write("followerCount", followerCount);
        out.write("icon", icon);
        out.write("location", location);
        out.write("name", name);
        out.write("ownerFacebookUid", ownerFacebookUid);
        out.write("ownerFirstName", ownerFirstName);
        out.write("ownerLastName", ownerLastName);
        out.write("sharedId", sharedId);
        out.write("sharedUrl", sharedUrl);
        out.write("scope", scope);
        out.write("subtype", subtype);
        out.write("type", type);
        out.write("uniqueId", uniqueId);
        out.write("viewerRole", viewerRole);
        out.write("views", views);

        return out.marshall();
    }

    /* (non-Javadoc)
     * @see com.pelnonix.android.data.DataBlob#unmarshall(byte[])
     */
    @Override
    public void unmarshall(byte[] data) {
        DataBlobStream in = new DataBlobStream(data);

        code = in.readString("code");
        count = in.readInt("count");
        description = in.readString("description");
        followerCount = in.readInt("followerCount");
        icon = in.readString("icon");
        location = in.readString("location");
        name = in.readString("name");
        ownerFacebookUid = in.readString("ownerFacebookUid");
        ownerFirstName = in.readString("ownerFirstName");
        ownerLastName = in.readString("ownerLastName");
        sharedId = in.readString("sharedId");
        sharedUrl = in.readString("sharedUrl");
        scope = in.readString("scope");
        subtype = in.readString("subtype");
        type = in.readString("type");
        uniqueId = in.readString("uniqueId");
        viewerRole = in.readString("viewerRole");
        views = in.readInt("views");
    }

    /**
     * Scans viewerRole character by character for an uppercase 'F'. For example, "OF" gives true,
     * while "O", "f", an empty string or null give false.
     */
    public boolean amIFollowingCollection() {
        if ( viewerRole != null && !viewerRole.isEmpty() ) {
            int index = 0;
            for ( int length = viewerRole.length(); index < length; ++index ) {
                if ( viewerRole.charAt(index) == 'F' ) {
                    return true;
                }
            }
        }
        return false;
    }
}
