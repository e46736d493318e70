/*
 * Wraps the login activity layout's FrameLayout root and exposes no child views.
 */
package com.pelmefen.abiviewersdk.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.viewbinding.ViewBinding
import com.pelmefen.abiviewersdk.R

/**
 * View binding of res/layout/vdk_activity_login.xml, written in the shape the view binding generator gives.
 */
class VdkActivityLoginBinding private constructor(
    private val rootView: FrameLayout
) : ViewBinding {

    /**
     * With no child fields, getRoot is the only way to reach the inflated views.
     */
    override fun getRoot(): FrameLayout = rootView

    companion object {
        /**
         * Equivalent to inflate(inflater, null, false): no parent supplies layout params and
         * nothing is attached.
         */
        @JvmStatic
        fun inflate(inflater: LayoutInflater): VdkActivityLoginBinding = inflate(inflater, null, false)

        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): VdkActivityLoginBinding {
            val root = inflater.inflate(R.layout.vdk_activity_login, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /**
         * The only check bind makes is the cast, which throws ClassCastException for a view that
         * is not a FrameLayout.
         */
        @JvmStatic
        fun bind(rootView: View): VdkActivityLoginBinding = VdkActivityLoginBinding(
                rootView as FrameLayout
        )
    }
}
