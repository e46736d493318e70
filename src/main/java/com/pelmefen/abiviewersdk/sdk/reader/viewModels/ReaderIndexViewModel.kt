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

    var articleList: MutableList<IIndexItem>? = null
        private set

    var sectionList: MutableList<IIndexItem>? = null
        private set

    var sectionMap: LinkedHashMap<String, IIndexItem>? = null
        private set

    private fun loadIssue(issueId: String?, context: Context) {
        issue = issueId?.let { CatalogDataManager.getInstance().getIssueById(context, it) }
    }

    private fun loadIssueContext(issueId: String?) {
        issueContext = issueId?.let { IssueDataManager.getInstance().getIssueContext(it) }
    }

    /**
     * Each call replaces issue, context, and all three collections.
     */
    fun loadData(issueId: String?, context: Context) {
        loadIssue(issueId, context)
        loadIssueContext(issueId)

        articleList = issueContext?.getIndexItemList()?.let { list ->
            list.toMutableList().apply {
                // Index items are ordered by ascending position before grouping, which fixes the
                // later section order.
                sortWith { left, right ->
                    left.getPosition() - right.getPosition()
                }
            }
        }
        // The sorted list is kept here because articleList is rebuilt below.
        val articleListTemp = articleList
        articleList = mutableListOf<IIndexItem>()
        sectionList = mutableListOf<IIndexItem>()
        val map = HashMap<String, MutableList<IIndexItem>>()
        // Insertion order is kept, so sections stay in position order.
        sectionMap = LinkedHashMap<String, IIndexItem>()

        // Group the articles by their parent section id
        articleListTemp?.forEach { item ->
            if(item.getType().equals("article", true) && item.getParentId() != null && !item.getParentId().equals("none", true)){
                if(!map.containsKey(item.getParentId()))
                    map[item.getParentId()!!] = mutableListOf()
                map[item.getParentId()]?.add(item)
            }
        }

        // Only sections that contain at least one article go into the section map
        articleListTemp?.forEach { item ->
            if(item.getType().equals("section", true)){
                // Every section goes into sectionList, even empty ones. Only non-empty sections
                // reach sectionMap.
                sectionList?.add(item)
                // A section with a null id counts as empty.
                val size = item.getId()?.let { map[it]?.size } ?: 0
                if(size > 0){
                    sectionMap?.put(item.getId()!!, item)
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
