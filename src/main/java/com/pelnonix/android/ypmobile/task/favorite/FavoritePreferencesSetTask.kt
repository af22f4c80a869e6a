/*
 * POSTs the user's preferences, and execute turns the stored interests, locations and shortcuts
 * into request parameters just before sending. A null field is left out of the request, while an
 * empty one is sent as a single empty value.
 */
package com.pelnonix.android.ypmobile.task.favorite

import android.content.Context
import org.json.JSONObject

class FavoritePreferencesSetTask(context: Context?) : FavoriteTask(context) {
    private var mLocations: Map<String, String>? = null
    private var m_interests: Array<String>? = null
    private var m_shortcuts: Array<String>? = null

    init {
        setPath("v2/my_book/preferences")
        setRequestMethod("POST")
    }

    override fun execute(): JSONObject {
        if (m_interests != null)
            setParam("type[interests][]", if (m_interests!!.size > 0) m_interests else "")

        if (mLocations != null) {
            if (mLocations!!.isEmpty())
                setParam("type[locations][]", "")
            else {
                // Each location becomes its own keyed parameter: id "home" with address "1 Main
                // St" gives type[locations][home]=1 Main St.
                for (id in mLocations!!.keys) {
                    val addr = mLocations!![id]
                    setParam("type[locations][$id]", addr)
                }
            }
        }

        if (m_shortcuts != null)
            setParam("type[shortcuts][]", if (m_shortcuts!!.size > 0) m_shortcuts else "")

        return super.execute()
    }

    fun setShortcuts(shortcuts: Array<String>?) {
        m_shortcuts = shortcuts
    }
}
