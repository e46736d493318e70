/*
 * Shows a document as screens in a pager, one page per screen or, with joined coupled pages in
 * landscape, two pages per screen. A page-change listener records each swipe's direction so the
 * adapter and onReaderScreenChangeListener hear which screen settled and which was left. Adapter
 * setup, orientation changes and state restore run their work inside post, after the pending
 * layout pass. Page views are found by a view tag equal to their screen index, and taps from page
 * views fan out to every registered tap listener.
 */
package com.pelmefen.abiviewer.reader

import android.content.Context
import android.content.res.Configuration
import android.os.Parcel
import android.os.Parcelable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.viewpager.widget.ViewPager
import com.pelmefen.abiviewer.reader.base.BaseReader
import com.pelmefen.abiviewer.reader.base.BaseReaderAdapter
import com.pelmefen.abiviewer.reader.views.IPageObject
import com.pelmefen.abiviewer.reader.views.IPageView
import com.pelmefen.abiviewer.reader.views.listeners.OnTapListener

class Reader : BaseReader, OnTapListener
{
    // While null, onPageSelected returns early, so the adapter's onSettleScreen is skipped as
    // well.
    var onReaderScreenChangeListener: OnReaderListener? = null

    private var mAdapter: BaseReaderAdapter<*>? = null
    // A list, so a listener added twice is called twice, and remove drops only its first entry.
    private var mPageViewOnTapListenerList: MutableList<OnTapListener> = mutableListOf()


    constructor(context: Context): super(context)
    {
        init(context)
    }
    constructor(context: Context, attrs: AttributeSet?): super(context, attrs)
    {
        init(context)
    }

    private fun init(context: Context)
    {
        this.addOnPageChangeListener(object : ViewPager.OnPageChangeListener
            {
                val SCROLLING_RIGHT = 0
                val SCROLLING_LEFT = 1
                val SCROLLING_UNDETERMINED = 2

                // Set by the first onPageScrolled of a gesture and kept until the idle state
                // resets it.
                var currentScrollDirection = SCROLLING_UNDETERMINED

                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int)
                {
                    if (isScrollDirectionUndetermined()) setScrollingDirection(positionOffset)
                }

                override fun onPageSelected(position: Int)
                {
                    // The adapter hears onSettleScreen before the listener hears onMoveToScreen
                    // and then onSettleScreen.
                    if (onReaderScreenChangeListener == null || mAdapter == null) return
                    val pageView: IPageView<*>? = getPageAt(position)

                    mAdapter?.onSettleScreen(pageView)
                    onReaderScreenChangeListener?.onMoveToScreen(position, pageView)
                    onReaderScreenChangeListener?.onSettleScreen(pageView)
                }

                override fun onPageScrollStateChanged(state: Int)
                {
                    // On idle, the screen reported as left is the neighbour on the side the swipe
                    // came from.
                    if(state == ViewPager.SCROLL_STATE_IDLE)
                    {
                        if(isScrollingLeft())
                        {
                            if (onReaderScreenChangeListener != null)
                            {
                                if (mAdapter == null) return
                                // A leftward swipe ends one screen lower, so the left screen is
                                // currentItem + 1.
                                val pageView: IPageView<*>? = getPageAt(currentItem+1)

                                mAdapter?.onUnsettleScreen(pageView)
                                onReaderScreenChangeListener?.onLeaveScreen(currentItem + 1, pageView)
                            }
                        }
                        else if(isScrollingRight() && onReaderScreenChangeListener != null)
                        {
                            if (mAdapter == null) return
                            // A rightward swipe ends one screen higher, so the left screen is
                            // currentItem - 1.
                            val pageView: IPageView<*>? = getPageAt(currentItem-1)

                            mAdapter?.onUnsettleScreen(pageView)
                            onReaderScreenChangeListener?.onLeaveScreen(currentItem - 1, pageView)
                        }

                        // Cleared so the next gesture's first scroll callback picks a direction
                        // again.
                        currentScrollDirection = SCROLLING_UNDETERMINED
                    }
                }

                // An offset of 0.2 gives 0.8 >= 0.5, so RIGHT; an offset of 0.9 gives 0.1, so
                // LEFT. An offset of exactly 0.5 is caught by the first test and reads as RIGHT.
                private fun setScrollingDirection(positionOffset: Float)
                {
                    if (1 - positionOffset >= 0.5) currentScrollDirection = SCROLLING_RIGHT
                    else if (1 - positionOffset <= 0.5) currentScrollDirection = SCROLLING_LEFT
                }

                private fun isScrollDirectionUndetermined(): Boolean { return currentScrollDirection == SCROLLING_UNDETERMINED }
                private fun isScrollingRight(): Boolean { return currentScrollDirection == SCROLLING_RIGHT }
                private fun isScrollingLeft(): Boolean { return currentScrollDirection == SCROLLING_LEFT }
            })


