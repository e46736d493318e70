/*
 * Runs a text search over one issue and keeps the outcome for the screen. onPerformSearch needs
 * issueId set first, records the query for restoring later, and stores page and story hits sorted
 * by position.
 */
package com.pelmefen.abiviewersdk.sdk.reader.viewModels

import com.pelmefen.abiviewersdk.issue.datamanager.data.IssueDataManager
import com.pelmefen.abiviewersdk.reader.search.models.SearchResult
import com.pelmefen.abiviewersdk.ui.BaseViewModel

class ReaderSearchViewModel : BaseViewModel() {

    var issueId: String? = null
    var searchResult: SearchResult? = null
    var queryToRestore: String? = null

    fun onPerformSearch(query: String?) {
        queryToRestore = query
        // Null results when issueId is null, the search returns null, or either list is null; each
        // list is copied and sorted ascending, so positions 5, 2, 9 become 2, 5, 9.
        searchResult = this.issueId?.let {
            IssueDataManager.getInstance().performSearchTerm(it, query)
        }?.let { found ->
            val pageList = found.getPageList()?.toMutableList()
                ?.apply { sortWith { left, right -> left.position.compareTo(right.position) } }
            val storyList = found.getStoryList()?.toMutableList()
                ?.apply { sortWith { left, right -> left.position.compareTo(right.position) } }

            if (storyList != null && pageList != null) SearchResult(
                pageList,
                storyList
            ) else null
        }
    }
}
