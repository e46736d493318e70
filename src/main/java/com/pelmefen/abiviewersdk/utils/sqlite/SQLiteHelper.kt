package com.pelmefen.abiviewersdk.utils.sqlite

import android.content.ContentValues
import android.database.Cursor
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteStatement

import com.pelmefen.abiviewersdk.utils.sqlite.models.SQLiteColumn
import com.pelmefen.abiviewersdk.utils.sqlite.models.SQLiteSimpleColumn
import com.pelmefen.abiviewersdk.utils.sqlite.models.SQLiteTable
import com.pelmefen.abiviewersdk.utils.string.StringUtils

import timber.log.Timber

/**
 * SQLiteHelper contains useful helper functions wrapping android.database.sqlite.SQLiteDatabase and android.database.Cursor APIs.
 */
object SQLiteHelper {
    /**
     *
     * Provide a simple low-level API base method that opens and closes the cursor automatically and provides [cursorEvent] to handle different outcomes of cursor operations
     *
     * @param database the database to select from
     * @param query the query to be executed, passing in selectionArgs is recommended instead of concatenating your args inside your query's string,
     * to reduce the risk of SQL injection and other kind of threats.
     * @param selectionArgs may contain bindable arguments '?' that will be processed before the actual query is executed
     *
     * @param cursorEvent receives different cursor outcomes
     *  [onCursorError][OnCursorEvent.onCursorError] if the cursor throws an SQLException
     *  [onCursorEmpty][OnCursorEvent.onCursorEmpty] if the cursor has no records
     *  [onCursorReady][OnCursorEvent.onCursorReady] if the cursor has at least 1 record.
     *
     *  Note that all outcomes must return type T data in the end, and they may or may not act on the passed in cursor argument of [onCursorReady]
     *
     */
    @Synchronized
    @Suppress("unused")
    fun <T> select(database: SQLiteDatabase, query: String, selectionArgs: Array<String>?, cursorEvent: OnCursorEvent<T>?): T {
        if (cursorEvent == null) throw NullPointerException("cursorEvent arg cannot be null")
        val result: T
        var cursor: Cursor? = null
        try {
            cursor = database.rawQuery(query, selectionArgs)
            // moveToFirst returns false only when there are no rows, which routes to
            // onCursorEmpty.
            result = if (cursor.moveToFirst()) {
                cursorEvent.onCursorReady(cursor)
            } else {
                cursorEvent.onCursorEmpty()
            }
        } catch (e: SQLException) {
            Timber.e("SQLException: %s", e.message)
            // On SQLException the value returned by onCursorError becomes the result of select.
            return cursorEvent.onCursorError()
        } finally {
            // Closed on every path, also when a read or a callback throws.
            if (cursor?.isClosed == false) cursor.close()
        }
        return result
    }

    /**
     * Provides low-level API an extended version of [select] that is not one-time use.
     * T is an object that is passed to the select call and returned at the end.
     * the object acts as a store for the data, and is modified at every entry of the cursor.
     * therefore fields inside T cannot be final, or the assignment of the new data will not be possible
     *
     * Usage example:
     * Put an ArrayList of String as T, then every time a select sees a record from the cursor, it will add the String content inside the list.
     *
     * @param data generic data type that stores data. pass the retrieved data into the method if data already exists to avoid creating duplicated objects with different references.
     * for example if at your call site, you already have a not yet used array of String initialized, pass it as your select "data"
     */
    @Synchronized
    @Suppress("unused")
    fun <T> select(database: SQLiteDatabase?, query: String, selectionArgs: Array<String>?, data: T, cursorEvent: OnSingleCursorEvent<T>?): T {
        if (cursorEvent == null) throw NullPointerException("cursorEvent arg cannot be null")
        if (database == null) throw NullPointerException("database arg cannot be null")
        var cursor: Cursor? = null
        try {
            cursor = database.rawQuery(query, selectionArgs)
            if (cursor.moveToFirst()) {
                cursorEvent.onCursorReady(cursor, data)
                var pos = 0
                do {
                    // pos is pre-incremented, so the first row is reported as 1. onCursorReady has
                    // already seen that same first row, and onCursorMovedAt receives it again.
                    cursorEvent.onCursorMovedAt(++pos, cursor, data)
                } while (cursor.moveToNext())
            } else {
                cursorEvent.onCursorEmpty(data)
            }
        } catch (e: SQLException) {
            Timber.e("SQLException: %s", e.message)
            return cursorEvent.onCursorError(data)
        } finally {
            if (cursor?.isClosed == false) cursor.close()
        }
        return data
    }

