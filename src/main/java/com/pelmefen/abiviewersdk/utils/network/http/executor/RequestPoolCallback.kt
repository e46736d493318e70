package com.pelmefen.abiviewersdk.utils.network.http.executor

import com.pelmefen.abiviewersdk.utils.network.http.callbacks.HttpPoolRequestCallback
import com.pelmefen.abiviewersdk.utils.network.http.callbacks.HttpRequestCallback
import com.pelmefen.abiviewersdk.utils.network.http.models.HttpRequest
import com.pelmefen.abiviewersdk.utils.network.http.models.HttpResponse

/**
 * Shared by the requests of one pool: forwards each finish and tells the pool callback when poolSize
 * requests have finished.
 */
internal class RequestPoolCallback(
    private val poolCallback: HttpPoolRequestCallback,
    private val poolSize: Int
) : HttpRequestCallback() {

    private var finishedCount = 0

    @Synchronized
    override fun onRequestFinish(httpRequest: HttpRequest?, httpResponse: HttpResponse?) {
        poolCallback.onRequestFinish(httpRequest, httpResponse)
        if (++finishedCount == poolSize) {
            poolCallback.onRequestPoolFinish()
        }
    }
}
