/*
 * Declares what a client registered through IIssueDownloadManager.registerForNotifications is told
 * about an issue download: start, pause, stop and completion, overall progress, the end of each
 * stage, and the arrival of each page, story, thumbnail, search index, extra or raster.
 */
package com.pelmefen.abiviewersdk.issue.download.interfaces

import com.pelmefen.abiviewersdk.issue.download.enums.DownloadStageResult
import com.pelmefen.abiviewersdk.issue.download.enums.Stages

/**
 * Notifications of IssueDownloadManager, delivered on the main thread. Weights are the summed
 * sizes of the parts to download and of those already downloaded.
 */
interface IIssueDownloadManagerCallbacks {
    fun onIssueDownloadStart(issueId: String?)
    fun onIssueDownloadPause(issueId: String)
    fun onIssueDownloadStop(issueId: String)
    fun onIssueDownloadComplete(issueId: String)
    fun onIssueDownloadProgressChanged(issueId: String, totalWeight: Long, downloadedWeight: Long, percentage: Int)
    /**
     * Counterpart of IIdmServiceCallback.notifyDownloadStageFinish, which carries the stage as a
     * text name and the result as an Int; both are typed as nullable here.
     */
    fun onIssueDownloadStageFinish(issueId: String, stageName: Stages?, result: DownloadStageResult?)
    fun onRasterDownloaded(issueId: String?)
    fun onPageDownloaded(issueId: String, pageId: String?, totalWeight: Long, downloadedWeight: Long)
    fun onStoryDownloaded(issueId: String, storyId: String?, totalWeight: Long, downloadedWeight: Long)
    fun onThumbnailDownloaded(issueId: String?, pageId: String?, totalWeight: Long, downloadedWeight: Long)
    fun onSearchIndexDownloaded(issueId: String?, totalWeight: Long, downloadedWeight: Long)
    fun onExtraDownloaded(issueId: String?, extraId: String?, totalWeight: Long, downloadedWeight: Long)
}
