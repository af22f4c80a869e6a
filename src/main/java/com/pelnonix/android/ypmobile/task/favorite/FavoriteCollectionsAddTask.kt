/*
 * Creates a collection with a POST to the collections path, or after setCollection updates that
 * named collection with a PUT. The name, description and icon id go out as request parameters.
 */
package com.pelnonix.android.ypmobile.task.favorite

import android.content.Context

class FavoriteCollectionsAddTask(context: Context?) : FavoriteTask(context) {

    init {
        setPath("v2/my_book/collections")
        setRequestMethod("POST")
    }

    fun setCollection(collection: String) {
        setPath("v2/my_book/collections/" + collection)
        setRequestMethod("PUT")
    }

    fun setDescription(description: String?) {
        setParam("description", description)
    }

    fun setIconId(iconId: String?) {
        setParam("icon_id", iconId)
    }

    fun setName(name: String?) {
        setParam("name", name)
    }
}
