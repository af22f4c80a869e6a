package com.pelnonix.android.ypmobile.common;

import org.json.JSONObject;

/**
 * Coupon record for the shared details API. The JSON is kept by reference, with type 2.
 */
public class CouponDataDetails extends SyncDataDetails {
	public CouponDataDetails(JSONObject obj) {
		TYPE = 2;
		m_jsonObject = obj;
	}
}
