package com.pelmefen.abiviewersdk.reader.reader.adapter

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import com.pelmefen.abiviewer.reader.views.IPageObject
import com.pelmefen.abiviewersdk.issue.datamanager.interfaces.IArea

/**
 * An area of a page over the rendered page: a translucent box in the reader's colour with the
 * icon of its extra content in the middle.
 */
class VPPageObject(
    override val wrappedObject: IArea,
    private val iconBitmap: Bitmap?,
    private val color: Int,
    override val pagePosition: Int
) : IPageObject<IArea> {

    /** The area's page units over its page's size; empty when the page size is unknown. */
    override val relativeBounds: RectF
        get() {
            val pageWidth = wrappedObject.page?.width ?: 0f
            val pageHeight = wrappedObject.page?.height ?: 0f
            if (pageWidth <= 0f || pageHeight <= 0f) return RectF()
            return with(wrappedObject) { RectF(x / pageWidth, y / pageHeight, (x + width) / pageWidth, (y + height) / pageHeight) }
        }

    override fun createView(context: Context): View = object : View(context) {
        private val fill = Paint().apply { color = Color.argb(AREA_ALPHA, Color.red(this@VPPageObject.color), Color.green(this@VPPageObject.color), Color.blue(this@VPPageObject.color)) }

        override fun onDraw(canvas: Canvas) {
            canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), fill)
            val icon = iconBitmap ?: return
            val side = minOf(width, height, icon.width * 2) / 2f
            val left = (width - side) / 2
            val top = (height - side) / 2
            canvas.drawBitmap(icon, null, RectF(left, top, left + side, top + side), null)
        }
    }

    companion object {
        private const val AREA_ALPHA = 0x40
    }
}
