/*
 * Lets subclasses be parcelled as one byte array: writeToParcel writes the size of marshall's
 * bytes and then the bytes, and readFromParcel reads both back in that order.
 */
package com.pelnonix.android.data

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable

@SuppressLint("ParcelCreator")
abstract class DataBlob : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    abstract fun marshall(): ByteArray?

    abstract fun unmarshall(array: ByteArray?)

    fun readFromParcel(`in`: Parcel) {
        val len = `in`.readInt()
        val blob = ByteArray(len)
        `in`.readByteArray(blob)
        unmarshall(blob)
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        // marshall must return non-null here, or the !! throws.
        val bytes = marshall()!!
        out.writeInt(bytes.size)
        out.writeByteArray(bytes)
    }
}
