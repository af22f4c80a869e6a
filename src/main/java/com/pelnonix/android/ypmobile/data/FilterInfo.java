/*
 * One search filter option, made of a label, a request key and value, its group label and a
 * selection flag, stored as a keyed blob and restorable from a Parcel.
 */
package com.pelnonix.android.ypmobile.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnonix.android.data.DataBlob;
import com.pelnonix.android.data.DataBlobStream;

import java.io.Serializable;

public class FilterInfo extends DataBlob implements Serializable {

	public String label;
	public String key;
	public String value;
	/**
	 * BusinessSyndicationExtra.parse sets this only for grouped "filters" entries, so slim filter
	 * entries keep null.
	 */
	public String group;
	/**
	 * Not set during parsing; it changes only by assignment or through unmarshall.
	 */
	public boolean selected;
	
	private static final String LABEL_KEY = "label";
	private static final String KEY_KEY = "key";
	private static final String VALUE_KEY = "value";
	private static final String GROUP_KEY = "group";
	private static final String SELECTED_KEY = "selected";
	
	/**
	 * Writes all five fields; unmarshall reads them back under the same keys with matching types.
	 */
	@Override
	public byte[] marshall() {
		DataBlobStream stream = new DataBlobStream();
		stream.write(LABEL_KEY, this.label);
		stream.write(KEY_KEY, this.key);
		stream.write(VALUE_KEY, this.value);
		stream.write(GROUP_KEY, this.group);
		stream.write(SELECTED_KEY, this.selected);
		return stream.marshall();
	}
	
	@Override
	public void unmarshall(byte[] bytes) {
		DataBlobStream stream = new DataBlobStream(bytes);
		this.label = stream.readString(LABEL_KEY);
		this.key = stream.readString(KEY_KEY);
		this.value = stream.readString(VALUE_KEY);
		this.group = stream.readString(GROUP_KEY);
		this.selected = stream.readBoolean(SELECTED_KEY);
	}
	
    public static final Parcelable.Creator CREATOR
    = new Parcelable.Creator() {
		public FilterInfo createFromParcel(Parcel in) {
			FilterInfo b = new FilterInfo();
			b.readFromParcel(in);
			return b;
		}
		
		public FilterInfo[] newArray(int size) {
			return new FilterInfo[size];
		}
    };

}
