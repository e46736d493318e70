/*
 * Describes the SQLite table story, mapping its six columns to Column constants that carry name,
 * declared type, nullability, key flag and default. columnList converts Column.values() to a list
 * once, caches it in mColumnList, and returns that list on later calls.
 */
package com.pelmefen.abiviewersdk.issue.datamanager.sqlite.table

import com.pelmefen.abiviewersdk.utils.sqlite.models.SQLiteColumn
import com.pelmefen.abiviewersdk.utils.sqlite.models.SQLiteTable

class STableStory:SQLiteTable {

    companion object{
        const val _TABLE_NAME = "story"
    }

    /**
     * Unlike in the page table, POSITION here is a plain smallint that may be null; every column
     * in this table allows null.
     */
    enum class Column(override val columnName:String, override var type:String, override var isNotNull:Boolean, override var isPrimaryKey: Boolean,
                      override var defaultValue:String? ) : SQLiteColumn {
        ID("id", "varchar", false, false, null),
        ISSUE_ID("issue_id", "varchar", false, false, null),
        HEADING("heading", "varchar", false, false, null),
        SUBHEADING("subheading", "varchar", false, false, null),
        BYLINE("byline", "varchar", false, false, null),
        POSITION("position", "smallint", false, false, null) ;

        override val position = 0
    }

    /**
     * Plain holder of six Int fields, all 0 at construction.
     */
    class Index() {
        var id = 0
        var issueId = 0
        var heading = 0
        var subheading = 0
        var byline = 0
        var position = 0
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
