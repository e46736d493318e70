package com.pelmefen.abiviewersdk.catalog.sqlite.local.table

import com.pelmefen.abiviewersdk.utils.sqlite.models.SQLiteColumn
import com.pelmefen.abiviewersdk.utils.sqlite.models.SQLiteTable

class TableMagazineAlias : SQLiteTable {

    companion object {
        const val _TABLE_NAME = "magazine_alias"
    }

    override val name: String get() {
        return _TABLE_NAME
    }

    /**
     * Enum used to put column's attributes for generation and enrichment
     * */
    //Position are equals to ordinal int
    enum class Column constructor(
        override var columnName: String,
        override var type: String,
        override var isNotNull: Boolean,
        override var isPrimaryKey: Boolean,
        override var defaultValue: String?
    ) : SQLiteColumn {
        /**
         * magazine_id alone is flagged as primary key; alias and context accept null.
         */
        MAGAZINE_ID("magazine_id", "VARCHAR", true, true, null),
        ALIAS("alias","VARCHAR", false, false, null),
        CONTEXT("context", "VARCHAR", false, false, null);

        /**
         * Position is the declaration index: MAGAZINE_ID 0, ALIAS 1, CONTEXT 2.
         */
        override var position: Int = ordinal //only one time at init, we can't change the ordinal position
        /**
         * One-based copy, so CONTEXT is 3.
         */
        var positionOneBased: Int = position + 1
    }

    //Hold on local mColumnList
    private var mColumnList : List<SQLiteColumn>? = null
    override val columnList: List<SQLiteColumn> get() {
        // Cached on first read with all three columns, then reused.
        if (mColumnList == null) {
            mColumnList = listOf(*Column.values())  //Per default, append all column
        }
        return mColumnList!!
    }

    /**
     * Index on array column easily accessible
     * */
    class Index {
        /**
         * Fields start at 0, which is the position of magazine_id.
         */
        var magazineId: Int = 0
        var alias: Int = 0
        var context: Int = 0
    }
}
