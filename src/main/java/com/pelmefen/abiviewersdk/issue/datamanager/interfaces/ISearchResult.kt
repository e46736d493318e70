package com.pelmefen.abiviewersdk.issue.datamanager.interfaces

/** Pages and stories of an issue whose text holds a search term. */
interface ISearchResult {
    fun getPageList(): List<IPage>?
    fun getStoryList(): List<IStory>?
}
