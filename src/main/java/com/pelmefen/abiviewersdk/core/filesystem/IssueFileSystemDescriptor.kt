/*
 * Maps an issue's ids to file paths under its directory, and mostly only builds paths. Through
 * dir, only the thumbnail size folders and the extra content folders can be created on request.
 */
package com.pelmefen.abiviewersdk.core.filesystem

import java.io.File

/**
 * Layout of an issue directory:
 * issue.sqlite, search_index.sqlite, pages/<pageId>.pdf, thumbs/<size>/<pageId>.jpg,
 * stories/<storyId>.html, extras/<extraContentId>/.
 */
class IssueFileSystemDescriptor(private val issueDir: File) : IIssueFileSystemDescriptor {

    override fun getFileIssueSQLite(): File = File(issueDir, "issue.sqlite")

    /**
     * Always returns a path, even when no index file exists.
     */
    override fun getFileSearchIndexSQLite(): File = File(issueDir, "search_index.sqlite")

    override fun getPageFile(pageId: String): File = File(File(issueDir, "pages"), "$pageId.pdf")

    /**
     * Page p1 at size 250 gives thumbs/250/p1.jpg; create makes thumbs/250 but never the file
     * itself.
     */
    override fun getThumbFile(pageId: String, size: Int, create: Boolean): File =
        File(dir(File(File(issueDir, "thumbs"), size.toString()), create), "$pageId.jpg")

    override fun getStoryFile(storyId: String): File = File(File(issueDir, "stories"), "$storyId.html")

    override fun getExtraDir(extraContentId: String, create: Boolean): File = dir(File(File(issueDir, "extras"), extraContentId), create)

    private fun dir(dir: File, create: Boolean): File {
        if (create) dir.mkdirs()
        return dir
    }
}
