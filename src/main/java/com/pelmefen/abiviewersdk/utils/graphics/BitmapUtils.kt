package com.pelmefen.abiviewersdk.utils.graphics

import android.graphics.Bitmap
import kotlin.math.max
import kotlin.math.roundToInt

object BitmapUtils {

    /**
     * Scales bitmap by scaleFactor and blurs the result with a box blur of the given radius (in
     * pixels of the scaled bitmap), horizontally then vertically. The source is left untouched.
     *
     * @return a new ARGB_8888 bitmap, or null when bitmap is null
     */
    fun createBlurredImage(radius: Int, bitmap: Bitmap?, scaleFactor: Float): Bitmap? {
        if (bitmap == null) return null
        val width = max(1, (bitmap.width * scaleFactor).roundToInt())
        val height = max(1, (bitmap.height * scaleFactor).roundToInt())
        val scaled = Bitmap.createScaledBitmap(bitmap, width, height, true)
        val pixels = IntArray(width * height)
        scaled.getPixels(pixels, 0, width, 0, 0, width, height)
        if (radius > 0) {
            val buffer = IntArray(pixels.size)
            blurPass(pixels, buffer, width, height, radius, true)
            blurPass(buffer, pixels, width, height, radius, false)
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
    }

    /**
     * Averages each pixel with the radius pixels on either side along rows (horizontal) or columns,
     * repeating the edge pixels past the borders.
     */
    private fun blurPass(src: IntArray, dst: IntArray, width: Int, height: Int, radius: Int, horizontal: Boolean) {
        val length = if (horizontal) width else height
        val lines = if (horizontal) height else width
        val window = 2 * radius + 1
        val sums = IntArray(4)
        for (line in 0 until lines) {
            val index = { i: Int -> i.coerceIn(0, length - 1).let { if (horizontal) line * width + it else it * width + line } }
            sums.fill(0)
            for (i in -radius..radius) add(sums, src[index(i)], 1)
            for (i in 0 until length) {
                dst[index(i)] = ((sums[0] / window) shl 24) or ((sums[1] / window) shl 16) or
                        ((sums[2] / window) shl 8) or (sums[3] / window)
                add(sums, src[index(i + radius + 1)], 1)
                add(sums, src[index(i - radius)], -1)
            }
        }
    }

    private fun add(sums: IntArray, color: Int, sign: Int) {
        sums[0] += sign * (color ushr 24)
        sums[1] += sign * ((color shr 16) and 0xff)
        sums[2] += sign * ((color shr 8) and 0xff)
        sums[3] += sign * (color and 0xff)
    }
}
