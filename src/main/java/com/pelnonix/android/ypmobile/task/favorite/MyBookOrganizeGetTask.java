/*
 * Fetches the possible collections from My Book using a fixed path.
 */
package com.pelnonix.android.ypmobile.task.favorite;

import android.content.Context;

public class MyBookOrganizeGetTask
  extends MyBookTask
{
  public MyBookOrganizeGetTask(Context context)
  {
    super(context);
    setPath("v2/my_book/possible_collections");
  }
}
