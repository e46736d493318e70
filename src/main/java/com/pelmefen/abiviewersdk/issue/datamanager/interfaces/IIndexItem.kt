package com.pelmefen.abiviewersdk.issue.datamanager.interfaces

/**
 * One entry of the issue index. type is "section" or "article"; an article's parentId names its
 * section ("none" when it has none).
 */
interface IIndexItem {
    val id: String
    val issueId: String
    val parentId: String?
    val type: String?
    val position: Int
    val heading: String?
    val subheading: String?
    val isSummary: Boolean
}
