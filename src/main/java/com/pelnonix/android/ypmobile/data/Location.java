/*
 * Describes a place by address parts and coordinates, and converts it to and from a keyed
 * DataBlobStream blob or a Parcel. distanceTo passes both coordinate pairs to the platform's
 * android.location.Location and converts the meter result to miles. equals compares the address
 * strings with null handling and the coordinates exactly.
 */
package com.pelnonix.android.ypmobile.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnonix.android.data.DataBlob;
import com.pelnonix.android.data.DataBlobStream;

import java.io.Serializable;

/**
 * Information about a location.
 */
public class Location extends DataBlob
        implements Parcelable, Serializable
{
    /**
     * zip code
     */
    public String zip;

    /**
     * full name of the location
     */
    public String fullName;

    /**
     * street if we have it
     */
    public String street;

    /**
     * 2 letter state code
     */
    public String stateCode;

    /**
     * the state name (not 2 letters)
     */
    public String state;

    /**
     * the city
     */
    public String city;

    /**
     * The latitude if we have it
     */
    public double latitude;

    /**
     * the longitude if we have it
     */
    public double longitude;

    /**
     * Whether this location is old
     */
    public boolean old;

    /**
     * The source of this location.
     */
    public int source;

    /**
     * Both are kept in the blob; accurate takes part in equals, accuracy does not.
     */
    public double accuracy;
    public boolean accurate;

    /**
     * Distance to the given location in miles.
     */
    public double distanceTo(Location location) {
        // The argument fills the first point and this object the second. Only latitude and
        // longitude are copied, so the accurate and accuracy fields play no part in the result.
        android.location.Location locationA = new android.location.Location("LocationA");
        locationA.setLatitude(location.latitude);
        locationA.setLongitude(location.longitude);

        android.location.Location locationB = new android.location.Location("LocationB");
        locationB.setLatitude(latitude);
        locationB.setLongitude(longitude);

        double distance = locationA.distanceTo(locationB);

        // The platform returns meters, and the factor 0.000621371192 is miles per meter, so for
        // example 1609.344 meters becomes about 1.0 mile.
        return distance * 0.000621371192;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Location) {
            Location location = (Location) o;
            // Each string pair matches when both are null or both are equal, so null never equals
            // an empty string. stateCode, old, source and accuracy are not compared, so locations
            // that differ only in those count as equal. Coordinates use exact double comparison
            // with no tolerance.
            return accurate == location.accurate &&
                    (((city != null && location.city != null && city.equals(location.city)) || (city == null && location.city == null))) &&
                    ((fullName != null && location.fullName != null && fullName.equals(location.fullName)) || (fullName == null && location.fullName == null)) &&
                    latitude == location.latitude &&
                    longitude == location.longitude &&
                    ((state != null && location.state != null && state.equals(location.state)) || (state == null && location.state == null)) &&
                    ((street != null && location.street != null && street.equals(location.street)) || (street == null && location.street == null)) &&
                    ((zip != null && location.zip != null && zip.equals(location.zip)) || (zip == null && location.zip == null));
        }
        // Anything that is not a Location, null included, is unequal.
        return false;
    }

    /* (non-Javadoc)
     * @see com.pelnonix.android.data.DataBlob#marshall()
     */
    @Override
    public byte[] marshall()
    {
        DataBlobStream stream = new DataBlobStream();

        // Each field goes under its own key, and unmarshall must read the same key names for a
        // round trip to restore the object.
        stream.write("accurate", accurate);
        stream.write("city", city);
        stream.write("fullName", fullName);
        stream.write("latitude", latitude);
        stream.write("longitude", longitude);
        stream.write("old", old);
        stream.write("source", source);
        stream.write("state", state);
        stream.write("stateCode", stateCode);
        stream.write("street", street);
        stream.write("zip", zip);
        stream.write("accuracy", accuracy);

        return stream.marshall();
    }

    /* (non-Javadoc)
     * @see com.pelnonix.android.data.DataBlob#unmarshall(byte[])
     */
    @Override
    public void unmarshall(byte[] data)
    {
        DataBlobStream stream = new DataBlobStream(data);

        // Reads back every key written by marshall, each with the reader that matches the type it
        // was written with.
        accurate = stream.readBoolean("accurate");
        city = stream.readString("city");
        fullName = stream.readString("fullName");
        latitude = stream.readDouble("latitude");
        longitude = stream.readDouble("longitude");
        old = stream.readBoolean("old");
        source = stream.readInt("source");
        state = stream.readString("state");
        stateCode = stream.readString("stateCode");
        street = stream.readString("street");
        zip = stream.readString("zip");
        accuracy = stream.readDouble("accuracy");
    }

    // Parcelable implementation

    /**
     * The {@link Parcelable.Creator} for retrieving instances from
     * {@link Parcel} objects
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

        @Override
        public Location createFromParcel( Parcel source )
        {
            // Starts from an empty Location and lets the inherited readFromParcel fill it.
            Location obj = new Location();
            obj.readFromParcel(source);
            return obj;
        }

        @Override
        public Location[] newArray( int size )
        {
            return new Location[size];
        }
    };

}
