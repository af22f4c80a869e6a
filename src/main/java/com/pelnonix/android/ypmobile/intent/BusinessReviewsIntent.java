/*
 * Intent for BusinessReviewsActivity that carries a Business, a list of reviews and the total
 * count available, each under its own key.
 */
package com.pelnonix.android.ypmobile.intent;

import android.content.Context;
import android.content.Intent;

import com.pelnonix.android.ypmobile.bpp.BusinessReviewsActivity;
import com.pelnonix.android.ypmobile.data.Business;

import java.util.ArrayList;

public final class BusinessReviewsIntent extends Intent
{
	public BusinessReviewsIntent(Context context)
	{
		super(context, BusinessReviewsActivity.class);
        // Finishes any activities above an existing BusinessReviewsActivity in the task.
        addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	}
	
	public final void setBusiness(Business business)
	{
		putExtra("business", business);
	}
	
	/**
	 * A raw ArrayList resolves to the Serializable overload of putExtra, so the list and its
	 * elements travel serialized.
	 */
	public final void setBusinessReviews(ArrayList reviews)
	{
		putExtra("reviews", reviews);
	}

	public final void setTotalReviewsAvailable(int totalReviewsAvailable)
	{
		putExtra("totalReviewsAvailable", totalReviewsAvailable);
	}
}
