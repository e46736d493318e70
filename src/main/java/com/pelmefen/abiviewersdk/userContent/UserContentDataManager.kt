/*
 * Stores the bookmarks and notes of issues in a local SQLite database through
 * SQLiteOpenHelperUserContent, and tells registered listeners after each write. The companion
 * holds the application context and a lazily built singleton, so init must run before getInstance.
 * Reads go through query, which selects an issue's rows ordered by position. It hands each cursor
 * row to a reader that turns the stored JSON id list and enum name back into Bookmark or Note
 * objects. Database calls share the instance lock, while the listener list has its own lock and is
 * copied before each notification.
 */
package com.pelmefen.abiviewersdk.userContent

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.pelmefen.abiviewersdk.issue.datamanager.interfaces.IPage
import com.pelmefen.abiviewersdk.userContent.data.Bookmark
import com.pelmefen.abiviewersdk.userContent.data.Note
import com.pelmefen.abiviewersdk.userContent.enums.BookmarkType
import com.pelmefen.abiviewersdk.userContent.enums.NoteType
import com.pelmefen.abiviewersdk.userContent.interfaces.IBookmark
import com.pelmefen.abiviewersdk.userContent.interfaces.INote
import com.pelmefen.abiviewersdk.userContent.interfaces.OnUserContentDataSetChangeListener
import com.pelmefen.abiviewersdk.userContent.sqlite.SQLiteOpenHelperUserContent
import com.pelmefen.abiviewersdk.userContent.sqlite.SQLiteOpenHelperUserContent.Companion.TABLE_BOOKMARK
import com.pelmefen.abiviewersdk.userContent.sqlite.SQLiteOpenHelperUserContent.Companion.TABLE_NOTE
import org.json.JSONArray
import java.util.UUID

/**
 * Keeps the user's bookmarks and notes in its own database. It is a singleton and must be
 * initialised with init(context) before getInstance() is called. Listeners are called on the
 * caller's thread after every change.
 */
class UserContentDataManager private constructor(context: Context) {

    companion object {
        private var mAppContext: Context? = null

        private var mInstance: UserContentDataManager? = null

        /** A new init (a new application) drops the instance made for the previous one. */
        @Synchronized
        fun init(context: Context) {
            mAppContext = context.applicationContext
            // The next getInstance then builds a new manager, with a new database helper, from the
            // new context.
            mInstance = null
        }

        /**
         * Builds the manager on the first call and caches it; throws IllegalStateException while
         * init has not run.
         */
        @Synchronized
        fun getInstance(): UserContentDataManager = mInstance ?: UserContentDataManager(mAppContext
            ?: throw IllegalStateException("Call UserContentDataManager.init(context) in Application.onCreate()")).also { mInstance = it }
    }

    private val mDBHelper = SQLiteOpenHelperUserContent(context)
    private val mListeners = mutableListOf<OnUserContentDataSetChangeListener>()

    /**
     * writableDatabase opens or creates the database on first access; SQLiteOpenHelper keeps it
     * open and returns the same object afterwards.
     */
    private val database: SQLiteDatabase
        get() = mDBHelper.writableDatabase

    /**
     * Opens (and on first run creates) the database.
     */
    fun checkForUpdates(context: Context?) {
        // Reading the property is enough: its getter opens the database, running onCreate when the
        // file is new.
        database
    }

    //region Bookmarks

    /**
     * Bookmarks of the issue keyed by id, in ascending position.
     */
    @Synchronized
    fun getBookmarksForIssue(issueId: String): Map<String, IBookmark> =
        query(TABLE_BOOKMARK, issueId) { c ->
            Bookmark(c.getString(0), c.getString(1), c.getString(2) ?: "", readIdList(c.getString(3)),
                enumValueOf(c.getString(4)), c.getInt(5))
        }

    /**
     * Adds a page bookmark; null when the insert fails.
     */
    @Synchronized
    fun addBookmarkFor(page: IPage): IBookmark? {
        // The id is a random UUID; a page without a label gets an empty title, and the bookmark
        // covers just this page, with its position as the sort key.
        val bookmark = Bookmark(UUID.randomUUID().toString(), page.issueId, page.label ?: "", listOf(page.id),
            BookmarkType.PAGE, page.position)
        val values = ContentValues().apply {
            put("id", bookmark.id)
            put("issue_id", bookmark.issueId)
            put("title", bookmark.title)
            // The id list is stored as JSON text, e.g. ["p7"] for one page, which readIdList
            // parses back.
            put("object_id_list", JSONArray(bookmark.objectIdList).toString())
            put("object_list_type", bookmark.objectListType.name)
            put("position", bookmark.position)
        }
        // insert returns -1 on failure, for instance when the id already exists under the primary
        // key; listeners are then not told.
        if (database.insert(TABLE_BOOKMARK, null, values) == -1L) return null
        notifyBookmarksChange()
        return bookmark
    }

    @Synchronized
    fun deleteBookmark(bookmark: IBookmark) {
        // Listeners are notified even when no row had this id.
        database.delete(TABLE_BOOKMARK, "id = ?", arrayOf(bookmark.id))
        notifyBookmarksChange()
    }

    //endregion

    //region Notes

    /**
     * Notes of the issue keyed by id, in ascending position.
     */
    @Synchronized
    fun getNotesForIssue(issueId: String): Map<String, INote> =
        query(TABLE_NOTE, issueId) { c -> readNote(c) }

