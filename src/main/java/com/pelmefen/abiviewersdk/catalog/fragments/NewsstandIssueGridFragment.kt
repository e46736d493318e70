/*
 * Shows a panel's issues with every cell at single-span size, because its adapter reports view
 * type 0 for each position.
 */
package com.pelmefen.abiviewersdk.catalog.fragments

import android.os.Bundle
import com.pelmefen.abiviewersdk.catalog.adapters.NewsstandIssueGridAdapter
import com.pelmefen.abiviewersdk.catalog.adapters.NewsstandIssueMainAdapter

/**
 * The issues of a catalog panel as a plain grid.
 */
class NewsstandIssueGridFragment : NewsstandIssueMainFragment() {
    companion object {
        fun newInstance(fragmentTag: String?): NewsstandIssueGridFragment {
            val fragment = NewsstandIssueGridFragment()
            // The tag is stored under the key BaseFragment_tag even when it is null, and the
            // arguments Bundle is kept when the system recreates the fragment.
            fragment.arguments = Bundle().apply { putString("BaseFragment_tag", fragmentTag) }
            return fragment
        }
    }

    override fun onCreateAdapter(): NewsstandIssueMainAdapter =
        NewsstandIssueGridAdapter(requireActivity(), onGetIssueList())
}
