/*
 * Describes the magazine_alias table as a SQLiteTable: its name, a column list built lazily from
 * the Column enum, and an Index with one Int per column.
 */
package com.pelmefen.abiviewersdk.catalog.sqlite.server

import com.pelmefen.abiviewersdk.utils.sqlite.models.SQLiteColumn
import com.pelmefen.abiviewersdk.utils.sqlite.models.SQLiteTable

class STableMagazineAlias : SQLiteTable {

    override val name: String
        get() = _TABLE_NAME

    private lateinit var mColumnList: List<SQLiteColumn>

    override val columnList: List<SQLiteColumn>
        get() {
            if (!::mColumnList.isInitialized) {
                // Runs only while mColumnList is uninitialized, so the first caller builds the
                // list and later callers get the cached one.
                mColumnList = listOf<SQLiteColumn>(*Column.values())
            }
            return mColumnList
        }

    enum class Column constructor(
        override var columnName: String,
        override var type: String,
        override var isNotNull: Boolean,
        override var isPrimaryKey: Boolean,
        override var defaultValue: String?
    ) :
        SQLiteColumn {
        /**
         * The only column flagged as primary key; alias and context carry no constraints here.
         */
        MAGAZINE_ID("magazine_id", "VARCHAR", true, true, null),
        ALIAS("alias", "VARCHAR", false, false, null),
        CONTEXT("context", "VARCHAR", false, false, null);

        override val position: Int get() {
            return 0
        }
    }

    class Index {
        var magazineId: Int = 0
        var alias: Int = 0
        var context: Int = 0

    }

    companion object {

        const val _TABLE_NAME = "magazine_alias"
    }
}
