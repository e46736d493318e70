/*
 * Wraps the purchase limbo layout's FrameLayout root, and no child is bound.
 */
package com.pelmefen.abiviewersdk.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.viewbinding.ViewBinding
import com.pelmefen.abiviewersdk.R

/**
 * View binding of res/layout/vdk_activity_purchase_limbo.xml, written in the shape the view binding generator gives.
 */
class VdkActivityPurchaseLimboBinding private constructor(
    private val rootView: FrameLayout
) : ViewBinding {

    override fun getRoot(): FrameLayout = rootView

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): VdkActivityPurchaseLimboBinding = inflate(inflater, null, false)

        /**
         * Parent is passed only to shape layout params. addView is run by hand afterwards so the
         * inflater's return value stays the inflated root.
         */
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): VdkActivityPurchaseLimboBinding {
            val root = inflater.inflate(R.layout.vdk_activity_purchase_limbo, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /**
         * The cast narrows the root to FrameLayout and throws ClassCastException on any other view
         * class.
         */
        @JvmStatic
        fun bind(rootView: View): VdkActivityPurchaseLimboBinding = VdkActivityPurchaseLimboBinding(
                rootView as FrameLayout
        )
    }
}
