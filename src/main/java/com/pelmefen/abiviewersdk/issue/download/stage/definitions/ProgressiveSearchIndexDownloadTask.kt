/*
 * Downloads one gzipped chunk of the search index as a task inside a progressive download stage.
 * On a good HTTP reply it unpacks the chunk to the descriptor's pack path and removes the
 * compressed file. It then adds its weight to the stage's running search-index total and pushes a
 * progress notification through the stage's service. HTTP errors and unpacking errors both go to
 * the stage's onTaskFail, which may requeue this same task. Completion is always reported to the
 * stage's onTaskFinish with the scheduler it was built with.
 */
package com.pelmefen.abiviewersdk.issue.download.stage.definitions

import com.pelmefen.abiviewersdk.downloadScheduler.Task
import com.pelmefen.abiviewersdk.downloadScheduler.TaskScheduler
import com.pelmefen.abiviewersdk.issue.download.service.QueryString
import com.pelmefen.abiviewersdk.issue.download.service.SearchIndexTaskDescriptor
import com.pelmefen.abiviewersdk.issue.download.task.SearchIndexDownloadTask
import com.pelmefen.abiviewersdk.utils.file.ZipUtils
import com.pelmefen.abiviewersdk.utils.network.http.models.HttpResponse
import timber.log.Timber
import java.io.File

class ProgressiveSearchIndexDownloadTask(
    tag: String,
    private val searchIndexTaskDescriptor: SearchIndexTaskDescriptor,
    queryString: QueryString?,
    private val download: StageProgressiveDownload,
    private val stageScheduler: TaskScheduler
) : SearchIndexDownloadTask(tag, searchIndexTaskDescriptor, queryString, 0) {

    override fun after(runResult: HttpResponse) {
        super.after(runResult)

        // Both checks are needed. The transfer must have finished, and the status code must be a
        // success code, before the body is treated as gzip data.
        if (runResult.wasSuccessful() && runResult.isHttpSuccessCode) {
            Timber.d(
                "decompressing GZIP from ${runResult.outputFile} to ${searchIndexTaskDescriptor.packFilePath}"
            )

            val gzipResult = ZipUtils.decompressGZIP(
                runResult.outputFile,
                searchIndexTaskDescriptor.packFilePath?.let { File(it) }
            )

            // The compressed download is deleted whether or not unpacking worked. A retry
            // therefore downloads it again instead of reusing a bad file.
            runResult.outputFile?.delete()

            if (gzipResult) {
                setResult(Task.TaskCompleteResult.COMPLETED)
                // The task's weight serves as its size share, so the reported downloaded total
                // rises by one chunk weight per unpacked chunk.
                download.searchIndexDownloadedSize += weight
                // Notify progressive search index download progress
                download.service.notifyDownloadSearchIndex(
                    download.mIssueDownload.issueId,
                    download.searchIndexTotalSize,
                    download.searchIndexDownloadedSize
                )
            } else {
                setResult(Task.TaskCompleteResult.FAILED)
                download.onTaskFail(download.mIssueDownload.issueId, this, runResult)
            }
        } else {
            setResult(Task.TaskCompleteResult.FAILED)
            download.onTaskFail(download.mIssueDownload.issueId, this, runResult)
        }
    }

    /**
     * The observer is detached before the stage is told, so no further progress reaches the pivot
     * once the stage may have moved on.
     */
    override fun onTaskFinish() {
        removeObservable(download.getSearchIndexPivot())
        download.onTaskFinish(stageScheduler, this, weight)
    }

}
