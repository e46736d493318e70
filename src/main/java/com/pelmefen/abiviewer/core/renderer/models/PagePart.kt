/*
 * Holds one rendered region of a page: its page index, bitmap, page-relative bounds, thumbnail
 * flag and a mutable cache order. Two parts count as equal when the page and all four bound edges
 * match; bitmap, thumbnail flag and cacheOrder play no part.
 */
package com.pelmefen.abiviewer.core.renderer.models

import android.graphics.Bitmap
import android.graphics.RectF

class PagePart (val page: Int,
                val renderedBitmap: Bitmap?,
                val pageRelativeBounds: RectF?,
                val isThumbnail: Boolean,
                var cacheOrder: Int)
{
    override fun equals(other: Any?): Boolean
    {
        if (other !is PagePart) return false
        // Safe calls let two parts with null bounds compare equal on page alone.
        return other.page == page &&
               other.pageRelativeBounds?.left == pageRelativeBounds?.left &&
               other.pageRelativeBounds?.right == pageRelativeBounds?.right &&
               other.pageRelativeBounds?.top == pageRelativeBounds?.top &&
               other.pageRelativeBounds?.bottom == pageRelativeBounds?.bottom
    }

    override fun hashCode(): Int
    {
        // Built from the same fields that equals compares, so equal parts share a hash.
        var result = page
        result = 31 * result + (pageRelativeBounds?.hashCode() ?: 0)
        return result
    }
}
