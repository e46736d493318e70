/*
 * Loads an issue and its index items and derives an ordered table of contents. Articles are
 * grouped under their parent section, and only sections that contain articles are kept. loadData
 * must run before the list and map fields are read, and each call replaces all of them.
 * currentPage and isNewspaperMode are only held here for callers.
 */
package com.pelmefen.abiviewersdk.sdk.reader.viewModels

import android.content.Context

import com.pelmefen.abiviewersdk.catalog.handlers.CatalogDataManager
import com.pelmefen.abiviewersdk.issue.datamanager.data.IssueDataManager
import com.pelmefen.abiviewersdk.issue.datamanager.interfaces.IIndexItem
import com.pelmefen.abiviewersdk.issue.datamanager.interfaces.IIssue
import com.pelmefen.abiviewersdk.issue.datamanager.interfaces.IIssueContext
import com.pelmefen.abiviewersdk.ui.BaseViewModel

class ReaderIndexViewModel : BaseViewModel() {
    var issue: IIssue? = null
        private set
    var issueContext: IIssueContext? = null
        private set
    var currentPage: Int = 0
    var isNewspaperMode: Boolean = false

    /**
     * After loadData, holds each kept section followed by its articles.
     */
    var articleList: MutableList<IIndexItem>? = null
        private set

    /**
     * Holds every section-type item in position order, including sections with no articles.
     */
    var sectionList: MutableList<IIndexItem>? = null
        private set

    /**
     * Maps section id to section for sections that have articles. Insertion follows position
     * order, which later sets the order of the output.
     */
    var sectionMap: LinkedHashMap<String, IIndexItem>? = null
        private set

    private fun loadIssue(issueId: String?, context: Context) {
        issue = issueId?.let { CatalogDataManager.getInstance().getIssueById(context, it) }
    }

    private fun loadIssueContext(issueId: String?) {
        issueContext = issueId?.let { IssueDataManager.getInstance().getIssueContext(it) }
    }

    fun loadData(issueId: String?, context: Context) {
        loadIssue(issueId, context)
        loadIssueContext(issueId)

        articleList = issueContext?.indexItemList?.let { list ->
            list.toMutableList().apply {
                // Sorts ascending by position; for example, positions 3, 1, 2 become 1, 2, 3.
                sortWith { left, right ->
                    left.position - right.position
                }
            }
        }
        // The sorted list is kept aside so that articleList can be rebuilt from scratch.
        val articleListTemp = articleList
        articleList = mutableListOf<IIndexItem>()
        sectionList = mutableListOf<IIndexItem>()
        // Maps parent id to its articles, which stay in position order.
        val map = HashMap<String, MutableList<IIndexItem>>()
        sectionMap = LinkedHashMap<String, IIndexItem>()

        // Group the articles by their parent section id
        articleListTemp?.forEach { item ->
            if(item.type.equals("article", true) && item.parentId != null && !item.parentId.equals("none", true)){
                if(!map.containsKey(item.parentId))
                    map[item.parentId!!] = mutableListOf()
                map[item.parentId]?.add(item)
            }
        }

        // Only sections that contain at least one article go into the section map
        articleListTemp?.forEach { item ->
            if(item.type.equals("section", true)){
                sectionList?.add(item)
                // A section without an id, or without grouped articles, gets size 0. It stays in
                // sectionList but is left out of sectionMap.
                val size = item.id?.let { map[it]?.size } ?: 0
                if(size > 0){
                    sectionMap?.put(item.id!!, item)
                }
            }
        }

        // Rebuild the article list as each section followed by its articles
        sectionMap?.keys?.forEach { key ->
            sectionMap?.get(key)?.also {
                articleList?.add(it)
            }
            map[key]?.forEach {
                articleList?.add(it)
            }
        }
    }

}
