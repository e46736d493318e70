/*
 * Wraps the splash layout's FrameLayout root, and no child views are bound.
 */
package com.pelmefen.abiviewersdk.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.viewbinding.ViewBinding
import com.pelmefen.abiviewersdk.R

/**
 * View binding of res/layout/vdk_activity_splash.xml, written in the shape the view binding generator gives.
 */
class VdkActivitySplashBinding private constructor(private val rootView: FrameLayout) : ViewBinding {

    /**
     * Narrowed to FrameLayout; this is the only view the binding holds.
     */
    override fun getRoot(): FrameLayout = rootView

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): VdkActivitySplashBinding = inflate(inflater, null, false)

        /**
         * The inflater never attaches the view itself; addView runs only if attachToParent is true
         * and parent is non-null.
         */
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): VdkActivitySplashBinding {
            val root = inflater.inflate(R.layout.vdk_activity_splash, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /**
         * Succeeds for any FrameLayout, so binding an already inflated view skips inflation
         * entirely.
         */
        @JvmStatic
        fun bind(rootView: View): VdkActivitySplashBinding = VdkActivitySplashBinding(rootView as FrameLayout)
    }
}
