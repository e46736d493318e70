package com.pelmefen.abiviewersdk.core.filesystem

import java.io.File

/**
 * Where each file of one issue lands on the device. create = true makes the parent directory.
 */
interface IIssueFileSystemDescriptor {

    companion object {
        /**
         * Size of the page thumbnails shown in grids and behind a rendering page.
         */
        const val THUMB_SIZE = 250
    }

    /**
     * The issue database (the issue descriptor).
     */
    fun getFileIssueSQLite(): File

    /**
     * The issue search index database; null when the issue has none.
     */
    fun getFileSearchIndexSQLite(): File?

    fun getPageFile(pageId: String): File

    fun getThumbFile(pageId: String, size: Int, create: Boolean): File

    fun getStoryFile(storyId: String): File

    /**
     * Directory holding the files of one extra content.
     */
    fun getExtraDir(extraContentId: String, create: Boolean): File
}
