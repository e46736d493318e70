/*
 * Adapts an issue page to the reader's PDF page type, exposing its PDF file and its width and
 * height truncated to whole numbers.
 */
package com.pelmefen.abiviewersdk.reader.reader.adapter

import com.pelmefen.abiviewer.core.renderer.models.IPDFPage
import com.pelmefen.abiviewersdk.issue.datamanager.interfaces.IPage
import com.shockwave.pdfium.util.Size
import java.io.File

/** An issue page as the reader's PDF page. */
class VPPDFPage(val wrappedPage: IPage) : IPDFPage {
    override val file: File
        get() = wrappedPage.pdfFile
    override val size: Size
        get() = Size(wrappedPage.width.toInt(), wrappedPage.height.toInt())
}
