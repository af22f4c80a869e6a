/*
 * Turns a JSON "events" object, whose values are arrays of events, into one flat CommunityEvent
 * array. It also stores that array as a DataBlob, marshalled under the "events" key and restored
 * from a Parcel.
 */
package com.pelnonix.android.ypmobile.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnonix.android.data.DataBlob;
import com.pelnonix.android.data.DataBlobStream;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommunityEventsResult extends DataBlob {
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator<CommunityEventsResult>() {
		@Override
		public CommunityEventsResult createFromParcel(Parcel source) {
			CommunityEventsResult result = new CommunityEventsResult();
			result.readFromParcel(source);
			return result;
		}

		@Override
		public CommunityEventsResult[] newArray(int size) {
			return new CommunityEventsResult[size];
		}
	};

	public CommunityEvent[] events;

	public static CommunityEventsResult parse(JSONObject object) {
		JSONObject eventsJson = object.optJSONObject("events");
		// Returns null rather than an empty result when there is no "events" object.
		if (eventsJson == null)
			return null;
		CommunityEventsResult result = new CommunityEventsResult();
		Iterator<String> iterator = eventsJson.keys();
		ArrayList<CommunityEvent> tmp = new ArrayList<>();
		// Arrays are appended in the order the keys iterate. A key whose value is not an array
		// throws JSONException, which is caught so that key is skipped and the others are kept.
		while (iterator.hasNext()) {
			String key = iterator.next();
			try {
				Collections.addAll(tmp, parseArray(eventsJson.getJSONArray(key)));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		result.events = tmp.toArray(new CommunityEvent[tmp.size()]);
		return result;
	}

	public static CommunityEvent[] parseArray(JSONArray array) {
		// The array keeps the JSON length, so any entry that is not an object leaves a null slot
		// at the same index.
		CommunityEvent[] events = new CommunityEvent[array.length()];
		for (int i = 0, N = array.length(); i < N; i++) {
			JSONObject eventJson = array.optJSONObject(i);
			if (eventJson != null) {
				events[i] = CommunityEvent.parse(eventJson);
			}
		}
		return events;
	}

	@Override
	public byte[] marshall() {
		DataBlobStream stream = new DataBlobStream();
		stream.write("events", events);

		return stream.marshall();
	}

	@Override
	public void unmarshall(byte[] bytes) {
		DataBlobStream stream = new DataBlobStream(bytes);
		events = stream.readDataBlobArray("events", CommunityEvent.class);
	}
}
