/*
 * Builds the Intent for UGCSearchActivity, reusing an existing instance via CLEAR_TOP and
 * SINGLE_TOP, and marking which flow opened it: the Me tab, adding a photo, or adding a business
 * to a category.
 */
package com.pelnonix.android.ypmobile.intent

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import com.pelnonix.android.ypmobile.data.FavoriteCategory
import com.pelnonix.android.ypmobile.ugc.UGCSearchActivity

@SuppressLint("ParcelCreator")
class UGCSearchIntent(context: Context) : Intent(context, UGCSearchActivity::class.java) {

    init {
        addFlags(FLAG_ACTIVITY_CLEAR_TOP)
        addFlags(FLAG_ACTIVITY_SINGLE_TOP)
    }

    fun setFromMeTab() {
        putExtra("isFromMETab", true)
    }

    fun isUgcFlowAddPhoto(ugcFlowAddPhoto: Boolean) {
        // Writes ugcFlow with the same value, so passing false also clears the general flow
        // marker.
        isUGCFlow(ugcFlowAddPhoto)
        putExtra("ugcFlowAddPhoto", ugcFlowAddPhoto)
    }

    fun isUGCFlow(ugcFlow: Boolean) {
        putExtra("ugcFlow", ugcFlow)
    }

    fun isFlowAddBusiness(category: FavoriteCategory?, categoryBusinesses: ArrayList<*>) {
        isUGCFlow(true)
        // A null category becomes an empty FavoriteCategory, so the receiver always finds a value
        // under this key.
        putExtra("businessCategoryType", category ?: FavoriteCategory())
        // The list goes through the Serializable overload, so its elements must be Serializable
        // when the intent is parceled.
        putExtra("CategoryBusinesses", categoryBusinesses)
    }

    companion object
}
