/*
 * Header row item whose marshalling writes an empty array and whose unmarshalling reads nothing,
 * so headerType is never serialized.
 */
package com.pelnonix.android.ypmobile.search

import android.annotation.SuppressLint
import com.pelnonix.android.data.DataBlob

@SuppressLint("ParcelCreator")
class RVHeaderView(val headerType: Any) : DataBlob() {
    override fun marshall(): ByteArray {
        return ByteArray(0)
    }

    override fun unmarshall(`in`: ByteArray?) {
    }

}
