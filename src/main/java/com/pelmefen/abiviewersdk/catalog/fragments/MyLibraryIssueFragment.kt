package com.pelmefen.abiviewersdk.catalog.fragments

import com.pelmefen.abiviewersdk.catalog.adapters.NewsstandIssueGridAdapter
import com.pelmefen.abiviewersdk.catalog.adapters.NewsstandIssueMainAdapter
import com.pelmefen.abiviewersdk.issue.datamanager.interfaces.IIssueLocalState

/**
 * The issues this device holds (all but the not downloaded ones), as a grid.
 */
class MyLibraryIssueFragment : NewsstandIssueMainFragment() {

    override fun onCreateAdapter(): NewsstandIssueMainAdapter =
        NewsstandIssueGridAdapter(requireActivity(), onGetIssueList())

    /** A download started or an issue deleted changes the library, so the list is read again. */
    override fun onStateChange(issueLocalState: IIssueLocalState?) {
        super.onStateChange(issueLocalState)
        invalidateIssueListCache()
        onGetIssueList()
    }
}
