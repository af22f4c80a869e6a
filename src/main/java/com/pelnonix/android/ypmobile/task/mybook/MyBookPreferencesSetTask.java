/*
 * Saves My Book preferences by POST to v2/my_book/preferences. The setters only store arrays, and
 * execute turns them into form parameters just before sending, so the setters must be called
 * before execute.
 */
package com.pelnonix.android.ypmobile.task.mybook;

import android.content.Context;

import java.util.Map;

import org.json.JSONObject;

public class MyBookPreferencesSetTask extends MyBookTask {

    private String[] m_interests;
    private String[] m_shortcuts;
    private Map<String,String> m_locations;

    public MyBookPreferencesSetTask(Context context) {
        super(context);
        setPath("v2/my_book/preferences");
        setRequestMethod("POST");
    }

    public void setInterests(String[] interests) {
        m_interests = interests;
    }

    public void setShortcuts(String[] shortcuts) {
        m_shortcuts = shortcuts;
    }

    @Override
    public JSONObject execute() throws Exception {
        // A null list sends nothing. An empty list sends an empty string under the key, so {}
        // gives type[interests][]="", while {"a","b"} sends the array.
        if (m_interests != null) {
            Object interests = "";
            if (m_interests.length > 0) {
                interests = m_interests;
            }
            setParam("type[interests][]", interests);
        }

        if (m_locations != null) {
            if (!m_locations.isEmpty()) {
                // Each location id becomes its own key, so id 7 gives type[locations][7]. An empty
                // map instead sends type[locations][]="".
                for (String id: m_locations.keySet()) {
                    String location = m_locations.get(id);

                    setParam("type[locations]["+id+"]", location);
                }
            } else {
                setParam("type[locations][]", "");
            }
        }

        if (m_shortcuts != null) {
            Object shortcuts = "";
            if (m_shortcuts.length > 0) {
                shortcuts = m_shortcuts;
            }
            setParam("type[shortcuts][]", shortcuts);
        }

        return super.execute();
    }

}
