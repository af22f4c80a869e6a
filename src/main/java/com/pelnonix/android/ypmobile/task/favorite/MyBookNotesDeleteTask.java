/*
 * Deletes a My Book note, named by a timestamp appended to the notes path. Without setTimestamp
 * the DELETE goes to the bare notes path.
 */
package com.pelnonix.android.ypmobile.task.favorite;

import android.content.Context;

public class MyBookNotesDeleteTask
  extends MyBookTask
{
  public MyBookNotesDeleteTask(Context context)
  {
    super(context);
    setPath("v2/my_book/notes");
    setRequestMethod("DELETE");
  }
  
  public void setTimestamp(long timestamp)
  {
    setPath("v2/my_book/notes/" + timestamp);
  }
}
