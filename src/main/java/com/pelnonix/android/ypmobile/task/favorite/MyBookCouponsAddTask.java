/*
 * Saves a coupon to My Book with a POST carrying the coupon id and the business ypid. On success
 * it flags that the user has interacted with My Book.
 */
package com.pelnonix.android.ypmobile.task.favorite;

import android.content.Context;

import com.pelnonix.android.ypmobile.data.Data;

import org.json.JSONObject;

public class MyBookCouponsAddTask
  extends MyBookTask
{
  public MyBookCouponsAddTask(Context context)
  {
    super(context);
    setPath("v2/my_book/coupons");
    setRequestMethod("POST");
  }
  
  public JSONObject execute()
    throws Exception
  {
    JSONObject result = super.execute();
    Data.appSettings().myBookInteracted().set(Boolean.valueOf(true));
    return result;
  }
  
  public void setCouponId(String couponId)
  {
    // The id goes under the array-style key "coupons[]", while the delete task uses "coupon_id".
    setParam("coupons[]", couponId);
  }
  
  public void setYpid(String ypid)
  {
    setParam("ypid", ypid);
  }
}
