/*
 * Holds one business rating attribute, a name and an integer id, and converts it to and from a
 * keyed DataBlobStream byte form. The Parcelable CREATOR rebuilds instances from a Parcel through
 * the readFromParcel inherited from DataBlob.
 */
package com.pelnonix.android.ypmobile.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnonix.android.data.DataBlob;
import com.pelnonix.android.data.DataBlobStream;

public class BusinessRatingAttribute extends DataBlob
{
    public String name;
    public int id;


    @Override
    public byte[] marshall() {
        DataBlobStream out = new DataBlobStream();

        out.write("name", name);
        out.write("id", id);

        return out.marshall();
    }

    @Override
    public void unmarshall(byte[] data) {
        DataBlobStream in = new DataBlobStream(data);

        // These keys must stay identical to the ones written in marshall, because each field is
        // looked up by its key.
        name = in.readString("name");
        id = in.readInt("id");
    }

    /**
     * Creates an empty instance first, then lets readFromParcel fill it.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator<BusinessRatingAttribute>() {
        public BusinessRatingAttribute createFromParcel(Parcel source) {
            BusinessRatingAttribute attrib = new BusinessRatingAttribute();
            attrib.readFromParcel(source);
            return attrib;
        }

        public BusinessRatingAttribute[] newArray(int size) {
            return (new BusinessRatingAttribute[size]);
        }
    };
}
