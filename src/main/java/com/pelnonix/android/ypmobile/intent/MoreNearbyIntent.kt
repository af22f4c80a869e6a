/*
 * Builds the Intent for MoreNearbyActivity with no flags, carrying a category name and its data.
 */
package com.pelnonix.android.ypmobile.intent

import android.content.Context
import android.content.Intent

import com.pelnonix.android.ypmobile.MoreNearbyActivity

import org.json.JSONObject

class MoreNearbyIntent(context: Context?) : Intent(context, MoreNearbyActivity::class.java) {
    fun setData(categoryName: String?, json: JSONObject) {
        putExtra("categoryName", categoryName)
        // The JSON goes in as its string form, so the receiver must parse categoryData back into a
        // JSONObject.
        putExtra("categoryData", json.toString())
    }
}
