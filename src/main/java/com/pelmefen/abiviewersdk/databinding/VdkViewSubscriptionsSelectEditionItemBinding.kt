/*
 * Binds one edition item layout, whose LinearLayout root is also exposed as container, plus a
 * MaterialTextView under the id label.
 */
package com.pelmefen.abiviewersdk.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.viewbinding.ViewBinding
import com.google.android.material.textview.MaterialTextView
import com.pelmefen.abiviewersdk.R

/**
 * View binding of res/layout/vdk_view_subscriptions_select_edition_item.xml, written in the shape the view binding generator gives.
 */
class VdkViewSubscriptionsSelectEditionItemBinding private constructor(
    private val rootView: LinearLayout,
    val container: LinearLayout,
    val label: MaterialTextView
) : ViewBinding {

    /**
     * getRoot() and container return the same LinearLayout.
     */
    override fun getRoot(): LinearLayout = rootView

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): VdkViewSubscriptionsSelectEditionItemBinding = inflate(inflater, null, false)

        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): VdkViewSubscriptionsSelectEditionItemBinding {
            // Passing parent lets the root's layout_ attributes resolve against it while attaching
            // stays optional.
            val root = inflater.inflate(R.layout.vdk_view_subscriptions_select_edition_item, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /**
         * The cast smart-casts rootView to LinearLayout, so it fills both the private root and
         * container, and only label needs a lookup.
         */
        @JvmStatic
        fun bind(rootView: View): VdkViewSubscriptionsSelectEditionItemBinding = VdkViewSubscriptionsSelectEditionItemBinding(
                rootView as LinearLayout,
                rootView,
                rootView.findViewById(R.id.label)
        )
    }
}
