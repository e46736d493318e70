/*
 * Describes the store_product table, keyed by sku, with store, type, description and two BOOLEAN
 * flags. It uses the shared pattern: a Column metadata enum, a constant table name, a columnList
 * cached from the enum on first access and an Index holder of Int fields.
 */
package com.pelmefen.abiviewersdk.catalog.sqlite.local.table

import com.pelmefen.abiviewersdk.utils.sqlite.models.SQLiteColumn
import com.pelmefen.abiviewersdk.utils.sqlite.models.SQLiteTable

class TableStoreProduct: SQLiteTable {

    enum class Column constructor(
            override var columnName: String,
            override var type: String,
            override var isNotNull: Boolean,
            override var isPrimaryKey: Boolean,
            override var defaultValue: String?
    ) : SQLiteColumn {
        /**
         * sku is the only not-null primary key column. All the others, including the two BOOLEAN
         * flags, are described as nullable with no default.
         */
        SKU("sku", "VARCHAR", true, true, null),
        STORE("store", "VARCHAR", false, false, null),
        TYPE("type", "VARCHAR", false, false, null),
        DESCRIPTION("description", "VARCHAR", false, false, null),
        SPECIAL_OFFER("special_offer", "BOOLEAN", false, false, null),
        ACTIVE("active", "BOOLEAN", false, false, null),
        ;
        override var position: Int
        var positionOneBased: Int

        init {
            this.position = super.ordinal
            this.positionOneBased = this.position + 1
        }
    }

    companion object {
        @Suppress("PropertyName")
        const val _TABLE_NAME = "store_product"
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

    /**
     * Index declares one field per column, in enum order; all fields start at 0 and nothing in
     * this class assigns them.
     */
    @Suppress("PropertyName")
    class Index {
        var sku: Int = 0
        var store: Int = 0
        var type: Int = 0
        var description: Int = 0
        var specialOffer: Int = 0
        var active: Int = 0
    }
}
