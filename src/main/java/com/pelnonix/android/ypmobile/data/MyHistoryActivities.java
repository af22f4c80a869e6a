/*
 * Holds one entry of a history list and converts it to and from a DataBlobStream byte form.
 * marshall writes each of the ten public fields under a string key, and unmarshall reads them back
 * by the same keys, so the two methods must stay in step.
 */
package com.pelnonix.android.ypmobile.data;

import com.pelnonix.android.data.DataBlob;
import com.pelnonix.android.data.DataBlobStream;

public class MyHistoryActivities extends DataBlob
{

    public String address;

    public double averageRating;

    public String category;

    public double distance;

    public String name;

    public String phoneNumber;

    public int ratingCount;

    public long ts;

    public String type;

    public String ypid;

    public MyHistoryActivities()
    {
    }

    @Override
    public byte[] marshall()
    {
        com.pelnonix.android.data.DataBlobStream dataBlobStream = new DataBlobStream();
        // Keys mix camelCase (averageRating) and snake_case (phone_number, rating_count). A stored
        // blob can only be read back if these exact strings are kept on both sides.
        dataBlobStream.write("address", address);
        dataBlobStream.write("averageRating", averageRating);
        dataBlobStream.write("category", category);
        dataBlobStream.write("distance", distance);
        dataBlobStream.write("name", name);
        dataBlobStream.write("phone_number", phoneNumber);
        dataBlobStream.write("rating_count", ratingCount);
        dataBlobStream.write("ts", ts);
        dataBlobStream.write("type", type);
        dataBlobStream.write("ypid", ypid);
        return dataBlobStream.marshall();
    }

    @Override
    public void unmarshall(byte data[])
    {
        // Assigns all ten fields from the blob, replacing any values set before.
        com.pelnonix.android.data.DataBlobStream dataBlobStream = new DataBlobStream(data);
        address = dataBlobStream.readString("address");
        averageRating = dataBlobStream.readDouble("averageRating");
        category = dataBlobStream.readString("category");
        distance = dataBlobStream.readDouble("distance");
        name = dataBlobStream.readString("name");
        phoneNumber = dataBlobStream.readString("phone_number");
        ratingCount = dataBlobStream.readInt("rating_count");
        ts = dataBlobStream.readLong("ts");
        type = dataBlobStream.readString("type");
        ypid = dataBlobStream.readString("ypid");
    }
}
