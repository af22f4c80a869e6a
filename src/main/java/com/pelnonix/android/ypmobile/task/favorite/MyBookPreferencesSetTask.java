/*
 * Posts My Book preferences. Interests, locations and shortcuts are held in fields and become
 * bracketed form parameters only when execute runs. A null field adds no parameter, so that group
 * is left out of the request.
 */
package com.pelnonix.android.ypmobile.task.favorite;

import android.content.Context;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class MyBookPreferencesSetTask
  extends MyBookTask
{
  private String[] m_interests;
  private Map<String, String> m_locations;
  private String[] m_shortcuts;
  
  public MyBookPreferencesSetTask(Context context)
  {
    super(context);
    setPath("v2/my_book/preferences");
    setRequestMethod("POST");
  }
  
  public void setShortcuts(String[] shortcuts)
  {
    m_shortcuts = shortcuts;
  }
  
  public JSONObject execute()
    throws Exception
  {
    // Empty collections are sent as an empty value so the server clears them
    Object value = "";
    String[] interests = m_interests;
    if (interests != null) {
      if (interests.length > 0) {
        value = interests;
      }
      setParam("type[interests][]", value);
    }
    Map locations = m_locations;
    if (locations != null)
    {
      if (!locations.isEmpty())
      {
        Iterator iterator = m_locations.keySet().iterator();
        while (iterator.hasNext())
        {
          String key = (String)iterator.next();
          String location = m_locations.get(key);
          // Each entry becomes its own keyed parameter; for example, key "home" gives
          // "type[locations][home]".
          setParam("type[locations][" + key + "]", location);
        }
      }
      else
      {
        setParam("type[locations][]", "");
      }
    }
    String[] shortcuts = m_shortcuts;
    if (shortcuts != null)
    {
      // Resets value so that non-empty interests set earlier are not sent as shortcuts. For
      // example, interests {"a"} with empty shortcuts still sends "" for shortcuts.
      value = "";
      if (shortcuts.length > 0) {
        value = shortcuts;
      }
      setParam("type[shortcuts][]", value);
    }
    return super.execute();
  }
}
