/*
 * Carries no state of its own: marshall yields the bytes of an empty DataBlobStream and unmarshall
 * ignores its input, so a round trip changes nothing. Its CREATOR builds a fresh instance and
 * fills it with readFromParcel.
 */
package com.pelnonix.android.ypmobile.data.session

import android.os.Parcel
import android.os.Parcelable
import com.pelnonix.android.data.DataBlobStream
import com.pelnonix.android.ypmobile.data.Session

class MyHistorySession : Session() {

    override fun marshall(): ByteArray = DataBlobStream().marshall()

    override fun unmarshall(data: ByteArray?) {}

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<MyHistorySession> = object : Parcelable.Creator<MyHistorySession> {
            override fun createFromParcel(source: Parcel): MyHistorySession {
                val result = MyHistorySession()
                result.readFromParcel(source)
                return result
            }

            override fun newArray(size: Int): Array<MyHistorySession?> {
                return arrayOfNulls(size)
            }
        }
    }
}
