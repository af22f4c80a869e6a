/*
 * Fills a coupon list row: the business name comes from the nested `business` object, the
 * description from `coupon_title`, and the distance field is always cleared; a missing value shows
 * as empty text.
 */
package com.pelnonix.android.ypmobile.common;

import android.view.View;
import android.widget.TextView;

import com.pelnonix.android.ypmobile.R;

import org.json.JSONObject;

public class CouponItemViewFiller {
	public static void fillCouponItemView(View groupView, CouponDataDetails data) {
		try {
			JSONObject jsonObject = data.getJSONObject();
			// A missing "business" object leaves the name empty.
			JSONObject business = jsonObject.optJSONObject("business");
			// `optString` with a null fallback returns null for an absent key, and null is turned
			// into empty text below.
			String name = business != null ? business.optString("name", null) : null;
			String description = jsonObject.optString("coupon_title", null);
			
			View vname = (View)groupView.findViewById(R.id.coupongroup_name); 
			if(name != null) ((TextView)vname).setText(name); else ((TextView)vname).setText("");
			View vdist = (View)groupView.findViewById(R.id.coupongroup_distance); ((TextView)vdist).setText("");
			View vdesc = (View)groupView.findViewById(R.id.coupongroup_description); 
			if(description != null) ((TextView)vdesc).setText(description); else ((TextView)vdesc).setText("");
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

}
