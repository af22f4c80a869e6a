/*
 * Holds one promotion: its ids, location, team setup, participation counts, bonus points,
 * contribution amounts and start and end dates. parse unwraps a "promo" object and hands it to
 * parsePromo, which reads scalar keys directly and uses parseTeamNames for the name array.
 * parseArray calls parsePromo on each element directly. marshall and unmarshall persist the fields
 * through DataBlobStream, storing dates as epoch milliseconds via writeDate and readDate.
 */
package com.pelnonix.android.ypmobile.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnonix.android.data.DataBlob;
import com.pelnonix.android.data.DataBlobStream;
import com.pelnonix.android.util.JSONUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class Promo.
 */
public class Promo extends DataBlob implements Parcelable {

	/** The city. */
	public String city;

	/** The code. */
	public String code;

	/** The contributed amount. */
	public double contributedAmount;

	/** The end date. */
	public Date endDate;

	/** The First Photo Bonus Points. */
	public int firstPhotoBonusPoints;

	/** The First Review Bonus Points. */
	public int firstReviewBonusPoints;

	/** The Id. */
	public int id;

	/** The lsa. */
	public String lsa;

	/** The name. */
	public String name;

	/** The orgName. */
	public String orgName;

	/** The total photos count. */
	public int photosCount;

	/** The total reviews count. */
	public int reviewsCount;

	/** The start date. */
	public Date startDate;

	/** The state. */
	public String state;

	/** The team names. */
	public String[] teamNames;

	/** The team type. */
	public String teamType;

	/** The total user count. */
	public int userCount;

	/** The cap amount. */
	public double capAmount;

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.pelnonix.android.data.DataBlob#marshall()
	 */
	@Override
	public byte[] marshall() {

		// Keys use snake_case names, and unmarshall reads the same keys. Dates are written as
		// longs, not Date objects.
		DataBlobStream out = new DataBlobStream();
		out.write("id", id);
		out.write("code", code);
		out.write("name", name);
		out.write("org_name", orgName);
		out.write("lsa", lsa);
		out.write("city", city);
		out.write("state", state);
		out.write("user_count", userCount);
		out.write("review_count", reviewsCount);
		out.write("photo_count", photosCount);
		out.write("first_review_bonus_points", firstReviewBonusPoints);
		out.write("first_photo_bonus_points", firstPhotoBonusPoints);
		out.write("contributed_amount", contributedAmount);
		out.write("cap_amount", capAmount);
		out.write("team_type", teamType);
		out.write("team_names", teamNames);
		writeDate(out, "start_date", startDate);
		writeDate(out, "end_date", endDate);

		return out.marshall();
	}

	/* (non-Javadoc)
	 * @see com.pelnonix.android.data.DataBlob#unmarshall(byte[])
	 */
	@Override
	public void unmarshall(byte[] data) {
		DataBlobStream in = new DataBlobStream(data);
		id = in.readInt("id");
		code = in.readString("code");
		name = in.readString("name");
		orgName = in.readString("org_name");
		lsa = in.readString("lsa");
		city = in.readString("city");
		state = in.readString("state");
		teamType = in.readString("team_type");
		userCount = in.readInt("user_count");
		reviewsCount = in.readInt("review_count");
		photosCount = in.readInt("photo_count");
		firstReviewBonusPoints = in.readInt("first_review_bonus_points");
		firstPhotoBonusPoints = in.readInt("first_photo_bonus_points");
		contributedAmount = in.readDouble("contributed_amount");
		capAmount = in.readDouble("cap_amount");
		teamNames = in.readStringArray("team_names");
		// A stored 0 becomes a null date, which matches how writeDate encodes a missing date.
		startDate = readDate(in, "start_date");
		endDate = readDate(in, "end_date");

	}

