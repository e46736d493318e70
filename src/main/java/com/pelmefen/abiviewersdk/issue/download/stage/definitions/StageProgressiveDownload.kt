package com.pelmefen.abiviewersdk.issue.download.stage.definitions

import com.pelmefen.abiviewersdk.downloadScheduler.TaskScheduler
import com.pelmefen.abiviewersdk.issue.download.IssueDownloadManagerService
import com.pelmefen.abiviewersdk.issue.download.enums.Stages
import com.pelmefen.abiviewersdk.issue.download.service.IssueDownload
import com.pelmefen.abiviewersdk.issue.download.stage.DownloadStage
import java.util.Observable

/**
 * A stage whose parts are downloaded progressively, the search index packs among them
 * (ProgressiveSearchIndexDownloadTask). Its tasks observe the search index pivot.
 */
class StageProgressiveDownload(
    service: IssueDownloadManagerService,
    val mIssueDownload: IssueDownload,
    private val stage: Stages
) : DownloadStage(service) {

    var searchIndexTotalSize: Long = 0
    var searchIndexDownloadedSize: Long = 0

    private val mSearchIndexPivot = Observable()

    fun getSearchIndexPivot(): Observable = mSearchIndexPivot

    override val stageDownloadedSize: Long
        get() = searchIndexDownloadedSize

    override val stageTotalSize: Long
        get() = searchIndexTotalSize

    override val stageName: String
        get() = stage.name

    override fun buildStage(): TaskScheduler = TaskScheduler()

    override fun populateStage(stageScheduler: TaskScheduler?) {
        // TODO(#5): schedule one ProgressiveSearchIndexDownloadTask per search index pack of mIssueDownload
    }
}