    /**
     * The same select, with onRow called once for each row.
     */
    fun <T> select(database: SQLiteDatabase?, query: String, selectionArgs: Array<String>?, data: T, onRow: (Cursor, T) -> Unit): T =
        select(database, query, selectionArgs, data, object : OnSingleCursorEvent<T> {
            override fun onCursorReady(cursor: Cursor, data: T) = Unit
            override fun onCursorMovedAt(at: Int, cursor: Cursor, data: T) = onRow(cursor, data)
            override fun onCursorError(data: T): T = data
            override fun onCursorEmpty(data: T) = Unit
        })

    @Synchronized
    @Suppress("unused")
    fun insert(database: SQLiteDatabase, table: String, values: ContentValues) =
        database.insert(table, null, values)

    @Synchronized
    fun <T> insert(database: SQLiteDatabase, table: String, values: List<T>, event: OnCreateContentValueEvent<T>): Long {
        var result: Long = 0
        // A single ContentValues is reused for every item. It is cleared first so keys set for one
        // item do not leak into the next insert.
        val cv = ContentValues()
        for (item in values) {
            cv.clear()
            result = database.insert(table, null, event.onCreateContentValue(item, cv))
        }
        // Only the row id of the last insert is returned (-1 if that insert failed). An empty list
        // returns 0.
        return result
    }

    /**
     * Inserts all values through a single compiled statement and returns each row's id, in order
     * (-1 for a row whose insert failed).
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> insertMany(database: SQLiteDatabase, tableName: String, values: List<T>, numColumns: Int, event: OnBindStatementListener<T>): ArrayList<Long> {
        Timber.i("START insertMany...")
        val st = System.currentTimeMillis()
        val results = ArrayList<Long>()
        // Builds one placeholder per column, e.g. numColumns = 3 gives "?,?,?". With 0 or 1 the
        // range is empty and a single "?" remains. The INSERT names no columns, so this count must
        // match the table's column count and values bind in column declaration order.
        val placeholders = StringBuilder("?")
        for (i in 0 until numColumns - 1) {
            placeholders.append(",?")
        }
        val myStatement = database.compileStatement(
                "INSERT INTO $tableName values($placeholders)"
        )
        // The listener binds each item's values (SQLiteStatement indexes start at 1). Bindings are
        // cleared after every execute so a parameter the next item leaves unbound becomes NULL
        // instead of keeping the previous row's value.
        values.forEachIndexed { index, item ->
            event.onBindStatement(item, myStatement, index)
            results.add(myStatement.executeInsert())
            myStatement.clearBindings()
        }

        // The statement is compiled once for the whole list and released only after every row is
        // inserted.
        myStatement.releaseReference()
        Timber.i("...insertMany FINISHED in %d millis", System.currentTimeMillis() - st)
        return results
    }

    @Synchronized
    @Suppress("unused")
    fun insertWithOnConflict(database: SQLiteDatabase?, table: String, values: ContentValues, algorithm: Int): Long {
        if (database == null) throw NullPointerException("database arg cannot be null")
        // algorithm is one of the SQLiteDatabase.CONFLICT_* constants. The result is the new row
        // id, or -1 on failure.
        return database.insertWithOnConflict(table, null, values, algorithm)
    }

    @Synchronized
    @Suppress("unused")
    fun update(database: SQLiteDatabase, table: String, values: ContentValues, whereClause: String?, whereArgs: Array<String>?): Int {
        return database.update(table, values, whereClause, whereArgs)
    }

    @Synchronized
    @Suppress("unused")
    fun delete(database: SQLiteDatabase?, table: String, whereClause: String, whereArgs: Array<String>?): Int {
        if (database == null) throw IllegalArgumentException()
        return database.delete(table, whereClause, whereArgs)
    }

    @Suppress("MemberVisibilityCanBePrivate")
    interface OnCursorEvent<T> {

        /**
         * @return type T data on cursor error
         */
        fun onCursorError(): T

