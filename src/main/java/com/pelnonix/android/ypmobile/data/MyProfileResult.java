/*
 * A DataBlob with no fields: marshall returns null and unmarshall ignores the bytes it is given.
 */
package com.pelnonix.android.ypmobile.data;

import com.pelnonix.android.data.DataBlob;

public class MyProfileResult extends DataBlob
{

    public MyProfileResult()
    {
    }

    @Override
    public byte[] marshall()
    {
        return null;
    }

    @Override
    public void unmarshall(byte data[])
    {
    }
}
