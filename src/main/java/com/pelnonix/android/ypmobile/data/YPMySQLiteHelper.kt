package com.pelnonix.android.ypmobile.data

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The database behind YPUserAction. Its reads take the action id from column 0 and the action
 * time from column 4, so the columns keep this order. The name argument is not used: the file is
 * always DATABASE_NAME, so the actions outlive the process.
 */
class YPMySQLiteHelper(context: Context, name: String?, factory: SQLiteDatabase.CursorFactory?, version: Int) :
    SQLiteOpenHelper(context, DATABASE_NAME, factory, version) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE IF NOT EXISTS UserAction (actionid INTEGER, appversion TEXT, prompting INTEGER, signedin INTEGER, actiontime INTEGER)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL("DROP TABLE IF EXISTS UserAction")
        onCreate(db)
    }

    companion object {
        private const val DATABASE_NAME = "yp_user_action.db"
    }
}
