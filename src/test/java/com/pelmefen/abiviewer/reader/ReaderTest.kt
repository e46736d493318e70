/*
 * Drives a real Reader inside a Robolectric activity and records every screen event as text in one
 * shared list. The page views log "load", the adapter logs "unsettle", and the reader's listener
 * logs "move", "settle" and "leave". Each entry carries the screen index and the page list of its
 * view. The tests assert the exact order of these entries after swipes, page jumps and orientation
 * changes. They also check how page numbers map to screens when landscape joins two pages per
 * screen.
 */
package com.pelmefen.abiviewer.reader

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.graphics.Point
import android.os.Parcelable
import android.util.SparseArray
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.pelmefen.abiviewer.reader.base.BaseReaderAdapter
import com.pelmefen.abiviewer.reader.views.IPageObject
import com.pelmefen.abiviewer.reader.views.IPageView
import com.pelmefen.iltirreno.AppHost
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ReaderTest {

    /**
     * Every test adds to this list through the inner classes below and clears it before each step
     * it checks.
     */
    private val events = mutableListOf<String>()

    /**
     * A page view identifies itself only by its page list and screen, so every event names the
     * pages of the screen concerned.
     */
    private inner class PageView(context: Context, override val items: List<Int>, private val screen: Int) : FrameLayout(context), IPageView<Int> {
        override val view: View get() = this
        override val availableArea = Point()
        override fun getAdapterPosition() = screen
        override fun loadPage() { events += "load $items" }
        override fun addViewToBackgroundContainer(view: View, params: ViewGroup.LayoutParams) {}
        override fun addObjectInPage(pageObject: IPageObject<*>) {}
    }

    /**
     * Pages are the integers 0 to pages - 1, so each logged page list shows page indices directly,
     * e.g. [2, 3].
     */
    private inner class Adapter(reader: Reader, pages: Int) : BaseReaderAdapter<Int>(reader, List(pages) { it }) {
        override fun createPageView(container: ViewGroup, screen: Int, pages: List<Int>): IPageView<Int> = PageView(container.context, pages, screen)
        // This event comes from the adapter, not from the listener, so the assertions also check
        // its order against the listener's events.
        override fun onUnsettleScreen(pageView: IPageView<*>?) { events += "unsettle ${pageView?.items}" }
    }

    /** A reader on screen, showing [pages] pages from [start], with its screen events recorded. */
    private fun reader(pages: Int, start: Int, joined: Boolean): Reader {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().visible().get()
        val reader = Reader(activity)
        activity.setContentView(reader)
        reader.isJoinCoupledPagesEnabled = joined
        reader.onReaderScreenChangeListener = object : OnReaderListener {
            override fun onMoveToScreen(screen: Int, pageView: IPageView<*>?) { events += "move $screen ${pageView?.items}" }
            override fun onSettleScreen(pageView: IPageView<*>?) { events += "settle ${pageView?.items}" }
            override fun onLeaveScreen(screen: Int, pageView: IPageView<*>?) { events += "leave $screen ${pageView?.items}" }
            override fun onPageLoadError(page: Int, e: Throwable?) {}
        }
        reader.setAdapter(Adapter(reader, pages), start)
        AppHost.settle(reader)
        return reader
    }

    private fun swipe(reader: Reader, fraction: Float) {
        // Clearing the list first makes each assertion after a swipe see only that swipe's events.
        events.clear()
        AppHost.swipe(reader, fraction)
    }

    @Test
    fun swipesSettleOnTheNextScreenAndReportTheOneLeftBehind() {
        val reader = reader(pages = 3, start = 1, joined = false)
        assertEquals(listOf("load [1]", "move 1 [1]", "settle [1]"), events.distinct())

        // A negative fraction moves forward (screen 1 to 2) and a positive one moves back, as the
        // two assertions show.
        swipe(reader, -0.7f)
        assertEquals(2, reader.getDisplayedViewIndex())
        // The new screen is loaded, moved to and settled before the old one is unsettled and left.
        assertEquals(listOf("load [2]", "move 2 [2]", "settle [2]", "unsettle [1]", "leave 1 [1]"), events)

        // The direction is found afresh for each swipe.
        swipe(reader, 0.7f)
        assertEquals(listOf("load [1]", "move 1 [1]", "settle [1]", "unsettle [2]", "leave 2 [2]"), events)

        // A starting page out of range leaves the reader on the first screen.
        events.clear()
        // With 3 pages the valid starts are 0 to 2, so start 3 falls back to screen 0.
        reader(pages = 3, start = 3, joined = false)
        assertEquals(listOf("load [0]", "move 0 [0]", "settle [0]"), events.distinct())
    }

    @Test
    @Config(qualifiers = "land")
    fun inLandscapeTwoPagesShareAScreenAndTurningRemapsTheScreen() {
        // Five pages joined two per screen give [0, 1], [2, 3] and [4], so page 3 opens on screen
        // 1.
        val reader = reader(pages = 5, start = 3, joined = true)
        assertEquals(3, reader.getScreenCount())
        assertEquals(listOf("load [2, 3]", "move 1 [2, 3]", "settle [2, 3]"), events.distinct())

        events.clear()
        // Page 4 is alone on screen 2, so this logs "move 2 [4]" and then leaves screen 1.
        reader.gotoPage(4)
        AppHost.settle(reader)
        assertEquals(listOf("load [4]", "move 2 [4]", "settle [4]", "unsettle [2, 3]", "leave 1 [2, 3]"), events)

        // In portrait every page has its own screen, so 5 screens and page 4 on screen 4.
        turn(reader, Configuration.ORIENTATION_PORTRAIT)
        assertEquals(5, reader.getScreenCount())
        assertEquals(4, reader.getDisplayedViewIndex())
        // Portrait page 3 maps back to landscape screen 1, the one holding [2, 3].
        reader.gotoPage(3)
        AppHost.settle(reader)
        turn(reader, Configuration.ORIENTATION_LANDSCAPE)
        assertEquals(1, reader.getDisplayedViewIndex())
        assertEquals(listOf(2, 3), reader.getCurrentPage()?.items)

        // A change that keeps the orientation, and a saved state restored, keep the screen.
        turn(reader, Configuration.ORIENTATION_LANDSCAPE)
        assertEquals(1, reader.getDisplayedViewIndex())
        val state = SparseArray<Parcelable>()
        // saveHierarchyState stores state only for views that have an id, so the reader needs one
        // for the restore to mean anything.
        reader.id = 1
        reader.saveHierarchyState(state)
        reader.restoreHierarchyState(state)
        AppHost.settle(reader)
        assertEquals(1, reader.getDisplayedViewIndex())

        // Portrait page 1 turns into landscape screen 0, which is the one loaded.
        turn(reader, Configuration.ORIENTATION_PORTRAIT)
        reader.gotoPage(1)
        AppHost.settle(reader)
        events.clear()
        turn(reader, Configuration.ORIENTATION_LANDSCAPE)
        assertEquals(listOf("load [0, 1]"), events)
    }

    /**
     * Sends a copy of the current configuration with only the orientation changed, then waits on
     * AppHost.settle.
     */
    private fun turn(reader: Reader, orientation: Int) {
        reader.dispatchConfigurationChanged(Configuration(reader.resources.configuration).apply { this.orientation = orientation })
        AppHost.settle(reader)
    }
}
