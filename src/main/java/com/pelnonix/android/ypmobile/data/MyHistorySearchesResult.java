/*
 * Represents one past search entry. parse reads the query text, the timestamp, the raw "geo"
 * string and an optional "geoinfo" object holding city, state and coordinates. marshall keeps only
 * the address, query and timestamp, so every other field is lost after a round trip.
 */
package com.pelnonix.android.ypmobile.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnonix.android.data.DataBlob;
import com.pelnonix.android.data.DataBlobStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyHistorySearchesResult extends DataBlob {
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator<MyHistorySearchesResult>() {
        public MyHistorySearchesResult createFromParcel(Parcel source) {
            MyHistorySearchesResult mhsr = new MyHistorySearchesResult();
            mhsr.readFromParcel(source);
            return mhsr;
        }

        public MyHistorySearchesResult[] newArray(int size) {
            return new MyHistorySearchesResult[size];
        }
    };
    public String address;
    public String businessName;
    public String city;
    public String geo;
    public double latitude;
    public double longitude;
    public String state;
    public long timeStamp;

    public static MyHistorySearchesResult parse(JSONObject json) {
        MyHistorySearchesResult mhsr = new MyHistorySearchesResult();
        JSONObject inner = json.optJSONObject("geoinfo");
        if (inner != null) {
            mhsr.city = inner.optString("city");
            mhsr.state = inner.optString("state");
            // The address is built as "city, state" from whatever optString returns for each key.
            mhsr.address = mhsr.city + ", " + mhsr.state;
            // Missing or non-numeric coordinates default to 0.0.
            mhsr.latitude = inner.optDouble("lat", 0.0d);
            mhsr.longitude = inner.optDouble("lon", 0.0d);
        }
        mhsr.geo = json.optString("geo");
        mhsr.businessName = json.optString("query");
        mhsr.timeStamp = json.optLong("ts");
        // The condition holds when no geoinfo set an address and geo is non-null. org.json's
        // optString falls back to a default string rather than null, so the address takes geo's
        // value whenever geoinfo is absent.
        if (!(mhsr.address != null || mhsr.geo == null)) {
            mhsr.address = mhsr.geo;
        }
        return mhsr;
    }

    /**
     * Elements that are not objects leave null slots at their index, as in the other parseArray
     * methods.
     */
    public static MyHistorySearchesResult[] parseArray(JSONArray array) {
        MyHistorySearchesResult[] searches = new MyHistorySearchesResult[array.length()];
        for (int i = 0; i < array.length(); i++) {
            JSONObject inner = array.optJSONObject(i);
            if (inner != null) {
                searches[i] = parse(inner);
            }
        }
        return searches;
    }

    public byte[] marshall() {
        DataBlobStream stream = new DataBlobStream();
        // The address is stored under "geo" and read back into address, not into the geo field.
        stream.write("geo", this.address);
        stream.write("query", this.businessName);
        stream.write("ts", this.timeStamp);
        return stream.marshall();
    }

    public void unmarshall(byte[] memento) {
        DataBlobStream stream = new DataBlobStream(memento);
        this.address = stream.readString("geo");
        this.businessName = stream.readString("query");
        this.timeStamp = stream.readLong("ts");
    }
}
