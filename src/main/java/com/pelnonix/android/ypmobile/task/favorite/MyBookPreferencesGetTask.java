/*
 * Reads My Book preferences. setTypeShortcuts narrows the request to shortcuts through the "type"
 * parameter.
 */
package com.pelnonix.android.ypmobile.task.favorite;

import android.content.Context;

public class MyBookPreferencesGetTask
  extends MyBookTask
{
  public MyBookPreferencesGetTask(Context context)
  {
    super(context);
    setPath("v2/my_book/preferences");
  }
  
  public void setTypeShortcuts()
  {
    setParam("type", "shortcuts");
  }
}
