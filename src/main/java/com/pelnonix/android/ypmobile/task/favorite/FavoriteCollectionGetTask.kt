/*
 * Reads one collection of the user's book and always asks for notes and HTML-stripped text. The
 * path is set only by setCollection, and the limit, offset, order and sort setters add paging and
 * ordering parameters.
 */
package com.pelnonix.android.ypmobile.task.favorite

import android.content.Context

class FavoriteCollectionGetTask(context: Context?) : FavoriteTask(context) {
    init {
        setParam("include", "notes")
        setParam("strip_html", "true")
    }

    fun setCollection(collection: String) {
        setPath("v2/my_book/collections/" + collection)
    }

    fun setLimit(limit: Int) {
        setParam("h", limit)
    }

    fun setOffset(offset: Int) {
        setParam("o", offset)
    }

    fun setOrder(order: String?) {
        setParam("order", order)
    }

    fun setSort(sort: String?) {
        setParam("s", sort)
    }
}
