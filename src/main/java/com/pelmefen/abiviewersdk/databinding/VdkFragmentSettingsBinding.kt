/*
 * Binds the settings fragment layout, exposing its FrameLayout root and the RecyclerView with id
 * recyclerview_settings.
 */
package com.pelmefen.abiviewersdk.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import com.pelmefen.abiviewersdk.R

/**
 * View binding of res/layout/vdk_fragment_settings.xml, written in the shape the view binding generator gives.
 */
class VdkFragmentSettingsBinding private constructor(
    private val rootView: FrameLayout,
    val recyclerviewSettings: RecyclerView
) : ViewBinding {

    /**
     * Same object that bind received, narrowed to FrameLayout.
     */
    override fun getRoot(): FrameLayout = rootView

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): VdkFragmentSettingsBinding = inflate(inflater, null, false)

        /**
         * Returns a binding around the newly inflated root in both cases; attaching changes only
         * whether parent gains it as a child.
         */
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): VdkFragmentSettingsBinding {
            val root = inflater.inflate(R.layout.vdk_fragment_settings, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /**
         * The RecyclerView is found anywhere under the root, not only among its direct children.
         */
        @JvmStatic
        fun bind(rootView: View): VdkFragmentSettingsBinding = VdkFragmentSettingsBinding(
                rootView as FrameLayout,
                rootView.findViewById(R.id.recyclerview_settings)
        )
    }
}
