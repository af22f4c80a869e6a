/*
 * Fetches My Book notes. Once setYpid is called, it fetches one business's notes from the consumer
 * path instead.
 */
package com.pelnonix.android.ypmobile.task.favorite;

import android.content.Context;

public class MyBookNotesGetTask
  extends MyBookTask
{
  public MyBookNotesGetTask(Context context)
  {
    super(context);
    setPath("v2/my_book/notes");
  }
  
  public void setYpid(String ypid)
  {
    setPath("v2/consumer/businesses/notes");
    setParam("ypid", ypid);
  }
}
