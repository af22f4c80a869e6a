/*
 * Bundles nine per-screen sessions into a single DataBlob so they can be saved and restored
 * together. The init block takes each session from Data; marshall writes each session's bytes
 * under a fixed key, and unmarshall reads those same keys back into the session objects already
 * held instead of creating new ones. CREATOR rebuilds an instance from a Parcel by constructing
 * one, which fetches the sessions again, and then calling the inherited readFromParcel on it.
 */
package com.pelnonix.android.ypmobile.data.session

import android.os.Parcel
import android.os.Parcelable

import com.pelnonix.android.data.DataBlob
import com.pelnonix.android.data.DataBlobStream
import com.pelnonix.android.ypmobile.data.Data

class AllSessions() : DataBlob() {
    private var appSession: AppSession
    private var homeSession: HomeSession
    private var srpSession: SRPSession
    private var mipSession: MIPSession
    private var myBookSession: MyBookSession
    private var myHistorySession: MyHistorySession
    private var userSession: UserSession
    private var notesSession: NotesSession
    private var searchSession: SearchSession

    /**
     * Holds whatever instances Data returns for the flag true; unmarshall later writes into these
     * same objects.
     */
    init {
        appSession = Data.appSession(true)
        homeSession = Data.homeSession(true)
        srpSession = Data.srpSession(true)
        mipSession = Data.mipSession(true)
        myBookSession = Data.myBookSession(true)
        myHistorySession = Data.myHistorySession(true)
        userSession = Data.userSession(true)
        notesSession = Data.notesSession(true)
        searchSession = Data.searchSession(true)
    }

    override fun marshall(): ByteArray? {
        val blob = DataBlobStream()
        // Each key written here must match the key read in unmarshall, or that session comes back
        // from an absent entry.
        blob.write("appSession", this.appSession.marshall())
        blob.write("homeSession", this.homeSession.marshall())
        blob.write("srpSession", this.srpSession.marshall())
        blob.write("mipSession", this.mipSession.marshall())
        blob.write("myBookSession", this.myBookSession.marshall())
        blob.write("myHistorySession", this.myHistorySession.marshall())
        blob.write("userSession", this.userSession.marshall())
        blob.write("notesSession", this.notesSession.marshall())
        blob.write("searchSession", this.searchSession.marshall())
        return blob.marshall()
    }

    override fun unmarshall(byteArray: ByteArray?) {
        // Each session unmarshalls its own bytes; the key strings are the only link to what
        // marshall wrote.
        val blob = DataBlobStream(byteArray)
        appSession.unmarshall(blob.readByteArray("appSession"))
        homeSession.unmarshall(blob.readByteArray("homeSession"))
        srpSession.unmarshall(blob.readByteArray("srpSession"))
        mipSession.unmarshall(blob.readByteArray("mipSession"))
        myBookSession.unmarshall(blob.readByteArray("myBookSession"))
        myHistorySession.unmarshall(blob.readByteArray("myHistorySession"))
        userSession.unmarshall(blob.readByteArray("userSession"))
        notesSession.unmarshall(blob.readByteArray("notesSession"))
        searchSession.unmarshall(blob.readByteArray("searchSession"))
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<AllSessions> = object : Parcelable.Creator<AllSessions> {
            override fun createFromParcel(source: Parcel): AllSessions {
                // Construction runs init first, so readFromParcel fills session objects already
                // obtained from Data.
                val allSessions = AllSessions()
                allSessions.readFromParcel(source)
                return allSessions
            }

            override fun newArray(size: Int): Array<AllSessions?> {
                return arrayOfNulls(size)
            }

        }
    }
}
