/*
 * Represents one scored rating attribute. It is stored under named keys through DataBlobStream, is
 * also Java-serializable, and is rebuilt from a Parcel through CREATOR.
 */
package com.pelnonix.android.ypmobile.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnonix.android.data.DataBlob;
import com.pelnonix.android.data.DataBlobStream;

import java.io.Serializable;

public class RatingAttribute extends DataBlob implements Serializable {
	public String name;
	public int id;
	public int score = 0;
	public boolean active;
	public String positiveAttribute;
	public String negativeAttribute;

	public RatingAttribute(){
		
	}
	/**
	 * Sets only id, name and score. active stays false and both attribute strings stay null until
	 * assigned.
	 */
	public RatingAttribute(int id, String name, int score){
		this.id = id;
		this.name = name;
		this.score = score;
	}
	
	@Override
	public byte[] marshall() {
		// All six fields are written under keys that match their names, and unmarshall reads back
		// exactly these keys.
		DataBlobStream stream = new DataBlobStream();
		stream.write("name", name);
		stream.write("id", id);
		stream.write("score",score);
		stream.write("active",active);
		stream.write("positiveAttribute",positiveAttribute);
		stream.write("negativeAttribute",negativeAttribute);
		return stream.marshall();
	}

	@Override
	public void unmarshall(byte[] data) {
		DataBlobStream stream = new DataBlobStream(data);
		name = stream.readString("name");
		id = stream.readInt("id");
		score = stream.readInt("score");
		active = stream.readBoolean("active");
		positiveAttribute = stream.readString("positiveAttribute");
		negativeAttribute = stream.readString("negativeAttribute");
	}


	/**
	 * Creates an empty instance and lets the inherited readFromParcel fill it.
	 */
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		public RatingAttribute createFromParcel(Parcel in) {
			RatingAttribute item = new RatingAttribute();
			item.readFromParcel(in);
			return item;
		}

		public RatingAttribute[] newArray(int size) {
			return new RatingAttribute[size];
		}
	};
}
