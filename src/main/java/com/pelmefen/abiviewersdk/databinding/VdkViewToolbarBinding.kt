/*
 * Wraps a layout whose root is a Toolbar, and no child views are bound.
 */
package com.pelmefen.abiviewersdk.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.viewbinding.ViewBinding
import com.pelmefen.abiviewersdk.R

/**
 * View binding of res/layout/vdk_view_toolbar.xml.
 */
class VdkViewToolbarBinding private constructor(private val rootView: Toolbar) : ViewBinding {

    override fun getRoot(): Toolbar = rootView

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): VdkViewToolbarBinding = inflate(inflater, null, false)

        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): VdkViewToolbarBinding {
            // Parent shapes layout params only; the inflated Toolbar is attached by addView when
            // asked.
            val root = inflater.inflate(R.layout.vdk_view_toolbar, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /**
         * VdkActivityCatalogBinding and VdkActivityCatalogIssueSummaryBinding call this on their
         * R.id.toolbar view, so that view must be a Toolbar or the cast throws ClassCastException.
         */
        @JvmStatic
        fun bind(rootView: View): VdkViewToolbarBinding = VdkViewToolbarBinding(rootView as Toolbar)
    }
}
