package com.pelmefen.abiviewersdk.utils.sqlite

import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteStatement
import com.pelmefen.abiviewersdk.utils.sqlite.models.SQLiteSimpleColumn
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SQLiteHelperTest {

    /**
     * create(null) opens an in-memory database that lasts only for this test instance.
     */
    private val db = SQLiteDatabase.create(null)

    @Test
    fun createTableOrdersColumnsByPositionAndNamesThePrimaryKey() {
        // The last argument is the position. id at 0 comes first although it is declared second,
        // and its two true flags give NOT NULL and the PRIMARY KEY clause.
        val columns = listOf(
            SQLiteSimpleColumn("name", "TEXT", false, null, false, 1),
            SQLiteSimpleColumn("id", "INTEGER", true, null, true, 0)
        )
        assertEquals(
            "CREATE TABLE t ( id INTEGER NOT NULL , name TEXT, PRIMARY KEY(id))",
            SQLiteHelper.generateCreateTableSQL("t", columns)
        )
        db.execSQL(SQLiteHelper.generateCreateTableSQL("t", columns))
        assertEquals(listOf("id", "name"), SQLiteHelper.columnListFromPragmaTableInfo(db, "t").map { it.columnName })
        // Without a primary key the statement still closes cleanly; equal positions (as in the issue
        // tables) keep the declaration order.
        db.execSQL(SQLiteHelper.generateCreateTableSQL("u", columns.map { SQLiteSimpleColumn(it.columnName, it.type, false, null, false, 0) }))
        // All positions are 0 here, so the declaration order name, id stands.
        assertEquals(listOf("name", "id"), SQLiteHelper.columnListFromPragmaTableInfo(db, "u").map { it.columnName })
        // insertMany gives back each new row's id.
        assertEquals(listOf(1L, 2L), SQLiteHelper.insertMany(db, "u", listOf("a", "b"), 2, object : SQLiteHelper.OnBindStatementListener<String> {
            override fun onBindStatement(item: String, statement: SQLiteStatement, itemPosition: Int) = statement.bindString(1, item)
        }))
    }
}
