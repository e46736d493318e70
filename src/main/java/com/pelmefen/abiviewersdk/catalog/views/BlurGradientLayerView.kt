package com.pelmefen.abiviewersdk.catalog.views

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView

/**
 * The layer over the lower part of a cover: either a blurred copy of the cover or a dark
 * gradient, so the labels on it stay readable.
 */
class BlurGradientLayerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    val blurredImage: ImageView = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
    private val gradientDark: View = View(context).apply {
        background = GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, intArrayOf(0xCC000000.toInt(), 0x00000000))
    }

    init {
        addView(blurredImage, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(gradientDark, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun setBlurredImageBitmap(bitmap: Bitmap?) = blurredImage.setImageBitmap(bitmap)

    fun showBlurContainer() { blurredImage.visibility = VISIBLE }

    fun hideBlurContainer() { blurredImage.visibility = GONE }

    fun showGradientDark() { gradientDark.visibility = VISIBLE }

    fun hideGradientDark() { gradientDark.visibility = GONE }
}
