package com.pelnonix.android.ypmobile.srp

import com.pelnonix.android.ypmobile.data.FilterInfo

import kotlin.jvm.functions.Function1

/**
 * A function object that tells whether a FilterInfo is marked selected by returning its selected
 * flag.
 */
internal object IsFilterSelected : Function1<FilterInfo, Boolean> {

    override fun invoke(info: FilterInfo): Boolean {
        return info.selected
    }
}
