/*
 * Builds a favorite collection record from JSON, filling its descriptive fields, counters, viewer
 * role and owner details, and persists the same fields as a keyed blob. parse reads one object and
 * parseArray applies it to each element of an array. marshall and unmarshall write and read
 * fifteen fields under fixed keys in matching order. CREATOR restores an instance from a Parcel
 * through the inherited readFromParcel.
 */
package com.pelnonix.android.ypmobile.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelnonix.android.data.DataBlob;
import com.pelnonix.android.data.DataBlobStream;
import com.pelnonix.android.util.JSONUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class FavoriteCategory extends DataBlob {
	/**
	 * Returns an empty instance filled by the inherited readFromParcel.
	 */
	public static final Parcelable.Creator CREATOR
			= new Parcelable.Creator() {
		public FavoriteCategory createFromParcel(Parcel in) {
			FavoriteCategory b = new FavoriteCategory();
			b.readFromParcel(in);
			return b;
		}
		
		public FavoriteCategory[] newArray(int size) {
			return new FavoriteCategory[size];
		}
	};

	public String code;
	public int count;
	public String description;
	/**
	 * Read from the JSON key "follower_count" but stored under the blob key "followers".
	 */
	public int followers;
	public String icon;
	public String name;
	public String ownerFacebookId;
	public String ownerFirstName;
	public String ownerLastName;
	/**
	 * The viewer's role, taken from the "viewer" object rather than "owner"; null when the JSON
	 * has no "viewer" object.
	 */
	public String role;
	public String scope;
	public String sharedUrl;
	public String type;
	/**
	 * Read from the JSON key "unique_collection_id".
	 */
	public String uniqueId;
	public int views;
	
	/**
	 * Integer fields default to 0 when their key is absent, because optInt falls back to 0.
	 */
	public static FavoriteCategory parse(JSONObject jFavoriteCategory) {
		FavoriteCategory favoriteCategory = new FavoriteCategory();
		
		favoriteCategory.code = JSONUtil.optString(jFavoriteCategory, "code");
		favoriteCategory.count = jFavoriteCategory.optInt("count");
		favoriteCategory.description = JSONUtil.optString(jFavoriteCategory, "description");
		favoriteCategory.followers = jFavoriteCategory.optInt("follower_count");
		favoriteCategory.icon = JSONUtil.optString(jFavoriteCategory, "icon");
		favoriteCategory.name = JSONUtil.optString(jFavoriteCategory, "name");
		// With no name, the name is taken from code up to the first "_.", e.g. "pizza_.42" gives
		// "pizza". When code does not contain "_.", the name is left as parsed.
		if (TextUtils.isEmpty(favoriteCategory.name) && favoriteCategory.code != null
				&& favoriteCategory.code.indexOf("_.") >= 0) {
			favoriteCategory.name = favoriteCategory.code.substring(0, favoriteCategory.code.indexOf("_."));
		}
		favoriteCategory.role = parseRole(jFavoriteCategory);
		favoriteCategory.scope = JSONUtil.optString(jFavoriteCategory, "scope");
		favoriteCategory.sharedUrl = JSONUtil.optString(jFavoriteCategory, "mybook_shared_url");
		favoriteCategory.type = JSONUtil.optString(jFavoriteCategory, "type");
		favoriteCategory.uniqueId = JSONUtil.optString(jFavoriteCategory, "unique_collection_id");
		favoriteCategory.views = jFavoriteCategory.optInt("views");
		// The three owner fields stay null when there is no "owner" object, so they are set
		// together or not at all.
		JSONObject owner = jFavoriteCategory.optJSONObject("owner");
		if (owner != null) {
			favoriteCategory.ownerFacebookId = JSONUtil.optString(owner, "facebook_uid");
			favoriteCategory.ownerFirstName = JSONUtil.optString(owner, "first_name");
			favoriteCategory.ownerLastName = JSONUtil.optString(owner, "last_name");
		}
		
		return favoriteCategory;
	}
	
	/**
	 * The result has one slot per JSON element; an element that is not an object leaves null at
	 * its index, e.g. [obj, 5, obj] gives [category, null, category], so callers must check each
	 * entry.
	 */
	public static FavoriteCategory[] parseArray(JSONArray jFavoriteCategory) {
		FavoriteCategory[] favoriteCategory = new FavoriteCategory[jFavoriteCategory.length()];
		for (int i = 0, len = jFavoriteCategory.length(); i < len; i++) {
			JSONObject j = jFavoriteCategory.optJSONObject(i);
			if (j != null) {
				favoriteCategory[i] = parse(j);
			}
		}
		return favoriteCategory;
	}
	
	/**
	 * Returns null when there is no "viewer" object; otherwise returns whatever JSONUtil.optString
	 * gives for "role".
	 */
	private static String parseRole(JSONObject jFavoriteCategory) {
		JSONObject viewer = jFavoriteCategory.optJSONObject("viewer");
		if (viewer == null) {
			return null;
		}
		return JSONUtil.optString(viewer, "role");
	}

	/**
	 * Several blob keys differ from the JSON keys (followers, sharedUrl, uniqueId,
	 * ownerFacebookId); marshall and unmarshall must share each key.
	 */
	private static final String CODE_KEY = "code";
	private static final String COUNT_KEY = "count";
	private static final String DESCRIPTION_KEY = "description";
	private static final String FOLLOWERS_KEY = "followers";
	private static final String ICON_KEY = "icon";
	private static final String NAME_KEY = "name";
	private static final String OWNER_ID_KEY = "ownerFacebookId";
	private static final String OWNER_FIRST_NAME_KEY = "ownerFirstName";
	private static final String OWNER_LAST_NAME_KEY = "ownerLastName";
	private static final String ROLE_KEY = "role";
	private static final String SCOPE_KEY = "scope";
	private static final String SHARED_URL_KEY = "sharedUrl";
	private static final String TYPE_KEY = "type";
	private static final String UNIQUE_ID_KEY = "uniqueId";
	private static final String VIEWS_KEY = "views";
	
	/**
	 * Writes all fifteen fields in the order unmarshall reads them, each under its own key.
	 */
	@Override
	public byte[] marshall() {
		DataBlobStream stream = new DataBlobStream();
		
		stream.write(CODE_KEY, this.code);
		stream.write(COUNT_KEY, this.count);
		stream.write(DESCRIPTION_KEY, this.description);
		stream.write(FOLLOWERS_KEY, this.followers);
		stream.write(ICON_KEY, this.icon);
		stream.write(NAME_KEY, this.name);
		stream.write(OWNER_ID_KEY, this.ownerFacebookId);
		stream.write(OWNER_FIRST_NAME_KEY, this.ownerFirstName);
		stream.write(OWNER_LAST_NAME_KEY, this.ownerLastName);
		stream.write(ROLE_KEY, this.role);
		stream.write(SCOPE_KEY, this.scope);
		stream.write(SHARED_URL_KEY, this.sharedUrl);
		stream.write(TYPE_KEY, this.type);
		stream.write(UNIQUE_ID_KEY, this.uniqueId);
		stream.write(VIEWS_KEY, this.views);
		
		return stream.marshall();
	}

	/**
	 * Reads each field with the reader that matches how marshall wrote it: int for count,
	 * followers and views, String for the rest.
	 */
	@Override
	public void unmarshall(byte[] bytes) {
		DataBlobStream stream = new DataBlobStream(bytes);
		
		this.code = stream.readString(CODE_KEY);
		this.count = stream.readInt(COUNT_KEY);
		this.description = stream.readString(DESCRIPTION_KEY);
		this.followers = stream.readInt(FOLLOWERS_KEY);
		this.icon = stream.readString(ICON_KEY);
		this.name = stream.readString(NAME_KEY);
		this.ownerFacebookId = stream.readString(OWNER_ID_KEY);
		this.ownerFirstName = stream.readString(OWNER_FIRST_NAME_KEY);
		this.ownerLastName = stream.readString(OWNER_LAST_NAME_KEY);
		this.role = stream.readString(ROLE_KEY);
		this.scope = stream.readString(SCOPE_KEY);
		this.sharedUrl = stream.readString(SHARED_URL_KEY);
		this.type = stream.readString(TYPE_KEY);
		this.uniqueId = stream.readString(UNIQUE_ID_KEY);
		this.views = stream.readInt(VIEWS_KEY);
	}
}
