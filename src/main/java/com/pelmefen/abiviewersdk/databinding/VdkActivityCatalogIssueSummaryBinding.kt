/*
 * Binds the issue summary layout: a LinearLayout root and, instead of a bare view, a nested
 * VdkViewToolbarBinding built from the view under R.id.toolbar.
 */
package com.pelmefen.abiviewersdk.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.viewbinding.ViewBinding
import com.pelmefen.abiviewersdk.R

/**
 * View binding of res/layout/vdk_activity_catalog_issue_summary.xml.
 */
class VdkActivityCatalogIssueSummaryBinding private constructor(
    private val rootView: LinearLayout,
    val toolbar: VdkViewToolbarBinding
) : ViewBinding {

    override fun getRoot(): LinearLayout = rootView

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): VdkActivityCatalogIssueSummaryBinding = inflate(inflater, null, false)

        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): VdkActivityCatalogIssueSummaryBinding {
            val root = inflater.inflate(R.layout.vdk_activity_catalog_issue_summary, parent, false)
            // The inflated root goes to addView only when attachToParent is true and parent is
            // non-null; otherwise the binding wraps a root with no parent.
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /**
         * The nested bind runs while this binding is built, so a failing cast of the toolbar view
         * stops construction.
         */
        @JvmStatic
        fun bind(rootView: View): VdkActivityCatalogIssueSummaryBinding = VdkActivityCatalogIssueSummaryBinding(
            rootView as LinearLayout,
            VdkViewToolbarBinding.bind(rootView.findViewById(R.id.toolbar))
        )
    }
}
