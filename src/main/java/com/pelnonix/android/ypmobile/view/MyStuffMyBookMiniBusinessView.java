/*
 * A swipeable row built on SwipeOptionsView. The front view shows a saved business's name and
 * either its address or its phone number. Its options view has the details and delete actions
 * hidden. Tapping the front view opens the business detail screen through a BPPIntent.
 */
package com.pelnonix.android.ypmobile.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.bpp.BPPUtil;
import com.pelnonix.android.ypmobile.data.Business;
import com.pelnonix.android.ypmobile.intent.BPPIntent;
import com.pelnonix.android.ypmobile.util.UIUtil;

public class MyStuffMyBookMiniBusinessView extends SwipeOptionsView {

	private Context mContext;

	private View mSwipeView;

	public MyStuffMyBookMiniBusinessView(Context context) {
		super(context);
		init(context);
	}

	public MyStuffMyBookMiniBusinessView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public MyStuffMyBookMiniBusinessView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		mContext = context;
		// Both views are inflated without a parent and then handed to SwipeOptionsView through
		// setSwipeView and setOptionsView.
		mSwipeView = inflate(context, R.layout.my_stuff_my_book_mini_business_view, null);
		View options = inflate(context, R.layout.business_column_swipe_options, null);
		options.findViewById(R.id.business_column_view_details).setVisibility(View.GONE);
		options.findViewById(R.id.business_column_delete).setVisibility(View.GONE);
		setBackgroundColor(context.getResources().getColor(R.color.white));
		setSwipeView(mSwipeView);
		setOptionsView(options);
	}

	/**
	 * A null business leaves every view untouched.
	 */
	public void setData(final Business business) {
		if (business != null) {
			TextView myBookBusinessName = (TextView) findViewById(R.id.my_book_business_name);
			TextView myBookPhoneAddress = (TextView) findViewById(R.id.my_book_phone_address);

			myBookBusinessName.setText(business.name);

			// The address is preferred; the phone is used only when there is no address. With
			// neither, the second line keeps whatever text it already had.
			if (!TextUtils.isEmpty(business.address)) {
				String address = UIUtil.formatAddress(business.address, business.city, business.state, business.zip);
				myBookPhoneAddress.setText(address);
			} else if (!TextUtils.isEmpty(business.phone)) {
				// The phone number is stripped, set to ten digits and then formatted, all through
				// UIUtil.
				myBookPhoneAddress.setText(UIUtil.formatPhoneNumber(UIUtil.setPhoneNumberToTenDigits(UIUtil.stripPhoneNumber(business.phone))));
			}

			// The listener captures this business and is replaced on each setData call, so a tap
			// opens the most recently bound business.
			mSwipeView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					openBusiness(business);
				}
			});
		}
	}

	public void showBottomDivider() {
		findViewById(R.id.bottom_divider).setVisibility(View.VISIBLE);
	}

	/**
	 * The target activity class comes from BPPUtil, and the intent is started from the context
	 * given at construction.
	 */
	private void openBusiness(Business business) {
		BPPIntent intent = new BPPIntent(mContext, BPPUtil.getBPPActivity());
		intent.setBusiness(business);
		mContext.startActivity(intent);
	}
}
