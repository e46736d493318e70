/*
 * Describes the magazine table as a SQLiteTable with a fixed name, a column list built once from
 * the Column enum, and an Index holder with one Int per column.
 */
package com.pelmefen.abiviewersdk.catalog.sqlite.server

import com.pelmefen.abiviewersdk.utils.sqlite.models.SQLiteColumn
import com.pelmefen.abiviewersdk.utils.sqlite.models.SQLiteTable

class STableMagazine : SQLiteTable {

    override val name: String
        get() = _TABLE_NAME

    private lateinit var mColumnList: List<SQLiteColumn>

    override val columnList: List<SQLiteColumn>
        get() {
            if (!::mColumnList.isInitialized) {
                // The list follows enum declaration order: id, publisher_id, name,
                // default_language.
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
         * The sole primary key and the sole not-null column.
         */
        ID("id", "VARCHAR", true, true, null),
        PUBLISHER_ID("publisher_id", "VARCHAR", false, false, null),
        NAME("name", "VARCHAR", false, false, null),
        DEFAULT_LANGUAGE("default_language", "CHAR", false, false, null);

        override val position: Int get() {
            return 0
        }
    }

    /**
     * The fields mirror the four Column entries and all start at 0.
     */
    class Index {
        var id: Int = 0
        var publisherId: Int = 0
        var name: Int = 0
        var defaultLanguage: Int = 0

    }

    companion object {

        /**
         * Returned by name; as a const it is readable without an instance.
         */
        const val _TABLE_NAME = "magazine"
    }
}
