/*
 * Describes the "issue" SQLite table as data: its name, its fifteen columns with SQL type,
 * not-null, primary-key and default attributes, and the list of those columns. Each Column entry
 * takes a zero-based position from its declaration order and keeps a one-based copy. columnList
 * builds its list from Column.values() on the first read and returns that same list afterwards.
 * Index holds one integer per column, each starting at zero.
 */
package com.pelmefen.abiviewersdk.catalog.sqlite.local.table

import com.pelmefen.abiviewersdk.utils.sqlite.models.SQLiteColumn
import com.pelmefen.abiviewersdk.utils.sqlite.models.SQLiteTable

class TableIssue : SQLiteTable {

    companion object {
        const val _TABLE_NAME = "issue"
    }

    override val name: String get() {
        return _TABLE_NAME
    }


    /**
     * Enum used to put column's attributes for generation and enrichment
     * */
    //Position are equals to ordinal int
    enum class Column constructor(
        override var columnName: String,
        override var type: String,
        override var isNotNull: Boolean,
        override var isPrimaryKey: Boolean,
        override var defaultValue: String?
    ) : SQLiteColumn {
        /**
         * ID is the only column that is not-null and a primary key; all the others are nullable,
         * and no column has a default.
         */
        ID("id", "VARCHAR", true, true, null),
        MAGAZINE_ID("magazine_id","VARCHAR", false, false, null),
        MAGAZINE_EDITION_ID("magazine_edition_id","VARCHAR", false, false, null),
        YEAR("year", "CHAR", false, false, null),
        NUMBER("number", "VARCHAR", false, false, null),
        LABEL("label", "VARCHAR", false, false, null),
        TEASER("teaser", "TEXT", false, false, null),
        LANGUAGE("language", "CHAR", false, false, null),
        PUBLICATION_DATE("publication_date", "DATETIME", false, false, null),
        PUBLICATION_TIMESPAN("publication_timespan", "INT", false, false, null),
        SUMMARY("summary","BOOLEAN", false, false, null),
        PREVIEW("preview","BOOLEAN", false, false, null),
        FREE("free","BOOLEAN", false, false, null),
        PUBLISHED("published", "BOOLEAN", false, false, null),
        LATEST_EXPORT("latest_export", "DATETIME", false, false, null);

        /**
         * With positions taken from ordinals, PUBLISHED gets position 13 and positionOneBased 14,
         * so reordering the entries shifts both values.
         */
        override var position: Int = ordinal //only one time at init, we can't change the ordinal position
        /**
         * Computed once at construction, so a later change to position does not update this value.
         */
        var positionOneBased: Int = position + 1
    }

    //Hold on local mColumnList
    private var mColumnList : List<SQLiteColumn>? = null
    override val columnList: List<SQLiteColumn> get() {
        // Built lazily on the first read and cached, so every read returns the same list in
        // declaration order.
        if (mColumnList == null) {
            mColumnList = listOf(*Column.values())  //Per default, append all column
        }
        return mColumnList!!
    }

    /**
     * Index on array column easily accessible
     * */
    class Index {
        var id: Int = 0
        var magazineId: Int = 0
        var magazineEditionId: Int = 0
        var year: Int = 0
        var number: Int = 0
        var label: Int = 0
        var teaser: Int = 0
        var language: Int = 0
        var publicationDate: Int = 0
        var publicationTimespan: Int = 0
        var summary: Int = 0
        var preview: Int = 0
        var free: Int = 0
        var published: Int = 0
        var latestExport: Int = 0
    }
}
