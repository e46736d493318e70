/*
 * Downloads one stage file with a GET request into a sibling ".part" file, sending each access
 * value as a header, and moves it onto its final path only after a successful response. On success
 * it reports the file to the owning StageProgressiveDownload with its weight of 1. On failure it
 * deletes the partial file and reports the failure. onTaskFinish always hands the scheduler and
 * weight back to the stage.
 */
package com.pelmefen.abiviewersdk.issue.download.stage.definitions

import com.pelmefen.abiviewersdk.downloadScheduler.Task
import com.pelmefen.abiviewersdk.downloadScheduler.TaskScheduler
import com.pelmefen.abiviewersdk.issue.download.service.QueryString
import com.pelmefen.abiviewersdk.issue.download.task.HttpTask
import com.pelmefen.abiviewersdk.issue.download.task.SearchIndexDownloadTask
import com.pelmefen.abiviewersdk.utils.network.http.executor.HttpRequestExecutor
import com.pelmefen.abiviewersdk.utils.network.http.models.HttpRequest
import com.pelmefen.abiviewersdk.utils.network.http.models.HttpRequestType
import com.pelmefen.abiviewersdk.utils.network.http.models.HttpResponse
import java.io.File

/**
 * Downloads one file of a stage (page, thumbnail, story, extra file) with the access values as headers,
 * to <file>.part, moved into place once complete.
 */
class IssueFileDownloadTask(
    private val issueFile: StageProgressiveDownload.IssueFile,
    private val queryString: QueryString?,
    private val download: StageProgressiveDownload,
    private val stageScheduler: TaskScheduler
) : HttpTask("${issueFile.kind}:${issueFile.itemId}", 1, SearchIndexDownloadTask.MAX_FAIL_COUNT, 0) {

    /**
     * A separate path means an interrupted download never leaves a file at issueFile.file, which
     * the stage's exists() check would take as already downloaded.
     */
    private val partFile = File("${issueFile.file.path}.part")

    override fun run(): HttpResponse {
        val builder = HttpRequest.Builder(issueFile.url, HttpRequestType.GET).setOutputFile(partFile)
        queryString?.values?.forEach { (name, value) -> builder.addHeader(name, value) }
        return HttpRequestExecutor.executeRequest(builder.build(), baseHttpRequestCallback)
    }

    override fun after(runResult: HttpResponse) {
        // All three must hold, in this order: the request succeeded, the status is a success code,
        // and the rename worked. A failed rename also counts as a failure.
        if (runResult.wasSuccessful() && runResult.isHttpSuccessCode && partFile.renameTo(issueFile.file)) {
            setResult(Task.TaskCompleteResult.COMPLETED)
            download.onFileDownloaded(issueFile, weight)
        } else {
            partFile.delete()
            setResult(Task.TaskCompleteResult.FAILED)
            download.onTaskFail(download.mIssueDownload.issueId, this, runResult)
        }
    }

    override fun onTaskFinish() {
        download.onTaskFinish(stageScheduler, this, weight)
    }
}
