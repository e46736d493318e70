/*
 * Binds the drawer login view: a FrameLayout root with a MaterialTextView found under the id
 * login_text_view.
 */
package com.pelmefen.abiviewersdk.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.viewbinding.ViewBinding
import com.google.android.material.textview.MaterialTextView
import com.pelmefen.abiviewersdk.R

/**
 * View binding of res/layout/vdk_view_catalog_drawer_login.xml, written in the shape the view binding generator gives.
 */
class VdkViewCatalogDrawerLoginBinding private constructor(
    private val rootView: FrameLayout,
    val loginTextView: MaterialTextView
) : ViewBinding {

    override fun getRoot(): FrameLayout = rootView

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): VdkViewCatalogDrawerLoginBinding = inflate(inflater, null, false)

        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): VdkViewCatalogDrawerLoginBinding {
            // Parent only guides layout params during inflation. Attaching is a separate addView
            // after it, so the inflated root, not parent, reaches bind.
            val root = inflater.inflate(R.layout.vdk_view_catalog_drawer_login, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /**
         * Casts first, then looks up the text view, so a root that is not a FrameLayout or a
         * subclass throws before the lookup.
         */
        @JvmStatic
        fun bind(rootView: View): VdkViewCatalogDrawerLoginBinding = VdkViewCatalogDrawerLoginBinding(
                rootView as FrameLayout,
                rootView.findViewById(R.id.login_text_view)
        )
    }
}
