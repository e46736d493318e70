package com.pelmefen.abiviewer.core.renderer.models

import com.shockwave.pdfium.util.Size
import java.io.File

/** A single-page PDF file and the size of its page. */
interface IPDFPage {
    val file: File
    val size: Size
}
