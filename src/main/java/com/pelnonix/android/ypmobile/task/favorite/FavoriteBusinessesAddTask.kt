/*
 * Adds a business to the user's book by POSTing its ypid. Once setCollections is called, the task
 * sends a PUT with the collections and an empty body instead. The book is marked as interacted
 * with in app settings only after super.execute returns without throwing.
 */
package com.pelnonix.android.ypmobile.task.favorite

import android.content.Context
import com.pelnonix.android.ypmobile.data.Business
import com.pelnonix.android.ypmobile.data.Data
import org.json.JSONObject

class FavoriteBusinessesAddTask(context: Context?) : FavoriteTask(context) {
    private var m_isNew: Boolean = false

    private var mBusiness: Business? = null

    init {
        setPath("v2/my_book/businesses")
        setRequestMethod("POST")
    }

    override fun execute(): JSONObject {
        val result = super.execute()

        Data.appSettings().myBookInteracted().set(true)

        return result
    }

    fun setBusiness(business: Business) {
        mBusiness = business
        if (mBusiness!!.collections == null || mBusiness!!.collections!!.size == 0)
            m_isNew = true
        setParam("ypid", business.impression.ypId)
    }

    fun setCollections(collections: Array<String>) {
        setParam("c[]", collections)
        // This replaces the POST set in init, so the same task updates the collections instead of
        // creating the entry.
        setRequestMethod("PUT")
        setData(ByteArray(0))
    }
}
