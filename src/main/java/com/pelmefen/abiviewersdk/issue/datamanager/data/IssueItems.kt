/*
 * Row objects for pages, stories, areas and index items, built by the descriptor data source. Page
 * and Story hold only ids and numbers, and they work out their file locations on every read by
 * asking FileManager's singleton for the issue's descriptor. Area keeps the issue context and
 * resolves its page and extra content through it on each access, so it sees whatever the context
 * holds at that moment. IndexItem carries its values with no behaviour of its own.
 */
package com.pelmefen.abiviewersdk.issue.datamanager.data

import com.pelmefen.abiviewersdk.core.filesystem.FileManager
import com.pelmefen.abiviewersdk.core.filesystem.IIssueFileSystemDescriptor
import com.pelmefen.abiviewersdk.issue.datamanager.interfaces.IArea
import com.pelmefen.abiviewersdk.issue.datamanager.interfaces.IExtraContent
import com.pelmefen.abiviewersdk.issue.datamanager.interfaces.IIndexItem
import com.pelmefen.abiviewersdk.issue.datamanager.interfaces.IIssueContext
import com.pelmefen.abiviewersdk.issue.datamanager.interfaces.IPage
import com.pelmefen.abiviewersdk.issue.datamanager.interfaces.IStory
import java.io.File

// The rows of an issue database (tables in issue/datamanager/sqlite/table), read by
// IssueDescriptorDataSource. Files are located through the issue's IIssueFileSystemDescriptor.

private fun descriptorOf(issueId: String): IIssueFileSystemDescriptor =
    FileManager.getInstance().getIssueFilesystemDescriptor(issueId)

class Page(
    override val id: String,
    override val issueId: String,
    override val position: Int,
    override val label: String?,
    override val width: Float,
    override val height: Float
) : IPage {
    // A computed getter, not a stored file: each read fetches the descriptor again for issueId.
    override val pdfFile: File
        get() = descriptorOf(issueId).getPageFile(id)

    // The size is always IIssueFileSystemDescriptor.THUMB_SIZE, so a thumbnail of another size
    // needs its own descriptor call.
    override val thumbFile: File
        get() = descriptorOf(issueId).getThumbFile(id, IIssueFileSystemDescriptor.THUMB_SIZE, false)

    override fun toString(): String = "Page($id, $position, $label)"
}

class Story(
    override val id: String,
    override val issueId: String,
    override var heading: String?,
    override val position: Int
) : IStory {
    override val storyFile: File
        get() = descriptorOf(issueId).getStoryFile(id)

    override fun toString(): String = "Story($id, $position, $heading)"
}

class Area(
    private val issueContext: IIssueContext,
    override val id: String,
    override val issueId: String,
    override val pageId: String?,
    override val extraContentId: String?,
    override val x: Float,
    override val y: Float,
    override val width: Float,
    override val height: Float
) : IArea {
    /**
     * Null when pageId is null, when no page has that id, or while the context's pageMap is still
     * unset.
     */
    override val page: IPage?
        get() = issueContext.getPageById(pageId)

    /**
     * Resolved the same way through the context's extraContentMap, so a null extraContentId gives
     * null.
     */
    override val extraContent: IExtraContent?
        get() = issueContext.getExtraContent(extraContentId)
}

class IndexItem(
    override val id: String,
    override val issueId: String,
    override val parentId: String?,
    override val type: String?,
    override val position: Int,
    override val heading: String?,
    override val subheading: String?,
    override val isSummary: Boolean
) : IIndexItem
