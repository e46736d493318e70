/*
 * Holds the layout of a document file shown as a single page, always page 0 of the file. It reads
 * the page size through PDFRenderer and fits it to the view with PageSizeCalculator. From the
 * fitted width it derives the spacing, length and offset, and the getters multiply each by zoom.
 * Setup runs on a private single-thread executor and posts its completion to the main thread. If
 * the file does not exist yet, setup waits on a FileObserver and reruns once the file is written;
 * until then the size fields stay at zero.
 */
package com.pelmefen.abiviewer.core.renderer.models

import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Build
import android.os.FileObserver
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.pelmefen.abiviewer.core.PageSizeCalculator
import com.pelmefen.abiviewer.core.renderer.PDFRenderer
import com.shockwave.pdfium.util.Size
import com.shockwave.pdfium.util.SizeF
import java.io.File
import java.util.concurrent.Executors

class PDFPage(
    private val renderer: PDFRenderer,
    override val file: File,
    private val pageFitPolicy: FitPolicy,
    private val viewSize: Size
): IPDFPage {

    /**
     * A single thread makes setup runs queue one after another, so the isInitialized check never
     * overlaps a setup that is still running.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Posts completion callbacks to the main thread, whichever thread ran setup.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Kept in a field while waiting for the file, so it is not collected and stops watching.
     */
    private var observer: FileObserver? = null

    /**
     * Page index inside the file; it is always 0, so the file is read as a one-page document.
     */
    val page: Int
        get() = 0
    /**
     * Truncates the fitted size to whole pixels, e.g. 900.7 by 1200.2 becomes 900 by 1200.
     */
    override val size: Size
        get() = Size(pageSizeF.width.toInt(), pageSizeF.height.toInt())

    private var documentLength = 0f
    private var isInitialized = false
    private var pageOffset = 0f
    private var pageSpacing = 0f
    /**
     * Page size as read from the file; the max-width and max-height pairs below keep the widest
     * and tallest sizes seen and feed PageSizeCalculator.
     */
    private var originalPageSize = Size(0, 0)
    private var pageSizeF: SizeF = SizeF(0f, 0f)
    private var originalMaxWidthPageSize = Size(0, 0)
    private var originalMaxHeightPageSize = Size(0, 0)
    private var maxHeightPageSizeF: SizeF = SizeF(0f, 0f)

    init {
        setup()
    }

    internal fun setup(completion: (()->Unit)? = null) {
        executor.execute {
            // A finished setup only calls back, so repeated calls do not read the file again.
            if (isInitialized) {
                handler.post { completion?.invoke() }
                return@execute
            }
            if (file.exists().not()) {
                logD("Skip rendering request: file %s not found!".format(file))
                logD("Register observer for file %s!".format(file))
                // Retry the setup once the missing file has been written. A missing file cannot
                // be watched, so its folder is, and only this file's name counts.
                observer = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    object : FileObserver(file.parentFile!!, FileObserver.CLOSE_WRITE) {
                        override fun onEvent(event: Int, path: String?) {
                            if (path != file.name) return
                            stopWatching()
                            setup(completion)
                            logD("Remove observer for file %s!".format(file))
                        }
                    }
                } else {
                    object : FileObserver(file.absoluteFile.parent!!, FileObserver.CLOSE_WRITE) {
                        override fun onEvent(event: Int, path: String?) {
                            if (path != file.name) return
                            stopWatching()
                            setup(completion)
                            logD("Remove observer for file %s!".format(file))
                        }
                    }
                }
                observer?.startWatching()
                return@execute
            }
            val pageSize =
                renderer.getPageSize(file, page)
            // Against the zero starting sizes, a page with positive width and height becomes both
            // maxima on the first read.
            if (pageSize.width > originalMaxWidthPageSize.width) {
                originalMaxWidthPageSize = pageSize
            }
            if (pageSize.height > originalMaxHeightPageSize.height) {
                originalMaxHeightPageSize = pageSize
            }
            originalPageSize = pageSize
            recalculatePageSizes(viewSize)
            // Set only after every size is computed, so a later setup call sees finished values.
            isInitialized = true
            handler.post { completion?.invoke() }
        }
    }

    /**
     * Refits the page to a given view size. Spacing must be computed before length and offset,
     * because both read it.
     */
    fun recalculatePageSizes(viewSize: Size) {
        val pageSizeCalculator = PageSizeCalculator(
            pageFitPolicy,
            originalMaxWidthPageSize,
            originalMaxHeightPageSize,
            viewSize,
            true
        )
        maxHeightPageSizeF = pageSizeCalculator.getOptimalMaxHeightPageSize()
        pageSizeF = pageSizeCalculator.calculate(originalPageSize)

        prepareAutoSpacing(viewSize)
        prepareDocLen()
        preparePagesOffset()
    }

    fun getScaledPageSize(zoom: Float): SizeF {
        return SizeF(pageSizeF.width * zoom, pageSizeF.height * zoom)
    }

    val maxPageSize: SizeF
        get() = maxHeightPageSizeF

    val pageSize: SizeF
        get() = pageSizeF

    val maxPageWidth: Float
        get() = maxPageSize.width

    val maxPageHeight: Float
        get() = maxPageSize.height

    /**
     * Spare width beside the page: a view 1080 wide and a page 900 wide give 180, and a page wider
     * than the view gives 0.
     */
    private fun prepareAutoSpacing(viewSize: Size) {
        pageSpacing = Math.max(0f, viewSize.width - pageSizeF.width)
    }

    /**
     * Page plus spare width, so the length never falls below the view width: 900 + 180 = 1080.
     */
    private fun prepareDocLen() {
        documentLength = pageSizeF.width + pageSpacing
    }

    /**
     * Half the spare width centres the page horizontally: 180 / 2 = 90.
     */
    private fun preparePagesOffset() {
        pageOffset = pageSpacing / 2f
    }

    fun getDocLen(zoom: Float): Float = documentLength * zoom

    fun getPageLength(zoom: Float): Float = pageSizeF.width * zoom

    fun getPageSpacing(zoom: Float): Float = pageSpacing * zoom

    fun getPageOffset(zoom: Float): Float = pageOffset * zoom

    /**
     * Centres the page on the cross axis against the tallest fitted height: with max height 1600,
     * page height 1400 and zoom 2, this gives 2 * 200 / 2 = 200.
     */
    fun getSecondaryPageOffset(zoom: Float): Float {
        return zoom * (maxPageHeight - pageSizeF.height) / 2
    }

    /**
     * Passes the bounds to the renderer as left, top, width and height, always for page 0 of this
     * file.
     */
    fun renderPageBitmap(
        bitmap: Bitmap?,
        bounds: Rect
    ) {
        renderer.renderPageBitmap(
            file,
            bitmap,
            page,
            bounds.left,
            bounds.top,
            bounds.width(),
            bounds.height()
        )
    }

    companion object {
        private const val TAG = "PDFPage"

        /**
         * Writes only when PDFViewerConstants.DEBUG is set, as logV does; logE always writes.
         */
        fun logD(message: String) {
            if (PDFViewerConstants.DEBUG) {
                Log.d(TAG, message)
            }
        }

        private fun logV(message: String) {
            if (PDFViewerConstants.DEBUG) {
                Log.v(TAG, message)
            }
        }

        private fun logE(message: String) {
            Log.e(TAG, message)
        }
    }
}
