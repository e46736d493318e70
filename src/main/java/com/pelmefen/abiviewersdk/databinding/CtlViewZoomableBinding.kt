/*
 * Inflates or wraps the zoomable layout and hands back its FrameLayout root together with the
 * ImageView found under the id zoomable_view.
 */
package com.pelmefen.abiviewersdk.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.viewbinding.ViewBinding
import com.pelmefen.abiviewersdk.R

/**
 * View binding of res/layout/ctl_view_zoomable.xml, written in the shape the view binding generator gives.
 */
class CtlViewZoomableBinding private constructor(
    private val rootView: FrameLayout,
    val zoomableView: ImageView
) : ViewBinding {

    override fun getRoot(): FrameLayout = rootView

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): CtlViewZoomableBinding = inflate(inflater, null, false)

        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): CtlViewZoomableBinding {
            // The parent is given to the inflater only for layout params. Attaching is left to
            // addView, because inflating with attach set to true would return the parent instead
            // of the inflated root that bind needs.
            val root = inflater.inflate(R.layout.ctl_view_zoomable, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        @JvmStatic
        fun bind(rootView: View): CtlViewZoomableBinding = CtlViewZoomableBinding(
                rootView as FrameLayout,
                rootView.findViewById(R.id.zoomable_view)
        )
    }
}
