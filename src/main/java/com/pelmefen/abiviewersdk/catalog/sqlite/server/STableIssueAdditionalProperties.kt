/*
 * Describes the issue_additional_properties table as a SQLiteTable: its name, a column list built
 * once from the Column enum in declaration order, and an Index holder with one Int per column.
 */
package com.pelmefen.abiviewersdk.catalog.sqlite.server

import com.pelmefen.abiviewersdk.utils.sqlite.models.SQLiteColumn
import com.pelmefen.abiviewersdk.utils.sqlite.models.SQLiteTable

class STableIssueAdditionalProperties : SQLiteTable {

    override val name: String
        get() = _TABLE_NAME

    /**
     * Set on the first read of columnList and reused afterwards.
     */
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
         * Only issue_id is flagged as primary key and not null; name and value may be null.
         */
        ISSUE_ID("issue_id", "VARCHAR", true, true, null),
        NAME("name", "VARCHAR", false, false, null),
        VALUE("value", "TEXT", false, false, null);

        override val position: Int get() {
            return 0
        }
    }

    /**
     * Three Int fields, one per Column entry, each starting at 0.
     */
    class Index {
        var issueId: Int = 0
        var name: Int = 0
        var value: Int = 0

    }

    companion object {

        const val _TABLE_NAME = "issue_additional_properties"
    }
}
