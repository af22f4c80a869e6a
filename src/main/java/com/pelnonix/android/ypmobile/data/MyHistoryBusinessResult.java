/*
 * Wraps an array of MyHistoryActivities as one DataBlob, stored in a byte blob under the key
 * activities and rebuilt from it on read. It can also travel in a Parcel through CREATOR.
 */
package com.pelnonix.android.ypmobile.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnonix.android.data.DataBlob;
import com.pelnonix.android.data.DataBlobStream;

public class MyHistoryBusinessResult extends DataBlob
{

    public static final Parcelable.Creator<MyHistoryBusinessResult> CREATOR = new Parcelable.Creator<MyHistoryBusinessResult>() {

        @Override
        public MyHistoryBusinessResult createFromParcel(Parcel parcel)
        {
            // Builds an empty result and lets readFromParcel from the base class fill it.
            MyHistoryBusinessResult result = new MyHistoryBusinessResult();
            result.readFromParcel(parcel);
            return result;
        }

        @Override
        public MyHistoryBusinessResult[] newArray(int size)
        {
            return new MyHistoryBusinessResult[size];
        }

    };
    public MyHistoryActivities businesses[];

    public MyHistoryBusinessResult()
    {
    }

    @Override
    public byte[] marshall()
    {
        com.pelnonix.android.data.DataBlobStream dataBlobStream = new DataBlobStream();
        // The field is named businesses but its key is activities, and unmarshall must read that
        // same key.
        dataBlobStream.write("activities", businesses);
        return dataBlobStream.marshall();
    }

    @Override
    public void unmarshall(byte data[])
    {
        com.pelnonix.android.data.DataBlobStream dataBlobStream = new DataBlobStream(data);
        businesses = dataBlobStream.readDataBlobArray("activities", MyHistoryActivities.class);
    }
}
