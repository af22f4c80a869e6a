/*
 * Builds the Intent for GasFilterActivity, carrying the current filter, grade, sort and a top
 * margin as extras under keys named after each setter.
 */
package com.pelnonix.android.ypmobile.intent

import android.content.Context
import android.content.Intent

import com.pelnonix.android.ypmobile.gas.GasFilterActivity
import com.pelnonix.android.ypmobile.gas.GasStationFilters

class GasFilterIntent(context: Context?) :
    Intent(context, GasFilterActivity::class.java) {

    companion object

    fun setFilter(filter: GasStationFilters?) {
        putExtra("filter", filter)
    }

    fun setGrade(grade: String?) {
        putExtra("grade", grade)
    }

    /**
     * The margin is passed through as a plain int, with no unit conversion here.
     */
    fun setMarginTop(marginTop: Int) {
        putExtra("marginTop", marginTop)
    }

    fun setSort(sort: String?) {
        putExtra("sort", sort)
    }
}
