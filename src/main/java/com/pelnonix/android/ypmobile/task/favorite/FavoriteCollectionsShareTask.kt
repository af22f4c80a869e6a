/*
 * Sets a collection's visibility with a PUT to its social scope path. setVisibility maps true to
 * "public" and false to "private", and setCollection picks the collection.
 */
package com.pelnonix.android.ypmobile.task.favorite

import android.content.Context

class FavoriteCollectionsShareTask(context: Context?) : FavoriteTask(context) {

    init {
        setPath("v2/my_book/social/collections")
        setRequestMethod("PUT")
    }

    fun setCollection(collection: String) {
        setPath("v2/my_book/social/collections/" + collection + "/scope")
    }

    fun setVisibility(isPublic: Boolean) {
        setParam("visibility", if (isPublic) "public" else "private")
    }
}
