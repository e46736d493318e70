/*
 * Describes the magazine_edition SQLite table as an SQLiteTable. The Column enum carries each
 * column's name, SQL type, not-null flag, primary-key flag and default. The table name is a
 * constant, and columnList exposes the enum entries in declaration order. Index is a separate
 * holder with one Int field per column.
 */
package com.pelmefen.abiviewersdk.catalog.sqlite.local.table

import com.pelmefen.abiviewersdk.utils.sqlite.models.SQLiteColumn
import com.pelmefen.abiviewersdk.utils.sqlite.models.SQLiteTable

class TableMagazineEdition: SQLiteTable {

    enum class Column constructor(
            override var columnName: String,
            override var type: String,
            override var isNotNull: Boolean,
            override var isPrimaryKey: Boolean,
            override var defaultValue: String?
    ) : SQLiteColumn {
        /**
         * Only id is flagged not null and primary key; every other column is nullable with no
         * default.
         */
        ID("id", "VARCHAR", true, true, null),
        MAGAZINE_ID("magazine_id", "VARCHAR", false, false, null),
        NAME("name", "VARCHAR", false, false, null),
        DEFAULT_LANGUAGE("default_language", "CHAR", false, false, null),
        POSITION("position", "INT", false, false, null),
        ;
        override var position: Int
        var positionOneBased: Int

        /**
         * Positions follow declaration order, so reordering entries shifts them. For example,
         * POSITION has ordinal 4, which gives position 4 and positionOneBased 5; this has nothing
         * to do with the values in the stored position column.
         */
        init {
            this.position = super.ordinal
            this.positionOneBased = this.position + 1
        }
    }

    companion object {
        @Suppress("PropertyName")
        const val _TABLE_NAME = "magazine_edition"
    }

    override val name: String
        get() = _TABLE_NAME

    private var mColumnList: List<SQLiteColumn>? = null
    override val columnList: List<SQLiteColumn>
        get() {
            if (mColumnList == null) {
                mColumnList = Column.values().asList()
            }
            return mColumnList!!
        }

    @Suppress("PropertyName")
    class Index {
        var id: Int = 0
        var magazineId: Int = 0
        var name: Int = 0
        var defaultLanguage: Int = 0
        var position: Int = 0
    }
}
