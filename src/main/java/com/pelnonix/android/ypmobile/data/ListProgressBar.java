/*
 * A Business subtype that carries no data of its own. marshall writes an empty byte array,
 * unmarshall ignores its input, and clone defers to the superclass.
 */
package com.pelnonix.android.ypmobile.data;

import android.os.Parcel;
import android.os.Parcelable;

public class ListProgressBar
	extends Business
{
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator()
	{
		public ListProgressBar createFromParcel(Parcel parcel)
		{
			ListProgressBar obj = new ListProgressBar();
			obj.readFromParcel(parcel);
			return obj;
		}

		public ListProgressBar[] newArray(int size)
		{
			return new ListProgressBar[size];
		}
	};

	public Object clone()
		throws CloneNotSupportedException
	{
		return super.clone();
	}

	public byte[] marshall()
	{
		return new byte[0];
	}

	public void unmarshall(byte[] data) {}
}
