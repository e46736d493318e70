package com.pelmefen.abiviewersdk.catalog.sqlite.local.table

import com.pelmefen.abiviewersdk.utils.sqlite.models.SQLiteColumn
import com.pelmefen.abiviewersdk.utils.sqlite.models.SQLiteTable

class TableEntitlement : SQLiteTable {

    companion object {
        const val _TABLE_NAME = "entitlement"
    }

    override val name: String get() {
        return _TABLE_NAME
    }

    /**
     * Enum used to put column's attributes for generation and enrichment
     * */
    enum class Column constructor(
        override var columnName: String,
        override var type: String,
        override var isNotNull: Boolean,
        override var isPrimaryKey: Boolean,
        override var defaultValue: String?
    ) : SQLiteColumn {
        /**
         * Both content_id and content_type are flagged as primary key, so an entitlement row is
         * identified by the pair.
         */
        CONTENT_ID("content_id", "VARCHAR", true, true, null),
        CONTENT_TYPE("content_type","VARCHAR", true, true, null),
        AUTHORIZATION("authorization","INT", true, false, null),
        VISIBILITY("visibility", "INT", true, false, null),
        PRICE("price", "VARCHAR", false, false, null),
        CLAIMS("claims", "VARCHAR", false, false, null);

        /**
         * Declaration order sets position, so inserting or reordering entries shifts every later
         * column.
         */
        override var position: Int = ordinal //only one time at init, we can't change the ordinal position
        /**
         * For example, CONTENT_TYPE has position 1 and positionOneBased 2.
         */
        var positionOneBased: Int = position + 1
    }

    //Hold on local mColumnList
    private var mColumnList : List<SQLiteColumn>? = null
    override val columnList: List<SQLiteColumn> get() {
        if (mColumnList == null) {
            // Built once on first read, in declaration order, then reused.
            mColumnList = listOf(*Column.values())  //Per default, append all column
        }
        return mColumnList!!
    }

    /**
     * Index on array column easily accessible
     * */
    class Index {
        var contentId: Int = 0
        var contentType: Int = 0
        var authorization: Int = 0
        var visibility: Int = 0
        var price: Int = 0
        var claims: Int = 0
    }
}
