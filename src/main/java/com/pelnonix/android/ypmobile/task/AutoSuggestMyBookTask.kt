/*
 * Fetches my_book suggestions from the hypersuggest my_book path through a wrapped SyndicationTask
 * and parses them as AutoSuggestBusiness entries. Besides text and position (q, g, lat, lon),
 * callers can narrow the request by collection (c), collection_type, question_id and promo_id.
 * execute reads the reply's "suggestions" array.
 */
package com.pelnonix.android.ypmobile.task

import android.content.Context
import com.pelnonix.android.task.Task
import com.pelnonix.android.ypmobile.data.AutoSuggestBusiness
import java.io.File

class AutoSuggestMyBookTask(context: Context?) : Task<Array<AutoSuggestBusiness>>() {

    private val mTask: SyndicationTask

    init {
        this.mTask = SyndicationTask(context)
        this.mTask.setPath("v2/hypersuggest/my_book")
    }

    override fun execute(): Array<AutoSuggestBusiness> {
        // Throws through `!!` when parseArray returns null, for example if the reply has no
        // "suggestions" array.
        return AutoSuggestBusiness.parseArray(this.mTask.execute().optJSONArray("suggestions"))!! as Array<AutoSuggestBusiness>
    }

    fun loadFromCachedDataFirst(loadFromCachedDataFirst: Boolean) {
        // Forwarded unchanged to SyndicationTask along with the file from setCacheFile.
        this.mTask.loadFromCachedDataFirst(loadFromCachedDataFirst)
    }

    fun setCacheFile(cacheFile: File?) {
        this.mTask.setCacheFile(cacheFile)
    }

    fun setCollection(collection: String?) {
        this.mTask.setParam("c", collection)
    }

    fun setCollectionType(collectionType: String?) {
        this.mTask.setParam("collection_type", collectionType)
    }

    fun setQuestionId(questionId: String?) {
        this.mTask.setParam("question_id", questionId)
    }

    fun setConstraint(constraint: String?) {
        this.mTask.setParam("q", constraint)
    }

    fun setLatitude(latitude: Double) {
        this.mTask.setParam("lat", latitude.toString())
    }

    fun setLocation(location: String?) {
        this.mTask.setParam("g", location)
    }

    fun setLongitude(longitude: Double) {
        this.mTask.setParam("lon", longitude.toString())
    }

    fun setPromoId(promoId: Int) {
        // Unlike the coordinates, the promo id is passed to setParam as an Int, not as text.
        this.mTask.setParam("promo_id", promoId)
    }
}