    @Synchronized
    fun getNoteById(noteId: String): INote? =
        database.rawQuery("SELECT id, issue_id, title, object_id_list, object_list_type, position, data FROM $TABLE_NOTE WHERE id = ?",
            arrayOf(noteId)).use { c -> if (c.moveToFirst()) readNote(c) else null }

    /**
     * Adds a note with the given text on a page; null when the insert fails.
     */
    @Synchronized
    fun addNoteFor(page: IPage, data: String): INote? {
        // Built like a page bookmark, with data as the note's text.
        val note = Note(UUID.randomUUID().toString(), page.issueId, page.label ?: "", data, listOf(page.id),
            NoteType.PAGE, page.position)
        val values = ContentValues().apply {
            put("id", note.id)
            put("issue_id", note.issueId)
            put("title", note.title)
            put("data", note.data)
            put("object_id_list", JSONArray(note.objectIdList).toString())
            put("object_list_type", note.objectListType.name)
            put("position", note.position)
        }
        // A failed insert returns null without notifying anyone.
        if (database.insert(TABLE_NOTE, null, values) == -1L) return null
        notifyNotesChange()
        return note
    }

    /**
     * Replaces the note's text; null when no such note is stored.
     */
    @Synchronized
    fun editNote(note: INote, data: String): INote? {
        val values = ContentValues().apply { put("data", data) }
        // update returns the number of rows changed; 0 means the id is unknown, so no listener is
        // told.
        if (database.update(TABLE_NOTE, values, "id = ?", arrayOf(note.id)) == 0) return null
        notifyNotesChange()
        // Re-reads the row so the returned note carries the stored text; the nested call takes the
        // same lock again, which @Synchronized allows.
        return getNoteById(note.id)
    }

    @Synchronized
    fun deleteNote(note: INote) {
        // As with bookmarks, listeners hear of the delete whether or not a row matched.
        database.delete(TABLE_NOTE, "id = ?", arrayOf(note.id))
        notifyNotesChange()
    }

    //endregion

    /**
     * Removes every bookmark and note of the issue.
     */
    @Synchronized
    fun deleteUserContentsForIssue(issueId: String) {
        database.delete(TABLE_BOOKMARK, "issue_id = ?", arrayOf(issueId))
        database.delete(TABLE_NOTE, "issue_id = ?", arrayOf(issueId))
        // Both kinds are announced even when the issue had nothing stored; a listener implementing
        // both sub-interfaces gets two calls.
        notifyBookmarksChange()
        notifyNotesChange()
    }

    //region Listeners

    fun addOnDataSetChangeListener(listener: OnUserContentDataSetChangeListener) {
        // The contains check keeps a listener from being registered, and so called, twice.
        synchronized(mListeners) { if (!mListeners.contains(listener)) mListeners.add(listener) }
    }

    fun removeOnDataSetChangeListener(listener: OnUserContentDataSetChangeListener) {
        synchronized(mListeners) { mListeners.remove(listener) }
    }

    /**
     * Copying under the list lock lets listeners add or remove listeners during a notification
     * without a ConcurrentModificationException, and keeps that lock held only briefly.
     */
    private fun listenerSnapshot() = synchronized(mListeners) { mListeners.toList() }

    /**
     * Only listeners of the bookmark sub-interface are called; ones implementing just the base
     * interface never are. They run on the caller's thread while the manager lock is held.
     */
    private fun notifyBookmarksChange() =
        listenerSnapshot().filterIsInstance<OnUserContentBookmarkDataSetChangeListener>().forEach { it.onBookmarksChange() }

    private fun notifyNotesChange() =
        listenerSnapshot().filterIsInstance<OnUserContentNoteDataSetChangeListener>().forEach { it.onNotesChange() }

    //endregion

    /**
     * Columns 0..5 are id, issue_id, title, object_id_list, object_list_type, position; a note's
     * data is column 6.
     */
    private fun <T> query(table: String, issueId: String, read: (Cursor) -> T): Map<String, T> {
        // Notes need the extra data column so readNote can read index 6; bookmark readers never
        // touch it.
        val columns = if (table == TABLE_NOTE) ", data" else ""
        // LinkedHashMap keeps the SQL row order while keying by id.
        val map = LinkedHashMap<String, T>()
        // Ties on position fall back to rowid, which is insertion order: rows A(3), B(1), C(3)
        // inserted in that order come back as B, A, C.
        database.rawQuery("SELECT id, issue_id, title, object_id_list, object_list_type, position$columns FROM $table " +
                "WHERE issue_id = ? ORDER BY position, rowid", arrayOf(issueId)).use { c ->
            while (c.moveToNext()) map[c.getString(0)] = read(c)
        }
        return map
    }

    /**
     * enumValueOf throws IllegalArgumentException when the stored type name matches no NoteType
     * constant.
     */
    private fun readNote(c: Cursor): INote =
        Note(c.getString(0), c.getString(1), c.getString(2) ?: "", c.getString(6) ?: "", readIdList(c.getString(3)),
            enumValueOf(c.getString(4)), c.getInt(5))

    private fun readIdList(json: String?): List<String> {
        // A null column reads as an empty list; ["p1","p2"] gives listOf("p1", "p2").
        val array = JSONArray(json ?: "[]")
        return List(array.length()) { array.getString(it) }
    }
}