        // Both start equal, so the first configuration change compares against the orientation at
        // creation.
        currentOrientation = context.resources.configuration.orientation
        lastOrientation = currentOrientation
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        mAdapter?.onReaderAttachedToWindow(this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        mAdapter?.onReaderDetachedFromWindow(this)
    }

    // Narrows the pager's adapter type to BaseReaderAdapter.
    override fun getAdapter(): BaseReaderAdapter<*>? {
        return mAdapter
    }
    fun setAdapter(adapter: BaseReaderAdapter<*>?)
    {
        setAdapter(adapter, 0)
    }
    // The old adapter is detached before the new one is attached and handed to the pager.
    fun setAdapter(adapter: BaseReaderAdapter<*>?, startingPagePosition : Int)
    {
        logD("setAdapter")

        post {
            mAdapter?.onDetachedFromReader(this)

            mAdapter = adapter
            mAdapter?.onAttachedToReader(this)

            super.setAdapter(mAdapter)

            // A null adapter gives the empty range 0..-1, and an out-of-range start leaves
            // whatever screen the pager chose.
            if (startingPagePosition in 0..(mAdapter?.realCount ?: 0) - 1) {
                // Without joining, the page index is the screen index, and this branch returns
                // without calling loadPage. With joining in landscape, page 5 opens screen 2.
                if (!isJoinCoupledPagesEnabled)
                {
                    setCurrentItem(startingPagePosition, false)
                    val startPageView: IPageView<*>? = getPageAt(currentItem)
                    onReaderScreenChangeListener?.onMoveToScreen(currentItem, startPageView)
                    onReaderScreenChangeListener?.onSettleScreen(startPageView)
                    return@post
                }
                else setCurrentItem(if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) startingPagePosition / 2 else startingPagePosition, false)
            }

            // Reached when pages are joined or the start is out of range; here the page view is
            // loaded explicitly.
            val pageView: IPageView<*>? = getPageAt(currentItem)
            pageView?.loadPage()
            onReaderScreenChangeListener?.onMoveToScreen(currentItem, pageView)
            onReaderScreenChangeListener?.onSettleScreen(pageView)
        }
    }

    fun getDisplayedViewIndex(): Int { return currentItem }
    fun addPageViewOnTapListener(listener: OnTapListener) { mPageViewOnTapListenerList.add(listener) }
    fun removePageViewOnTapListener(listener: OnTapListener): Boolean { return mPageViewOnTapListenerList.remove(listener) }
    // Screen count from count, versus page count from realCount below.
    fun getScreenCount(): Int { return mAdapter?.count ?: 0 }
    fun getPageCount(): Int{ return mAdapter?.realCount ?: 0 }

    fun moveToNextScreen()
    {
        if (mAdapter == null) return
        val currentScreen = currentItem

        // On the last screen nothing happens.
        if (currentScreen == (mAdapter?.count ?: 0) - 1) return
        else setCurrentItem(currentScreen+1, true)
    }

    fun moveToPreviousScreen()
    {
        if (mAdapter == null) return
        val currentScreen = currentItem

        if (currentScreen == 0) return
        else setCurrentItem(currentScreen - 1, true)
    }

    fun gotoPage(pagePosition : Int)
    {
        // Validated against the page count, then mapped to a screen: page 7 with joined pages in
        // landscape goes to screen 7 / 2 = 3.
        if (pagePosition < 0 || pagePosition > (mAdapter?.realCount ?: 0) - 1) return

        if (!isJoinCoupledPagesEnabled) setCurrentItem(pagePosition, true)
        else setCurrentItem(if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) pagePosition / 2 else pagePosition, true)
    }

    override fun onPageViewTap(pageView: IPageView<*>, event: MotionEvent?, relativeX: Float, relativeY: Float)
    {
        // Taps from a page view with adapter position -1 are dropped; interactive-area taps below
        // are not filtered.
        if (pageView.getAdapterPosition() == -1) return
        for (tapListener in mPageViewOnTapListenerList)
            tapListener.onPageViewTap(pageView, event, relativeX, relativeY)
    }

    override fun onInteractiveAreaTap(pageObject: IPageObject<*>, event: MotionEvent?, relativeX: Float, relativeY: Float)
    {
        for (tapListener in mPageViewOnTapListenerList)
            tapListener.onInteractiveAreaTap(pageObject, event, relativeX, relativeY)
    }

    fun getCurrentPage(): IPageView<*>? { return findViewWithTag<View>(currentItem) as? IPageView<*> }
    // Null when no view carries the tag or the tagged view is not an IPageView.
    internal fun getPageAt(index : Int): IPageView<*>? { return findViewWithTag<View>(index) as? IPageView<*> }
    fun onPageLoadError(page: Int, e: Throwable?) { onReaderScreenChangeListener?.onPageLoadError(page, e) }

    // Save the current state
    override fun onSaveInstanceState(): Parcelable?
    {
        logD("onSaveInstanceState")
        val superState = super.onSaveInstanceState()
        // Saves the orientation in effect now, so a restore can tell whether the screen index
        // counts joined pages.
        return ReaderState(superState, resources.configuration.orientation, this.currentItem, this.isScaling)
    }

    // Restore the saved state
    override fun onRestoreInstanceState(state: Parcelable?)
    {
        logD("onRestoreInstanceState")
        val savedState = state as? ReaderState
        // A state that is not a ReaderState goes to super unchanged.
        super.onRestoreInstanceState(savedState?.superState ?: state)

        // -1 when no ReaderState was given.
        lastOrientation = savedState?.lastOrientation ?: -1
        // The saved screen index goes through gotoPage as a page index: a landscape screen with
        // joined pages is doubled first, so gotoPage halves it back in landscape.
        post {
            if (savedState != null)
            {
                this.isScaling = savedState.isScaling
                this.gotoPage(if (isJoinCoupledPagesEnabled && savedState.lastOrientation == Configuration.ORIENTATION_LANDSCAPE) savedState.currentItem * 2 else savedState.currentItem)
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration)
    {
        super.onConfigurationChanged(newConfig)
        logD("onConfigurationChanged: $newConfig")
        currentOrientation = newConfig.orientation

        if (mAdapter == null) return
        // Hidden while the adapter is re-set and the screen remapped, then shown again once that
        // is done.
        alpha = 0.0f

        // Captured before the adapter change, under the old orientation's numbering.
        val currentScreen = this.currentItem
        // Makes the pager re-query the screen count before the adapter is set again in the posted
        // block.
        mAdapter?.notifyDataSetChanged()
        post {
            super.setAdapter(mAdapter)

            if (!isJoinCoupledPagesEnabled || lastOrientation == currentOrientation) setCurrentItem(currentScreen, false)
            else
            {
                // Coming from portrait, two screens merge into one; otherwise one screen splits
                // into two. Portrait screen 7 becomes landscape 3, and landscape screen 3 becomes
                // 6. A change that keeps the orientation keeps the screen. A lastOrientation of -1
                // takes the doubling branch.
                val correctScreenPosition = if (lastOrientation == Configuration.ORIENTATION_PORTRAIT) currentScreen / 2 else currentScreen * 2
                // Clamped so a negative index is never passed on.
                setCurrentItem(if (correctScreenPosition < 0) 0 else correctScreenPosition, false)
            }

            alpha = 1.0f
            // Becomes the baseline for the next orientation change.
            lastOrientation = currentOrientation

            val pageView: IPageView<*>? = getPageAt(currentItem)
            // Loads the page of whichever screen is now current.
            pageView?.loadPage()
        }
    }

    class ReaderState : BaseSavedState
    {
        var currentItem: Int = -1
        var lastOrientation : Int = -1
        var isScaling: Boolean = false
        // Kept so writeToParcel can write the wrapped state itself; this override does not call
        // super.writeToParcel.
        private val superSavedState: Parcelable?

        constructor(state: Parcelable?, orientation: Int, currentItem: Int, isScaling: Boolean) : super(state)
        {
            this.superSavedState = state
            this.lastOrientation = orientation
            this.currentItem = currentItem
            this.isScaling = isScaling
        }

        override fun describeContents(): Int
        {
            return 0
        }

        // The write order must match the read order in createFromParcel.
        override fun writeToParcel(out: Parcel, flags: Int)
        {
            out.writeParcelable(superSavedState, flags)
            out.writeInt(lastOrientation)
            out.writeInt(currentItem)
            // Stored as 1 or 0 and read back as != 0.
            out.writeInt(if (isScaling) 1 else 0)
        }

        // Required field that makes Parcelables from a Parcel
        companion object
        {
            @JvmField
            val CREATOR: Parcelable.Creator<ReaderState> = object : Parcelable.Creator<ReaderState>
            {
                override fun newArray(size: Int): Array<ReaderState?> { return arrayOfNulls<ReaderState>(size) }

                override fun createFromParcel(input: Parcel): ReaderState
                {
                    // Kotlin evaluates arguments left to right, so the reads fill state,
                    // orientation, currentItem and isScaling in their written order.
                    return ReaderState(input.readParcelable(ReaderState::class.java.classLoader), input.readInt(), input.readInt(), input.readInt() != 0)
                }
            }
        }
    }
}
