package com.pelnonix.android.ypmobile.common;

import org.json.JSONException;
import org.json.JSONObject;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;

/**
 * Coupon record for the shared details API. The JSON is kept by reference, with type 2.
 */
public class CouponDataDetails extends SyncDataDetails {
	public CouponDataDetails(JSONObject obj) {
		TYPE = 2;
		m_jsonObject = obj;
	}

	/** The business the coupon is kept with, null when the record holds none. */
	public BusinessDetails getBusinessDetails() {
		JSONObject business = m_jsonObject.optJSONObject("business");
		try {
			return business == null ? null : BusinessDetails.createBusinessObject(business);
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * The days the coupon can still be used, its expiration day counted (0 or less once past);
	 * Integer.MAX_VALUE when it names no expiration date.
	 */
	public int getExpiringDays() {
		String date = m_jsonObject.optString("coupon_expiration_date", "");
		try {
			return (int) ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(date.substring(0, 10))) + 1;
		} catch (DateTimeParseException | IndexOutOfBoundsException e) {
			return Integer.MAX_VALUE;
		}
	}
}
