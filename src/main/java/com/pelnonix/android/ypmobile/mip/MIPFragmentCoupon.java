/*
 * Parses the "data" argument into one JSON object when the fragment is created, and hands that
 * same object to both the coupon card and the coupon list when the view is built.
 */
package com.pelnonix.android.ypmobile.mip;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.mip.ui.MIPCardCoupon;
import com.pelnonix.android.ypmobile.mip.ui.MIPTabCoupons;

import org.json.JSONObject;

/**
 * Coupon page: the business card plus the business's coupons (the "coupons" array of the item).
 */
public class MIPFragmentCoupon extends Fragment
{
	/**
	 * Stays null when there are no arguments or the "data" text is not a JSON object, since the
	 * catch below takes any exception.
	 */
	private JSONObject m_data;

	// PRAGMA: Life Cycle
	public void onCreate(Bundle state)
	{
		super.onCreate(state);

		try
		{
			String data = getArguments().getString("data");
			m_data = new JSONObject(data);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.mip_coupon, container, false);

		// Without parsed data the inflated layout is shown as it is, with neither view updated.
		if (m_data != null)
		{
			((MIPCardCoupon) view.findViewById(R.id.mip_coupon_card)).update(m_data);
			((MIPTabCoupons) view.findViewById(R.id.mip_coupon_list)).update(m_data);
		}

		return view;
	}
}
