/*
 * Adds a retry counter to a prioritised task that returns an HttpResponse. The counter decides
 * whether a failed task may be queued again. Its request callback aborts the HTTP call as soon as
 * the task is interrupted.
 */
package com.pelmefen.abiviewersdk.issue.download.task

import com.pelmefen.abiviewersdk.downloadScheduler.ComparableTask
import com.pelmefen.abiviewersdk.utils.network.http.callbacks.HttpRequestCallback
import com.pelmefen.abiviewersdk.utils.network.http.models.HttpRequest
import com.pelmefen.abiviewersdk.utils.network.http.models.HttpResponse
import timber.log.Timber

abstract class HttpTask(tag: String?, weight: Int, maxFailCount: Int, priority: Int) :
    ComparableTask<HttpResponse>(tag, weight, priority) {

    private var failCount: Int = 0
    private var maxFailCount: Int = maxFailCount

    fun incrementFailCount() {
        failCount += 1
    }

    /**
     * The counter is incremented before this check, so a limit of 2 allows one re-run: 1 < 2
     * passes, then 2 < 2 fails. A limit of 0 never allows a re-run.
     */
    fun isReschedulable(): Boolean {
        return failCount < maxFailCount
    }

    val baseHttpRequestCallback: HttpRequestCallback = object : HttpRequestCallback() {
        override fun onRequestFinish(httpRequest: HttpRequest?, httpResponse: HttpResponse?) {
            super.onRequestFinish(httpRequest, httpResponse)
            Timber.d("Request ${httpRequest?.uri} response $httpResponse")
        }

        // Polled during the request, so interrupting the task stops an in-flight transfer.
        override fun shouldAbortRequest(httpRequest: HttpRequest?): Boolean {
            return isInterrupted
        }
    }
}
