package com.pelmefen.abiviewer.core.renderer.models

/** Which side of the view a page is fitted to; BOTH keeps the whole page visible. */
enum class FitPolicy {
    WIDTH, HEIGHT, BOTH
}
