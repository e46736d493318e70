/*
 * Describes the publisher table, an id and a name, as an SQLiteTable. Its column metadata lives in
 * the Column enum, and its columnList is built once from that enum on first access.
 */
package com.pelmefen.abiviewersdk.catalog.sqlite.local.table

import com.pelmefen.abiviewersdk.utils.sqlite.models.SQLiteColumn
import com.pelmefen.abiviewersdk.utils.sqlite.models.SQLiteTable

class TablePublisher: SQLiteTable {

    enum class Column constructor(
            override var columnName: String,
            override var type: String,
            override var isNotNull: Boolean,
            override var isPrimaryKey: Boolean,
            override var defaultValue: String?
    ) : SQLiteColumn {
        ID("id", "VARCHAR", true, true, null),
        /**
         * The name column is flagged not null but is not part of the key, so only id is the
         * primary key.
         */
        NAME("name", "VARCHAR", true, false, null),
        ;
        override var position: Int
        var positionOneBased: Int

        /**
         * position is the entry's ordinal and positionOneBased adds one to it: ID gets 0 and 1,
         * NAME gets 1 and 2.
         */
        init {
            this.position = super.ordinal
            this.positionOneBased = this.position + 1
        }
    }

    companion object {
        @Suppress("PropertyName")
        const val _TABLE_NAME = "publisher"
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
        var name: Int = 0
    }
}
