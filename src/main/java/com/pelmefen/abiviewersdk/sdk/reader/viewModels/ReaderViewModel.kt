/*
 * Backs the issue reader screen by holding the open issue's id and context and a
 * page-id-to-bookmarks cache, and by turning user actions into story, index, mosaic, download and
 * share launches. loadIssueContext should run before story lookups, and loadBookmarks should run
 * before bookmark reads or toggles, because both depend on state those calls fill in. The
 * navigation methods do nothing when given an empty page list.
 */
package com.pelmefen.abiviewersdk.sdk.reader.viewModels

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build

import androidx.activity.result.ActivityResultLauncher

import com.pelmefen.abiviewersdk.R
import com.pelmefen.abiviewersdk.catalog.handlers.CatalogDataManager
import com.pelmefen.abiviewersdk.issue.datamanager.data.IssueDataManager
import com.pelmefen.abiviewersdk.issue.datamanager.interfaces.IExtraContent
import com.pelmefen.abiviewersdk.issue.datamanager.interfaces.IIssueContext
import com.pelmefen.abiviewersdk.issue.datamanager.interfaces.IPage
import com.pelmefen.abiviewersdk.issue.datamanager.interfaces.IStory
import com.pelmefen.abiviewersdk.sdk.ActivityLauncher
import com.pelmefen.abiviewersdk.sdk.Utils
import com.pelmefen.abiviewersdk.sdk.catalog.viewModels.CatalogViewModel
import com.pelmefen.abiviewersdk.sdk.reader.ExtraController
import com.pelmefen.abiviewersdk.ui.BaseViewModel
import com.pelmefen.abiviewersdk.userContent.UserContentDataManager
import com.pelmefen.abiviewersdk.userContent.enums.BookmarkType
import com.pelmefen.abiviewersdk.userContent.interfaces.IBookmark

class ReaderViewModel : BaseViewModel() {

    var issueId: String? = null
    /**
     * Null until loadIssueContext runs with issueId set; only this class can assign it.
     */
    var issueContext: IIssueContext? = null
        private set
    var startingPageId: String? = null
    var pageChangeCount = 0
    var oldQuery = ""
    var issueLabel: String? = null

    // Controllers
    private val extraController = ExtraController()

    // Bookmarks
    private var bookmarkListForPageIdMap: MutableMap<String, MutableList<IBookmark>>? = null

    fun loadIssueContext() {
        issueContext = issueId?.let { IssueDataManager.getInstance().getIssueContext(it) }
    }

    // Reload bookmarkListForPageIdMap
    fun loadBookmarks(){
        // The map is filled in a local and assigned only at the end, so readers never see a
        // half-built cache; a null issueId leaves an empty map rather than null.
        val bookmarkListForPageIdMapTemp = mutableMapOf<String, MutableList<IBookmark>>()
        val bookmarkDict = issueId?.let { UserContentDataManager.getInstance().getBookmarksForIssue(it) }

        bookmarkDict?.values?.forEach { bookmark ->

            if(bookmark.objectListType == BookmarkType.PAGE) {
                // Only page bookmarks are indexed, and a bookmark listing several page ids is
                // added under each of them, e.g. ids A and B give A -> [b] and B -> [b].
                bookmark.objectIdList?.forEach { pageId ->
                    var list = bookmarkListForPageIdMapTemp[pageId]
                    if (list == null) {
                        list = mutableListOf()
                        bookmarkListForPageIdMapTemp[pageId] = list
                    }
                    list.add(bookmark)
                }
            }
        }

        bookmarkListForPageIdMap = bookmarkListForPageIdMapTemp

    }

    // Extra Content Controller

    fun onExtraContentClick(context: Context, extraContent: IExtraContent?): Boolean {
        // A null extra is reported as not handled without reaching the controller.
        return if (extraContent != null) {
            extraController.handleExtraClick(context, extraContent)
        } else false
    }

    // Navigation

    fun onIssueStoryOpen(context: Context, currentPages: List<IPage>) {
        if (currentPages.isEmpty()) return

        // Pages are checked in the given order and the first one with any story wins; when none
        // has one, the story screen opens with a null story id.
        val pageWithStory = currentPages.firstOrNull { page -> getStoryIdFromPage(page) != null }

        ActivityLauncher.getInstance().launchStoryActivity(context, this.issueId, pageWithStory?.let { page ->
            getStoryIdFromPage(page)
        })
    }

    fun onIssueIndexOpen(context: Activity, currentPages: List<IPage>, goToPageResultHandler: ActivityResultLauncher<Intent>) {
        if (currentPages.isEmpty()) return
        ActivityLauncher.getInstance().launchReaderIndexActivityForResult(context, this.issueId, currentPages, true, goToPageResultHandler)
    }

