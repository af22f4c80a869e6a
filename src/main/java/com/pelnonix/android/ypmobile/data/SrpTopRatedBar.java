/*
 * Holds the label text for a top-rated results bar together with the category it names, and stores
 * both as a keyed DataBlob. setDisplayText fills both fields, and marshall and unmarshall use the
 * keys "displayText" and "category", which must match on both sides.
 */
package com.pelnonix.android.ypmobile.data;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;

import com.pelnonix.android.data.DataBlob;
import com.pelnonix.android.data.DataBlobStream;
import com.pelnonix.android.ypmobile.R;

public class SrpTopRatedBar extends DataBlob
{
	/**
	 * Creates an empty bar and lets the inherited readFromParcel restore its fields.
	 */
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator()
	{
		public SrpTopRatedBar createFromParcel(Parcel source)
		{
			SrpTopRatedBar topRatedBar = new SrpTopRatedBar();
			topRatedBar.readFromParcel(source);
			return topRatedBar;
		}

		public SrpTopRatedBar[] newArray(int size)
		{
			return new SrpTopRatedBar[size];
		}
	};

	public String displayText;
	public String category;

	/**
	 * The text is the base resource, then the tale resource, then the category: base "A", tale "B"
	 * and category "X" give "ABX". The bold span covers everything after the base.
	 */
	public void setDisplayText(Context context, String category)
	{
		this.category = category;
		String base = context.getString(R.string.topRatedsrpBarBase);
		String tale = context.getString(R.string.topRatedsrpBarTale) + category;
		SpannableStringBuilder str = new SpannableStringBuilder(base + tale);
		str.setSpan(new StyleSpan(Typeface.BOLD), base.length(), base.length() + tale.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		displayText = str.toString();
	}

	@Override
	public byte[] marshall()
	{
		DataBlobStream out = new DataBlobStream();
		out.write("displayText", displayText);
		out.write("category", category);
		return out.marshall();
	}

	@Override
	public void unmarshall(byte[] data)
	{
		DataBlobStream in = new DataBlobStream(data);
		displayText = in.readString("displayText");
		category = in.readString("category");
	}

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}
}
