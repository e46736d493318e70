// STAND-IN: replaces the native PDF engine (pdfium) that PDFRenderer and CipheredPDFRenderer render
// through. It decodes nothing: every existing file has one page of PAGE_SIZE, and rendering paints
// that page plain white.
package com.pelmefen.abiviewer.core.renderer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import com.shockwave.pdfium.util.Size
import java.io.File

object PDFEngine {
    val PAGE_SIZE = Size(595, 842)

    fun getPageSize(file: File, page: Int, ciphered: Boolean): Size =
        if (file.exists() && page == 0) PAGE_SIZE else Size(0, 0)

    fun renderPage(file: File, bitmap: Bitmap, page: Int, startX: Int, startY: Int, sizeX: Int, sizeY: Int, ciphered: Boolean) {
        if (!file.exists() || page != 0) return
        val paint = Paint().apply { color = Color.WHITE }
        Canvas(bitmap).drawRect(startX.toFloat(), startY.toFloat(), (startX + sizeX).toFloat(), (startY + sizeY).toFloat(), paint)
    }
}
