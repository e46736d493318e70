package com.pelmefen.abiviewersdk.issue.datamanager.interfaces

/**
 * Everything read from one issue's database: pages, stories, areas, extra contents and index, with
 * their relations. Maps are null when the issue database was missing.
 */
interface IIssueContext {
    val issueId: String
    val isCipherEnabled: Boolean

    val pageMap: Map<String, IPage>?
    val pageList: List<IPage>?
    val storyMap: Map<String, IStory>?
    val storyList: List<IStory>?
    val areaMap: Map<String, IArea>?
    val extraContentMap: Map<String, IExtraContent>?
    val indexItemMap: Map<String, IIndexItem>?

    /**
     * Index items with a heading, in position order.
     */
    val indexItemList: List<IIndexItem>?

    fun getPageById(pageId: String?): IPage?
    fun getStoryById(storyId: String?): IStory?
    fun getExtraContent(extraContentId: String?): IExtraContent?
    fun getAreaListForPage(pageId: String?): List<IArea>?
    fun getStoryListForPage(pageId: String?): MutableList<IStory>?
    fun getPageListForIndexItem(indexItemId: String?): List<IPage>?
    fun getStoryListForIndexItem(indexItemId: String?): List<IStory>?
}
