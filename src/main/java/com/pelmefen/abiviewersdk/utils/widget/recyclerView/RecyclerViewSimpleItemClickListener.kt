package com.pelmefen.abiviewersdk.utils.widget.recyclerView

import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Reports single taps on the items of a RecyclerView. When onItemClick returns true the tap is
 * consumed and the item's own views don't receive it.
 */
abstract class RecyclerViewSimpleItemClickListener : RecyclerView.SimpleOnItemTouchListener() {

    private var gestureDetector: GestureDetector? = null

    abstract fun onItemClick(recyclerView: RecyclerView?, itemView: View?, position: Int): Boolean

    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
        val detector = gestureDetector ?: GestureDetector(rv.context, object : GestureDetector.SimpleOnGestureListener() {
            override fun onSingleTapUp(e: MotionEvent): Boolean = true
        }).also { gestureDetector = it }
        if (!detector.onTouchEvent(e)) return false
        val itemView = rv.findChildViewUnder(e.x, e.y) ?: return false
        val position = rv.getChildAdapterPosition(itemView)
        return position != RecyclerView.NO_POSITION && onItemClick(rv, itemView, position)
    }
}
