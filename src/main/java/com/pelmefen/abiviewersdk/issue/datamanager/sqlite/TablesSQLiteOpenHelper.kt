package com.pelmefen.abiviewersdk.issue.datamanager.sqlite

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.pelmefen.abiviewersdk.utils.sqlite.SQLiteHelper
import com.pelmefen.abiviewersdk.utils.sqlite.models.SQLiteTable
import java.io.File

/**
 * Opens a database at an absolute file path and creates each of the given tables it lacks, so a
 * downloaded database (whose tables already exist) opens as well as a new one.
 */
abstract class TablesSQLiteOpenHelper(context: Context?, file: File, version: Int, private val tables: List<SQLiteTable>) :
    SQLiteOpenHelper(context, file.absolutePath, null, version) {

    override fun onCreate(db: SQLiteDatabase) {
        val existing = SQLiteHelper.tableListFromSqliteMasterTable(db)
        tables.filter { it.name !in existing }.forEach { db.execSQL(SQLiteHelper.generateCreateTableSQL(it)) }
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        onCreate(db)
    }
}
