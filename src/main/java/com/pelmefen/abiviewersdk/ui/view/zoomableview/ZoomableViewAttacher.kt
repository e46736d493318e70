/*
 * Drives an ImageView in MATRIX mode from three matrices. baseMatrix fits and centres the drawable
 * and is rebuilt on each layout change. zoomMatrix collects pinch, double tap and drag. drawMatrix
 * is the two combined and is handed to the view in apply. Touch events go to a scale detector and
 * a gesture detector, which change zoomMatrix and scale, and apply then keeps the image against
 * the view's edges. After cleanup releases the view, apply and the layout handling return early.
 */
package com.pelmefen.abiviewersdk.ui.view.zoomableview

import android.annotation.SuppressLint
import android.graphics.Matrix
import android.graphics.RectF
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.widget.ImageView

/**
 * Makes an ImageView zoomable: pinch and double tap zoom, drag pans. The image starts fitted into
 * the view (to its width when fitToWidth) and centred. Taps report whether they hit the image.
 */
class ZoomableViewAttacher(imageView: ImageView, private val fitToWidth: Boolean) :
    View.OnTouchListener, View.OnLayoutChangeListener {

    interface OnZoomViewTapListener {
        /** x and y are fractions (0..1) of the image. */
        fun onZoomViewTap(view: View?, x: Float, y: Float)
        fun onOutsideZoomViewTap()
    }

    /**
     * Nullable so that cleanup can release the view.
     */
    private var imageView: ImageView? = imageView
    private var tapListener: OnZoomViewTapListener? = null
    private val baseMatrix = Matrix()
    private val zoomMatrix = Matrix()
    private val drawMatrix = Matrix()
    /**
     * The zoom relative to the fitted image. zoomBy keeps it within 1..MAX_SCALE, and a layout
     * change resets it to 1.
     */
    private var scale = 1f

    private val gestures = GestureDetector(imageView.context, object : GestureDetector.SimpleOnGestureListener() {
        // Claiming the down event lets the detector go on to report taps and scrolls for the rest
        // of the gesture.
        override fun onDown(e: MotionEvent): Boolean = true

        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            val rect = displayRect() ?: return false
            // The tap is converted to fractions of the displayed image. For example, with the
            // image drawn from x=100 to x=500, a tap at 300 gives (300-100)/400 = 0.5.
            if (rect.contains(e.x, e.y)) tapListener?.onZoomViewTap(this@ZoomableViewAttacher.imageView,
                (e.x - rect.left) / rect.width(), (e.y - rect.top) / rect.height())
            else tapListener?.onOutsideZoomViewTap()
            return true
        }

        override fun onDoubleTap(e: MotionEvent): Boolean {
            // When zoomed in, a double tap returns to 1, and otherwise it zooms to 2.5. Dividing
            // by scale turns the target into a factor: at scale 1 the factor is 2.5, and at scale
            // 2 it is 1/2.
            zoomBy((if (scale > 1f) 1f else DOUBLE_TAP_SCALE) / scale, e.x, e.y)
            return true
        }

        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            // The distances run from the previous event to this one, so negating them moves the
            // image with the finger.
            zoomMatrix.postTranslate(-distanceX, -distanceY)
            apply()
            return true
        }
    })

    private val scaleGestures = ScaleGestureDetector(imageView.context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            zoomBy(detector.scaleFactor, detector.focusX, detector.focusY)
            return true
        }
    })

    init {
        // Only MATRIX mode makes the view draw with the imageMatrix set in apply.
        imageView.scaleType = ImageView.ScaleType.MATRIX
        imageView.setOnTouchListener(this)
        imageView.addOnLayoutChangeListener(this)
    }

    fun setOnZoomViewTapListener(listener: OnZoomViewTapListener?) {
        tapListener = listener
    }

    fun cleanup() {
        imageView?.setOnTouchListener(null)
        imageView?.removeOnLayoutChangeListener(this)
        imageView = null
        tapListener = null
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(v: View?, event: MotionEvent): Boolean {
        scaleGestures.onTouchEvent(event)
        gestures.onTouchEvent(event)
        // Consuming every event keeps the view's own click handling from running.
        return true
    }

    override fun onLayoutChange(v: View?, left: Int, top: Int, right: Int, bottom: Int,
                                oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
        val view = imageView ?: return
        val drawable = view.drawable ?: return
        val dw = drawable.intrinsicWidth.toFloat()
        val dh = drawable.intrinsicHeight.toFloat()
        // A drawable without an intrinsic size, or a view not yet laid out, is skipped, and a
        // later layout change tries again.
        if (dw <= 0 || dh <= 0 || view.width == 0 || view.height == 0) return
        // For example, a 1080x1920 view and a 2000x1000 image give 1080/2000 = 0.54 when fitting
        // to width. Otherwise the result is min(0.54, 1.92), which is also 0.54.
        val fit = if (fitToWidth) view.width / dw else minOf(view.width / dw, view.height / dh)
        baseMatrix.setScale(fit, fit)
        // Centred horizontally. The vertical offset is never negative, so an image fitted to width
        // that is taller than the view starts at the top. In the example the offset is
        // (1920-540)/2 = 690.
        baseMatrix.postTranslate((view.width - dw * fit) / 2, maxOf(0f, (view.height - dh * fit) / 2))
        // Any layout change discards the user's zoom and pan.
        zoomMatrix.reset()
        scale = 1f
        apply()
    }

    private fun zoomBy(factor: Float, focusX: Float, focusY: Float) {
        // For example, at scale 3 a pinch factor of 2 clamps to 4, so the matrix is scaled by 4/3.
        val target = (scale * factor).coerceIn(1f, MAX_SCALE)
        zoomMatrix.postScale(target / scale, target / scale, focusX, focusY)
        scale = target
        apply()
    }

    private fun displayRect(): RectF? {
        val drawable = imageView?.drawable ?: return null
        val rect = RectF(0f, 0f, drawable.intrinsicWidth.toFloat(), drawable.intrinsicHeight.toFloat())
        // Maps the drawable's bounds into view coordinates using the current drawMatrix.
        drawMatrix.mapRect(rect)
        return rect
    }

    /** Keeps the image centred when smaller than the view and its edges on the view's otherwise. */
    private fun apply() {
        val view = imageView ?: return
        // drawMatrix is built twice: first to measure where the image lands, then again after the
        // correction has gone into zoomMatrix, so that later gestures start from the corrected
        // position.
        drawMatrix.set(baseMatrix)
        drawMatrix.postConcat(zoomMatrix)
        val rect = displayRect() ?: return
        zoomMatrix.postTranslate(correction(rect.left, rect.right, view.width.toFloat()), correction(rect.top, rect.bottom, view.height.toFloat()))
        drawMatrix.set(baseMatrix)
        drawMatrix.postConcat(zoomMatrix)
        view.imageMatrix = drawMatrix
    }

    private fun correction(start: Float, end: Float, size: Float): Float = when {
        // An image no larger than the view is centred. For example, size 1000 and an image 600
        // wide starting at 100 move by (1000-600)/2 - 100 = 100.
        end - start <= size -> (size - (end - start)) / 2 - start
        // A larger image with a gap at its start is pulled back to 0. A gap at its end is pushed
        // out to the view's edge.
        start > 0 -> -start
        end < size -> size - end
        else -> 0f
    }

    companion object {
        private const val MAX_SCALE = 4f
        private const val DOUBLE_TAP_SCALE = 2.5f
    }
}
