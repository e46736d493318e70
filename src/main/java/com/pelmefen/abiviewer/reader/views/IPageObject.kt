package com.pelmefen.abiviewer.reader.views

import android.content.Context
import android.graphics.RectF
import android.view.View

/** An interactive object drawn over a page. */
interface IPageObject<T> {
    val wrappedObject: T
    /** Slot of its page on the screen: 0 for the single or left page, 1 for the right page. */
    val pagePosition: Int
    /** Bounds as fractions (0..1) of its page. */
    val relativeBounds: RectF

    fun createView(context: Context): View
}
