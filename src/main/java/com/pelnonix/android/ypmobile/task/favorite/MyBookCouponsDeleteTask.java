/*
 * Removes a saved coupon from My Book by sending a DELETE with its id as "coupon_id".
 */
package com.pelnonix.android.ypmobile.task.favorite;

import android.content.Context;

public class MyBookCouponsDeleteTask
  extends MyBookTask
{
  public MyBookCouponsDeleteTask(Context context)
  {
    super(context);
    setPath("v2/my_book/coupons");
    setRequestMethod("DELETE");
  }
  
  public void setCouponId(String couponId)
  {
    setParam("coupon_id", couponId);
  }
}
