package com.pelmefen.abiviewer.reader.base

import android.content.Context
import android.content.res.Configuration
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager
import com.pelmefen.abiviewer.core.renderer.models.PDFViewerConstants

/**
 * The pager under the Reader. While a page is zoomed (isScaling) it does not page, so the page
 * can pan.
 */
open class BaseReader : ViewPager {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    var currentOrientation: Int = Configuration.ORIENTATION_UNDEFINED
    var lastOrientation: Int = Configuration.ORIENTATION_UNDEFINED
    /** In landscape, two pages share a screen. */
    var isJoinCoupledPagesEnabled: Boolean = false
    var isScaling: Boolean = false

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean = !isScaling && super.onInterceptTouchEvent(ev)

    override fun onTouchEvent(ev: MotionEvent): Boolean = !isScaling && super.onTouchEvent(ev)

    protected fun logD(message: String) {
        if (PDFViewerConstants.DEBUG) Log.d(javaClass.simpleName, message)
    }
}
