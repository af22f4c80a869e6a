/*
 * Lists My Book collections. The defaults are roles "O,F", sort "activity" and descending order,
 * and any of these can be changed through the setters before execution.
 */
package com.pelnonix.android.ypmobile.task.favorite;

import android.content.Context;

public class MyBookCollectionsGetTask
  extends MyBookTask
{
  public MyBookCollectionsGetTask(Context context)
  {
    super(context);
    setPath("v2/my_book/collections");
    setRoles("O,F");
    setSort("activity");
    setOrder("desc");
  }
  
  public void setOrder(String order)
  {
    setParam("order", order);
  }
  
  public void setRoles(String roles)
  {
    setParam("roles", roles);
  }
  
  public void setSort(String sort)
  {
    setParam("s", sort);
  }
}
