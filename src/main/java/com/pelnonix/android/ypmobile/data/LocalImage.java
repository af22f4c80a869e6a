/*
 * Holds a picture picked from the device, with its album name and a selection flag, and moves it
 * between components in two ways. The Android Parcel carries the selection flag, album, path,
 * caption and error fields in a fixed order. The keyed DataBlobStream blob from marshall and
 * unmarshall carries only the album, the path and the selection flag.
 */
package com.pelnonix.android.ypmobile.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnonix.android.data.DataBlobStream;

public class LocalImage
        extends Image
        implements Parcelable
{

    /**
     * Static CREATOR used for the Parcelable Interface - Set state from a Parcel and
     * return the object
     */
    public static final Parcelable.Creator<LocalImage> CREATOR = new Parcelable.Creator<LocalImage>() {
        @Override
        public LocalImage createFromParcel(Parcel in)
        {
            return new LocalImage(in);
        }
        public LocalImage[] newArray(int size)
        {
            return new LocalImage[size];
        }
    };

    public String localImagePath;
    public String albumName;
    public boolean selected;


    public LocalImage()
    {

    }

    /**
     * Reads in exactly the order writeToParcel writes, so reordering either side shifts every
     * later value. The boolean comes back from one byte, where any nonzero value means true.
     */
    protected LocalImage(Parcel in)
    {
        selected = in.readByte() != 0;
        albumName = in.readString();
        localImagePath = in.readString();
        caption = in.readString();
        errorMessage = in.readString();
        errorType = in.readInt();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public byte[] marshall()
    {
        DataBlobStream stream = new DataBlobStream();
        stream.write("albumName", albumName);
        stream.write("localImagePath", localImagePath);
        stream.write("selected", selected);

        return stream.marshall();
    }

    @Override
    public void unmarshall( byte[] data )
    {
        DataBlobStream stream = new DataBlobStream(data);
        albumName = stream.readString("albumName");
        localImagePath = stream.readString("localImagePath");
        selected = stream.readBoolean("selected");

    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
            // Booleans go out as one byte, 1 or 0, to match the read in the Parcel constructor.
            dest.writeByte((byte) (selected ? 1 : 0));
            dest.writeString(albumName);
            dest.writeString(localImagePath);
            dest.writeString(caption);
            dest.writeString(errorMessage);
            dest.writeInt(errorType);

    }
}
