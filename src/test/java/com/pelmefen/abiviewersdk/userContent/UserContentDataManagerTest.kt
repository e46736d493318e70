package com.pelmefen.abiviewersdk.userContent

import android.app.Application
import org.robolectric.RuntimeEnvironment
import com.pelmefen.abiviewersdk.issue.datamanager.interfaces.IPage
import com.pelmefen.abiviewersdk.userContent.enums.BookmarkType
import com.pelmefen.abiviewersdk.userContent.sqlite.SQLiteOpenHelperUserContent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UserContentDataManagerTest {

    private class Page(override val id: String, override val issueId: String, override val position: Int) : IPage {
        override val label: String = "Page $position"
        override val width = 0f
        override val height = 0f
        override val isRaster = false
        override val pdfFile = File("x")
        override val thumbFile = File("x")
    }

    @Test
    fun bookmarksAndNotesAreStoredOrderedNotifiedAndDeletedPerIssue() {
        val context = RuntimeEnvironment.getApplication()
        UserContentDataManager.init(context)
        val manager = UserContentDataManager.getInstance()
        manager.checkForUpdates(context)
        var bookmarkChanges = 0
        var noteChanges = 0
        manager.addOnDataSetChangeListener(object : OnUserContentBookmarkDataSetChangeListener {
            override fun onBookmarksChange() { bookmarkChanges++ }
        })
        manager.addOnDataSetChangeListener(object : OnUserContentNoteDataSetChangeListener {
            override fun onNotesChange() { noteChanges++ }
        })

        val b5 = manager.addBookmarkFor(Page("p5", "i1", 5))!!
        manager.addBookmarkFor(Page("p2", "i1", 2))
        manager.addBookmarkFor(Page("q1", "i2", 1))
        assertEquals(3, bookmarkChanges)
        assertEquals(0, noteChanges)
        val list = manager.getBookmarksForIssue("i1").values.toList()
        assertEquals(listOf(2, 5), list.map { it.position })
        assertEquals(listOf("p2"), list[0].objectIdList)
        assertEquals(BookmarkType.PAGE, list[0].objectListType)
        assertEquals("Page 2", list[0].title)

        manager.deleteBookmark(b5)
        assertEquals(listOf("p2"), manager.getBookmarksForIssue("i1").values.map { it.objectIdList[0] })

        val note = manager.addNoteFor(Page("p3", "i1", 3), "first")!!
        assertEquals("edited", manager.editNote(note, "edited")!!.data)
        assertEquals("edited", manager.getNoteById(note.id)!!.data)
        manager.addNoteFor(Page("q1", "i2", 1), "other")

        // Rows are in the database file, so a fresh helper (as after a restart) sees them.
        SQLiteOpenHelperUserContent(context).readableDatabase.rawQuery("SELECT count(*) FROM note", null).use {
            it.moveToFirst(); assertEquals(2, it.getInt(0))
        }

        manager.deleteUserContentsForIssue("i1")
        assertTrue(manager.getBookmarksForIssue("i1").isEmpty())
        assertTrue(manager.getNotesForIssue("i1").isEmpty())
        assertNull(manager.getNoteById(note.id))
        assertEquals(1, manager.getBookmarksForIssue("i2").size)
        assertEquals(1, manager.getNotesForIssue("i2").size)
    }
}
