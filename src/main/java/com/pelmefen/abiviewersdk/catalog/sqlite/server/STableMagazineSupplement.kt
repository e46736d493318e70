/*
 * Describes the magazine_supplement table as a SQLiteTable: a fixed name, a column list built once
 * from the Column enum, and an Index with one Int per column.
 */
package com.pelmefen.abiviewersdk.catalog.sqlite.server

import com.pelmefen.abiviewersdk.utils.sqlite.models.SQLiteColumn
import com.pelmefen.abiviewersdk.utils.sqlite.models.SQLiteTable

class STableMagazineSupplement : SQLiteTable {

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
         * Both columns are flagged primary key and not null, so the key is the pair of parent and
         * supplement magazine ids rather than either one alone.
         */
        PARENT_MAGAZINE_ID("parent_magazine_id", "VARCHAR", true, true, null),
        SUPPLEMENT_MAGAZINE_ID("supplement_magazine_id", "VARCHAR", true, true, null);

        override val position: Int get() {
            return 0
        }
    }

    /**
     * One Int per column, both starting at 0.
     */
    class Index {
        var parentMagazineId: Int = 0
        var supplementMagazineId: Int = 0


    }

    companion object {

        const val _TABLE_NAME = "magazine_supplement"
    }
}
