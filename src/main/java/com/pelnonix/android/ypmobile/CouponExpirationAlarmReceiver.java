/*
 * Turns an alarm broadcast into a coupon-expiration alert by copying the expiring coupon ids into
 * a CouponExpirationDetails and starting CouponExpirationAlertActivity with it.
 */
package com.pelnonix.android.ypmobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelnonix.android.ypmobile.util.CouponExpirationDetails;

import java.util.ArrayList;

/**
 * This class receives the alarm broadcast and invokes the expiration alert dialog activity for the expiring coupons.
 *
 */
public class CouponExpirationAlarmReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
			
			try {
				CouponExpirationDetails expirationDetails = new CouponExpirationDetails();
				// The key must match the one the alarm's sender used; if the extra is absent this
				// returns null.
				ArrayList<String> expiringCouponIds = intent.getStringArrayListExtra("exprie_coupon_ids");
				expirationDetails.setExpiringCouponIds(expiringCouponIds);
				Intent couponNotficationIntent = new Intent(context,
						CouponExpirationAlertActivity.class);
				couponNotficationIntent.putExtra(
						CouponExpirationDetails.class.getName(),
						expirationDetails);
				// A receiver's context is not an activity, so starting an activity from it needs a
				// new task.
				couponNotficationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(couponNotficationIntent);
			} catch (Exception e) {
				e.printStackTrace();
			}
	}
}
