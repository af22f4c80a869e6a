package com.pelnonix.android.ypmobile.intent;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.pelnonix.android.ypmobile.data.AdPMP;
import com.pelnonix.android.ypmobile.data.Business;
import com.pelnonix.android.ypmobile.data.GasStation;

/**
 * Opens driving directions to a place in the maps app (or the browser), from the device's current
 * location. The place is given by its coordinates when it has them, otherwise by its address.
 * GasStation and AdPMP keep their own location fields, so each has its own constructor.
 */
public final class DirectionsIntent extends Intent
{
	public DirectionsIntent(Context context, Business business)
	{
		this(business.latitude, business.longitude, business.address, business.city, business.state, business.zip);
	}

	public DirectionsIntent(Context context, GasStation station)
	{
		this(station.latitude, station.longitude, station.address1, station.city, station.state, station.zip);
	}

	public DirectionsIntent(Context context, AdPMP ad)
	{
		this(ad.latitude, ad.longitude, ad.getAddress1(), ad.city, ad.state, ad.zip);
	}

	private DirectionsIntent(double latitude, double longitude, String address, String city, String state, String zip)
	{
		super(Intent.ACTION_VIEW);
		String destination;
		if (latitude != 0 || longitude != 0) {
			destination = latitude + "," + longitude;
		} else {
			StringBuilder sb = new StringBuilder();
			for (String part : new String[] { address, city, state, zip }) {
				if (!TextUtils.isEmpty(part)) {
					if (sb.length() > 0) {
						sb.append(", ");
					}
					sb.append(part);
				}
			}
			destination = sb.toString();
		}
		setData(Uri.parse("http://maps.google.com/maps?daddr=" + Uri.encode(destination)));
	}
}
