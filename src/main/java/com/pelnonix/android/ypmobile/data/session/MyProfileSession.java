/*
 * Session subclass that writes no fields of its own into its DataBlobStream and can be rebuilt
 * from a Parcel through its CREATOR, so any state it carries is read and written by the inherited
 * Session code.
 */
package com.pelnonix.android.ypmobile.data.session;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnonix.android.data.DataBlobStream;
import com.pelnonix.android.ypmobile.data.Session;

public class MyProfileSession extends Session
{

	public void unmarshall(byte[] data) 
	{
	}
	public byte[] marshall() 
	{
    	DataBlobStream dbs=new DataBlobStream();
    	return dbs.marshall();
	}
	
	/* Static creator for the Parcelable */
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator()
    {
        // Android calls this when unparcelling; it makes a blank instance and has the inherited
        // readFromParcel fill it, so the no-argument constructor must stay available.
        public MyProfileSession createFromParcel(Parcel in)
        {
        	MyProfileSession result =  new MyProfileSession();
    		result.readFromParcel(in);
            return result;
        }
        
        public MyProfileSession[] newArray(int size)
        {
        	return new MyProfileSession[size];
        }
    };
    
}
