/*
 * Turns the tables of an issue database into item objects. Each selectAll method runs one query
 * through selectMap, which walks the cursor and hands every row and its id to a builder lambda.
 * The builders read columns through the private Cursor extensions at the bottom, which give null
 * or zero for a column the table lacks. Relation tables go through selectPairs instead and come
 * back as id pairs for the caller to group. Each cursor is closed by use, also when a builder
 * throws.
 */
package com.pelmefen.abiviewersdk.issue.datamanager.data

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.pelmefen.abiviewersdk.issue.datamanager.interfaces.IArea
import com.pelmefen.abiviewersdk.issue.datamanager.interfaces.IExtraContent
import com.pelmefen.abiviewersdk.issue.datamanager.interfaces.IIndexItem
import com.pelmefen.abiviewersdk.issue.datamanager.interfaces.IIssueContext
import com.pelmefen.abiviewersdk.issue.datamanager.interfaces.IPage
import com.pelmefen.abiviewersdk.issue.datamanager.interfaces.IStory
import com.pelmefen.abiviewersdk.issue.datamanager.sqlite.table.STableArea
import com.pelmefen.abiviewersdk.issue.datamanager.sqlite.table.STableExtraContent
import com.pelmefen.abiviewersdk.issue.datamanager.sqlite.table.STableIndexItem
import com.pelmefen.abiviewersdk.issue.datamanager.sqlite.table.STableIndexItemPage
import com.pelmefen.abiviewersdk.issue.datamanager.sqlite.table.STableIndexItemStory
import com.pelmefen.abiviewersdk.issue.datamanager.sqlite.table.STablePage
import com.pelmefen.abiviewersdk.issue.datamanager.sqlite.table.STableStory
import com.pelmefen.abiviewersdk.issue.datamanager.sqlite.table.STableStoryPage

/**
 * Reads the issue database (the issue descriptor). Maps are keyed by item id, in position order
 * where the table has one; rows without an id are skipped.
 */
class IssueDescriptorDataSource {

    /**
     * A row without an issue id takes the context's. Position, width and height read as 0 when
     * their columns are absent, and the label stays nullable.
     */
    fun selectAllPages(db: SQLiteDatabase, issueContext: IIssueContext): Map<String, IPage> =
        selectMap(db, "SELECT * FROM ${STablePage._TABLE_NAME} ORDER BY ${STablePage.Column.POSITION.columnName}") { c, id ->
            Page(id, c.str(STablePage.Column.ISSUE_ID.columnName) ?: issueContext.issueId,
                c.int(STablePage.Column.POSITION.columnName), c.str(STablePage.Column.LABEL.columnName),
                c.float(STablePage.Column.WIDTH.columnName), c.float(STablePage.Column.HEIGHT.columnName))
        }

    /**
     * Each Area keeps the context so it can resolve its page and extra content later. With no
     * ORDER BY, the map follows the order in which SQLite returns the rows.
     */
    fun selectAllAreas(db: SQLiteDatabase, issueContext: IIssueContext): Map<String, IArea> =
        selectMap(db, "SELECT * FROM ${STableArea._TABLE_NAME}") { c, id ->
            Area(issueContext, id, c.str(STableArea.Column.ISSUE_ID.columnName) ?: issueContext.issueId,
                c.str(STableArea.Column.PAGE_ID.columnName), c.str(STableArea.Column.EXTRA_CONTENT_ID.columnName),
                c.float(STableArea.Column.X.columnName), c.float(STableArea.Column.Y.columnName),
                c.float(STableArea.Column.WIDTH.columnName), c.float(STableArea.Column.HEIGHT.columnName))
        }

    /**
     * Unlike pages and stories, null text columns become empty strings here. The type string is
     * mapped by IExtraContent.Type.getEnum, and the three flags are integers read as
     * nonzero-is-true.
     */
    fun selectAllExtraContents(db: SQLiteDatabase, issueContext: IIssueContext): Map<String, IExtraContent> =
        selectMap(db, "SELECT * FROM ${STableExtraContent._TABLE_NAME}") { c, id ->
            ExtraContent(issueContext, id,
                c.str(STableExtraContent.Column.ISSUE_ID.columnName) ?: issueContext.issueId,
                c.str(STableExtraContent.Column.PAGE_ID.columnName) ?: "", c.str(STableExtraContent.Column.TITLE.columnName) ?: "",
                c.str(STableExtraContent.Column.CAPTION.columnName) ?: "",
                IExtraContent.Type.getEnum(c.str(STableExtraContent.Column.TYPE.columnName)),
                c.bool(STableExtraContent.Column.EMBEDDED.columnName), c.bool(STableExtraContent.Column.RESTRICTED.columnName),
                c.bool(STableExtraContent.Column.LOCAL_CONTENT.columnName), c.str(STableExtraContent.Column.VIEW_MODE.columnName) ?: "",
                c.str(STableExtraContent.Column.ICON.columnName) ?: "", c.str(STableExtraContent.Column.GROUP_ID.columnName) ?: "",
                c.str(STableExtraContent.Column.DEFINITION.columnName) ?: "")
        }

