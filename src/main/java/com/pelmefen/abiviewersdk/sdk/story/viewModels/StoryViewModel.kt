/*
 * Holds the story screen's state, shared with StoryFragment through the activity. The host sets
 * issueId and storyId and then calls loadStories, which reads and sorts the issue's stories. load
 * only derives the night-mode flag from the configuration, and getIssueLabel looks the issue up in
 * the catalog.
 */
package com.pelmefen.abiviewersdk.sdk.story.viewModels

import android.content.Context
import android.content.res.Configuration
import com.pelmefen.abiviewersdk.catalog.handlers.CatalogDataManager
import com.pelmefen.abiviewersdk.issue.datamanager.data.IssueDataManager
import com.pelmefen.abiviewersdk.issue.datamanager.interfaces.IStory
import com.pelmefen.abiviewersdk.sdk.catalog.viewModels.CatalogViewModel
import com.pelmefen.abiviewersdk.ui.BaseViewModel

/**
 * The stories of issueId in position order; storyId is the one asked for, if any.
 */
class StoryViewModel : BaseViewModel() {
    var issueId: String? = null
    var storyId: String? = null
    var isNightModeSelected = false
        private set
    var storyList: List<IStory> = emptyList()
        private set

    /**
     * Night mode follows the device's setting.
     */
    fun load(context: Context) {
        // uiMode packs several fields into one value. Masking keeps only the night bits, so a
        // value that also carries a UI type still compares equal to UI_MODE_NIGHT_YES.
        isNightModeSelected = (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
                Configuration.UI_MODE_NIGHT_YES
    }

    fun loadStories() {
        // An unset issueId, an unknown issue or a null list each give an empty list. sortedBy is
        // stable, so stories with equal positions keep their stored order.
        storyList = issueId?.let { IssueDataManager.getInstance().getIssueContext(it) }?.storyList
            ?.sortedBy { it.position } ?: emptyList()
    }

    fun getIssueLabel(context: Context): String? =
        issueId?.let { CatalogDataManager.getInstance().getIssueById(context, it)?.getLabel(CatalogViewModel.formatter) }
}
