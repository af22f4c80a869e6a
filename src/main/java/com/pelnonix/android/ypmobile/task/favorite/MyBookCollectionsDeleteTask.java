/*
 * Deletes a My Book collection by sending DELETE to a path that names the collection.
 */
package com.pelnonix.android.ypmobile.task.favorite;

import android.content.Context;

public class MyBookCollectionsDeleteTask
  extends MyBookTask
{
  public MyBookCollectionsDeleteTask(Context context)
  {
    super(context);
    setPath("v2/my_book/collections");
    setRequestMethod("DELETE");
  }
  
  public void setCollection(String collectionId)
  {
    // Replaces the base path with one naming the collection. Without this call the DELETE targets
    // the bare collections path.
    setPath("v2/my_book/collections/" + collectionId);
  }
}
