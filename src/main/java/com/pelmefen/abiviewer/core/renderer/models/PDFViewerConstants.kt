/*
 * Compile-time switch: BaseReader.logD logs only while DEBUG is true.
 */
package com.pelmefen.abiviewer.core.renderer.models

object PDFViewerConstants {
    const val DEBUG = false
}
