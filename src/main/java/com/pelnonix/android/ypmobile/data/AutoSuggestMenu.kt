/*
 * Holds one menu-item suggestion text and a flag marking entries that came from history, filled
 * only from JSON by parse.
 */
package com.pelnonix.android.ypmobile.data

import android.annotation.SuppressLint
import com.pelnonix.android.data.DataBlob
import com.pelnonix.android.util.JSONUtil
import org.json.JSONArray
import org.json.JSONObject

/**
 * No CREATOR is declared here, so lint's ParcelCreator check is turned off for this class.
 */
@SuppressLint("ParcelCreator")
class AutoSuggestMenu : DataBlob() {
    var menuItem: String? = null
    var isFromHistory = false

    override fun marshall(): ByteArray? { return null}

    override fun unmarshall(bytes: ByteArray?) {}

    companion object {
        public fun parse(json: JSONObject): AutoSuggestMenu {
            val menuItem = AutoSuggestMenu()
            menuItem.menuItem = JSONUtil.optString(json, "suggestion")
            menuItem.isFromHistory = json.optBoolean("isFromHistory")
            return menuItem
        }

        /**
         * Null input gives null; the result keeps the input length, with null wherever an element
         * is not a JSON object.
         */
        public fun parseArray(array: JSONArray?): Array<AutoSuggestMenu?>? {
            if (array == null) {
                return null
            }
            val autoSuggestMenuArr = arrayOfNulls<AutoSuggestMenu>(array.length())
            val length = array.length()
            for (i in 0 until length) {
                val item = array.optJSONObject(i)
                if (item != null) {
                    autoSuggestMenuArr[i] = parse(item)
                }
            }
            return autoSuggestMenuArr
        }
    }
}