    /**
     * The heading is kept nullable, and the map follows story position order.
     */
    fun selectAllStory(db: SQLiteDatabase, issueContext: IIssueContext): Map<String, IStory> =
        selectMap(db, "SELECT * FROM ${STableStory._TABLE_NAME} ORDER BY ${STableStory.Column.POSITION.columnName}") { c, id ->
            Story(id, c.str(STableStory.Column.ISSUE_ID.columnName) ?: issueContext.issueId,
                c.str(STableStory.Column.HEADING.columnName), c.int(STableStory.Column.POSITION.columnName))
        }

    /**
     * Parent id, type, heading and subheading stay nullable. The summary flag is an integer read
     * as nonzero-is-true.
     */
    fun selectAllIndexItem(db: SQLiteDatabase, issueContext: IIssueContext): Map<String, IIndexItem> =
        selectMap(db, "SELECT * FROM ${STableIndexItem._TABLE_NAME} ORDER BY ${STableIndexItem.Column.POSITION.columnName}") { c, id ->
            IndexItem(id,
                c.str(STableIndexItem.Column.ISSUE_ID.columnName) ?: issueContext.issueId,
                c.str(STableIndexItem.Column.PARENT_ID.columnName), c.str(STableIndexItem.Column.TYPE.columnName),
                c.int(STableIndexItem.Column.POSITION.columnName), c.str(STableIndexItem.Column.HEADING.columnName),
                c.str(STableIndexItem.Column.SUBHEADING.columnName), c.bool(STableIndexItem.Column.SUMMARY.columnName))
        }

    /**
     * Pairs of (story id, page id).
     */
    fun selectAllStoryPageRelations(db: SQLiteDatabase): List<Pair<String, String>> =
        selectPairs(db, STableStoryPage._TABLE_NAME, STableStoryPage.Column.STORY_ID.columnName, STableStoryPage.Column.PAGE_ID.columnName)

    /**
     * Pairs of (index item id, page id).
     */
    fun selectAllIndexItemPageRelations(db: SQLiteDatabase): List<Pair<String, String>> =
        selectPairs(db, STableIndexItemPage._TABLE_NAME, STableIndexItemPage.Column.INDEX_ITEM_ID.columnName, STableIndexItemPage.Column.PAGE_ID.columnName)

    /**
     * Pairs of (index item id, story id).
     */
    fun selectAllIndexItemStoryRelations(db: SQLiteDatabase): List<Pair<String, String>> =
        selectPairs(db, STableIndexItemStory._TABLE_NAME, STableIndexItemStory.Column.INDEX_ITEM_ID.columnName, STableIndexItemStory.Column.STORY_ID.columnName)

    /**
     * Returns pairs in cursor order, with no grouping and no removal of duplicates, so a repeated
     * relation row yields the same pair twice.
     */
    private fun selectPairs(db: SQLiteDatabase, table: String, first: String, second: String): List<Pair<String, String>> {
        val list = ArrayList<Pair<String, String>>()
        // Column and table names are spliced into the SQL, so they must be plain identifiers, as
        // the table constants passed in are.
        db.rawQuery("SELECT $first, $second FROM $table", null).use { c ->
            while (c.moveToNext()) {
                val a = c.str(first)
                val b = c.str(second)
                // A row with either id null is dropped instead of paired with a null.
                if (a != null && b != null) list.add(Pair(a, b))
            }
        }
        return list
    }

    /**
     * The LinkedHashMap keeps the query's row order, so an ORDER BY in the query becomes the map's
     * iteration order. With rows whose ids are a, b, a, the map iterates a, b, and a holds the
     * third row's item, because overwriting a key keeps its first position.
     */
    private fun <T : Any> selectMap(db: SQLiteDatabase, query: String, read: (Cursor, String) -> T): Map<String, T> {
        val map = LinkedHashMap<String, T>()
        db.rawQuery(query, null).use { c ->
            val idIndex = c.getColumnIndex("id")
            while (c.moveToNext()) {
                // A table without an "id" column gives idIndex -1, so every row is skipped and the
                // map comes back empty; a row whose id is NULL is skipped alone.
                if (idIndex < 0 || c.isNull(idIndex)) continue
                val id = c.getString(idIndex)
                map[id] = read(c, id)
            }
        }
        return map
    }
}

/**
 * A missing column (index -1) and an SQL NULL both give null; otherwise getString is used.
 */
private fun Cursor.str(column: String): String? = getColumnIndex(column).let { if (it < 0 || isNull(it)) null else getString(it) }

/**
 * Only a missing column is turned into 0 here. A NULL cell is passed to getInt unchecked, so its
 * value is whatever Cursor.getInt returns for NULL.
 */
private fun Cursor.int(column: String): Int = getColumnIndex(column).let { if (it < 0) 0 else getInt(it) }

private fun Cursor.float(column: String): Float = getColumnIndex(column).let { if (it < 0) 0f else getFloat(it) }

/**
 * Any nonzero integer counts as true, so 1 and -1 both read as true. A missing column reads as 0
 * and so as false.
 */
private fun Cursor.bool(column: String): Boolean = int(column) != 0
