package com.pelmefen.abiviewer.core.renderer

import android.content.Context
import android.graphics.Bitmap
import com.shockwave.pdfium.util.Size
import java.io.File

/**
 * Reads page sizes and renders pages of single-page PDF files through the PDF engine.
 * Subclasses for ciphered files set isCiphered.
 */
open class PDFRenderer(protected val context: Context) {

    protected open val isCiphered: Boolean = false

    open fun getPageSize(file: File, page: Int): Size = PDFEngine.getPageSize(file, page, isCiphered)

    /** Renders the page scaled to sizeX x sizeY at startX, startY of the bitmap. */
    open fun renderPageBitmap(file: File, bitmap: Bitmap?, page: Int, startX: Int, startY: Int, sizeX: Int, sizeY: Int) {
        if (bitmap == null) return
        PDFEngine.renderPage(file, bitmap, page, startX, startY, sizeX, sizeY, isCiphered)
    }
}
