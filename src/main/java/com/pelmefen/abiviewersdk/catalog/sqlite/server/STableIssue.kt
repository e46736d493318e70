/*
 * Describes the issue table as a SQLiteTable: a fixed name, a column list built from the Column
 * enum, and an Index holder with one Int per column. The list follows enum declaration order, so
 * reordering the entries reorders the list.
 */
package com.pelmefen.abiviewersdk.catalog.sqlite.server

import com.pelmefen.abiviewersdk.utils.sqlite.models.SQLiteColumn
import com.pelmefen.abiviewersdk.utils.sqlite.models.SQLiteTable

class STableIssue : SQLiteTable {

    override val name: String
        get() = _TABLE_NAME

    /**
     * Filled on the first read of columnList; later reads return that same list object.
     */
    private lateinit var mColumnList: List<SQLiteColumn>

    override val columnList: List<SQLiteColumn>
        get() {
            if (!::mColumnList.isInitialized) {
                // values() gives the entries in declaration order, id first, and listOf copies
                // that array into a List.
                mColumnList = listOf<SQLiteColumn>(*Column.values())
            }
            return mColumnList
        }

    enum class Column constructor(
        override var columnName: String,
        override var type: String,
        override var isNotNull: Boolean,
        override var isPrimaryKey: Boolean,
        override var defaultValue: String?
    ) :
        SQLiteColumn {
        /**
         * The only column flagged as primary key, and the only one flagged not null.
         */
        ID("id", "VARCHAR", true, true, null),
        MAGAZINE_ID("magazine_id", "VARCHAR", false, false, null),
        MAGAZINE_EDITION_ID("magazine_edition_id", "VARCHAR", false, false, null),
        YEAR("year", "CHAR", false, false, null),
        NUMBER("number", "VARCHAR", false, false, null),
        LABEL("label", "VARCHAR", false, false, null),
        TEASER("teaser", "TEXT", false, false, null),
        LANGUAGE("language", "CHAR", false, false, null),
        PUBLICATION_DATE("publication_date", "TIMESTAMP", false, false, null),
        PUBLICATION_TIMESPAN("publication_timespan", "INT", false, false, null),
        SUMMARY("summary", "BOOLEAN", false, false, null),
        PREVIEW("preview", "BOOLEAN", false, false, null),
        FREE("free", "BOOLEAN", false, false, null),
        PUBLISHED("published", "BOOLEAN", false, false, null),
        LATEST_EXPORT("latest_export", "DATETIME", false, false, null);

        override val position: Int get() {
            return 0
        }
    }

    /**
     * One Int per Column entry, fifteen in all, each starting at 0; the field set mirrors the
     * Column entries one to one.
     */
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

    companion object {

        /**
         * A compile-time constant, so it can be read without an instance; name returns it.
         */
        const val _TABLE_NAME = "issue"
    }
}
