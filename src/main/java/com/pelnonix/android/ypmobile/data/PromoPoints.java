/*
 * Carries a user's photo, review and total point counts and their tier. parse reads them from
 * JSON, and marshall and unmarshall persist them through DataBlobStream under matching names.
 */
package com.pelnonix.android.ypmobile.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnonix.android.data.DataBlob;
import com.pelnonix.android.data.DataBlobStream;

import org.json.JSONObject;

/**
 * The Class PromoPoints.
 * 
 */
public class PromoPoints extends DataBlob {

	/** The photo points. */
	public int photoPoints;

	/** The review points. */
	public int reviewPoints;

	/** The total points. */
	public int totalPoints;

	/**
	 * Parsed with a default of 0 when "points_tier" is absent.
	 */
	public int pointsTier;

	@Override
	public byte[] marshall() {

		// Names written here are the ones unmarshall reads back.
		DataBlobStream out = new DataBlobStream();
		out.write("photoPoints", photoPoints);
		out.write("reviewPoints", reviewPoints);
		out.write("totalPoints", totalPoints);
		out.write("pointsTier", pointsTier);

		return out.marshall();
	}

	@Override
	public void unmarshall(byte[] data) {
		DataBlobStream in = new DataBlobStream(data);
		photoPoints = in.readInt("photoPoints");
		reviewPoints = in.readInt("reviewPoints");
		totalPoints = in.readInt("totalPoints");
		pointsTier = in.readInt("pointsTier");
	}

	public static PromoPoints parse(JSONObject json) {
		PromoPoints item = new PromoPoints();

		// -1 marks a point count missing from the JSON, so a real score of 0 can be told apart
		// from no data. The tier instead falls back to 0.
		item.photoPoints = json.optInt("photo_points", -1);
		item.reviewPoints = json.optInt("review_points", -1);
		item.totalPoints = json.optInt("total_points", -1);
		item.pointsTier = json.optInt("points_tier", 0);

		return item;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.os.Parcelable.Creator
	 */
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator<PromoPoints>() {
		public PromoPoints createFromParcel(Parcel in) {
			PromoPoints editorial = new PromoPoints();
			editorial.readFromParcel(in);
			return editorial;
		}

		public PromoPoints[] newArray(int size) {
			return new PromoPoints[size];
		}
	};

}
