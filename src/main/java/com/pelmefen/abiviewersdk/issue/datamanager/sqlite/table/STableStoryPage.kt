/*
 * Describes the SQLite table story_page, whose rows pair story_id with page_id and carry issue_id.
 * name returns that table name, and columnList returns the three Column constants as SQLiteColumn,
 * built once and then reused.
 */
package com.pelmefen.abiviewersdk.issue.datamanager.sqlite.table

import com.pelmefen.abiviewersdk.utils.sqlite.models.SQLiteColumn
import com.pelmefen.abiviewersdk.utils.sqlite.models.SQLiteTable

class STableStoryPage:SQLiteTable {

    companion object{
        const val _TABLE_NAME = "story_page"
    }

    enum class Column(override val columnName:String, override var type:String, override var isNotNull:Boolean, override var isPrimaryKey: Boolean,
                      override var defaultValue:String? ) : SQLiteColumn {
        STORY_ID("story_id", "varchar", false, false, null),
        PAGE_ID("page_id", "varchar", false, false, null),
        ISSUE_ID("issue_id", "varchar", false, false, null) ;

        override val position = 0
    }

    class Index() {
        var storyId = 0
        var pageId = 0
        var issueId = 0
    }


    override val name: String
        get() = _TABLE_NAME

    /**
     * The null check makes only the first call build the list; the !! cannot fail because the
     * branch above has just assigned it.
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
