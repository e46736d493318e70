/*
 * Wraps page and story lists for a search result. Each getter call returns a new list without null
 * entries, and a null list is passed through as null.
 */
package com.pelmefen.abiviewersdk.reader.search.models

import com.pelmefen.abiviewersdk.issue.datamanager.interfaces.IPage
import com.pelmefen.abiviewersdk.issue.datamanager.interfaces.ISearchResult
import com.pelmefen.abiviewersdk.issue.datamanager.interfaces.IStory

/** Null entries of the lists are left out. */
class SearchResult(private val pageList: List<IPage?>?, private val storyList: List<IStory?>?) : ISearchResult {
    override fun getPageList(): List<IPage>? = pageList?.filterNotNull()
    override fun getStoryList(): List<IStory>? = storyList?.filterNotNull()
}
