/*
 * Fetches My Book user data with notes included. setRecentBusinessCouponParams also asks for
 * recent businesses and recent coupons.
 */
package com.pelnonix.android.ypmobile.task.favorite;

import android.content.Context;

public class MyBookTabsGetTask
  extends MyBookTask
{
  public MyBookTabsGetTask(Context context)
  {
    super(context);
    setPath("v2/my_book/users");
    setParam("include", "notes");
  }
  
  public void setRecentBusinessCouponParams()
  {
    setParam("recent_businesses", Boolean.valueOf(true));
    setParam("recent_coupons", Boolean.valueOf(true));
  }
}
