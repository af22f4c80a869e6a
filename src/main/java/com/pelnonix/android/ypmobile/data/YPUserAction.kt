/*
 * Records user actions as rows in the UserAction table and answers questions about them. Writes
 * (insert, clearing the prompting flag, delete) run on a DBTask AsyncTask and close the helper in
 * onPostExecute, so they finish after the calling method has returned. Reads run on the caller's
 * thread with raw SQL built from SELECT_QUERY and close the cursor and helper before returning.
 * Reads and the background task share the db field, which each call reassigns. Readers take column
 * 4 as the action time and column 0 as the action id, so they depend on the table's column order.
 */
package com.pelnonix.android.ypmobile.data

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.os.AsyncTask

class YPUserAction(private val context: Context) {
    /**
     * Ends in "WHERE ", so every query built from it must append at least one condition.
     */
    private val SELECT_QUERY = "Select * FROM UserAction WHERE "
    private val dbHelper: YPMySQLiteHelper
    private var db: SQLiteDatabase? = null

    /**
     * numVal, not the ordinal, is what gets stored in and matched against the actionid column, so
     * renumbering an entry would stop matching rows already saved.
     */
    enum class ACTION_ID constructor(val numVal: Int) {
        YPUserActionRatedTheApp(0),
        YPUserActionMayRateLater(1),
        YPUserActionRefusedToRate(2),
        YPUserActionRatedBusiness(10),
        YPUserActionAddedNotes(11),
        YPUserActionCompletedITL(12),
        YPUserActionPostPhotos(13),
        YPUserActionAddedBusinessToCustomizeCollection(20),
        YPUserActionAddedBusinessToMyBook(21),
        YPUserActionCalledBusiness(30),
        YPUserActionCheckedBusinessDirection(31),
        YPUserActionBookedTable(32),
        YPUserActionAddedCustomeCollection(40)

    }

    init {
        this.dbHelper = YPMySQLiteHelper(context, null, null, 1)
    }

    /**
     * Returns before the row is written, so a read made right after this call may not see the new
     * action yet.
     */
    fun addUserAction(actionID: ACTION_ID, isPrompting: Boolean, isUserSignedin: Boolean) {
        val dbtask = DBTask(actionID, isPrompting, isUserSignedin, COMMAND_INSERT)
        dbtask.execute()
    }

    /**
     * Sets prompting to false on every row of this action whose prompting is 1; isPrompting and
     * isUserSignedin are carried into DBTask but the update branch does not use them.
     */
    fun updateUserAction(actionID: ACTION_ID, isPrompting: Boolean, isUserSignedin: Boolean) {
        val dbtask = DBTask(actionID, isPrompting, isUserSignedin, COMMAND_UPDATE)
        dbtask.execute()
    }

    /**
     * Gives the action time of the last row returned for this action with prompting set, or 0 when
     * no row matches.
     */
    fun getLastActionTime(actionID: ACTION_ID): Long {
        var cursor: Cursor? = null
        db = dbHelper.readableDatabase
        val query = SELECT_QUERY +
                COLUMN_ACTION_ID + " = " + actionID.numVal +
                " AND " + COLUMN_PROMPTING + " = 1"

        if (db != null) {
            cursor = db!!.rawQuery(query, null)
        }
        if (cursor != null && cursor.moveToLast()) {
            // Column 4 is read as text and parsed, so a non-numeric value would throw
            // NumberFormatException here.
            val lastActionTime = cursor.getString(4).toLong()
            close(cursor)
            return lastActionTime
        }
        close(cursor)
        return 0
    }

    /**
     * Same lookup as the overload above, but matches the given prompting flag (1 or 0) instead of
     * always 1.
     */
    fun getLastActionTime(actionID: ACTION_ID, isPrompting: Boolean): Long {
        var cursor: Cursor? = null
        db = dbHelper.readableDatabase
        val query = SELECT_QUERY +
                COLUMN_ACTION_ID + " = " + actionID.numVal +
                " AND " + COLUMN_PROMPTING + " = " + if (isPrompting) 1 else 0

        if (db != null) {
            cursor = db!!.rawQuery(query, null)
        }

        if (cursor != null && cursor.moveToLast()) {
            val lastActionTime = cursor.getString(4).toLong()
            close(cursor)
            return lastActionTime
        }
        close(cursor)
        return 0
    }

    /**
     * True when any row for RatedTheApp exists, whatever its prompting flag.
     */
    fun isUserRatedTheApp(): Boolean {
        var cursor: Cursor? = null
        db = dbHelper.readableDatabase
        val query = SELECT_QUERY +
                COLUMN_ACTION_ID + " = " + ACTION_ID.YPUserActionRatedTheApp.numVal
        if (db != null) {
            cursor = db!!.rawQuery(query, null)
        }
        if (cursor != null) {
            val result = cursor.moveToFirst()
            close(cursor)
            return result
        }

        // Reached only if no cursor was obtained, so only the helper needs closing.
        close()
        return false
    }

    fun isUserRefusedToRate(): Boolean {
        var cursor: Cursor? = null
        db = dbHelper.readableDatabase
        val query = SELECT_QUERY + COLUMN_ACTION_ID + " = " + ACTION_ID.YPUserActionRefusedToRate.numVal
        if (db != null) {
            cursor = db!!.rawQuery(query, null)
        }
        if (cursor != null) {
            val result = cursor.moveToFirst()
            close(cursor)
            return result
        }
        close()
        return false
    }

