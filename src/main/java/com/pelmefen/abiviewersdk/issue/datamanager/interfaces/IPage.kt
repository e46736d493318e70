package com.pelmefen.abiviewersdk.issue.datamanager.interfaces

import java.io.File

/**
 * One page of an issue, as described by the page table of the issue database.
 */
interface IPage {
    val id: String
    val issueId: String
    val position: Int
    val label: String?
    val width: Float
    val height: Float

    /**
     * The page's PDF file inside the issue directory; it exists only once downloaded.
     */
    val pdfFile: File

    /**
     * The page's thumbnail inside the issue directory; it exists only once downloaded.
     */
    val thumbFile: File
}
