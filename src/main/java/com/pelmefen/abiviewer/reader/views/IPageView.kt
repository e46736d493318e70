package com.pelmefen.abiviewer.reader.views

import android.graphics.Point
import android.view.View
import android.view.ViewGroup

/** One screen of the Reader, showing items (one page, or two side by side). */
interface IPageView<T> {
    val view: View
    val items: List<T>
    /** Size of the screen the pages are fitted into. */
    val availableArea: Point

    fun getAdapterPosition(): Int
    /** Renders the pages (again). */
    fun loadPage()
    /** Adds a view under the rendered pages, e.g. a placeholder. */
    fun addViewToBackgroundContainer(view: View, params: ViewGroup.LayoutParams)
    fun addObjectInPage(pageObject: IPageObject<*>)
}
