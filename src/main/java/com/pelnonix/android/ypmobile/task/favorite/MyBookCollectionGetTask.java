/*
 * Reads one My Book collection with notes included and HTML stripped, with optional paging, order
 * and sort parameters.
 */
package com.pelnonix.android.ypmobile.task.favorite;

import android.content.Context;

public class MyBookCollectionGetTask
  extends MyBookTask
{
  public MyBookCollectionGetTask(Context context)
  {
    super(context);
    setParam("include", "notes");
    setParam("strip_html", "true");
  }
  
  /**
   * The constructor sets no path, so this must be called before the task runs. The id is joined
   * into the path as given.
   */
  public void setCollection(String collectionId)
  {
    setPath("v2/my_book/collections/" + collectionId);
  }
  
  public void setLimit(int limit)
  {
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
