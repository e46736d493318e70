package com.pelmefen.abiviewersdk.catalog.sqlite.local.table

import com.pelmefen.abiviewersdk.utils.sqlite.models.SQLiteColumn
import com.pelmefen.abiviewersdk.utils.sqlite.models.SQLiteTable

class TableMagazine : SQLiteTable {

    companion object {
        const val _TABLE_NAME = "magazine"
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
         * Only id is flagged as primary key and NOT NULL; the other three columns accept null.
         */
        ID("id", "VARCHAR", true, true, null),
        PUBLISHER_ID("publisher_id","VARCHAR", false, false, null),
        NAME("name", "VARCHAR", false, false, null),
        DEFAULT_LANGUAGE("default_language", "CHAR", false, false, null);

        /**
         * Position is the declaration index, from ID 0 to DEFAULT_LANGUAGE 3; reordering entries
         * renumbers them.
         */
        override var position: Int = ordinal //only one time at init, we can't change the ordinal position
        /**
         * One-based copy, so DEFAULT_LANGUAGE is 4.
         */
        var positionOneBased: Int = position + 1
    }

    //Hold on local mColumnList
    private var mColumnList : List<SQLiteColumn>? = null
    override val columnList: List<SQLiteColumn> get() {
        // Cached on first read with all four columns in declaration order.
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
         * Defaults to 0, which is also id's position until it is set.
         */
        var id: Int = 0
        var publisherId: Int = 0
        var name: Int = 0
        var defaultLanguage: Int = 0
    }
}
