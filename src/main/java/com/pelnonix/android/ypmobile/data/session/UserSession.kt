/*
 * Stores one User and round-trips it through a DataBlobStream under the USER key. Here m_user is
 * assigned only by unmarshall and read only by marshall, and neither path fires a session change.
 */
package com.pelnonix.android.ypmobile.data.session

import android.os.Parcel
import android.os.Parcelable
import com.pelnonix.android.data.DataBlobStream
import com.pelnonix.android.ypmobile.data.Session
import com.pelnonix.android.ypmobile.data.User

class UserSession : Session() {
    private var m_user: User? = null

    override fun marshall(): ByteArray {
        DataBlobStream().run {
            write(USER, m_user)
            // The return exits this marshall with the stream's bytes; the inner call resolves to
            // the stream's method, not this one.
            return marshall()
        }
    }

    override fun unmarshall(data: ByteArray?) {
        DataBlobStream(data).run {
            m_user = readDataBlob(USER, User::class.java) as User?
        }
    }

    companion object {

        private var USER = "user"

        @JvmField
        val CREATOR: Parcelable.Creator<UserSession> = object : Parcelable.Creator<UserSession> {
            override fun createFromParcel(source: Parcel): UserSession {
                val result = UserSession()
                result.readFromParcel(source)
                return result
            }

            override fun newArray(size: Int): Array<UserSession?> {
                return arrayOfNulls(size)
            }
        }
    }
}
