package com.pelmefen.abiviewersdk.utils.network.http.callbacks

import com.pelmefen.abiviewersdk.utils.network.http.models.HttpRequest
import com.pelmefen.abiviewersdk.utils.network.http.models.HttpResponse

/**
 * Events of one request, called on the thread that runs it (HttpRequestExecutor posts the outcome
 * of pooled requests to the main thread). The outcome is one of onRequestFail (an HttpRequestError
 * was set), onRequestSuccess (code 200..399) or onRequestError (other codes), then onRequestFinish.
 */
open class HttpRequestCallback {

    open fun onRequestStart(httpRequest: HttpRequest?) {
    }

    /**
     * @return false to stop before the body is read (the response then has no body and no error)
     */
    open fun onRequestHeaderAvailable(httpRequest: HttpRequest, headerFields: Map<String, List<String>>): Boolean = true

    /**
     * totalBytes is -1 and percentage 0 when the server gives no content length.
     */
    open fun onRequestProgressUpdate(
        httpRequest: HttpRequest,
        totalBytes: Long,
        downloadedBytes: Long,
        lastByteChunkLength: Long,
        percentage: Int
    ) {
    }

    /**
     * Asked before connecting and between body chunks; true ends the request with INTERRUPTED.
     */
    open fun shouldAbortRequest(httpRequest: HttpRequest?): Boolean = false

    open fun onRequestSuccess(request: HttpRequest?, response: HttpResponse?) {
    }

    open fun onRequestFail(request: HttpRequest?, response: HttpResponse?) {
    }

    open fun onRequestError(request: HttpRequest?, response: HttpResponse?) {
    }

    open fun onRequestFinish(httpRequest: HttpRequest?, httpResponse: HttpResponse?) {
    }
}
