/*
 * Describes the SQLite table index_item through SQLiteTable: name gives the table name, and
 * columnList hands out the Column constants as SQLiteColumn values, built on first read and cached
 * in mColumnList. Each constant carries a column's SQL name, declared type, NOT NULL flag,
 * primary-key flag and default value.
 */
package com.pelmefen.abiviewersdk.issue.datamanager.sqlite.table

import com.pelmefen.abiviewersdk.utils.sqlite.models.SQLiteColumn
import com.pelmefen.abiviewersdk.utils.sqlite.models.SQLiteTable

class STableIndexItem:SQLiteTable {

    companion object{
        const val _TABLE_NAME = "index_item"
    }

    /**
     * Only POSITION and SUMMARY are NOT NULL; no column is a primary key and none has a default
     * value.
     */
    enum class Column(override val columnName:String, override var type:String, override var isNotNull:Boolean, override var isPrimaryKey: Boolean,
                      override var defaultValue:String? ) : SQLiteColumn {
        ID("id","varchar", false, false, null),
        ISSUE_ID("issue_id","varchar", false, false, null),
        PARENT_ID("parent_id","varchar", false, false, null),
        TYPE("type","varchar", false, false, null),
        POSITION("position","smallint unsigned", true, false, null),
        HEADING("heading","text", false, false, null),
        SUBHEADING("subheading","text", false, false, null),
        SUMMARY("summary","boolean", true, false, null);

        /**
         * Declared once in the enum body, so every constant reports position 0.
         */
        override val position = 0
    }

    class Index() {
        var id = 0
        var issueId = 0
        var parentId = 0
        var type = 0
        var position = 0
        var heading = 0
        var subheading = 0
        var summary = 0
    }


    override val name: String
        get() = _TABLE_NAME

    override val columnList: List<SQLiteColumn> get() {
        if(mColumnList == null){
            val values = Column.values()
            mColumnList = values.toList()
        }

        return mColumnList!!
    }

    private var mColumnList:List<SQLiteColumn>? = null

}
