/*
 * Callbacks that report one issue's local state and each part of it once downloaded. The two state
 * callbacks receive the whole IIssueLocalState, so the listener reads state and progress from it.
 * The part callbacks receive the issue id plus the downloaded page, story or extra content.
 * onRasterDownloaded carries the issue id only.
 */
package com.pelmefen.abiviewersdk.issue.datamanager.listeners

import com.pelmefen.abiviewersdk.issue.datamanager.interfaces.IExtraContent
import com.pelmefen.abiviewersdk.issue.datamanager.interfaces.IIssueLocalState
import com.pelmefen.abiviewersdk.issue.datamanager.interfaces.IPage
import com.pelmefen.abiviewersdk.issue.datamanager.interfaces.IStory

/**
 * Notified by IssueDataManager, on the main thread, of local state changes and downloaded parts.
 */
interface OnIssueLocalStateChangeListener {
    fun onStateChange(issueLocalState: IIssueLocalState?)
    fun onDownloadProgressChange(issueLocalState: IIssueLocalState?)
    fun onRasterDownloaded(issueId: String?)
    fun onPageDownloaded(issueId: String?, page: IPage?)
    fun onStoryDownloaded(issueId: String?, story: IStory?)
    fun onExtraDownloaded(issueId: String?, extra: IExtraContent?)
}
