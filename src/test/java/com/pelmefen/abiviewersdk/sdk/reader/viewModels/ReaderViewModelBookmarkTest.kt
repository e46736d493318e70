/*
 * Checks ReaderViewModel's bookmark toggle against UserContentDataManager for an issue id used
 * only here. reader() builds a view model for that issue and loads its bookmarks, so a model built
 * after a bookmark is stored sees it. A toggle adds a bookmark when the page has none and removes
 * it when the page has one. It reports true for an add and false for a removal through its
 * callback.
 */
package com.pelmefen.abiviewersdk.sdk.reader.viewModels

import com.pelmefen.abiviewersdk.userContent.UserContentDataManager
import com.pelmefen.abiviewersdk.userContent.UserContentDataManagerTest.Page
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReaderViewModelBookmarkTest {

    private val manager = UserContentDataManager.getInstance()

    private fun reader() = ReaderViewModel().apply { issueId = "toggle"; loadBookmarks() }

    @Test
    fun toggleAddsThenRemovesAndSeesBookmarksStoredBefore() {
        val page = Page("p4", "toggle", 4)
        val reader = reader()
        val answers = mutableListOf<Boolean>()
        reader.toggleBookmarkForPage(page) { answers += it }
        assertEquals(listOf("p4"), manager.getBookmarksForIssue("toggle").values.map { it.objectIdList.single() })
        // The view model's own copy must hold the new bookmark as well as the manager.
        assertEquals(1, reader.getBookmarksForPage(page)!!.size)

        reader.toggleBookmarkForPage(page) { answers += it }
        assertEquals(listOf(true, false), answers)
        assertEquals(0, manager.getBookmarksForIssue("toggle").size)
        // Once the page has no bookmark, getBookmarksForPage gives null, not an empty list.
        assertNull(reader.getBookmarksForPage(page))

        // A bookmark stored in an earlier session is found by a newly opened reader and toggled off.
        manager.addBookmarkFor(page)
        val reopened = reader()
        // The new model finds the bookmark only because loadBookmarks in reader() reads what the
        // manager already stores.
        assertEquals(1, reopened.getBookmarksForPage(page)!!.size)
        reopened.toggleBookmarkForPage(page) { answers += it }
        assertEquals(false, answers.last())
        assertEquals(0, manager.getBookmarksForIssue("toggle").size)
    }
}
