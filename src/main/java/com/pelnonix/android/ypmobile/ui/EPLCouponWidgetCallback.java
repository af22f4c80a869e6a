/*
 * Receives taps on the coupon widget, along with its current business and category index and name.
 */
package com.pelnonix.android.ypmobile.ui;

import com.pelnonix.android.ypmobile.common.BusinessDetails;

//===========================
public interface EPLCouponWidgetCallback
{
    public void onEPLCouponPressed(BusinessDetails inBusiness, int inCategoryIndex, String inCategoryName);
}
