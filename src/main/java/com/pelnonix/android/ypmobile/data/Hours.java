/*
 * Holds opening hours as a label, free text and a list of day-and-time strings, parsed from JSON
 * and stored through DataBlobStream under matching keys. For each value, the lower-case JSON key
 * is tried first and the capitalised key second.
 */
package com.pelnonix.android.ypmobile.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnonix.android.data.DataBlob;
import com.pelnonix.android.data.DataBlobStream;
import com.pelnonix.android.util.JSONUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class Hours
	extends DataBlob
{
	public String[] hours;
	public String label;
	public String text;
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator()
	{
		public Hours createFromParcel(Parcel parcel)
		{
			Hours hours = new Hours();
			hours.readFromParcel(parcel);
			return hours;
		}

		public Hours[] newArray(int size)
		{
			return new Hours[size];
		}
	};
	public static Hours parse(JSONObject json)
	{
		Hours hours = new Hours();
		hours.label = JSONUtil.optString(json, "label");
		if (hours.label == null) {
			hours.label = JSONUtil.optString(json, "Label");
		}
		hours.text = JSONUtil.optString(json, "text");
		if (hours.text == null) {
			hours.text = JSONUtil.optString(json, "Text");
		}
		hours.hours = parseStructuredHours(json);
		return hours;
	}

	/**
	 * Returns null when neither key holds an array. Each entry must itself be an array, and its
	 * first two items are joined with ";". So ["Mon", "9-5"] becomes "Mon;9-5", and a one-item
	 * entry gets optString's default as its second part.
	 */
	private static String[] parseStructuredHours(JSONObject json)
	{
		JSONArray hoursArray = json.optJSONArray("hours");
		if (hoursArray == null)
		{
			hoursArray = json.optJSONArray("Hours");
			if (hoursArray == null) {
				return null;
			}
		}
		String[] result = new String[hoursArray.length()];
		int length = hoursArray.length();
		for (int i = 0; i < length; i++)
		{
			JSONArray entry = hoursArray.optJSONArray(i);
			result[i] = (entry.optString(0) + ";" + entry.optString(1));
		}
		return result;
	}

	public byte[] marshall()
	{
		DataBlobStream out = new DataBlobStream();
		out.write("label", this.label);
		out.write("hours", this.hours);
		out.write("text", this.text);
		return out.marshall();
	}

	public void unmarshall(byte[] data)
	{
		DataBlobStream in = new DataBlobStream(data);
		this.label = in.readString("label");
		this.hours = in.readStringArray("hours");
		this.text = in.readString("text");
	}
}
