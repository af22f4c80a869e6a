/*
 * Holds a filter chip's title, icon resource, key and selection value.
 */
package com.pelnonix.android.ypmobile.gas

class GasFilter(val title: String?, val icon: Int, val key: String) {
    var select = 0
}
