/*
 * Checks that CatalogViewModel's bookmark and note archives group user content under each
 * downloaded issue's label. The test downloads one issue and stores bookmarks and notes on its
 * pages out of page order. It also adds one of each for an issue that is not downloaded. It then
 * expects each list to hold the issue's label followed by its entries sorted by page.
 */
package com.pelmefen.abiviewersdk.sdk.catalog.viewModels

import com.pelmefen.abiviewersdk.catalog.handlers.CatalogDataManager
import com.pelmefen.abiviewersdk.issue.datamanager.data.IssueDataManager
import com.pelmefen.abiviewersdk.userContent.UserContentDataManager
import com.pelmefen.abiviewersdk.userContent.UserContentDataManagerTest.Page
import com.pelmefen.abiviewersdk.userContent.bookmark.adapter.NoteArchiveGridAdapter
import com.pelmefen.iltirreno.AppHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CatalogViewModelArchiveTest {

    @Test
    fun theArchivesListEachDownloadedIssueUnderItsLabelInPageOrder() {
        val app = RuntimeEnvironment.getApplication()
        val issueId = "ILTIRRENO-LI-2"
        // The download must succeed, because the page map read next exists only for a downloaded
        // issue's context.
        assertTrue(AppHost.downloadIssue(AppHost.startApp(app), issueId))
        val pages = IssueDataManager.getInstance().getIssueContext(issueId)!!.pageMap!!
        val manager = UserContentDataManager.getInstance()
        // Bookmarks are added for pages 4 then 2, and notes for 3 then 1, so the expected lists
        // pass only if the view model sorts them itself.
        manager.addBookmarkFor(pages.getValue("p4"))
        manager.addBookmarkFor(pages.getValue("p2"))
        manager.addNoteFor(pages.getValue("p3"), "three")
        manager.addNoteFor(pages.getValue("p1"), "one")
        // An issue that is not downloaded is left out.
        manager.addBookmarkFor(Page("p1", "ILTIRRENO-PI-3", 1))
        manager.addNoteFor(Page("p1", "ILTIRRENO-PI-3", 1), "elsewhere")

        val label = CatalogDataManager.getInstance().getIssueById(app, issueId)!!.getLabel(CatalogViewModel.formatter)
        val viewModel = CatalogViewModel()
        // Bookmark items are labelled by page number: the issue header, then 2 and 4, with nothing
        // from the other issue.
        assertEquals(listOf(label, "2", "4"), viewModel.getBookmarkItemList(app).map { it.label })
        assertEquals(listOf(label, "one", "three"), viewModel.getNoteItemList(app).map {
            // Headers are read by title and notes by content, which gives the label, then one
            // (page 1) and three (page 3).
            if (it is NoteArchiveGridAdapter.ItemHeader) it.title else it.content
        })
    }
}