	/**
	 * Parses the promo.
	 * 
	 * @param json
	 *            the json
	 * @return the promo
	 */
	public static Promo parse(JSONObject json) {
		// The promo must sit under a "promo" key. When that key is absent or not an object, the
		// stack trace is printed and null is returned.
		Promo promo = null;
		JSONObject promoObj;

		try {

			promoObj = json.getJSONObject("promo");
			promo = parsePromo(promoObj);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return promo;
	}

	private static Promo parsePromo(JSONObject promoJson) {

		// The pattern expects a date, a time and a numeric zone offset such as "-0800". Locale.US
		// keeps the parsing independent of the device language.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ZZZZ", Locale.US);

		Promo promo = new Promo();
		// A date that fails to parse leaves the field null, and the other fields are still read.
		try {
			promo.startDate = sdf.parse(JSONUtil.optString(promoJson, "start_date"));
		} catch (ParseException e) {
		}

		try {
			promo.endDate = sdf.parse(JSONUtil.optString(promoJson, "end_date"));
		} catch (ParseException e) {
		}

		promo.id = promoJson.optInt("id");
		promo.code = JSONUtil.optString(promoJson, "code");
		promo.name = JSONUtil.optString(promoJson, "name");
		promo.orgName = JSONUtil.optString(promoJson, "org_name");
		promo.lsa = JSONUtil.optString(promoJson, "lsa");
		promo.city = JSONUtil.optString(promoJson, "city");
		promo.state = JSONUtil.optString(promoJson, "state");
		promo.userCount = promoJson.optInt("user_count");
		promo.reviewsCount = promoJson.optInt("review_count");
		promo.photosCount = promoJson.optInt("photo_count");
		promo.firstReviewBonusPoints = promoJson.optInt("first_review_bonus_points");
		promo.firstPhotoBonusPoints = promoJson.optInt("first_photo_bonus_points");

		// optDouble without a fallback gives NaN for a missing or non-numeric key, so these
		// amounts can be NaN.
		promo.contributedAmount = promoJson.optDouble("contributed_amount");
		promo.capAmount = promoJson.optDouble("cap_amount");
		// This uses JSONObject.optString directly, which gives an empty string for a missing key
		// rather than going through JSONUtil.
		promo.teamType = promoJson.optString("team_type");
		promo.teamNames = parseTeamNames(promoJson);
		return promo;
	}

	/**
	 * Returns null when "team_names" is missing, is not an array, or is empty. If reading an
	 * element fails, the stack trace is printed and the remaining slots stay null.
	 */
	private static String[] parseTeamNames(JSONObject json) {
		String[] teamNames = null;

		if (json.has("team_names")) {
			JSONArray teamNamesJson = json.optJSONArray("team_names");

			if (teamNamesJson != null && teamNamesJson.length() != 0) {
				teamNames = new String[teamNamesJson.length()];

				try {
					for (int i = 0; i < teamNamesJson.length(); i++) {
						teamNames[i] = teamNamesJson.getString(i);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}

		return teamNames;
	}

	/**
	 * Parses the array.
	 * 
	 * @param json
	 *            the json
	 * @return the promo[]
	 */
	public static Promo[] parseArray(JSONArray json) {
		// Elements are treated as bare promo objects, without the "promo" wrapper that parse
		// expects. Non-object elements leave null slots.
		Promo[] promos = new Promo[json.length()];
		for (int index = 0, size = json.length(); index < size; ++index) {
			JSONObject item = json.optJSONObject(index);
			if (item != null) {
				promos[index] = parsePromo(item);
			}
		}
		return promos;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.os.Parcelable.Creator
	 */
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator<Promo>() {
		public Promo createFromParcel(Parcel in) {
			Promo result = new Promo();
			result.readFromParcel(in);
			return result;
		}

		public Promo[] newArray(int size) {
			return new Promo[size];
		}
	};

	/**
	 * A null date is stored as 0. As a result, a date exactly at the epoch also reads back as
	 * null.
	 */
	private void writeDate(DataBlobStream out, String string, Date date1) {

		if (date1 != null) {
			out.write(string, date1.getTime());
		} else {
			out.write(string, 0L);
		}

	}

	private Date readDate(DataBlobStream in, String string) {

		long t = in.readLong(string);
		return (t == 0) ? null : new Date(t);

	}
}
