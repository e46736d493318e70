/*
 * Fetches one search index pack with a GET request, sending each access value as a header and
 * writing the body to the pack path with ".gz" appended. Its weight comes from the descriptor. The
 * task completes only when the request succeeded and the status is a success code; otherwise it
 * fails.
 */
package com.pelmefen.abiviewersdk.issue.download.task

import com.pelmefen.abiviewersdk.downloadScheduler.Task
import com.pelmefen.abiviewersdk.issue.download.service.QueryString
import com.pelmefen.abiviewersdk.issue.download.service.SearchIndexTaskDescriptor
import com.pelmefen.abiviewersdk.utils.network.http.executor.HttpRequestExecutor
import com.pelmefen.abiviewersdk.utils.network.http.models.HttpRequest
import com.pelmefen.abiviewersdk.utils.network.http.models.HttpRequestType
import com.pelmefen.abiviewersdk.utils.network.http.models.HttpResponse
import java.io.File

/**
 * Downloads one (gzipped) search index pack next to its pack file, as <packFilePath>.gz.
 */
open class SearchIndexDownloadTask(
    tag: String,
    private val descriptor: SearchIndexTaskDescriptor,
    private val queryString: QueryString?,
    priority: Int
) : HttpTask(tag, descriptor.weight, MAX_FAIL_COUNT, priority) {

    companion object {
        /**
         * This is the failure limit handed to HttpTask; IssueFileDownloadTask reuses the same
         * value.
         */
        const val MAX_FAIL_COUNT = 3
    }

    override fun run(): HttpResponse {
        val builder = HttpRequest.Builder(descriptor.url, HttpRequestType.GET)
            .setOutputFile(File("${descriptor.packFilePath}.gz"))
        queryString?.values?.forEach { (name, value) -> builder.addHeader(name, value) }
        return HttpRequestExecutor.executeRequest(builder.build(), baseHttpRequestCallback)
    }

    override fun after(runResult: HttpResponse) {
        // Unlike IssueFileDownloadTask, a failure here leaves the written .gz file in place, and
        // nothing is unpacked in this class.
        setResult(if (runResult.wasSuccessful() && runResult.isHttpSuccessCode) Task.TaskCompleteResult.COMPLETED else Task.TaskCompleteResult.FAILED)
    }
}
