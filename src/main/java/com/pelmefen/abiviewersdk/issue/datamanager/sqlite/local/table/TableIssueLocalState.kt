/*
 * Describes the issue_local_state table as a name plus a column list built from the Column enum,
 * whose entries each carry an SQL name, type, not-null and primary-key flags and a default. Index
 * holds one integer slot per column, each starting at zero.
 */
package com.pelmefen.abiviewersdk.issue.datamanager.sqlite.local.table

import com.pelmefen.abiviewersdk.utils.sqlite.models.SQLiteColumn
import com.pelmefen.abiviewersdk.utils.sqlite.models.SQLiteTable

class TableIssueLocalState : SQLiteTable {

	override val name =	_TABLE_NAME
    private var mColumnList: List<SQLiteColumn>? = null

	override val columnList: List<SQLiteColumn>
		get() {
			// The list is built on the first read and kept, so later reads return the same list in
			// enum declaration order.
			if(mColumnList==null) {
				mColumnList = Column.values().toList()
			}
			return mColumnList!!
		}

	class Index {
		var id = 0
		var state = 0
		var downloadProgress = 0
	}

	enum class Column(override var columnName: String,
					  override var type: String,
					  override var isNotNull: Boolean,
					  override var isPrimaryKey: Boolean,
					  override var defaultValue: String?) : SQLiteColumn {

		/**
		 * id is the only primary key and the only not-null column, so state and download_progress
		 * may hold NULL.
		 */
		ID("id", "varchar", true, true, null),
		STATE("state", "int", false, false, null),
		DOWNLOAD_PROGRESS("download_progress", "int", false, false, null);

		// Position follows declaration order
		override var position: Int = ordinal

	}

	companion object {
		const val _TABLE_NAME = "issue_local_state"
	}
}
