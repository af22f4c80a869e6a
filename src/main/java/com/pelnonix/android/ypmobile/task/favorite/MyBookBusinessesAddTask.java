/*
 * Adds a business to My Book with a POST keyed by its ypid. After setCollections it instead files
 * the business into collections with a PUT. A successful run records that the user has interacted
 * with My Book.
 */
package com.pelnonix.android.ypmobile.task.favorite;

import android.content.Context;

import com.pelnonix.android.ypmobile.data.Business;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.FavoriteCategory;

import org.json.JSONObject;

public class MyBookBusinessesAddTask
  extends MyBookTask
{
  private Business m_business;
  
  public MyBookBusinessesAddTask(Context context)
  {
    super(context);
    setPath("v2/my_book/businesses");
    setRequestMethod("POST");
  }
  
  public void setBusiness(Business business)
  {
    m_business = business;
    FavoriteCategory[] collections = m_business.collections;
    if (collections != null) {
      int count = collections.length;
    }
    // The business and its impression must be non-null, or this throws NullPointerException.
    setParam("ypid", m_business.impression.ypId);
  }
  
  public void setCollections(String[] collectionIds)
  {
    // The ids go as the repeated "c[]" parameter. Switching to PUT with a zero-length body turns
    // the add into an update of the business's collections.
    setParam("c[]", collectionIds);
    setRequestMethod("PUT");
    setData(new byte[0]);
  }
  
  public JSONObject execute()
    throws Exception
  {
    JSONObject result = super.execute();
    // Reached only after super.execute returns, so a failed request leaves the flag unchanged.
    Data.appSettings().myBookInteracted().set(Boolean.valueOf(true));
    return result;
  }
}
