/*
 * Models one community event and builds it from a JSON object through parse. It also writes and
 * reads it as a keyed DataBlobStream through marshall and unmarshall, and restores it from a
 * Parcel through CREATOR. The two stream methods must use the same keys and types for each field.
 */
package com.pelnonix.android.ypmobile.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnonix.android.data.DataBlob;
import com.pelnonix.android.data.DataBlobStream;
import com.pelnonix.android.util.DataUtil;
import com.pelnonix.android.util.JSONUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class CommunityEvent extends DataBlob {
	/**
	 * Rebuilds an event from a parcel by calling readFromParcel on an empty instance, which fills
	 * the fields through the DataBlob base.
	 */
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator<CommunityEvent>() {
		@Override
		public CommunityEvent createFromParcel(Parcel source) {
			CommunityEvent event = new CommunityEvent();
			event.readFromParcel(source);
			return event;
		}

		@Override
		public CommunityEvent[] newArray(int size) {
			return new CommunityEvent[size];
		}
	};

	public int id;
	public String name;
	public String ypid;
	public double latitude;
	public double longitude;
	public String timezone;
	public Date startTime;
	public Date endTime;

	/**
	 * Missing numeric keys fall back to the org.json defaults: 0 for id and NaN for latitude and
	 * longitude.
	 */
	public static CommunityEvent parse(JSONObject object) {
		final String dateFormat = "yyyy-MM-dd'T'HH:mm:ss";
		// The pattern carries no zone, so times are read in the device's default time zone; the
		// timezone field is stored but not applied here.
		SimpleDateFormat format = new SimpleDateFormat(dateFormat, Locale.US);
		CommunityEvent ev = new CommunityEvent();
		ev.id = object.optInt("id");
		ev.name = JSONUtil.optString(object, "name");
		ev.ypid = JSONUtil.optString(object, "ypid");
		ev.latitude = object.optDouble("latitude");
		ev.longitude = object.optDouble("longitude");
		ev.timezone = JSONUtil.optString(object, "time_zone");

		// If start fails to parse, the exception skips end, so both times stay null; if only end
		// fails, startTime is kept.
		try {
			ev.startTime = format.parse(JSONUtil.optString(object, "start"));
			ev.endTime = format.parse(JSONUtil.optString(object, "end"));
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return ev;
	}

	@Override
	public byte[] marshall() {
		DataBlobStream stream = new DataBlobStream();
		stream.write("id", id);
		stream.write("name", name);
		stream.write("ypid", ypid);
		stream.write("latitude", latitude);
		stream.write("longitude", longitude);
		// The stream key is "timezone", not the JSON key "time_zone", and unmarshall reads the
		// same key.
		stream.write("timezone", timezone);
		DataUtil.writeDate(stream, "start", startTime);
		DataUtil.writeDate(stream, "end", endTime);

		return stream.marshall();
	}

	@Override
	public void unmarshall(byte[] bytes) {
		DataBlobStream stream = new DataBlobStream(bytes);
		id = stream.readInt("id");
		name = stream.readString("name");
		ypid = stream.readString("ypid");
		latitude = stream.readDouble("latitude");
		longitude = stream.readDouble("longitude");
		timezone = stream.readString("timezone");
		startTime = DataUtil.readDate(stream, "start");
		endTime = DataUtil.readDate(stream, "end");
	}
}
