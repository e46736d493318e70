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

    private val db = SQLiteDatabase.create(null)

    @Test
    fun createTableOrdersColumnsByPositionAndNamesThePrimaryKey() {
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
        // Without a primary key the statement still closes cleanly.
        db.execSQL(SQLiteHelper.generateCreateTableSQL("u", columns.map { SQLiteSimpleColumn(it.columnName, it.type, false, null, false, it.position) }))
    }

    @Test
    fun insertManyBindsInColumnOrderAndSelectTakesArguments() {
        db.execSQL("CREATE TABLE t (a INTEGER, b TEXT)")
        val ids = SQLiteHelper.insertMany(db, "t", listOf(1, 2, 3), 2, object : SQLiteHelper.OnBindStatementListener<Int> {
            override fun onBindStatement(item: Int, statement: SQLiteStatement, itemPosition: Int) {
                statement.bindLong(1, item.toLong())
                if (item != 2) statement.bindString(2, "v$item")
            }
        })
        assertEquals(listOf(1L, 2L, 3L), ids)
        val rows = SQLiteHelper.select(db, "SELECT b FROM t WHERE a > ?", arrayOf("1"), ArrayList<String?>()) { c, r -> r.add(c.getString(0)) }
        // The bindings are cleared between rows, so the row that binds no b gets NULL.
        assertEquals(listOf(null, "v3"), rows)
    }
}
