/*
 * Changes a My Book collection's sharing scope with a PUT to its social scope path, sending
 * "public" or "private" as the visibility.
 */
package com.pelnonix.android.ypmobile.task.favorite;

import android.content.Context;

public class MyBookCollectionsShareTask
  extends MyBookTask
{
  public MyBookCollectionsShareTask(Context context)
  {
    super(context);
    setPath("v2/my_book/social/collections");
    setRequestMethod("PUT");
  }
  
  public void setCollection(String collectionId)
  {
    // Needed because the constructor's path has neither the collection id nor the "/scope" suffix.
    setPath("v2/my_book/social/collections/" + collectionId + "/scope");
  }
  
  public void setVisibility(boolean isPublic)
  {
    String visibility;
    if (isPublic) {
      visibility = "public";
    } else {
      visibility = "private";
    }
    setParam("visibility", visibility);
  }
}
