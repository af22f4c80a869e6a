/*
 * Lists the businesses saved in My Book and always asks for their notes. Optional paging, order
 * and sort parameters can be added.
 */
package com.pelnonix.android.ypmobile.task.favorite;

import android.content.Context;

public class MyBookBusinessesGetTask
  extends MyBookTask
{
  public MyBookBusinessesGetTask(Context context)
  {
    super(context);
    setPath("v2/my_book/businesses");
    setParam("include", "notes");
  }
  
  public void setLimit(int limit)
  {
    // Paging uses short keys: "h" for the page size and "o" for the offset.
    setParam("h", limit);
  }
  
  public void setOffset(int offset)
  {
    setParam("o", offset);
  }
  
  public void setOrder(String order)
  {
    setParam("order", order);
  }
  
  public void setSort(String sort)
  {
    setParam("s", sort);
  }
}
