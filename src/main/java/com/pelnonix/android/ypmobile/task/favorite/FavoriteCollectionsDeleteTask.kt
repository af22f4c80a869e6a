/*
 * Sends a DELETE to the collections path, and setCollection narrows that path to one named
 * collection.
 */
package com.pelnonix.android.ypmobile.task.favorite

import android.content.Context

class FavoriteCollectionsDeleteTask(context: Context?) : FavoriteTask(context) {

    init {
        setPath("v2/my_book/collections")
        setRequestMethod("DELETE")
    }

    fun setCollection(collection: String) {
        setPath("v2/my_book/collections/" + collection)
    }
}
