/*
 * Creates the two tables that UserContentDataManager reads and writes, bookmark and note. They
 * share their columns except for the note table's extra data text; the companion constants name
 * the file, the version and the tables.
 */
package com.pelmefen.abiviewersdk.userContent.sqlite

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * Local database of the user's bookmarks and notes. objectIdList is stored as a JSON array and
 * objectListType by enum name.
 */
class SQLiteOpenHelperUserContent(context: Context) :
    SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    /**
     * Runs only when the database file does not exist yet; id is the primary key, so inserting a
     * duplicate id fails.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE $TABLE_BOOKMARK ( id TEXT NOT NULL PRIMARY KEY, issue_id TEXT NOT NULL, title TEXT, " +
                "object_id_list TEXT, object_list_type TEXT, position INTEGER )")
        db.execSQL("CREATE TABLE $TABLE_NOTE ( id TEXT NOT NULL PRIMARY KEY, issue_id TEXT NOT NULL, title TEXT, data TEXT, " +
                "object_id_list TEXT, object_list_type TEXT, position INTEGER )")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    companion object {
        const val DATABASE_NAME = "user_content.sqlite"
        const val DATABASE_VERSION = 1
        const val TABLE_BOOKMARK = "bookmark"
        const val TABLE_NOTE = "note"
    }
}
