/*
 * Describes the extra_content table with thirteen columns: varchar ids and settings, text for
 * title, caption and definition, and three boolean flags. columnList builds its list from the
 * Column entries on first read and caches it. Index holds one zero-initialised integer slot per
 * column, though its field order is not the enum order.
 */
package com.pelmefen.abiviewersdk.issue.datamanager.sqlite.table

import com.pelmefen.abiviewersdk.utils.sqlite.models.SQLiteColumn
import com.pelmefen.abiviewersdk.utils.sqlite.models.SQLiteTable

class STableExtraContent : SQLiteTable {

	override val name =	_TABLE_NAME
	private var mColumnList: List<SQLiteColumn>? = null

	override val columnList: List<SQLiteColumn>
		get() {
			if(mColumnList==null) {
				mColumnList = Column.values().toList()
			}
			return mColumnList!!
		}

	/**
	 * Fields follow the column names, but after embedded the order runs viewMode, icon,
	 * restricted, while Column runs restricted, local_content, view_mode, icon.
	 */
	class Index {
		var id = 0
        var issueId = 0
        var pageId = 0
        var title = 0
		var caption = 0
		var type = 0
		var embedded = 0
		var viewMode = 0
		var icon = 0
		var restricted = 0
		var groupId = 0
		var localContent = 0
		var definition = 0
	}

	enum class Column(override val columnName: String,
					  override var type: String,
					  override var isNotNull: Boolean,
					  override var isPrimaryKey: Boolean,
					  override var defaultValue: String?) : SQLiteColumn {

		ID("id", "varchar", false, false, null),
		ISSUE_ID("issue_id", "varchar", false, false, null),
        PAGE_ID("page_id", "varchar", false, false, null),
        /**
         * title, caption and definition are declared as text, and the id and setting columns as
         * varchar.
         */
        TITLE("title", "text", false, false, null),
        CAPTION("caption", "text", false, false, null),
        TYPE("type", "varchar", false, false, null),
        /**
         * embedded and restricted are the only not-null columns, so local_content, also a boolean,
         * may be NULL.
         */
        EMBEDDED("embedded", "boolean", true, false, null),
        RESTRICTED("restricted", "boolean", true, false, null),
        LOCAL_CONTENT("local_content", "boolean", false, false, null),
        VIEW_MODE("view_mode", "varchar", false, false, null),
        ICON("icon", "varchar", false, false, null),
        GROUP_ID("group_id", "varchar", false, false, null),
        DEFINITION("definition", "text", false, false, null);

		/**
		 * Every column reports position 0 rather than its ordinal.
		 */
		override val position: Int
			get() = 0

    }

	companion object {
		const val _TABLE_NAME = "extra_content"
	}
}
