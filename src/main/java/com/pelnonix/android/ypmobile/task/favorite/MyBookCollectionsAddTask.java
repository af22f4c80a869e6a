/*
 * Creates a My Book collection by POST, or updates an existing one by PUT once setCollection is
 * called. The name, description and icon go as parameters in both cases.
 */
package com.pelnonix.android.ypmobile.task.favorite;

import android.content.Context;

public class MyBookCollectionsAddTask
  extends MyBookTask
{
  public MyBookCollectionsAddTask(Context context)
  {
    super(context);
    setPath("v2/my_book/collections");
    setRequestMethod("POST");
  }
  
  public void setCollection(String collectionId)
  {
    // Example: id "42" gives v2/my_book/collections/42 and switches the method from POST to PUT.
    setPath("v2/my_book/collections/" + collectionId);
    setRequestMethod("PUT");
  }
  
  public void setDescription(String description)
  {
    setParam("description", description);
  }
  
  public void setIconId(String iconId)
  {
    setParam("icon_id", iconId);
  }
  
  public void setName(String name)
  {
    setParam("name", name);
  }
}
