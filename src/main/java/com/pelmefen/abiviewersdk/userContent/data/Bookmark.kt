/*
 * Immutable IBookmark value built by UserContentDataManager from new pages or database rows;
 * equality compares every field, including the id list.
 */
package com.pelmefen.abiviewersdk.userContent.data

import com.pelmefen.abiviewersdk.userContent.enums.BookmarkType
import com.pelmefen.abiviewersdk.userContent.interfaces.IBookmark

data class Bookmark(
    override val id: String,
    override val issueId: String,
    override val title: String,
    override val objectIdList: List<String>,
    override val objectListType: BookmarkType,
    override val position: Int
) : IBookmark
