/*
 * Pairs a display string with an arbitrary, possibly null, attached value.
 */
package com.pelnonix.android.ypmobile.data

data class CommonSpinnerModel(
    val string: String,
    val any: Any?,
)
