/*
 * Removes a business from My Book by sending a DELETE to the businesses path, with the business's
 * ypid as a parameter.
 */
package com.pelnonix.android.ypmobile.task.favorite;

import android.content.Context;

public class MyBookBusinessesDeleteTask
  extends MyBookTask
{
  public MyBookBusinessesDeleteTask(Context context)
  {
    super(context);
    setPath("v2/my_book/businesses");
    setRequestMethod("DELETE");
  }
  
  public void setYpid(String ypid)
  {
    setParam("ypid", ypid);
  }
}