    /**
     * Builds "actionid IN (...) AND prompting = 1"; e.g. [YPUserActionRatedBusiness,
     * YPUserActionAddedNotes] gives "actionid IN (10,11) AND prompting = 1". Only the first
     * returned row is checked, and the matching entry of actionIDs is returned, or null.
     */
    fun isUserActionsRegistered(actionIDs: Array<ACTION_ID>): ACTION_ID? {
        db = dbHelper.readableDatabase
        val query = StringBuilder()
        query.append(SELECT_QUERY)
        query.append(COLUMN_ACTION_ID)
        query.append(" IN (")

        var i = 0
        val length = actionIDs.size
        while (i < length) {
            query.append(actionIDs[i].numVal)
            // Puts a comma between ids but not after the last one.
            if (i < actionIDs.size - 1) {
                query.append(",")
            }
            i++
        }

        query.append(") AND ")
        query.append(COLUMN_PROMPTING)
        query.append(" = ")
        query.append(1)


        var cursor: Cursor? = null

        if (db != null) {
            cursor = db!!.rawQuery(query.toString(), null)
        }

        if (cursor != null && cursor.moveToFirst()) {
            for (action in actionIDs) {
                // Column 0 is parsed as the stored action id and compared with each requested
                // numVal.
                if (action.numVal == cursor.getString(0).toInt()) {
                    close(cursor)
                    return action
                }
            }
        }

        close(cursor)
        return null
    }

    /**
     * Deletes every RefusedToRate row regardless of prompting, so isUserRefusedToRate returns
     * false afterwards once the task has run.
     */
    fun resetRefusedToRateAction() {
        val dbtask = DBTask(ACTION_ID.YPUserActionRefusedToRate, false, false, COMMAND_DELETE)
        dbtask.execute()
    }

    /**
     * moveToLast only checks that the result is non-empty; the returned value is the row count of
     * prompting rows for AddedBusinessToMyBook.
     */
    fun getNumberOfBusinessAddedInMybook(): Int {
        var cursor: Cursor? = null
        db = dbHelper.readableDatabase
        val query = SELECT_QUERY +
                COLUMN_ACTION_ID + " = " + ACTION_ID.YPUserActionAddedBusinessToMyBook.numVal +
                " AND " + COLUMN_PROMPTING + " = 1"

        if (db != null) {
            cursor = db!!.rawQuery(query, null)
        }
        if (cursor != null && cursor.moveToLast()) {
            val count = cursor.count
            close(cursor)
            return count
        }
        close(cursor)
        return 0
    }

    /**
     * Closes the cursor first, then the helper through close().
     */
    fun close(cursor: Cursor?) {
        cursor?.close()
        close()
    }

    fun close() {
        if (dbHelper != null) {
            dbHelper.close()
        }
    }

    /**
     * command picks one of COMMAND_INSERT, COMMAND_UPDATE or COMMAND_DELETE; any exception is
     * printed and swallowed, so a failed write leaves no trace for the caller.
     */
    private inner class DBTask(private val actionID: ACTION_ID, private val isPrompting: Boolean, private val isUserSignedin: Boolean, private val command: Int) : AsyncTask<Void, Void, Void>() {

        override fun doInBackground(vararg voids: Void): Void? {
            try {
                db = dbHelper.writableDatabase
                val values = ContentValues()
                when (command) {
                    COMMAND_INSERT -> {
                        values.put(COLUMN_ACTION_ID, actionID.numVal)
                        values.put(COLUMN_APP_VERSION, APP_VERSION)
                        // Booleans are stored through ContentValues, and the readers above match a
                        // prompting value of 1.
                        values.put(COLUMN_PROMPTING, isPrompting)
                        values.put(COLUMN_SIGNED_IN, isUserSignedin)
                        // Epoch milliseconds; this is the value getLastActionTime parses back from
                        // column 4.
                        values.put(COLUMN_ACTION_TIME, System.currentTimeMillis())
                        db?.insert(TABLE_YP_USER_ACTION, null, values)
                    }
                    COMMAND_UPDATE -> {
                        // The where-argument "1" restricts the update to rows still marked as
                        // prompting.
                        values.put(COLUMN_PROMPTING, false)
                        db?.update(TABLE_YP_USER_ACTION, values,
                                COLUMN_PROMPTING + " = ? AND " + COLUMN_ACTION_ID + " = ? ",
                                arrayOf("1", actionID.numVal.toString()))
                    }
                    COMMAND_DELETE -> db?.delete(TABLE_YP_USER_ACTION, COLUMN_ACTION_ID + " = ? ", arrayOf(actionID.numVal.toString()))
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return null
        }

        override fun onPostExecute(aVoid: Void?) {
            super.onPostExecute(aVoid)
            // Runs on the main thread once doInBackground returns, closing the helper opened for
            // the write.
            close()
        }
    }

    companion object {
        private const val TABLE_YP_USER_ACTION = "UserAction"
        private const val COLUMN_ACTION_ID = "actionid"
        private const val COLUMN_APP_VERSION = "appversion"
        private const val COLUMN_PROMPTING = "prompting"
        private const val COLUMN_SIGNED_IN = "signedin"
        private const val COLUMN_ACTION_TIME = "actiontime"
        /**
         * Stamped into the appversion column of every inserted row.
         */
        private const val APP_VERSION = "10.8.0"

        // Commands understood by DBTask
        private const val COMMAND_INSERT = 0
        private const val COMMAND_UPDATE = 1
        private const val COMMAND_DELETE = 2
    }
}
