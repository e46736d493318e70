/*
 * Describes the SQLite table index_item_story, pairing index_item_id with story_id and carrying
 * issue_id on each row. name and columnList satisfy SQLiteTable; the column list is built from the
 * enum once and then cached.
 */
package com.pelmefen.abiviewersdk.issue.datamanager.sqlite.table

import com.pelmefen.abiviewersdk.utils.sqlite.models.SQLiteColumn
import com.pelmefen.abiviewersdk.utils.sqlite.models.SQLiteTable

class STableIndexItemStory:SQLiteTable {

    companion object{
        const val _TABLE_NAME = "index_item_story"
    }

    /**
     * Each column is a nullable varchar, with no primary key and no default value.
     */
    enum class Column(override val columnName:String, override var type:String, override var isNotNull:Boolean, override var isPrimaryKey: Boolean,
                      override var defaultValue:String? ) : SQLiteColumn {
        INDEX_ITEM_ID("index_item_id", "varchar", false, false, null),
        STORY_ID("story_id", "varchar", false, false, null),
        ISSUE_ID("issue_id", "varchar", false, false, null) ;

        override val position = 0
    }

    /**
     * One Int field per column, each starting at 0; nothing in this class sets them.
     */
    class Index() {
        var indexItemId = 0
        var storyId = 0
        var issueId = 0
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
