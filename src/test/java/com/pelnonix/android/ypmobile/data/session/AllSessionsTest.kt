/*
 * Checks that the app, search and notes sessions held by Data survive a round trip through
 * AllSessions, either through a Parcel or through a blob holding only some of them. Each check
 * goes through Data's accessors, because restoring puts new session objects into Data. The last
 * test checks that Data keeps one session of a kind until a new one is requested.
 */
package com.pelnonix.android.ypmobile.data.session

import android.os.Parcel
import com.pelnonix.android.data.DataBlobStream
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.data.Location
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AllSessionsTest {
    @Before
    fun setUp() {
        // Every test reaches the sessions through Data, so the application context is set first.
        Data.setContext(RuntimeEnvironment.getApplication())
    }

    @Test
    fun sessionsSurviveBeingSavedAndRestored() {
        val saved = AllSessions()
        val location = Location()
        location.city = "Glendale"
        location.latitude = 34.14
        location.longitude = -118.25
        Data.appSession().location = location
        Data.searchSession().shortcuts = arrayOf("Pizza", "Gas")
        Data.notesSession().setPendingAddNote("Call back on Monday")

        val before = Data.appSession()
        val parcel = Parcel.obtain()
        saved.writeToParcel(parcel, 0)
        // Writing leaves the position at the end, and rewinding to 0 lets createFromParcel read
        // from the first byte.
        parcel.setDataPosition(0)
        // Restoring makes fresh sessions, as after the process was killed, and fills them.
        val restored = AllSessions.CREATOR.createFromParcel(parcel)
        parcel.recycle()

        val appSession = Data.appSession()
        // A different object proves that Data now holds a restored session, not the one filled in
        // above.
        assertNotSame(before, appSession)
        assertEquals("Glendale", appSession.location!!.city)
        assertEquals(-118.25, appSession.location!!.longitude, 0.0)
        assertArrayEquals(arrayOf("Pizza", "Gas"), Data.searchSession().shortcuts)
        assertEquals("Call back on Monday", Data.notesSession().pendingAddNote)
        assertNotSame(saved, restored)
    }

    @Test
    fun aSessionMissingFromTheBlobComesBackEmpty() {
        val search = SearchSession()
        search.shortcuts = arrayOf("Plumbers")
        val blob = DataBlobStream()
        // The blob has only the search entry, under the key searchSession, and has none for the
        // app or notes sessions.
        blob.write("searchSession", search.marshall())

        val all = AllSessions()
        // This location is non-null before unmarshalling, so a null location afterwards shows that
        // the app session was replaced with an empty one.
        Data.appSession().location = Location()
        all.unmarshall(blob.marshall())

        assertArrayEquals(arrayOf("Plumbers"), Data.searchSession().shortcuts)
        assertNull(Data.appSession().location)
        assertNull(Data.notesSession().pendingAddNote)
    }

    @Test
    fun dataKeepsOneSessionOfEachKindUntilANewOneIsAskedFor() {
        val first = Data.searchSession()
        assertSame(first, Data.searchSession())
        // Passing true makes a new search session, and later calls without it return that new one.
        val second = Data.searchSession(true)
        assertNotSame(first, second)
        assertSame(second, Data.searchSession())
    }
}
