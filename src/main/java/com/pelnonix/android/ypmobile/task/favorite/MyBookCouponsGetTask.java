/*
 * Lists the coupons saved in My Book, with optional page size "h", offset "o" and sort "s".
 */
package com.pelnonix.android.ypmobile.task.favorite;

import android.content.Context;

public class MyBookCouponsGetTask
  extends MyBookTask
{
  public MyBookCouponsGetTask(Context context)
  {
    super(context);
    setPath("v2/my_book/coupons");
  }
  
  public void setLimit(int limit)
  {
    setParam("h", limit);
  }
  
  public void setOffset(int offset)
  {
    setParam("o", offset);
  }
  
  public void setSort(String sort)
  {
    setParam("s", sort);
  }
}
