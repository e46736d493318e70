/*
 * Gives typed access to the filtered issue list layout. It has a LinearLayout root, a date
 * selector container with its label, and an included issue list. The included part is bound
 * through CtlFragmentNewsstandIssueBinding, so its views are reached through contentLayout.
 */
package com.pelmefen.abiviewersdk.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import com.pelmefen.abiviewersdk.R

/**
 * View binding of res/layout/ctl_fragment_newsstand_issue_filter.xml.
 */
class CtlFragmentNewsstandIssueFilterBinding private constructor(
    private val rootView: LinearLayout,
    val selectDateContainer: LinearLayout,
    val selectDateLabel: TextView,
    val contentLayout: CtlFragmentNewsstandIssueBinding
) : ViewBinding {

    override fun getRoot(): LinearLayout = rootView

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): CtlFragmentNewsstandIssueFilterBinding = inflate(inflater, null, false)

        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): CtlFragmentNewsstandIssueFilterBinding {
            // The parent gives layout params only; the separate addView attaches the view, and a
            // null parent means no attach.
            val root = inflater.inflate(R.layout.ctl_fragment_newsstand_issue_filter, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /**
         * content_layout is looked up first and then handed to the nested bind, which requires
         * that view to be a FrameLayout holding the list, empty label and loading ids.
         */
        @JvmStatic
        fun bind(rootView: View): CtlFragmentNewsstandIssueFilterBinding = CtlFragmentNewsstandIssueFilterBinding(
            rootView as LinearLayout,
            rootView.findViewById(R.id.select_date_container),
            rootView.findViewById(R.id.select_date_label),
            CtlFragmentNewsstandIssueBinding.bind(rootView.findViewById(R.id.content_layout))
        )
    }
}
