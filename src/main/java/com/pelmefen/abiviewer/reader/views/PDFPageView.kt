/*
 * Lays out and renders one screen. loadPage rebuilds the PDFPage or PDFPages model when the view
 * size changes. Their setup callback computes page rectangles, places object views and renders
 * each page into its own bitmap on a shared single-thread executor, then swaps the bitmaps into
 * parts on the main thread. Background, pages and objects all sit in zoomLayer, so one scale and
 * translation zoom them together. recycle marks the view dead with adapterPosition -1, and every
 * later callback checks it and stops.
 */
package com.pelmefen.abiviewer.reader.views

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Point
import android.graphics.Rect
import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RelativeLayout
import com.pelmefen.abiviewer.core.renderer.PDFRenderer
import com.pelmefen.abiviewer.core.renderer.models.FitPolicy
import com.pelmefen.abiviewer.core.renderer.models.IPDFPage
import com.pelmefen.abiviewer.core.renderer.models.PDFPage
import com.pelmefen.abiviewer.core.renderer.models.PDFPages
import com.pelmefen.abiviewer.core.renderer.models.PagePart
import com.pelmefen.abiviewer.reader.Reader
import com.shockwave.pdfium.util.Size
import com.shockwave.pdfium.util.SizeF
import java.util.concurrent.Executors

/**
 * One screen of the Reader: a background container (placeholders), the rendered pages centred in
 * the view (one PDFPage, or PDFPages side by side in half the width each) and the page objects.
 * Pinch or double tap zooms the screen; taps go to the reader as page or object taps.
 */
