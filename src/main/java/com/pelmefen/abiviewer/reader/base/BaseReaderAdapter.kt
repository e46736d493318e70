package com.pelmefen.abiviewer.reader.base

import android.content.res.Configuration
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import com.pelmefen.abiviewer.reader.Reader
import com.pelmefen.abiviewer.reader.views.IPageView

/**
 * Pages (items) shown by a Reader, one per screen; in landscape with joined pages, screen s shows
 * pages 2s and 2s+1. Each screen's view carries its screen index as tag.
 */
abstract class BaseReaderAdapter<T>(protected val reader: Reader, pageList: List<T>) : PagerAdapter() {

    val items: MutableList<T> = pageList.toMutableList()

    val realCount: Int
        get() = items.size

    val isJoinedScreen: Boolean
        get() = reader.isJoinCoupledPagesEnabled && reader.currentOrientation == Configuration.ORIENTATION_LANDSCAPE

    fun getItem(position: Int): T? = items.getOrNull(position)

    override fun getCount(): Int = if (isJoinedScreen) (realCount + 1) / 2 else realCount

    /** The page positions of a screen; the second is -1 when the screen holds one page. */
    fun getPagePositions(screen: Int): Pair<Int, Int> {
        if (!isJoinedScreen) return Pair(screen, -1)
        val second = 2 * screen + 1
        return Pair(2 * screen, if (second < realCount) second else -1)
    }

    fun getScreenForPage(position: Int): Int = if (isJoinedScreen) position / 2 else position

    protected abstract fun createPageView(container: ViewGroup, screen: Int, pages: List<T>): IPageView<T>

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val (first, second) = getPagePositions(position)
        val pageView = createPageView(container, position, listOfNotNull(getItem(first), getItem(second)))
        pageView.view.tag = position
        container.addView(pageView.view)
        if (isJoinedScreen) onBindPageViewLandscape(pageView, first, second) else onBindPageView(pageView, first)
        return pageView.view
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean = view === obj

    // Views are rebuilt on every notifyDataSetChanged, e.g. when the orientation changes.
    override fun getItemPosition(obj: Any): Int = POSITION_NONE

    open fun onBindPageView(pageView: IPageView<*>, position: Int) {}
    open fun onBindPageViewLandscape(pageView: IPageView<*>, position1: Int, position2: Int) {}

    open fun onSettleScreen(pageView: IPageView<*>?) {
        pageView?.loadPage()
    }

    open fun onUnsettleScreen(pageView: IPageView<*>?) {}
    open fun onAttachedToReader(reader: Reader) {}
    open fun onDetachedFromReader(reader: Reader) {}
    open fun onReaderAttachedToWindow(reader: Reader) {}
    open fun onReaderDetachedFromWindow(reader: Reader) {}

    /** Renders again the screen of the page at position, if its view exists. */
    fun requestRendering(position: Int) {
        if (position !in 0 until realCount) return
        reader.getPageAt(getScreenForPage(position))?.loadPage()
    }
}
