/*
 * Pairs a label with a mutable checked flag and an optional private payload.
 */
package com.pelnonix.android.ypmobile.data

data class CommonCheckboxModel(
    val string: String,
    var isChecked: Boolean,
    private var any: Any? = null
)