@SuppressLint("ViewConstructor", "ClickableViewAccessibility")
class PDFPageView<T : IPDFPage>(
    context: Context,
    override val items: List<T>,
    private var adapterPosition: Int,
    override val availableArea: Point,
    private val renderer: PDFRenderer,
    private val reader: Reader
) : FrameLayout(context), IPageView<T> {

    /**
     * Results from the render thread are posted here, since views may only be touched on the main
     * thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private val zoomLayer = FrameLayout(context)
    private val backgroundContainer = RelativeLayout(context)
    /**
     * Bitmaps that pagesLayer draws; the whole list is replaced after each render.
     */
    private val parts = mutableListOf<PagePart>()
    /**
     * One rect per page slot, in view pixels at scale 1; read by onDraw, placeObjects and the
     * bitmap sizes.
     */
    private var pageRects: List<RectF> = emptyList()
    private val pagesLayer = object : View(context) {
        override fun onDraw(canvas: Canvas) {
            for (part in parts) {
                // A part whose slot has no rect is skipped rather than drawn.
                val rect = pageRects.getOrNull(part.page) ?: continue
                part.renderedBitmap?.let { canvas.drawBitmap(it, null, rect, null) }
            }
        }
    }
    private val objectsLayer = FrameLayout(context)
    private val objects = mutableListOf<Pair<IPageObject<*>, View>>()
    /**
     * The size the current page model was built for; loadPage rebuilds the model only when the
     * view size differs.
     */
    private var layoutWidth = 0
    private var layoutHeight = 0
    /**
     * At most one of these is set: single for one item, spread for two or more.
     */
    private var single: PDFPage? = null
    private var spread: PDFPages? = null
    /**
     * Current zoom of zoomLayer, kept within 1..MAX_SCALE by zoomTo.
     */
    private var scale = 1f

    val isZoomed: Boolean
        get() = scale > 1f

    override val view: View
        get() = this

    init {
        for (layer in listOf(backgroundContainer, pagesLayer, objectsLayer)) zoomLayer.addView(layer, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(zoomLayer, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // A top-left pivot makes screen x equal translationX + scale * content x, which zoomTo and
        // translateTo rely on.
        zoomLayer.pivotX = 0f
        zoomLayer.pivotY = 0f
    }

    override fun getAdapterPosition(): Int = adapterPosition

    override fun addViewToBackgroundContainer(view: View, params: ViewGroup.LayoutParams) {
        backgroundContainer.addView(view, params)
    }

    override fun addObjectInPage(pageObject: IPageObject<*>) {
        val objectView = pageObject.createView(context)
        objects.add(Pair(pageObject, objectView))
        // Zero size until placeObjects has page rects to place it by.
        objectsLayer.addView(objectView, LayoutParams(0, 0))
        placeObjects()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // loadPage needs a non-zero size, so the first real layout starts the first render.
        loadPage()
    }

    override fun loadPage() {
        if (width == 0 || height == 0 || items.isEmpty() || adapterPosition == -1) return
        if (width != layoutWidth || height != layoutHeight) {
            layoutWidth = width
            layoutHeight = height
            single = null
            spread = null
            // In a spread each page gets half the width and the full height.
            if (items.size == 1) single = PDFPage(renderer, items[0].file, FitPolicy.BOTH, Size(width, height))
            else spread = PDFPages(items.map { it.file }, renderer, Size(width / 2, height), FitPolicy.BOTH)
        }
        // setup runs on every loadPage, even when the model was kept, so requestRendering renders
        // again.
        single?.setup { onPagesReady() }
        spread?.setup { onPagesReady() }
    }

    fun recycle() {
        // From now on onPagesReady and the posted results return early.
        adapterPosition = -1
        parts.clear()
    }

    private fun onPagesReady() {
        if (adapterPosition == -1) return
        val page = single
        val pages = spread
        pageRects = when {
            page != null -> listOf(pageRect(page.getPageOffset(1f), page.pageSize))
            pages != null -> {
                // Centres the spread: a width of 1080 and a document length of 1000 give start 40,
                // and each page's left is start plus its offset.
                val start = (layoutWidth - pages.getDocLen(1f)) / 2
                List(pages.pagesCount) { pageRect(start + pages.getPageOffset(it, 1f), pages.getPageSize(it)) }
            }
            else -> emptyList()
        }
        placeObjects()
        // Integer sizes are taken on the main thread, so the render job reads no view state.
        val bounds = pageRects.map { Rect(0, 0, it.width().toInt(), it.height().toInt()) }
        RENDER_EXECUTOR.execute {
            val rendered = bounds.mapIndexedNotNull { index, rect ->
                if (rect.isEmpty) return@mapIndexedNotNull null
                try {
                    val bitmap = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888)
                    if (page != null) page.renderPageBitmap(bitmap, rect) else pages?.renderPageBitmap(bitmap, index, rect)
                    PagePart(index, bitmap, RectF(0f, 0f, 1f, 1f), false, 0)
                } catch (e: Exception) {
                    // The error is reported on the main thread, and the other pages still render.
                    mainHandler.post { reader.onPageLoadError(adapterPosition, e) }
                    null
                }
            }
            mainHandler.post {
                if (adapterPosition == -1) return@post
                // The parts are replaced all at once, so onDraw never mixes old and new bitmaps.
                parts.clear()
                parts.addAll(rendered)
                pagesLayer.invalidate()
            }
        }
    }

    private fun pageRect(left: Float, size: SizeF): RectF {
        // Centres vertically: a height of 1920 and a page 1500 high give top 210.
        val top = (layoutHeight - size.height) / 2
        return RectF(left, top, left + size.width, top + size.height)
    }

    private fun placeObjects() {
        for ((pageObject, objectView) in objects) {
            val page = pageRects.getOrNull(pageObject.pagePosition) ?: continue
            val bounds = pageObject.relativeBounds
            // Relative bounds become page pixels: a left of 0.1 and a width of 0.4 on a page 1000
            // wide at left 40 give width 400 and leftMargin 140.
            objectView.layoutParams = LayoutParams((bounds.width() * page.width()).toInt(), (bounds.height() * page.height()).toInt()).apply {
                leftMargin = (page.left + bounds.left * page.width()).toInt()
                topMargin = (page.top + bounds.top * page.height()).toInt()
            }
        }
    }

    // Zoom and taps

    private val gestures = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        // Accepting the down event lets the detector see the rest of the gesture.
        override fun onDown(e: MotionEvent): Boolean = true

        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            onTap(e)
            return true
        }

        override fun onDoubleTap(e: MotionEvent): Boolean {
            zoomTo(if (isZoomed) 1f else DOUBLE_TAP_SCALE, e.x, e.y)
            return true
        }

        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            // At scale 1 the scroll is not consumed.
            if (!isZoomed) return false
            translateTo(zoomLayer.translationX - distanceX, zoomLayer.translationY - distanceY)
            return true
        }
    })

    private val scaleGestures = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // scaleFactor is relative to the previous event, so it multiplies the current scale.
            zoomTo(scale * detector.scaleFactor, detector.focusX, detector.focusY)
            return true
        }
    })

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Both detectors see every event; returning true keeps the event stream coming to this
        // view.
        scaleGestures.onTouchEvent(event)
        gestures.onTouchEvent(event)
        return true
    }

    fun resetZoom() = zoomTo(1f, 0f, 0f)

    /** Scales about the focus point, which stays in place; the screen never gets smaller than the view. */
    private fun zoomTo(newScale: Float, focusX: Float, focusY: Float) {
        val target = newScale.coerceIn(1f, MAX_SCALE)
        val factor = target / scale
        scale = target
        zoomLayer.scaleX = target
        zoomLayer.scaleY = target
        // Keeps the content under the focus fixed: going from scale 1 to 2 with focus 100 and
        // translation 0 gives translation -100, and content at 100 stays at -100 + 2 * 100 = 100.
        translateTo(focusX - (focusX - zoomLayer.translationX) * factor, focusY - (focusY - zoomLayer.translationY) * factor)
        reader.isScaling = isZoomed
    }

    private fun translateTo(x: Float, y: Float) {
        // Keeps the zoomed content covering the view: a width of 1000 at scale 2 limits
        // translationX to -1000..0.
        zoomLayer.translationX = x.coerceIn(width * (1 - scale), 0f)
        zoomLayer.translationY = y.coerceIn(height * (1 - scale), 0f)
    }

    private fun onTap(e: MotionEvent) {
        // Maps the touch into unzoomed layer coordinates: x 500 with translation -100 at scale 2
        // gives 300.
        val x = (e.x - zoomLayer.translationX) / scale
        val y = (e.y - zoomLayer.translationY) / scale
        // The object added last wins where objects overlap; width > 0 skips objects that have not
        // been placed yet.
        val hit = objects.lastOrNull { (_, v) -> v.width > 0 && x >= v.left && x < v.right && y >= v.top && y < v.bottom }
        if (hit != null) {
            val hitView = hit.second
            reader.onInteractiveAreaTap(hit.first, e, (x - hitView.left) / hitView.width, (y - hitView.top) / hitView.height)
        } else if (width > 0 && height > 0) {
            // Relative to the whole view, not to the page rect.
            reader.onPageViewTap(this, e, x / width, y / height)
        }
    }

    companion object {
        private const val MAX_SCALE = 4f
        private const val DOUBLE_TAP_SCALE = 2.5f
        /**
         * All page views share one thread, so renders run one at a time in submission order.
         */
        private val RENDER_EXECUTOR = Executors.newSingleThreadExecutor()
    }
}
