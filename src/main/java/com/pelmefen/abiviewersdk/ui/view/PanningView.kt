/*
 * Crops the image to fill the view. startPanning enlarges it and animates translationX from one
 * side to the other, and the animation is cancelled when the view leaves the window.
 */
package com.pelmefen.abiviewersdk.ui.view

import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

/**
 * An image that, once started, pans slowly from one side to the other (enlarged so that no edge
 * shows).
 */
class PanningView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatImageView(context, attrs) {

    private var animator: ValueAnimator? = null

    init {
        scaleType = ScaleType.CENTER_CROP
    }

    fun startPanning() {
        // Restarting cancels the previous animator, so two animators never compete over
        // translationX.
        animator?.cancel()
        scaleX = PAN_SCALE
        scaleY = PAN_SCALE
        // This is half of the width added by scaling. For example, 1000 px at 1.2 gives 100, so
        // the image moves from +100 to -100 without showing an edge. Before layout the width is 0,
        // so there is no movement.
        val range = width * (PAN_SCALE - 1f) / 2f
        animator = ValueAnimator.ofFloat(range, -range).apply {
            duration = PAN_DURATION_MS
            addUpdateListener { translationX = it.animatedValue as Float }
            start()
        }
    }

    override fun onDetachedFromWindow() {
        animator?.cancel()
        super.onDetachedFromWindow()
    }

    companion object {
        private const val PAN_SCALE = 1.2f
        private const val PAN_DURATION_MS = 20000L
    }
}
