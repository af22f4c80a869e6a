/*
 * Orders coupon JSON objects by expiry and turns a coupon's coupon_expiration_date, written as
 * yyyy-MM-dd, into a Calendar that CouponExpirationManager also uses for scheduling.
 */
package com.pelnonix.android.ypmobile.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;

import org.json.JSONObject;

/* *
 * Compares coupons by their expiration date. A coupon without an expiration
 * date is treated as expiring one year from now.
 */
public class CouponExpirationdateComparator implements Comparator<JSONObject> {

	@Override
	public int compare(JSONObject coupon1, JSONObject coupon2) {
		Calendar date1 = getCalendarFromCoupon(coupon1);
		Calendar date2 = getCalendarFromCoupon(coupon2);
		Calendar now = Calendar.getInstance();
		// The product is positive when both dates lie on the same side of now, and then later
		// dates sort first; otherwise earlier dates sort first. Yesterday against tomorrow gives
		// -1, so yesterday comes first, while dates 2 and 5 days ahead put the 5-day one first.
		return now.compareTo(date2) * now.compareTo(date1) <= 0 ? date1.compareTo(date2) : date2.compareTo(date1);
	}

	public int compare(Calendar cal, JSONObject coupon) {
		return cal.compareTo(getCalendarFromCoupon(coupon));
	}
	
	public Calendar getCalendarFromCoupon(JSONObject coupon) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.YEAR, 1);
		try {
			String dateStr = null;
			// optString returns null for a missing key, and a parse failure is caught, so both
			// leave cal as set above. A parsed date is midnight at the start of that day in the
			// default time zone.
			if ((dateStr = coupon.optString("coupon_expiration_date", null)) != null) {
				Date date = df.parse(dateStr);
				cal.setTime(date);
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return cal;
	}
	
    private static final DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
	
}
