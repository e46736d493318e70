/*
 * Holds what was read from one issue's database and answers id lookups against it. The overridden
 * maps and lists start null and are set by whoever fills the context. The relation maps below
 * exist from construction and are filled in place. A lookup made before filling, or for an id with
 * no entry, therefore returns null rather than throwing.
 */
package com.pelmefen.abiviewersdk.issue.datamanager.data

import com.pelmefen.abiviewersdk.issue.datamanager.interfaces.IArea
import com.pelmefen.abiviewersdk.issue.datamanager.interfaces.IExtraContent
import com.pelmefen.abiviewersdk.issue.datamanager.interfaces.IIndexItem
import com.pelmefen.abiviewersdk.issue.datamanager.interfaces.IIssueContext
import com.pelmefen.abiviewersdk.issue.datamanager.interfaces.IPage
import com.pelmefen.abiviewersdk.issue.datamanager.interfaces.IStory

/**
 * Filled by IssueDataManager from the issue database; the relation maps are keyed by the id of
 * the item they start from.
 */
class IssueContext(override val issueId: String, override val isCipherEnabled: Boolean) : IIssueContext {

    override var pageMap: Map<String, IPage>? = null
    override var pageList: List<IPage>? = null
    override var storyMap: Map<String, IStory>? = null
    override var storyList: List<IStory>? = null
    override var areaMap: Map<String, IArea>? = null
    override var extraContentMap: Map<String, IExtraContent>? = null
    override var indexItemMap: Map<String, IIndexItem>? = null
    override var indexItemList: List<IIndexItem>? = null

    /**
     * Each relation map lists the items linked to its key id. An id with no link has no entry, so
     * the matching getter returns null, not an empty list.
     */
    val pageListForStoryIdMap = HashMap<String, MutableList<IPage>>()
    val storyListForPageIdMap = HashMap<String, MutableList<IStory>>()
    val areaListForPageIdMap = HashMap<String, MutableList<IArea>>()
    val extraContentListForPageIdMap = HashMap<String, MutableList<IExtraContent>>()
    val pageListForIndexItemIdMap = HashMap<String, MutableList<IPage>>()
    val storyListForIndexItemIdMap = HashMap<String, MutableList<IStory>>()

    /**
     * Null when pageMap is still unset, when pageId is null, or when no page has that id; the two
     * other id lookups behave the same way.
     */
    override fun getPageById(pageId: String?): IPage? = pageMap?.get(pageId)

    override fun getStoryById(storyId: String?): IStory? = storyMap?.get(storyId)

    override fun getExtraContent(extraContentId: String?): IExtraContent? = extraContentMap?.get(extraContentId)

    override fun getAreaListForPage(pageId: String?): List<IArea>? = areaListForPageIdMap[pageId]

    /**
     * Returns the stored MutableList itself, so a caller that adds or removes stories changes the
     * context's own relation.
     */
    override fun getStoryListForPage(pageId: String?): MutableList<IStory>? = storyListForPageIdMap[pageId]

    override fun getPageListForIndexItem(indexItemId: String?): List<IPage>? = pageListForIndexItemIdMap[indexItemId]

    override fun getStoryListForIndexItem(indexItemId: String?): List<IStory>? = storyListForIndexItemIdMap[indexItemId]
}
