/*
 * Holds a local resource id and an image URL for a default thumbnail and carries both across a
 * Parcel, writing the int before the string.
 */
package com.pelnonix.android.ypmobile.data;

import android.os.Parcel;
import android.os.Parcelable;

public class DefaultThumbnail implements Parcelable {

	public int localResourceId;
	public String cdnImageUrl;
	
	public DefaultThumbnail(int localResourceId, String cdnImageUrl) {
		this.localResourceId = localResourceId;
		this.cdnImageUrl = cdnImageUrl;
	}
	
	  public static final Parcelable.Creator<DefaultThumbnail> CREATOR
      = new Parcelable.Creator<DefaultThumbnail>() {
		public DefaultThumbnail createFromParcel(Parcel in) {
			return new DefaultThumbnail(in);
		}
		
		public DefaultThumbnail[] newArray(int size) {
			return new DefaultThumbnail[size];
		}
      };
    
	/**
	 * Reads in the order writeToParcel writes, int then string; swapping either side misreads both
	 * fields.
	 */
	protected DefaultThumbnail(Parcel in) {
		this.localResourceId = in.readInt();
		this.cdnImageUrl = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(this.localResourceId);
		out.writeString(this.cdnImageUrl);
	}

}
