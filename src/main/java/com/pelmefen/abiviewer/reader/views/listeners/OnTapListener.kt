package com.pelmefen.abiviewer.reader.views.listeners

import android.view.MotionEvent
import com.pelmefen.abiviewer.reader.views.IPageObject
import com.pelmefen.abiviewer.reader.views.IPageView

/** Taps on a page view, or on one of its objects; relative coordinates run from 0 to 1. */
interface OnTapListener {
    fun onPageViewTap(pageView: IPageView<*>, event: MotionEvent?, relativeX: Float, relativeY: Float)
    fun onInteractiveAreaTap(pageObject: IPageObject<*>, event: MotionEvent?, relativeX: Float, relativeY: Float)
}
