/*
 * Fits the pages of a document into the view under one FitPolicy. init computes the scale ratios
 * once from the two reference pages, along with the fitted size of the tallest page. calculate
 * then scales each page's own size by those ratios and fits it with the policy's helper, so all
 * pages share one scale unless fitEachPage is set. Under HEIGHT widthRatio stays 0, and under
 * WIDTH heightRatio stays 0; calculate reads only the matching limit for those policies.
 */
package com.pelmefen.abiviewer.core

import com.pelmefen.abiviewer.core.renderer.models.FitPolicy
import com.shockwave.pdfium.util.Size
import com.shockwave.pdfium.util.SizeF
import kotlin.math.floor

/**
 * Scales page sizes into the view by the fit policy. The widest and the tallest pages set the
 * ratios; with fitEachPage every page is fitted to the view on its own. A size with a zero side
 * gives 0 x 0.
 */
class PageSizeCalculator(
    private val fitPolicy: FitPolicy,
    private val originalMaxWidthPageSize: Size,
    private val originalMaxHeightPageSize: Size,
    private val viewSize: Size,
    private val fitEachPage: Boolean
) {
    private var optimalMaxHeightPageSize = SizeF(0f, 0f)
    private var widthRatio = 0f
    private var heightRatio = 0f

    init {
        when (fitPolicy) {
            FitPolicy.HEIGHT -> {
                optimalMaxHeightPageSize = fitHeight(originalMaxHeightPageSize, viewSize.height.toFloat())
                heightRatio = ratio(optimalMaxHeightPageSize.height, originalMaxHeightPageSize.height)
            }
            FitPolicy.BOTH -> {
                // BOTH example: the view is 1000x800, the widest page 600x400 and the tallest
                // 400x800. The widest fits as 1000x666, a width ratio of about 1.667. At that
                // width the tallest would be 1333 high, so it is fitted to 800 instead and
                // heightRatio is 1. The widest is then refitted under height 400 and becomes
                // 600x400, so widthRatio is 1 too.
                val maxWidthPage = fitBoth(originalMaxWidthPageSize, viewSize.width.toFloat(), viewSize.height.toFloat())
                val localWidthRatio = ratio(maxWidthPage.width, originalMaxWidthPageSize.width)
                optimalMaxHeightPageSize = fitBoth(originalMaxHeightPageSize,
                    originalMaxHeightPageSize.width * localWidthRatio, viewSize.height.toFloat())
                heightRatio = ratio(optimalMaxHeightPageSize.height, originalMaxHeightPageSize.height)
                widthRatio = ratio(fitBoth(originalMaxWidthPageSize, viewSize.width.toFloat(),
                    originalMaxWidthPageSize.height * heightRatio).width, originalMaxWidthPageSize.width)
            }
            FitPolicy.WIDTH -> {
                widthRatio = ratio(fitWidth(originalMaxWidthPageSize, viewSize.width.toFloat()).width, originalMaxWidthPageSize.width)
                optimalMaxHeightPageSize = fitWidth(originalMaxHeightPageSize, originalMaxHeightPageSize.width * widthRatio)
            }
        }
    }

    fun getOptimalMaxHeightPageSize(): SizeF = optimalMaxHeightPageSize

    fun calculate(pageSize: Size): SizeF {
        // With fitEachPage the view itself is the limit and the ratios are not used.
        val maxWidth = if (fitEachPage) viewSize.width.toFloat() else pageSize.width * widthRatio
        val maxHeight = if (fitEachPage) viewSize.height.toFloat() else pageSize.height * heightRatio
        return when (fitPolicy) {
            FitPolicy.HEIGHT -> fitHeight(pageSize, maxHeight)
            FitPolicy.BOTH -> fitBoth(pageSize, maxWidth, maxHeight)
            FitPolicy.WIDTH -> fitWidth(pageSize, maxWidth)
        }
    }

    /**
     * Returns 0 for a zero or negative original instead of the Infinity or NaN that a float
     * division would give.
     */
    private fun ratio(scaled: Float, original: Int): Float = if (original > 0) scaled / original else 0f

    private fun isEmpty(size: Size) = size.width <= 0 || size.height <= 0

    /**
     * Only the derived side is floored: width 1000 on a 600x400 page gives 1000x666.
     */
    private fun fitWidth(pageSize: Size, maxWidth: Float): SizeF =
        if (isEmpty(pageSize)) SizeF(0f, 0f)
        else SizeF(maxWidth, floor(maxWidth * pageSize.height / pageSize.width))

    private fun fitHeight(pageSize: Size, maxHeight: Float): SizeF =
        if (isEmpty(pageSize)) SizeF(0f, 0f)
        else SizeF(floor(maxHeight * pageSize.width / pageSize.height), maxHeight)

    private fun fitBoth(pageSize: Size, maxWidth: Float, maxHeight: Float): SizeF {
        val fitted = fitWidth(pageSize, maxWidth)
        // Width is tried first; only a page too tall at full width is fitted by height, so the
        // result stays within both limits.
        return if (fitted.height > maxHeight) fitHeight(pageSize, maxHeight) else fitted
    }
}
