/*
 * Holds the search shortcut list. The setter stores it and fires SHORTCUTS, while marshall and
 * unmarshall round-trip it as a string array under the literal key "shortcuts". unmarshall assigns
 * the field directly, so restoring fires no event.
 */
package com.pelnonix.android.ypmobile.data.session

import android.os.Parcel
import android.os.Parcelable
import com.pelnonix.android.data.DataBlobStream
import com.pelnonix.android.ypmobile.data.Session

class SearchSession : Session() {

    private var m_shortcuts: Array<String>? = null

    var shortcuts: Array<String>?
        get() = m_shortcuts
        set(value) {
            m_shortcuts = value
            fireSessionChange(SHORTCUTS)
        }

    override fun marshall(): ByteArray =
            DataBlobStream().run {
                write("shortcuts", m_shortcuts)
                marshall()
            }

    override fun unmarshall(data: ByteArray?) {
        DataBlobStream(data).run {
            m_shortcuts = readStringArray("shortcuts")
        }
    }

    companion object {
        /**
         * Being a var, reassigning it changes the fired key but not the literal blob key used by
         * marshall and unmarshall.
         */
        @JvmField
        var SHORTCUTS = "shortcuts"

        @JvmField
        val CREATOR: Parcelable.Creator<SearchSession> = object : Parcelable.Creator<SearchSession> {
            override fun createFromParcel(source: Parcel): SearchSession {
                val result = SearchSession()
                result.readFromParcel(source)
                return result
            }

            override fun newArray(size: Int): Array<SearchSession?> {
                return arrayOfNulls(size)
            }
        }
    }
}
