package com.pelnonix.android.ypmobile.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnonix.android.data.DataBlob;
import com.pelnonix.android.data.DataBlobStream;

/**
 * A named group of nearby listings.
 */
public class HomeNearbyGroup
	extends DataBlob
{
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator()
	{
		public HomeNearbyGroup createFromParcel(Parcel parcel)
		{
			HomeNearbyGroup obj = new HomeNearbyGroup();
			obj.readFromParcel(parcel);
			return obj;
		}

		public HomeNearbyGroup[] newArray(int size)
		{
			return new HomeNearbyGroup[size];
		}
	};
	public Business[] listings;
	public String moi;
	public String name;
	public String type;
	private final String GROUP = "group";
	private final String MOI = "moi";
	private final String NAME = "name";
	private final String TRACKING = "tracking";
	private final String TYPE = "type";

	/**
	 * Keys must match unmarshall. Listings are read back as Business, not as their subclasses.
	 */
	public byte[] marshall()
	{
		DataBlobStream out = new DataBlobStream();
		out.write("listings", this.listings);
		out.write("moi", this.moi);
		out.write("name", this.name);
		out.write("type", this.type);
		return out.marshall();
	}

	public void unmarshall(byte[] data)
	{
		DataBlobStream in = new DataBlobStream(data);
		this.listings = ((Business[])in.readDataBlobArray("listings", Business.class));
		this.moi = in.readString("moi");
		this.name = in.readString("name");
		this.type = in.readString("type");
	}
}
