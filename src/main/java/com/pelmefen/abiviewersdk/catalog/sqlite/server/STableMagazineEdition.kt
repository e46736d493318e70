/*
 * Describes the magazine_edition table as a SQLiteTable: a fixed name, a cached column list built
 * from the Column enum, and an Index holder with one Int per column.
 */
package com.pelmefen.abiviewersdk.catalog.sqlite.server

import com.pelmefen.abiviewersdk.utils.sqlite.models.SQLiteColumn
import com.pelmefen.abiviewersdk.utils.sqlite.models.SQLiteTable

class STableMagazineEdition : SQLiteTable {

    override val name: String
        get() = _TABLE_NAME

    private lateinit var mColumnList: List<SQLiteColumn>

    override val columnList: List<SQLiteColumn>
        get() {
            if (!::mColumnList.isInitialized) {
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
         * id is the only primary key and the only not-null column.
         */
        ID("id", "VARCHAR", true, true, null),
        MAGAZINE_ID("magazine_id", "VARCHAR", false, false, null),
        NAME("name", "VARCHAR", false, false, null),
        DEFAULT_LANGUAGE("default_language", "CHAR", false, false, null),
        /**
         * A table column named position, declared INT; it is separate from the position property
         * that every entry overrides below.
         */
        POSITION("position", "INT", false, false, null);

        override val position: Int get() {
            return 0
        }
    }

    /**
     * Five Int fields mirror the Column entries and start at 0.
     */
    class Index {
        var id: Int = 0
        var magazineId: Int = 0
        var name: Int = 0
        var defaultLanguage: Int = 0
        var position: Int = 0

    }

    companion object {

        const val _TABLE_NAME = "magazine_edition"
    }
}
