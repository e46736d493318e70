package com.pelmefen.abiviewersdk.issue.datamanager.interfaces

import java.io.File

/**
 * One story (article) of an issue. heading is writable because a search result replaces it with
 * the matched text.
 */
interface IStory {
    val id: String
    val issueId: String
    var heading: String?
    val position: Int

    /**
     * The story's HTML file inside the issue directory; it exists only once downloaded.
     */
    val storyFile: File
}
