/*
 * Describes the story_text_content table with two varchar columns, story_id and text_content,
 * neither of them not-null or a primary key. columnList builds its list from the Column enum on
 * first use and reuses it after that. Index offers one zero-initialised integer slot for each
 * column.
 */
package com.pelmefen.abiviewersdk.issue.datamanager.sqlite.searchIndex.table

import com.pelmefen.abiviewersdk.utils.sqlite.models.SQLiteColumn
import com.pelmefen.abiviewersdk.utils.sqlite.models.SQLiteTable

class STableStoryTextContent : SQLiteTable {

    override val name =_TABLE_NAME
    private var mColumnList: List<SQLiteColumn>? = null

    override val columnList: List<SQLiteColumn>
        get() {
            // Built once from the enum values in declaration order; every later read returns this
            // cached list.
            if (mColumnList == null) {
                mColumnList = Column.values().toList()
            }
            return mColumnList!!
        }

    class Index {
        var storyId = 0
        var textContent = 0
    }

    enum class Column(override val columnName: String,
                      override var type: String,
                      override var isNotNull: Boolean,
                      override var isPrimaryKey: Boolean,
                      override var defaultValue: String?) : SQLiteColumn {

        STORY_ID("story_id", "varchar", false, false, null),
        TEXT_CONTENT("text_content", "varchar", false, false, null);

        /**
         * Both columns report position 0, whatever their place in the enum.
         */
        override val position: Int
            get() = 0
    }

    companion object {
        const val _TABLE_NAME = "story_text_content"
    }

}
