/*
 * Gives typed access to the issue list layout of one newsstand page, with a FrameLayout root. It
 * holds the RecyclerView of issues, the label shown when there are no issues and a loading
 * ProgressBar. The filter screen's binding reuses it for an included layout through bind.
 */
package com.pelmefen.abiviewersdk.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import com.pelmefen.abiviewersdk.R

/**
 * View binding of res/layout/ctl_fragment_newsstand_issue.xml.
 */
class CtlFragmentNewsstandIssueBinding private constructor(
    private val rootView: FrameLayout,
    val ctlNewsstandMagazineRecyclerView: RecyclerView,
    val ctlNewsstandNoIssuesLabel: TextView,
    val ctlNewsstandMagazineLoadingView: ProgressBar
) : ViewBinding {

    override fun getRoot(): FrameLayout = rootView

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): CtlFragmentNewsstandIssueBinding = inflate(inflater, null, false)

        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): CtlFragmentNewsstandIssueBinding {
            // The view is inflated without being attached; when attachToParent is true and a
            // parent exists, addView attaches it, using params taken from that parent.
            val root = inflater.inflate(R.layout.ctl_fragment_newsstand_issue, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /**
         * Because bind is also called on an included view, that included view's root must itself
         * be a FrameLayout with these three ids.
         */
        @JvmStatic
        fun bind(rootView: View): CtlFragmentNewsstandIssueBinding = CtlFragmentNewsstandIssueBinding(
            rootView as FrameLayout,
            rootView.findViewById(R.id.ctl_newsstand_magazine_recycler_view),
            rootView.findViewById(R.id.ctl_newsstand_no_issues_label),
            rootView.findViewById(R.id.ctl_newsstand_magazine_loading_view)
        )
    }
}
