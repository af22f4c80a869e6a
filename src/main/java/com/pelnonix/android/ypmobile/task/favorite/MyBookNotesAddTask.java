/*
 * Adds a note to a business in My Book by POST. setTimestamp points the same POST at one existing
 * note's path.
 */
package com.pelnonix.android.ypmobile.task.favorite;

import android.content.Context;

public class MyBookNotesAddTask
  extends MyBookTask
{
  public MyBookNotesAddTask(Context context)
  {
    super(context);
    setPath("v2/my_book/notes");
    setRequestMethod("POST");
  }
  
  public void setNote(String note)
  {
    setParam("note", note);
  }
  
  public void setTimestamp(long timestamp)
  {
    // Example: timestamp 1700 gives v2/my_book/notes/1700.
    setPath("v2/my_book/notes/" + timestamp);
  }
  
  public void setYpid(String ypid)
  {
    setParam("ypid", ypid);
  }
}
