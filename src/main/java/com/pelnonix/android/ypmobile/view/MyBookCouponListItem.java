/*
 * Shows one saved coupon as a swipeable list row: the business name and formatted distance, then
 * the coupon title rendered from HTML, with an options layout revealed by swiping. init inflates
 * the row and options layouts without a parent and hands them to SwipeOptionsView, and setData
 * fills the row's text views.
 */
package com.pelnonix.android.ypmobile.view;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.pelnonix.android.util.ViewUtil;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.data.Business;
import com.pelnonix.android.ypmobile.data.BusinessCoupon;
import com.pelnonix.android.ypmobile.util.UIUtil;

public class MyBookCouponListItem extends SwipeOptionsView {

	public MyBookCouponListItem(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		View swipeView = inflate(context, R.layout.my_book_coupon_list_item, null);
		View optionsView = inflate(context, R.layout.my_book_coupon_swipe, null);
		setBackgroundColor(0xFF373737);
		setSwipeView(swipeView);
		setOptionsView(optionsView);
		ViewUtil.adjustTextViewMargins(this);
	}

	public void setData(BusinessCoupon coupon, Business business) {
		TextView businessView = (TextView) findViewById(R.id.my_book_coupon_business_name);
		businessView.setText(business.name);

		String distance = UIUtil.formatDistance(business.distance);
		TextView distanceView = (TextView) findViewById(R.id.my_book_coupon_business_distance);
		distanceView.setText(distance);

		CharSequence name = "";
		// A null title leaves the detail text empty. Otherwise the title goes through
		// UIUtil.handleHtml before Html.fromHtml parses it.
		if (coupon.title != null) {
			name = Html.fromHtml(UIUtil.handleHtml(coupon.title));
		}
		TextView couponView = (TextView) findViewById(R.id.my_book_coupon_detail);
		couponView.setText(name);
	}
}
