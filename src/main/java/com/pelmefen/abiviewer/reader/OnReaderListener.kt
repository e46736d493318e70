package com.pelmefen.abiviewer.reader

import com.pelmefen.abiviewer.reader.views.IPageView

/** Screen events of the Reader. A screen holds one page, or two in landscape with joined pages. */
interface OnReaderListener {
    fun onMoveToScreen(screen: Int, pageView: IPageView<*>?)
    fun onSettleScreen(pageView: IPageView<*>?)
    fun onLeaveScreen(screen: Int, pageView: IPageView<*>?)
    fun onPageLoadError(page: Int, e: Throwable?)
}
