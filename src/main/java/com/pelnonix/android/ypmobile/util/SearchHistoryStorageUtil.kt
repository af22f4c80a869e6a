/*
 * Keeps a newest-first list of at most ten recent searches, held in memory and saved in
 * SharedPreferences under "searchHistory". The saved form is the Java-serialized list,
 * Base64-encoded. The only instance is the companion's, whose constructor loads the list through
 * the searchHistory getter. Every add, remove or clear edits the in-memory list and then rewrites
 * the whole saved string. Reading searchHistory reloads from preferences and replaces the
 * in-memory list.
 */
package com.pelnonix.android.ypmobile.util

import android.content.SharedPreferences
import android.text.TextUtils
import android.util.Base64
import android.util.Base64InputStream
import android.util.Base64OutputStream
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.data.Location
import com.pelnonix.android.ypmobile.data.SearchHistory
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

class SearchHistoryStorageUtil {

    private val mPrefs: SharedPreferences
    private var mHistory: MutableList<SearchHistory>

    /**
     * mPrefs must be assigned before searchHistory is read, because the getter reads mPrefs and
     * also sets mHistory.
     */
    private constructor() {
        mPrefs = Data.appSettings().pref
        mHistory = searchHistory
    }

    /**
     * Removes at most the first match. An entry matches when its term is equal and its stored ypID
     * is null or equal, so a stored ("pizza", null) matches any ypId. The break also stops the
     * loop before indices shift past the old size.
     */
    private fun removeDuplicateSearchTerm(searchTerm: String, ypId: String?) {
        val size = mHistory.size
        for (i in 0 until size) {
            if (mHistory[i].searchTerm == searchTerm && (mHistory[i].ypID == null || mHistory[i].ypID == ypId)) {
                mHistory.removeAt(i)
                break
            }
        }
    }

    /**
     * Serializes, Base64-encodes and saves the whole list; apply() writes asynchronously. On
     * IOException the trace is printed and the saved string is left as it was.
     */
    private fun updatePreference() {
        val prefsEditor = mPrefs.edit()
        val baos = ByteArrayOutputStream()
        val oos: ObjectOutputStream

        try {
            oos = ObjectOutputStream(baos)
            oos.writeObject(mHistory)

            val repArray = baos.toByteArray()
            oos.close()
            baos.close()

            val arrayOutputStream = ByteArrayOutputStream()
            val b64os = Base64OutputStream(arrayOutputStream, Base64.DEFAULT)
            b64os.write(repArray)
            b64os.close()
            arrayOutputStream.close()

            val repNewArray = arrayOutputStream.toByteArray()
            prefsEditor.putString("searchHistory", String(repNewArray))
            prefsEditor.apply()

        } catch (e: IOException) {
            e.printStackTrace()
        }

    }

    fun addBusinessHistory(searchTerm: String, ypID: String?, location: Location?, isMenuSearch: Boolean) {
        // Trimming drops control characters and spaces, so blank terms are ignored, but the
        // untrimmed searchTerm is what gets stored.
        val sterm = searchTerm.trim { it <= ' ' }
        if (!TextUtils.isEmpty(sterm)) {
            instance.removeDuplicateSearchTerm(searchTerm, ypID)
            // With ten entries, the oldest entry at the end is dropped before inserting at index
            // 0, keeping the size at ten or less.
            if (mHistory.size >= 10) {
                mHistory.removeAt(mHistory.size - 1)
            }
            val sh = SearchHistory()
            sh.searchTerm = searchTerm
            sh.ypID = ypID
            sh.location = location
            sh.isMenuSearch = isMenuSearch
            mHistory.add(0, sh)
            updatePreference()
        }
    }

    fun addBusinessHistory(searchTerm: String, ypID: String?, fullName: String?, isMenuSearch: Boolean) {
        val sterm = searchTerm.trim { it <= ' ' }
        if (!TextUtils.isEmpty(sterm)) {
            instance.removeDuplicateSearchTerm(searchTerm, ypID)
            if (mHistory.size >= 10) {
                mHistory.removeAt(mHistory.size - 1)
            }
            val sh = SearchHistory()
            sh.searchTerm = searchTerm
            sh.ypID = ypID
            // This overload stores a new Location whose only set field is fullName.
            val loc = Location()
            loc.fullName = fullName
            sh.location = loc
            sh.isMenuSearch = isMenuSearch
            mHistory.add(0, sh)
            updatePreference()
        }
    }

    fun clearAllHistory() {
        mHistory.clear()
        updatePreference()
    }

    val searchHistory: MutableList<SearchHistory>
        get() {
            // A missing key yields the empty default, so a fresh install starts with an empty
            // list.
            val repArray = mPrefs.getString("searchHistory", "")!!.toByteArray()

            // Check if preference string is empty
            if (repArray.isEmpty()) {
                mHistory = ArrayList()
                return mHistory
            }

            val arrayInputStream = ByteArrayInputStream(repArray)
            val b64is = Base64InputStream(arrayInputStream, Base64.DEFAULT)

            val ois: ObjectInputStream
            var currentList: MutableList<SearchHistory> = ArrayList()

            // When reading fails, currentList stays empty and becomes mHistory, so the next write
            // saves that empty list.
            try {
                ois = ObjectInputStream(b64is)
                currentList = ois.readObject() as MutableList<SearchHistory>
            } catch (eoe: EOFException) {
                // Prevent the app to crash
                // Do nothing
            } catch (e: IOException) {
                e.printStackTrace()
            } catch (e: ClassNotFoundException) {
                e.printStackTrace()
            }

            mHistory = currentList
            return currentList
        }

    /**
     * Removes the first element equal to the argument. The preference is rewritten even when
     * nothing was removed.
     */
    fun removeBusinessHistory(searchHistory: SearchHistory) {
        mHistory.remove(searchHistory)
        updatePreference()
    }

    companion object {

        /**
         * Created eagerly along with the companion object; it is the only instance, since the
         * constructor is private.
         */
        val instance = SearchHistoryStorageUtil()
    }
}