        /**
         * @return type T data on cursor empty
         */
        fun onCursorEmpty(): T

        /**
         * @return type T data on cursor ready
         */
        fun onCursorReady(cursor: Cursor): T

    }

    interface OnSingleCursorEvent<T> {

        /**
         * the cursor passed in should not be closed or exploited elsewhere, as the closing principle is that the call site that opens the cursor, closes the cursor.
         */
        fun onCursorReady(cursor: Cursor, data: T)

        /**
         * at counts rows from 1.
         */
        fun onCursorMovedAt(at: Int, cursor: Cursor, data: T)

        /**
         * The returned value becomes the result of select.
         */
        fun onCursorError(data: T): T

        fun onCursorEmpty(data: T)
    }

    interface OnCreateContentValueEvent<T> {
        fun onCreateContentValue(item: T, recycledContentValue: ContentValues): ContentValues
    }

    interface OnItemEvent<T> {
        fun onItemReady(item: T)
    }

    @Suppress("UNCHECKED_CAST")
    fun <T, S> doInTransaction(sqliteDatabase: SQLiteDatabase?, data: T, callback: OnTransactionEvent<T, S>): S {

        if (sqliteDatabase == null) throw IllegalArgumentException()

        callback.onTransactionBeforeStart(sqliteDatabase, data)
        // onTransactionBeforeStart runs before beginTransaction, outside the transaction.
        sqliteDatabase.beginTransaction()

        var result: S? = null
        var isSuccess = false

        // If doInTransaction or isTransactionSuccessfull throws, the exception is logged and not
        // rethrown. isSuccess stays false, so the work is rolled back and the rollback callback
        // runs.
        try {
            result = callback.doInTransaction(sqliteDatabase, data)
            isSuccess = callback.isTransactionSuccessfull(sqliteDatabase, data, result)
            if (isSuccess) {
                sqliteDatabase.setTransactionSuccessful()
            }
        } catch (ex: Throwable) {
            Timber.e(ex, "Could execute callback within transaction")
        } finally {
            // endTransaction commits only when setTransactionSuccessful was called, otherwise it
            // rolls back. The success and rollback callbacks run after this, outside the
            // transaction.
            sqliteDatabase.endTransaction()
            if (isSuccess) {
                callback.onTransactionSuccess(sqliteDatabase, data, result as S)
            } else {
                callback.onTransactionRollback(sqliteDatabase, data, result as S)
            }
        }
        return result as S
    }

    interface OnTransactionEvent<T, S> {

        fun onTransactionBeforeStart(database: SQLiteDatabase, data: T)
        fun onTransactionSuccess(database: SQLiteDatabase, data: T, transactionResult: S)
        fun onTransactionRollback(database: SQLiteDatabase, data: T, transactionResult: S)
        fun doInTransaction(database: SQLiteDatabase, data: T): S
        fun isTransactionSuccessfull(database: SQLiteDatabase, data: T, transactionResult: S): Boolean
    }

    @Suppress("unused", "MemberVisibilityCanBePrivate")
    abstract class OnSimpleTransactionEvent<T, S>: OnTransactionEvent<T, S> {
        override fun onTransactionBeforeStart(database: SQLiteDatabase, data: T) = Unit
        override fun onTransactionSuccess(database: SQLiteDatabase, data: T, transactionResult: S) = Unit
        override fun onTransactionRollback(database: SQLiteDatabase, data: T, transactionResult: S) =
            Unit
    }

    @Suppress("UNCHECKED_CAST")
    interface OnBindStatementListener<T> {
        fun onBindStatement(item: T, statement: SQLiteStatement, itemPosition: Int)
    }

    fun generateCreateTableSQL(tableName: String, columnList: List<SQLiteColumn>): String {
        var sqlQuery = StringBuilder("CREATE TABLE $tableName ( ")

        val sorted = columnList.toMutableList()
        // Columns are ordered by ascending position, so a list read back through
        // columnListFromPragmaTableInfo (position = cid) is emitted in its original declaration
        // order.
        sorted.sortWith(compareBy { it.position })

        // utility array to memorise primaryKey columns
        val columnsNamesForPrimaryKey: MutableList<SQLiteColumn> = ArrayList()

        sorted.forEach {
            sqlQuery.append(it.columnName)
                .append(" ")
                .append(it.type)
                .append(if (it.isNotNull) " NOT NULL " else "")
                .append(if (it.defaultValue != null) " DEFAULT ${it.defaultValue}" else "")
                .append(", ")

            if (it.isPrimaryKey) {
                columnsNamesForPrimaryKey.add(it)
            }
        }

        if (columnsNamesForPrimaryKey.size > 0) {
            sqlQuery.append("PRIMARY KEY(")
            columnsNamesForPrimaryKey.forEach {
                sqlQuery.append(it.columnName).append(",")
            }
            // Drops the comma after the last key column. For a NOT NULL INTEGER "id" key plus a
            // TEXT "name", the result is "CREATE TABLE t ( id INTEGER NOT NULL , name TEXT,
            // PRIMARY KEY(id))".
            StringUtils.removeLastChar(sqlQuery.toString())?.let { sqlQuery = StringBuilder(it) }
            sqlQuery.append(")")
        } else {
            sqlQuery = StringBuilder(sqlQuery.removeSuffix(", "))
        }

        return sqlQuery.append(")").toString()
    }

    fun generateCreateTableSQL(table: SQLiteTable): String {
        return generateCreateTableSQL(table.name, table.columnList)
    }

    fun columnListFromPragmaTableInfo(database: SQLiteDatabase, tableName: String): ArrayList<SQLiteColumn> {
        val query = "pragma table_info($tableName)"
        val c = database.rawQuery(query, null)
        val columns = ArrayList<SQLiteColumn>()
        if (c.moveToFirst()) {
            do {
                // A pk value other than 0 marks membership in the primary key. cid is passed as
                // the column position.
                columns.add(
                        SQLiteSimpleColumn(
                                c.getString(c.getColumnIndex("name")),
                                c.getString(c.getColumnIndex("type")),
                                c.getInt(c.getColumnIndex("notnull")) != 0,
                                c.getString(c.getColumnIndex("dflt_value")),
                                c.getInt(c.getColumnIndex("pk")) != 0,
                                c.getInt(c.getColumnIndex("cid"))
                        )
                )
            } while (c.moveToNext())
        }
        c.close()
        return columns
    }

    fun tableListFromSqliteMasterTable(database: SQLiteDatabase): ArrayList<String> {
        val query =
                "SELECT name FROM sqlite_master WHERE type='table' AND name <> 'android_metadata'"
        val c = database.rawQuery(query, null)
        val tableNames = ArrayList<String>()
        if (c.moveToFirst()) {
            do {
                tableNames.add(c.getString(c.getColumnIndex("name")))
            } while (c.moveToNext())
        }
        c.close()
        return tableNames
    }

    @Suppress("UNCHECKED_CAST")
    fun compileInsertStatement(database: SQLiteDatabase, tableName: String, numColumns: Int): SQLiteStatement {
        val placeholders = StringBuilder("?")
        for (i in 0 until numColumns - 1) {
            placeholders.append(",?")
        }
        // The caller owns the returned statement and must release it.
        return database.compileStatement(
                "INSERT INTO $tableName values($placeholders)"
        )
    }

    @Suppress("UNCHECKED_CAST")
    fun compileInsertOrReplaceStatement(database: SQLiteDatabase?, tableName: String, numColumns: Int): SQLiteStatement {
        if (database == null) throw IllegalArgumentException()
        val placeholders = StringBuilder("?")
        for (i in 0 until numColumns - 1) {
            placeholders.append(",?")
        }
        return database.compileStatement(
                "INSERT OR REPLACE INTO $tableName values($placeholders)")
    }

}
