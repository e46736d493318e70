package com.pelmefen.abiviewersdk.userContent.interfaces

import com.pelmefen.abiviewersdk.userContent.enums.BookmarkType

/**
 * A bookmark on one or more objects (pages or stories) of an issue. position is the page number
 * the archives sort and show.
 */
interface IBookmark {
    val id: String
    val issueId: String
    val title: String
    val objectIdList: List<String>
    val objectListType: BookmarkType
    val position: Int
}
