/*
 * Builds the grid items for the bookmarks and notes saved against one issue, read from
 * UserContentDataManager. Each item carries a thumbnail file for the first object id of its entry,
 * taken from that issue's filesystem descriptor. Both lists come back sorted by position. issueId
 * must be set first, and when it is null both lists are empty.
 */
package com.pelmefen.abiviewersdk.sdk.reader.viewModels

import android.content.Context

import com.pelmefen.abiviewersdk.catalog.handlers.CatalogDataManager
import com.pelmefen.abiviewersdk.core.filesystem.FileManager
import com.pelmefen.abiviewersdk.core.filesystem.IIssueFileSystemDescriptor
import com.pelmefen.abiviewersdk.issue.datamanager.interfaces.IIssue
import com.pelmefen.abiviewersdk.ui.BaseViewModel
import com.pelmefen.abiviewersdk.userContent.UserContentDataManager
import com.pelmefen.abiviewersdk.userContent.bookmark.adapter.BookmarkArchiveGridAdapter
import com.pelmefen.abiviewersdk.userContent.bookmark.adapter.NoteArchiveGridAdapter

class ReaderArchiveViewModel : BaseViewModel() {
    var issueId: String? = null

    /**
     * Looks the issue up in the catalog. Returns null when issueId is unset.
     */
    fun getIssue(context: Context): IIssue? = issueId?.let { CatalogDataManager.getInstance().getIssueById(context, it) }

    fun getBookmarkItemList():List<BookmarkArchiveGridAdapter.IItem>{
        val list: MutableList<BookmarkArchiveGridAdapter.IItem> = mutableListOf()
        // Only the map's values are used, so the keys play no part in the item order.
        val collection = issueId?.let { UserContentDataManager.getInstance().getBookmarksForIssue(it) }?.values
        val fileManager = FileManager.getInstance()

        collection?.forEach { bookmark ->
            list.add(
                BookmarkArchiveGridAdapter.Item(
                    bookmark.id,
                    bookmark.title,
                    fileManager.getIssueFilesystemDescriptor(bookmark.issueId)?.getThumbFile(bookmark.objectIdList[0], IIssueFileSystemDescriptor.THUMB_SIZE, false),
                    bookmark,
                    bookmark.position
                )
            )
        }
        // sortedBy is stable, so equal positions keep map order.
        return list.sortedBy {
            it.position
        }
    }

    /**
     * Works like getBookmarkItemList, but each note item also carries the note's data and its
     * position as text.
     */
    fun getNoteItemList(): List<NoteArchiveGridAdapter.IItem>{
        val list: MutableList<NoteArchiveGridAdapter.IItem> = mutableListOf()
        val collection = issueId?.let { UserContentDataManager.getInstance().getNotesForIssue(it) }?.values
        val fileManager = FileManager.getInstance()

        collection?.forEach { note ->
            list.add(
                NoteArchiveGridAdapter.Item(
                    note.id,
                    note.title,
                    note.data,
                    fileManager.getIssueFilesystemDescriptor(note.issueId)?.getThumbFile(note.objectIdList[0], IIssueFileSystemDescriptor.THUMB_SIZE, false),
                    note,
                    note.position,
                    note.position.toString()
                )
            )
        }
        // sortedBy is stable, so notes at the same position keep the map's value order.
        return list.sortedBy {
            it.position
        }
    }
}
