/*
 * Binds the settings activity layout: a LinearLayout root and a Toolbar looked up by the id
 * toolbar.
 */
package com.pelmefen.abiviewersdk.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import androidx.viewbinding.ViewBinding
import com.pelmefen.abiviewersdk.R

/**
 * View binding of res/layout/vdk_activity_settings.xml, written in the shape the view binding generator gives.
 */
class VdkActivitySettingsBinding private constructor(
    private val rootView: LinearLayout,
    val toolbar: Toolbar
) : ViewBinding {

    override fun getRoot(): LinearLayout = rootView

    companion object {
        /**
         * Passes no parent, so the root's layout_ attributes are dropped and the caller must
         * attach the root, for example with setContentView.
         */
        @JvmStatic
        fun inflate(inflater: LayoutInflater): VdkActivitySettingsBinding = inflate(inflater, null, false)

        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): VdkActivitySettingsBinding {
            val root = inflater.inflate(R.layout.vdk_activity_settings, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /**
         * Unlike the catalog bindings, the toolbar here is a plain Toolbar field, not a nested
         * binding.
         */
        @JvmStatic
        fun bind(rootView: View): VdkActivitySettingsBinding = VdkActivitySettingsBinding(
                rootView as LinearLayout,
                rootView.findViewById(R.id.toolbar)
        )
    }
}
