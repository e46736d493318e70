package com.pelmefen.abiviewersdk.issue.datamanager.sqlite.searchIndex

import android.database.sqlite.SQLiteDatabase
import com.pelmefen.abiviewersdk.issue.datamanager.sqlite.searchIndex.table.STablePageTextContent
import com.pelmefen.abiviewersdk.issue.datamanager.sqlite.searchIndex.table.STableStoryTextContent

/**
 * Case-insensitive substring search in the issue's search index.
 */
class IssueSearchIndexDataSource {

    companion object {
        // characters of text kept on each side of the match in a story excerpt
        private const val EXCERPT_MARGIN = 60
    }

    /**
     * Ids of the pages whose text contains the term.
     */
    fun selectPagesWhereSearchTerm(db: SQLiteDatabase, searchTerm: String): List<String> {
        val pageId = STablePageTextContent.Column.PAGE_ID.columnName
        val list = ArrayList<String>()
        db.rawQuery("SELECT DISTINCT $pageId FROM ${STablePageTextContent._TABLE_NAME} WHERE ${STablePageTextContent.Column.TEXT_CONTENT.columnName} LIKE ?",
            arrayOf("%$searchTerm%")).use { c ->
            while (c.moveToNext()) if (!c.isNull(0)) list.add(c.getString(0))
        }
        return list
    }

    /**
     * Pairs of (story id, excerpt of the story text around the first match).
     */
    fun selectStoriesWhereSearchTerm(db: SQLiteDatabase, searchTerm: String): List<Pair<String, String>> {
        val list = ArrayList<Pair<String, String>>()
        db.rawQuery("SELECT ${STableStoryTextContent.Column.STORY_ID.columnName}, ${STableStoryTextContent.Column.TEXT_CONTENT.columnName} " +
                "FROM ${STableStoryTextContent._TABLE_NAME} WHERE ${STableStoryTextContent.Column.TEXT_CONTENT.columnName} LIKE ?",
            arrayOf("%$searchTerm%")).use { c ->
            while (c.moveToNext()) {
                if (c.isNull(0)) continue
                list.add(Pair(c.getString(0), excerpt(c.getString(1) ?: "", searchTerm)))
            }
        }
        return list
    }

    private fun excerpt(text: String, term: String): String {
        val at = text.indexOf(term, ignoreCase = true).coerceAtLeast(0)
        val start = (at - EXCERPT_MARGIN).coerceAtLeast(0)
        val end = (at + term.length + EXCERPT_MARGIN).coerceAtMost(text.length)
        return (if (start > 0) "…" else "") + text.substring(start, end).trim() + (if (end < text.length) "…" else "")
    }
}
