/*
 * Describes the SQLite table index_item_page, whose rows pair index_item_id with page_id and also
 * carry issue_id. columnList returns the three Column constants in declaration order, computed on
 * first access and reused after that.
 */
package com.pelmefen.abiviewersdk.issue.datamanager.sqlite.table

import com.pelmefen.abiviewersdk.utils.sqlite.models.SQLiteColumn
import com.pelmefen.abiviewersdk.utils.sqlite.models.SQLiteTable

class STableIndexItemPage:SQLiteTable {

    companion object{
        const val _TABLE_NAME = "index_item_page"
    }

    /**
     * All three columns are nullable varchar, with no primary key and no default.
     */
    enum class Column(override val columnName:String, override var type:String, override var isNotNull:Boolean, override var isPrimaryKey: Boolean,
                      override var defaultValue:String? ) : SQLiteColumn {
        INDEX_ITEM_ID("index_item_id", "varchar", false, false, null),
        PAGE_ID("page_id", "varchar", false, false, null),
        ISSUE_ID("issue_id", "varchar", false, false, null) ;

        override val position = 0
    }

    class Index() {
        var indexItemId = 0
        var pageId = 0
        var issueId = 0
    }


    override val name: String
        get() = _TABLE_NAME

    /**
     * Later reads return the same cached list instance rather than a new one.
     */
    override val columnList: List<SQLiteColumn> get() {
        if(mColumnList == null){
            val values = Column.values()
            mColumnList = values.toList()
        }

        return mColumnList!!
    }

    private var mColumnList:List<SQLiteColumn>? = null

}
