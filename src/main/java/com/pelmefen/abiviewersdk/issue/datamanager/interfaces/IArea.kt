package com.pelmefen.abiviewersdk.issue.datamanager.interfaces

/**
 * A tappable area on a page, linked to an extra content. x/y/width/height are in page units.
 */
interface IArea {
    val id: String
    val issueId: String
    val pageId: String?
    val extraContentId: String?
    val x: Float
    val y: Float
    val width: Float
    val height: Float

    val page: IPage?
    val extraContent: IExtraContent?
}
