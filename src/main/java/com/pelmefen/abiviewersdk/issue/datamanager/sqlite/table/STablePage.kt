/*
 * Describes the SQLite table page: its id, issue_id, position, label, width, height and raster
 * columns are Column enum constants exposed as SQLiteColumn through columnList. The list is made
 * from Column.values() on first access and held in mColumnList, so its order follows the enum
 * declaration.
 */
package com.pelmefen.abiviewersdk.issue.datamanager.sqlite.table

import com.pelmefen.abiviewersdk.utils.sqlite.models.SQLiteColumn
import com.pelmefen.abiviewersdk.utils.sqlite.models.SQLiteTable

class STablePage:SQLiteTable {

    companion object{
        const val _TABLE_NAME = "page"
    }

    /**
     * POSITION, WIDTH, HEIGHT and RASTER are NOT NULL; ID, ISSUE_ID and LABEL allow null, and no
     * column is a primary key.
     */
    enum class Column(override val columnName:String, override var type:String, override var isNotNull:Boolean, override var isPrimaryKey: Boolean,
                      override var defaultValue:String? ) : SQLiteColumn {
        ID("id", "varchar", false, false, null),
        ISSUE_ID("issue_id", "varchar", false, false, null),
        POSITION("position", "smallint unsigned", true, false, null),
        LABEL("label", "varchar", false, false, null),
        WIDTH("width", "float", true, false, null),
        HEIGHT("height", "float", true, false, null),
        RASTER("raster", "boolean", true, false, null);

        override val position = 0
    }

    class Index() {
        var id = 0
        var issueId = 0
        var position = 0
        var label = 0
        var width = 0
        var height = 0
        var raster = 0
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
