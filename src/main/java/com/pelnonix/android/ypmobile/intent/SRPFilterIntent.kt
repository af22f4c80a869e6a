/*
 * Builds the Intent for SRPFilterActivity: the constructor always stores the sort and filter type,
 * and optional setters add a top margin, restaurant filter state and a grid of dynamic filters.
 */
package com.pelnonix.android.ypmobile.intent

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.pelnonix.android.ypmobile.data.FilterInfo
import com.pelnonix.android.ypmobile.data.RestaurantFilter
import com.pelnonix.android.ypmobile.srp.SRPFilterActivity

@SuppressLint("ParcelCreator")
class SRPFilterIntent(context: Context, sort: String?, type: Int) : Intent(context, SRPFilterActivity::class.java) {

    init {
        putExtra("sort", sort)
        putExtra("type", type)
    }

    fun setMarginTop(marginTop:Int) {
        putExtra("marginTop", marginTop)
    }

    fun setRestaurantFilterData(restaurantFilter: RestaurantFilter?, restaurantType: String?) {
        putExtra("restaurantFilter", restaurantFilter)
        putExtra("restaurantType", restaurantType)
    }

    fun setDynamicFiltersData(filters: Array<Array<FilterInfo>>?) {
        // putExtras merges the bundle's entries into the intent's own extras, so filters becomes a
        // top-level Serializable extra, not a nested bundle.
        putExtras(Bundle().apply { putSerializable("filters", filters) })
    }

    companion object
}
