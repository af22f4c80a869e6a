/*
 * Inflates the coupon item layout into itself and, in setData, fills the title, HTML description
 * and formatted expiry date from a BusinessCoupon, hiding the description and expiry rows when
 * their fields are empty.
 */
package com.pelnonix.android.ypmobile.view;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.data.BusinessCoupon;
import com.pelnonix.android.ypmobile.util.Typefaces;
import com.pelnonix.android.ypmobile.util.UIUtil;

/**
 * View used to display a coupon item
 */

public class BPPCouponView extends RelativeLayout {

	public BPPCouponView(Context context) {
		super(context);
		init(context);
	}
	
	private void init(Context context) {
		inflate(context, R.layout.v_bpp_coupon, this);
	}
	
	public void setData(BusinessCoupon coupon) {
	    // The title always uses the medium typeface, whether it shows the coupon title or the
	    // fallback text.
	    Typeface tf = Typefaces.get(getContext(), "Roboto-Medium.ttf");
	    
		TextView titleView = (TextView)findViewById(R.id.coupon_title);
		titleView.setTypeface(tf);

		// Title
			if (!TextUtils.isEmpty(coupon.title)) {
			titleView.setText(coupon.title);
		} else {
			titleView.setText("View Offer");
		}
		
		// Description
		if (!TextUtils.isEmpty(coupon.description)) {

		    tf = Typefaces.get(getContext(), "Roboto-Regular.ttf");
		    
			// The description is first passed through UIUtil.handleHtml and then parsed with
			// Html.fromHtml, so its markup shows as styled text.
			String desc = UIUtil.handleHtml(coupon.description);
			Spanned spanDesc = Html.fromHtml(desc);

			TextView descView = (TextView)findViewById(R.id.coupon_desc);
			descView.setText(spanDesc);
			descView.setTypeface(tf);
		} else {
			findViewById(R.id.coupon_desc).setVisibility(GONE);
		}
		
		
		// Expiration
		// don't format if we aren't going to show it
			if (!TextUtils.isEmpty(coupon.expirationDate)) {
		    String dateStr = UIUtil.formatCouponExpirationDate(coupon.expirationDate);
			TextView expiresView = (TextView)findViewById(R.id.coupon_expires);
			expiresView.setText(dateStr);
		} else {
			findViewById(R.id.coupon_expires).setVisibility(GONE);
		}
	}
		
	/**
	 * Call this on the final item of a list to hide its divider.
	 */
	public void isLastItem() {
		findViewById(R.id.coupon_divider).setVisibility(GONE);
	}
}
