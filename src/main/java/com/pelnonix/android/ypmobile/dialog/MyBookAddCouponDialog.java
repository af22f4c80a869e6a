/*
 * Asks the user to confirm adding a coupon from a business to the fixed "Coupons" collection, with
 * the coupon, business and collection names set in bold. The chosen button code goes to
 * setDialogResult.
 */
package com.pelnonix.android.ypmobile.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.Window;

import com.pelnonix.android.ypmobile.fragments.YPDialogFragment;
import com.pelnonix.android.ypmobile.log.LogClickListener;

/**
 * Dialog continuation handler for Add Coupon to MyBook Collection option.
 */
public class MyBookAddCouponDialog extends YPDialogFragment implements DialogInterface.OnClickListener
{
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {        
        Bundle args = getArguments();
        String business = args.getString("business");
        // Bundle.getString with a default returns "coupon" when the key is missing or null, so
        // coupon.length() below cannot fail.
        String coupon = args.getString("coupon", "coupon");
        String category = "Coupons";
        
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append("Add ");
        // Each index is taken after the text before it plus one for the opening quote; with the
        // default coupon and business "Joe" the coupon is bold from 5 to 11 and the business from
        // 19 to 22.
        int ndx = ssb.length() + 1;
        ssb.append("\"").append(coupon).append("\" from ");
        int ndx2 = ssb.length() + 1;
        ssb.append("\"").append(business != null ? business : "").append("\" to your ");
        // Continuing that example, the text before the category is 32 characters long, so
        // "Coupons" is bold from 33 to 40.
        int ndx3 = ssb.length() + 1;
        ssb.append("\"").append(category).append("\"");
        
        ssb.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), ndx,
                   ndx + coupon.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // A missing business gives a zero-length span, matching the empty text appended for it.
        ssb.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), ndx2,
                ndx2 + (business != null ? business.length() : 0), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), ndx3,
        		ndx3 + category.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.append(" collection?");
        
        AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
        ab.setMessage(ssb);
        ab.setPositiveButton("OK", LogClickListener.get(this));
        ab.setNegativeButton("Cancel", LogClickListener.get(this));
        Dialog dialog = ab.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

	public void onClick(DialogInterface dialog, int which) 
	{
		setDialogResult(which);
	}
}
