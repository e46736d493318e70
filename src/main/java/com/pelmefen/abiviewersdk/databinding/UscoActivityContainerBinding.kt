/*
 * Wraps the container layout, whose FrameLayout root is also exposed as uscoContainer.
 */
package com.pelmefen.abiviewersdk.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.viewbinding.ViewBinding
import com.pelmefen.abiviewersdk.R

/**
 * View binding of res/layout/usco_activity_container.xml, written in the shape the view binding generator gives.
 */
class UscoActivityContainerBinding private constructor(
    private val rootView: FrameLayout,
    val uscoContainer: FrameLayout
) : ViewBinding {

    override fun getRoot(): FrameLayout = rootView

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): UscoActivityContainerBinding = inflate(inflater, null, false)

        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): UscoActivityContainerBinding {
            val root = inflater.inflate(R.layout.usco_activity_container, parent, false)
            // When attachToParent is true but parent is null, the safe call skips addView, and the
            // detached root is still bound and returned.
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /**
         * After the cast, rootView is smart-cast to FrameLayout, so the same object fills both
         * root and uscoContainer and no child lookup happens.
         */
        @JvmStatic
        fun bind(rootView: View): UscoActivityContainerBinding = UscoActivityContainerBinding(
                rootView as FrameLayout,
                rootView
        )
    }
}
