/*
 * Builds one PDFPageView per screen, all sharing one lazily made renderer. It recycles the views
 * the pager drops and ties the reader's paging lock to the zoom of the settled screen.
 */
package com.pelmefen.abiviewer.reader

import android.content.Context
import android.graphics.Point
import android.view.ViewGroup
import com.pelmefen.abiviewer.core.renderer.PDFRenderer
import com.pelmefen.abiviewer.core.renderer.models.IPDFPage
import com.pelmefen.abiviewer.reader.base.BaseReaderAdapter
import com.pelmefen.abiviewer.reader.views.IPageView
import com.pelmefen.abiviewer.reader.views.PDFPageView

/** Shows single-page PDF files in PDFPageViews, all rendered by one renderer. */
open class PDFReaderAdapter<T : IPDFPage>(reader: Reader, pageList: List<T>) : BaseReaderAdapter<T>(reader, pageList) {

    /**
     * Created on the first createPageView and reused for every later screen; getPDFRenderer is the
     * hook a subclass overrides to supply its own renderer.
     */
    private var renderer: PDFRenderer? = null

    open fun getPDFRenderer(ctx: Context): PDFRenderer = PDFRenderer(ctx)

    override fun createPageView(container: ViewGroup, screen: Int, pages: List<T>): IPageView<T> {
        // The renderer gets the application context rather than the view's, since it outlives
        // every page view.
        val pdfRenderer = renderer ?: getPDFRenderer(container.context.applicationContext).also { renderer = it }
        return PDFPageView(container.context, pages, screen, Point(container.measuredWidth, container.measuredHeight), pdfRenderer, reader)
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        // recycle sets the view's position to -1, so renders still running for it are dropped.
        super.destroyItem(container, position, obj)
        (obj as? PDFPageView<*>)?.recycle()
    }

    override fun onSettleScreen(pageView: IPageView<*>?) {
        super.onSettleScreen(pageView)
        // A screen that is still zoomed when it settles keeps the pager from paging.
        reader.isScaling = (pageView as? PDFPageView<*>)?.isZoomed == true
    }

    override fun onUnsettleScreen(pageView: IPageView<*>?) {
        // resetZoom goes through zoomTo, which also clears reader.isScaling.
        super.onUnsettleScreen(pageView)
        (pageView as? PDFPageView<*>)?.resetZoom()
    }
}
