/*
 * Gives typed access to the issue summary layout: a ScrollView root with a title and a text view.
 * Inflation goes through the inflate overloads, and bind takes the two TextViews by id.
 */
package com.pelmefen.abiviewersdk.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import com.pelmefen.abiviewersdk.R

/**
 * View binding of res/layout/ctl_fragment_issue_summary.xml.
 */
class CtlFragmentIssueSummaryBinding private constructor(
    private val rootView: ScrollView,
    val issueSummaryTitle: TextView,
    val issueSummaryText: TextView
) : ViewBinding {

    override fun getRoot(): ScrollView = rootView

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): CtlFragmentIssueSummaryBinding = inflate(inflater, null, false)

        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): CtlFragmentIssueSummaryBinding {
            // The parent is used for layout params only; the optional attach is a later addView,
            // skipped when the parent is null.
            val root = inflater.inflate(R.layout.ctl_fragment_issue_summary, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /**
         * The cast requires the layout's top view to be a ScrollView, otherwise it throws
         * ClassCastException.
         */
        @JvmStatic
        fun bind(rootView: View): CtlFragmentIssueSummaryBinding = CtlFragmentIssueSummaryBinding(
            rootView as ScrollView,
            rootView.findViewById(R.id.issue_summary_title),
            rootView.findViewById(R.id.issue_summary_text)
        )
    }
}
