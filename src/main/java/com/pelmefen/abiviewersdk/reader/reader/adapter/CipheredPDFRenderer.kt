package com.pelmefen.abiviewersdk.reader.reader.adapter

import android.content.Context
import com.pelmefen.abiviewer.core.renderer.PDFRenderer

/** Renderer for the page files of issues stored ciphered. */
class CipheredPDFRenderer(ctx: Context) : PDFRenderer(ctx) {
    override val isCiphered: Boolean = true
}
