/*
 * Exercises the UserContentDataManager singleton directly. It covers how bookmarks and notes are
 * ordered and kept apart by issue, how listeners are notified by kind, and how note edits land in
 * the SQLite file. Pages come from the small IPage class below, where only id, issue id and
 * position matter to the manager. The manager is shared across tests, so the tests use distinct
 * issue ids to keep their content apart.
 */
package com.pelmefen.abiviewersdk.userContent

import com.pelmefen.abiviewersdk.issue.datamanager.interfaces.IPage
import com.pelmefen.abiviewersdk.userContent.sqlite.SQLiteOpenHelperUserContent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UserContentDataManagerTest {

    /**
     * Only id, issueId and position feed the manager here. Size and file fields are fixed
     * placeholders.
     */
    class Page(override val id: String, override val issueId: String, override val position: Int) : IPage {
        override val label = "Page $position"
        override val width = 0f
        override val height = 0f
        override val pdfFile = File("x")
        override val thumbFile = File("x")
    }

    private val manager = UserContentDataManager.getInstance()

    @Test
    fun listsFollowPositionThenInsertionAndStayInTheirIssue() {
        manager.addBookmarkFor(Page("p5", "order", 5))
        manager.addBookmarkFor(Page("p2", "order", 2))
        // Same position as p2 but added later, so it must follow p2: ties keep insertion order.
        manager.addBookmarkFor(Page("p2b", "order", 2))
        // This bookmark belongs to another issue. It must not appear in the order list and must
        // survive deleting order.
        manager.addBookmarkFor(Page("q1", "order-other", 1))
        // Each bookmark holds one object id, the page id, so mapping to it shows the order.
        // Expected: position 2 twice, in insertion order, then 5.
        assertEquals(listOf("p2", "p2b", "p5"), manager.getBookmarksForIssue("order").values.map { it.objectIdList.single() })

        manager.addNoteFor(Page("p9", "order", 9), "nine")
        manager.addNoteFor(Page("p1", "order", 1), "one")
        // Notes also sort by page position, not by when they were added.
        assertEquals(listOf("one", "nine"), manager.getNotesForIssue("order").values.map { it.data })

        manager.deleteUserContentsForIssue("order")
        assertEquals(0, manager.getBookmarksForIssue("order").size + manager.getNotesForIssue("order").size)
        assertEquals(1, manager.getBookmarksForIssue("order-other").size)
    }

    @Test
    fun listenersHearOnlyTheirKindUntilRemoved() {
        val heard = mutableListOf<String>()
        val bookmarks = object : OnUserContentBookmarkDataSetChangeListener {
            override fun onBookmarksChange() { heard += "bookmarks" }
        }
        val notes = object : OnUserContentNoteDataSetChangeListener {
            override fun onNotesChange() { heard += "notes" }
        }
        manager.addOnDataSetChangeListener(bookmarks)
        manager.addOnDataSetChangeListener(notes)
        // Adding and then deleting a bookmark each notify bookmark listeners. That gives two
        // bookmark events before the note event.
        manager.deleteBookmark(manager.addBookmarkFor(Page("p1", "listen", 1))!!)
        manager.addNoteFor(Page("p1", "listen", 1), "text")
        assertEquals(listOf("bookmarks", "bookmarks", "notes"), heard)

        manager.removeOnDataSetChangeListener(bookmarks)
        // Only the notes listener remains, and only the note is left in listen. Deleting the
        // issue's content therefore adds exactly one notes event.
        manager.deleteUserContentsForIssue("listen")
        assertEquals(listOf("bookmarks", "bookmarks", "notes", "notes"), heard)
        // Removing it keeps the singleton from calling into this test after it ends.
        manager.removeOnDataSetChangeListener(notes)
    }

    @Test
    fun notesAreEditedInTheDatabaseFileAndAGoneNoteIsNotRecreated() {
        val note = manager.addNoteFor(Page("p3", "file", 3), "first")!!
        // editNote returns the updated note, whose data already holds the new text.
        assertEquals("edited", manager.editNote(note, "edited")!!.data)
        // A second helper on the same file, as after a restart, reads the stored text.
        SQLiteOpenHelperUserContent(RuntimeEnvironment.getApplication()).readableDatabase
            .rawQuery("SELECT data FROM note WHERE id = ?", arrayOf(note.id)).use {
                it.moveToFirst(); assertEquals("edited", it.getString(0))
            }

        // Once a note is deleted, editing it returns null instead of writing a new row, and
        // looking it up by id finds nothing.
        manager.deleteNote(note)
        assertNull(manager.editNote(note, "again"))
        assertNull(manager.getNoteById(note.id))
    }
}
