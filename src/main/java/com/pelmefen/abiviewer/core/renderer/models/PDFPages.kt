/*
 * Lays out a list of files side by side as one horizontal strip, each file counting as one page
 * read at its page 0. Setup runs on a single-thread executor and waits until every file exists. It
 * then reads each page size through PDFRenderer and fits all of them with one PageSizeCalculator
 * built from the widest and tallest sizes. Widths are summed into a document length and into
 * running page offsets. Callers address pages by position, and an out-of-range index gives zero
 * sizes and offsets. Completions run on the main thread, and before setup the size and offset
 * lists stay empty.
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

class PDFPages(
    internal var pages: List<File>,
    private val renderer: PDFRenderer,
    private val viewSize: Size,
    private val pageFitPolicy: FitPolicy
) {

    /**
     * A single thread makes setup runs queue one after another, so the isInitialized check never
     * overlaps a setup in progress.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val handler = Handler(Looper.getMainLooper())
    // Kept in a field while waiting, so it is not collected and stops watching.
    private var observer: FileObserver? = null

    /**
     * Page index read inside every file; it is always 0.
     */
    val page: Int
        get() = 0

    /**
     * Counts only the files present at the moment of the call, so it can be below pages.size. The
     * layout loops below stop at this count.
     */
    val pagesCount: Int
        get() = pages.count { it.exists() }

    private var documentLength = 0f
    private var isInitialized = false
    /**
     * Fitted sizes, one for each entry of originalPageSizes, in the same order.
     */
    private val pageSizes: MutableList<SizeF> = ArrayList()
    private val originalPageSizes: MutableList<Size> = ArrayList()
    private var originalMaxWidthPageSize = Size(0, 0)
    private var originalMaxHeightPageSize = Size(0, 0)

    private var maxHeightPageSizeF: SizeF = SizeF(0f, 0f)
    /**
     * Start of each page along the strip: the running sum of the fitted widths of all earlier
     * pages.
     */
    private val pageOffsets: MutableList<Float> = ArrayList()

    init {
        setup()
    }

    internal fun setup(completion: (()->Unit)? = null) {
        executor.execute {
            // A finished setup only calls back, so the files are not read again.
            if (isInitialized) {
                handler.post { completion?.invoke() }
                return@execute
            }
            // Setup waits until every file exists. It watches only the first missing file, through
            // its folder since a missing file cannot be watched; each rerun then moves on to the
            // next missing one.
            if (pages.any { it.exists().not() }) {
                logD("Register observer for file %s!".format(pages))
                // Retry the setup once the first missing file has been written
                val missing = pages.first { it.exists().not() }
                observer = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    object : FileObserver(missing.parentFile!!, FileObserver.CLOSE_WRITE) {
                        override fun onEvent(event: Int, path: String?) {
                            if (path != missing.name) return
                            stopWatching()
                            setup(completion)
                            logD("Remove observer for files %s!".format(pages))
                        }
                    }
                } else {
                    object : FileObserver(missing.absoluteFile.parent!!, FileObserver.CLOSE_WRITE) {
                        override fun onEvent(event: Int, path: String?) {
                            if (path != missing.name) return
                            stopWatching()
                            setup(completion)
                            logD("Remove observer for files %s!".format(pages))
                        }
                    }
                }
                observer?.startWatching()
                return@execute
            }
            // A file missing by now is skipped, so originalPageSizes can end up holding fewer
            // entries than pages.
            pages.forEach { file ->
                if (file.exists().not()) {
                    logD("Skip rendering request: file %s not found!".format(file))
                    return@forEach
                }
                val pageSize = renderer.getPageSize(file, page)
                // The widest and the tallest size may come from different files; each is tracked
                // on its own.
                if (pageSize.width > originalMaxWidthPageSize.width) {
                    originalMaxWidthPageSize = pageSize
                }
                if (pageSize.height > originalMaxHeightPageSize.height) {
                    originalMaxHeightPageSize = pageSize
                }
                originalPageSizes.add(pageSize)
            }
            recalculatePageSizes(viewSize)
            isInitialized = true
            handler.post { completion?.invoke() }
        }
    }

    fun recalculatePageSizes(
        viewSize: Size
    ) {
        // Cleared first so that a repeated call replaces the fitted sizes instead of appending to
        // them.
        pageSizes.clear()
        val pageSizeCalculator = PageSizeCalculator(
            pageFitPolicy,
            originalMaxWidthPageSize,
            originalMaxHeightPageSize,
            viewSize,
            true
        )
        maxHeightPageSizeF = pageSizeCalculator.getOptimalMaxHeightPageSize()
        // One calculator, built from the maxima, fits every page against the same reference sizes.
        for (originalPageSize in originalPageSizes) {
            pageSizes.add(pageSizeCalculator.calculate(originalPageSize))
        }
        // Both steps read sizes through getPageSize, so pageSizes must be filled before they run.
        prepareDocLen()
        preparePagesOffset()
    }

    /**
     * documentPage turns an index outside 0 until pagesCount into -1. That case, an empty list
     * before setup, or an index past the fitted sizes each give SizeF(0, 0).
     */
    fun getPageSize(pageIndex: Int): SizeF {
        val docPage = documentPage(pageIndex)
        return if (docPage < 0 || pageSizes.isEmpty()|| docPage >= pageSizes.size) SizeF(0f, 0f) else pageSizes[pageIndex]
    }

    fun getScaledPageSize(pageIndex: Int, zoom: Float): SizeF {
        val originalSize = getPageSize(pageIndex)
        return SizeF(originalSize.width * zoom, originalSize.height * zoom)
    }

    private val maxPageSize: SizeF
        get() = maxHeightPageSizeF

    val maxPageWidth: Float
        get() = maxPageSize.width

    val maxPageHeight: Float
        get() = maxPageSize.height

    /**
     * Sums fitted widths with no gap between pages: widths 800, 900 and 700 give 2400.
     */
    private fun prepareDocLen() {
        var length = 0f
        for (i in 0 until pagesCount) {
            val pageSize = getPageSize(i)
            length += pageSize.width
        }
        documentLength = length
    }

    /**
     * For widths 800, 900 and 700 the offsets are 0, 800 and 1700.
     */
    private fun preparePagesOffset() {
        pageOffsets.clear()
        var offset = 0f
        for (i in 0 until pagesCount) {
            val pageSize = getPageSize(i)
            pageOffsets.add(offset)
            offset += pageSize.width
        }
    }

    fun getDocLen(zoom: Float): Float = documentLength * zoom

    fun getPageLength(pageIndex: Int, zoom: Float): Float {
        val size = getPageSize(pageIndex)
        return size.width * zoom
    }

    /**
     * Applies the same bounds rule as getPageSize and returns 0 when out of range; for index 2
     * above at zoom 1.5, the result is 1700 * 1.5 = 2550.
     */
    fun getPageOffset(pageIndex: Int, zoom: Float): Float {
        val docPage = documentPage(pageIndex)
        return if (docPage < 0 || pageOffsets.isEmpty() || docPage >= pageOffsets.size) 0f else pageOffsets[pageIndex] * zoom
    }

    /**
     * Centres a page vertically against the tallest fitted height, scaled by zoom.
     */
    fun getSecondaryPageOffset(pageIndex: Int, zoom: Float): Float {
        return zoom * (maxPageHeight - getPageSize(pageIndex).height) / 2
    }

    /**
     * Returns the last page whose scaled start lies strictly before offset. With offsets 0, 800
     * and 1700 at zoom 1, offset 1000 returns 1, and offset 800 returns 0 because a page counts
     * only once the offset passes its start. Offsets at or below 0 return 0, and offset 3000
     * returns 2.
     */
    fun getPageAtOffset(offset: Float, zoom: Float): Int {
        if (pageOffsets.isEmpty()) {
            return 0
        }
        var currentPage = 0
        var i = 0
        // Bounded by both pagesCount and the stored offsets, which can differ because pagesCount
        // is read live.
        while (i < pagesCount && i != pageOffsets.size) {
            val off = pageOffsets[i] * zoom
            if (off >= offset) {
                break
            }
            currentPage++
            i++
        }
        // The loop ends one past the wanted page, so this steps back and keeps the result at least
        // 0.
        return if (--currentPage >= 0) currentPage else 0
    }

    fun renderPageBitmap(
        bitmap: Bitmap?,
        pageIndex: Int,
        bounds: Rect
    ) {
        // pageIndex must lie within 0 until pagesCount; outside that range documentPage gives -1,
        // which is not a valid index into pages.
        val docPage = documentPage(pageIndex)
        renderer.renderPageBitmap(
            pages[docPage],
            bitmap,
            page,
            bounds.left,
            bounds.top,
            bounds.width(),
            bounds.height()
        )
    }

    /**
     * Clamps into the range of existing pages. With 5 files, 7 gives 4 and -2 gives 0; with no
     * existing files, any positive input gives -1.
     */
    fun determineValidPageNumberFrom(userPage: Int): Int {
        if (userPage <= 0) {
            return 0
        }
        if (userPage >= pagesCount) {
            return pagesCount - 1
        }
        return userPage
    }

    /**
     * Leaves a valid index unchanged and only replaces an out-of-range index with -1.
     */
    private fun documentPage(userPage: Int): Int {
        var documentPage = userPage
        val faultyPagesFromUser = userPage < 0 || userPage >= pagesCount
        if (faultyPagesFromUser) {
            documentPage = -1
        }
        return documentPage
    }

    companion object {
        private const val TAG = "PDFPages"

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
