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
        // Null when issueId is unset, when the search returns nothing, or when either its story or
        // page list is missing; otherwise both lists are copied and ordered by ascending position.
        searchResult = this.issueId?.let {
            IssueDataManager.getInstance().performSearchTerm(it, query)
        }?.let { pSearchResult ->
            val pageList = pSearchResult.getPageList()?.toMutableList()
                ?.apply { sortWith { p0, p1 -> p0.position.compareTo(p1.position) } }
            val storyList = pSearchResult.getStoryList()?.toMutableList()
                ?.apply { sortWith { p0, p1 -> p0.position.compareTo(p1.position) } }

            if (storyList != null && pageList != null) SearchResult(
                pageList,
                storyList
            ) else null
        }
    }
}
