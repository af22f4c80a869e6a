/*
 * Holds one group of nearby listings with its name, type and moi tracking value. parse reads one
 * JSON group and parseArray applies it to each element. marshall and unmarshall move the same four
 * fields through a DataBlobStream under matching keys.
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

public class HomeNearbyGroup
	extends DataBlob
{
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator()
	{
		public HomeNearbyGroup createFromParcel(Parcel parcel)
		{
			HomeNearbyGroup obj = new HomeNearbyGroup();
			obj.readFromParcel(parcel);
			return obj;
		}

		public HomeNearbyGroup[] newArray(int size)
		{
			return new HomeNearbyGroup[size];
		}
	};
	public Business[] listings;
	public String moi;
	public String name;
	public String type;
	/**
	 * The JSON key names are instance constants, so the static parse reads them through the newly
	 * created group.
	 */
	private final String GROUP = "group";
	private final String MOI = "moi";
	private final String NAME = "name";
	private final String TRACKING = "tracking";
	private final String TYPE = "type";

	/**
	 * One group of v2/consumer/nearby: its listings under "group", the moi under "tracking".
	 */
	public static HomeNearbyGroup parse(JSONObject json) throws JSONException
	{
		HomeNearbyGroup group = new HomeNearbyGroup();
		// Without a "group" array, listings stays null rather than empty.
		JSONArray listings = json.optJSONArray(group.GROUP);
		if (listings != null)
			group.listings = Business.parseArray(listings);
		group.name = JSONUtil.optString(json, group.NAME);
		group.type = JSONUtil.optString(json, group.TYPE);
		JSONObject tracking = json.optJSONObject(group.TRACKING);
		// moi is set only when a tracking object exists.
		if (tracking != null)
			group.moi = JSONUtil.optString(tracking, group.MOI);
		return group;
	}

	public static HomeNearbyGroup[] parseArray(JSONArray array) throws JSONException
	{
		// Keeps the array's order. Each element must be a JSON object for parse to read it.
		HomeNearbyGroup[] groups = new HomeNearbyGroup[array.length()];
		for (int i = 0; i < array.length(); i++)
			groups[i] = parse(array.optJSONObject(i));
		return groups;
	}

	public byte[] marshall()
	{
		DataBlobStream out = new DataBlobStream();
		out.write("listings", this.listings);
		out.write("moi", this.moi);
		out.write("name", this.name);
		out.write("type", this.type);
		return out.marshall();
	}

	public void unmarshall(byte[] data)
	{
		DataBlobStream in = new DataBlobStream(data);
		this.listings = ((Business[])in.readDataBlobArray("listings", Business.class));
		this.moi = in.readString("moi");
		this.name = in.readString("name");
		this.type = in.readString("type");
	}
}