    fun onIssueMosaicOpen(context: Activity, currentPages: List<IPage>, goToPageResultHandler: ActivityResultLauncher<Intent>) {
        if (currentPages.isEmpty()) return
        ActivityLauncher.getInstance().launchReaderMosaicActivityForResult(context, this.issueId, currentPages, goToPageResultHandler)
    }

    fun onIssueDownloadStart(context: Context, completion: (Boolean) -> Unit) {
        val issue = issueId?.let { CatalogDataManager.getInstance().getIssueById(context, it) }
        // Falls back to the raw issueId as the label when the catalog has no entry for it.
        val label = if (issue != null) issue.getLabel(CatalogViewModel.formatter) else issueId

        // With no issueId the completion gets false at once and no download starts.
        issueId?.let { IssueDataManager.getInstance().downloadIssueStart(context, it, label, completion) }
            ?: completion(false)
    }

    /**
     * Returns the id of the lowest-position story on the page, e.g. positions 3 and 1 give the
     * story at 1; null when issueContext is unset or the page has no stories. The list from
     * getStoryListForPage is sorted in place.
     */
    private fun getStoryIdFromPage(page: IPage): String? {
        val sortedStoriesList: MutableList<IStory>? =
            issueContext?.getStoryListForPage(page.id)
        sortedStoriesList?.sortBy { story -> story.position }

        return if (sortedStoriesList != null) {
            when {
                sortedStoriesList.isNotEmpty() -> {
                    sortedStoriesList.firstOrNull()?.id
                }
                else -> null
            }
        } else null
    }

    // Page / Extras
    fun toggleBookmarkForPage(page: IPage, completion: (Boolean) -> Unit) {
        val bookmarks = getBookmarksForPage(page)
        // No cached bookmark for this page, so a bookmark is added and completion gets true. An
        // empty list is cached when the add returns null, so the next toggle tries the add again.
        if(bookmarks.isNullOrEmpty()) {
            val bookmark = UserContentDataManager.getInstance().addBookmarkFor(page)
            val bookmarkList: MutableList<IBookmark> = mutableListOf()
            if(bookmark != null) bookmarkList.add(bookmark)
            page.id?.let { bookmarkListForPageIdMap?.set(it, bookmarkList) }
            completion(true)
        } else {
            if(bookmarks.isNotEmpty()) {
                // Only the first cached bookmark is deleted, but the whole page entry leaves the
                // cache; completion gets false after a removal and true after an add.
                val bookmark = bookmarks.first()
                UserContentDataManager.getInstance().deleteBookmark(bookmark)
                page.id?.let { bookmarkListForPageIdMap?.remove(it) }
                completion(false)
            }
        }

    }

    /**
     * Null when the page has no id, the cache is not loaded, or the page has no entry; an empty
     * list appears only after an add that returned null.
     */
    fun getBookmarksForPage(page: IPage): MutableList<IBookmark>? {
        return page.id?.let { bookmarkListForPageIdMap?.get(it) }
    }

    fun sharePage(context: Context, page: IPage) {
        val sendIntent = Intent(Intent.ACTION_SEND)
        val name = context.resources.getString(R.string.app_name)
        val pageLabel = "${page.label}"
        val issueId = "${page.issueId}"
        val imageUri = page.thumbFile

        val issue = CatalogDataManager.getInstance().getIssueById(context, issueId)
        val label = issue?.getLabel(CatalogViewModel.formatter)

        // Both strings take the page label and a title made from the app name and the issue label
        // as format arguments.
        val subjectTitle = context.resources.getString(R.string.vpm_reader_share_page_email_subject, pageLabel, "$name - $label")
        val bodyTitle = context.resources.getString(R.string.vpm_reader_share_page_email_body, pageLabel, "$name - $label")

        sendIntent.type = "image/jpg"

        // Above Android M the file goes through Utils.getUriForFile, while older versions share a
        // plain file uri; with no thumbnail the stream extra is null.
        val uri = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            imageUri?.let { Utils.getUriForFile(context, it) }
        } else {
            imageUri?.let { Uri.fromFile(it) }
        }

        sendIntent.putExtra(Intent.EXTRA_STREAM, uri)
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, subjectTitle)
        sendIntent.putExtra(Intent.EXTRA_TEXT, bodyTitle)

        // A chooser with no title lets the user pick the receiving app.
        context.startActivity(Intent.createChooser(sendIntent, null))
    }
}
