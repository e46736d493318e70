/*
 * Describes the area table with twelve columns. Five varchar columns hold the area's id, issue,
 * page, extra content and type, and seven float columns hold its geometry. columnList turns the
 * Column entries into a list in declaration order on first read and caches it. Index has one
 * zero-initialised integer slot per column, in the same order as Column.
 */
package com.pelmefen.abiviewersdk.issue.datamanager.sqlite.table

import com.pelmefen.abiviewersdk.utils.sqlite.models.SQLiteColumn
import com.pelmefen.abiviewersdk.utils.sqlite.models.SQLiteTable

class STableArea : SQLiteTable {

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
	 * Twelve fields matching the twelve Column entries one to one, in the same order.
	 */
	class Index {
		var id = 0
        var issueId = 0
		var pageId = 0
		var extraContentId = 0
		var type = 0
		var x = 0
		var y = 0
		var zIndex = 0
		var width = 0
		var height = 0
		var xNorm = 0
		var yNorm = 0
	}

	enum class Column(override val columnName: String,
					  override var type: String,
					  override var isNotNull: Boolean,
					  override var isPrimaryKey: Boolean,
					  override var defaultValue: String?) : SQLiteColumn {

		/**
		 * No column in this table is a primary key, and the five varchar columns all accept NULL.
		 */
		ID("id", "varchar", false, false, null),
		ISSUE_ID("issue_id", "varchar", false, false, null),
        PAGE_ID("page_id", "varchar", false, false, null),
        EXTRA_CONTENT_ID("extra_content_id", "varchar", false, false, null),
        TYPE("type", "varchar", false, false, null),
        /**
         * From here to the end, the seven float columns are marked not null and declare no default
         * value.
         */
        X("x", "float", true, false, null),
        Y("y", "float", true, false, null),
        Z_INDEX("z_index", "float", true, false, null),
        WIDTH("width", "float", true, false, null),
        HEIGHT("height", "float", true, false, null),
        X_NORM("x_norm", "float", true, false, null),
        Y_NORM("y_norm", "float", true, false, null);

		/**
		 * Every column reports position 0 rather than its ordinal.
		 */
		override val position: Int
			get() = 0

	}

	companion object {
		const val _TABLE_NAME = "area"
	}
}
