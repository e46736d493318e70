/*
 * Describes the magazine_supplement table, which pairs a parent magazine id with a supplement
 * magazine id. It follows the same pattern: a Column enum of column metadata, a constant table
 * name, a lazily built columnList and an Index holder with one Int per column.
 */
package com.pelmefen.abiviewersdk.catalog.sqlite.local.table

import com.pelmefen.abiviewersdk.utils.sqlite.models.SQLiteColumn
import com.pelmefen.abiviewersdk.utils.sqlite.models.SQLiteTable

@Suppress("SpellCheckingInspection", "NonAsciiCharacters")
class TableMagazineSupplement : SQLiteTable {

    enum class Column constructor(
            override var columnName: String,
            override var type: String,
            override var isNotNull: Boolean,
            override var isPrimaryKey: Boolean,
            override var defaultValue: String?
    ) : SQLiteColumn {
        /**
         * Both columns are flagged not null and primary key, which describes a composite key over
         * the parent and supplement pair.
         */
        PARENT_MAGAZINE_ID("parent_magazine_id", "VARCHAR", true, true, null),
        SUPPLEMENT_MAGAZINE_ID("supplement_magazine_id", "VARCHAR", true, true, null),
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
        const val _TABLE_NAME = "magazine_supplement"
    }

    override val name: String
        get() = _TABLE_NAME

    /**
     * Set on the first read of columnList; later reads return this same list, in enum order.
     */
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
        var parentMagazineId: Int = 0
        var supplementMagazineId: Int = 0
    }
}
