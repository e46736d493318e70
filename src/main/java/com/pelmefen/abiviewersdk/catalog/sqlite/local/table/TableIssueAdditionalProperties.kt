package com.pelmefen.abiviewersdk.catalog.sqlite.local.table

import com.pelmefen.abiviewersdk.utils.sqlite.models.SQLiteColumn
import com.pelmefen.abiviewersdk.utils.sqlite.models.SQLiteTable

class TableIssueAdditionalProperties : SQLiteTable {

    companion object {
        const val _TABLE_NAME = "issue_additional_properties"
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
         * issue_id alone is flagged as primary key and NOT NULL; name and value may be null.
         */
        ISSUE_ID("issue_id", "VARCHAR", true, true, null),
        NAME("name","VARCHAR", false, false, null),
        VALUE("value", "TEXT", false, false, null);

        /**
         * Position is the declaration index: ISSUE_ID 0, NAME 1, VALUE 2.
         */
        override var position: Int = ordinal //only one time at init, we can't change the ordinal position
        /**
         * One more than position, so VALUE is 3.
         */
        var positionOneBased: Int = position + 1
    }

    //Hold on local mColumnList
    private var mColumnList : List<SQLiteColumn>? = null
    override val columnList: List<SQLiteColumn> get() {
        // Filled once on first read with all three columns, then reused.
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
         * Fields default to 0, which is the position of issue_id.
         */
        var issueId: Int = 0
        var name: Int = 0
        var value: Int = 0
    }
}
