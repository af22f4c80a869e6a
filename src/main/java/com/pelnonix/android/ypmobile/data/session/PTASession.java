/*
 * Holds the Location used when adding a PTA entry and persists it as a keyed DataBlob under
 * "location".
 */
package com.pelnonix.android.ypmobile.data.session;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnonix.android.data.DataBlobStream;
import com.pelnonix.android.ypmobile.data.Location;
import com.pelnonix.android.ypmobile.data.Session;

public class PTASession extends Session {
    private Location m_location;

    public Location getAddPTALocation() {
        return m_location;
    }

    /**
     * Unlike the setters in other sessions, this fires no session change, so listeners are not
     * told about a new location.
     */
    public void setAddPTALocation(Location location) {
        m_location = location;
    }

    /**
     * Rebuilds a session from a Parcel by creating it empty and calling the inherited
     * readFromParcel.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public PTASession createFromParcel(Parcel source) {
            PTASession session = new PTASession();
            session.readFromParcel(source);
            return session;
        }

        public PTASession[] newArray(int size) {
            return new PTASession[size];
        }
    };

    @Override
    public byte[] marshall() {
        DataBlobStream out = new DataBlobStream();
        out.write("location", m_location);
        return out.marshall();
    }

    @Override
    public void unmarshall(byte[] data) {
        DataBlobStream in = new DataBlobStream(data);
        // The read key must stay "location" to match marshall.
        m_location = (Location) in.readDataBlob("location", Location.class);
    }
}
