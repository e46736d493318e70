package com.pelmefen.abiviewersdk.utils.network.http.executor

import android.os.Handler
import android.os.Looper
import com.pelmefen.abiviewersdk.utils.network.http.callbacks.HttpPoolRequestCallback
import com.pelmefen.abiviewersdk.utils.network.http.callbacks.HttpRequestCallback
import com.pelmefen.abiviewersdk.utils.network.http.models.HttpRequest
import com.pelmefen.abiviewersdk.utils.network.http.models.HttpResponse
import java.util.concurrent.Executor
import java.util.concurrent.Executors

object HttpRequestExecutor {

    /**
     * Execute http request on blocking/same thread.
     */
    fun executeRequest(httpRequest: HttpRequest): HttpResponse {
        return httpRequest.buildAndMakeRequest()
    }

    /**
     * Execute http request on blocking/same thread.
     * Callback will be passed and the same thread callbacks will be notified.
     */
    fun executeRequest(httpRequest: HttpRequest, callback: HttpRequestCallback?): HttpResponse {
        if (null != callback) {
            httpRequest.setCallback(callback)
        }
        return httpRequest.buildAndMakeRequest()
    }

    /**
     * Execute http request on the given executor.
     * // CALLBACKS EXECUTE ON MAIN THREAD
     *
     * @param httpRequest
     * @param executor
     * @param callback
     */
    @Throws(IllegalArgumentException::class)
    private fun executeRequestOnExecutor(
        httpRequest: HttpRequest,
        executor: Executor,
        callback: HttpRequestCallback?
    ) {
        // Results reach the caller only through the callback, so a null callback is rejected
        // before anything is scheduled.
        if (callback == null) {
            throw IllegalArgumentException("HttpRequestCallback callback cannot be null!")
        }
        val handler = Handler(Looper.getMainLooper())
        // onRequestStart runs on the calling thread before the request is queued, so it always
        // comes before any posted callback.
        callback.onRequestStart(httpRequest)

        executor.execute {
            // This replaces any callback already set on the request; the caller's callback is
            // reached only through this wrapper.
            httpRequest.setCallback(object : HttpRequestCallback() {

                // Not posted to the main thread: the request needs the Boolean result right away,
                // so this runs on the worker thread.
                override fun onRequestHeaderAvailable(
                    httpRequest: HttpRequest,
                    headerFields: Map<String, List<String>>
                ): Boolean {
                    return callback.onRequestHeaderAvailable(httpRequest, headerFields)
                }

                override fun onRequestProgressUpdate(
                    httpRequest: HttpRequest,
                    totalBytes: Long,
                    downloadedBytes: Long,
                    lastByteChunkLength: Long,
                    percentage: Int
                ) {
                    handler.post {
                        callback.onRequestProgressUpdate(
                            httpRequest,
                            totalBytes,
                            downloadedBytes,
                            lastByteChunkLength,
                            percentage
                        )
                    }
                }
            })
            val response = httpRequest.buildAndMakeRequest()
            // Outcome order: a set error means fail, whatever the code. Codes 200..399 mean
            // success, wider than isHttpSuccessCode. Any other code means error. onRequestFinish
            // always follows.
            handler.post {
                if (!response.wasSuccessful()) {
                    callback.onRequestFail(httpRequest, response)
                } else if (response.responseCode >= 200 && response.responseCode < 400) {
                    callback.onRequestSuccess(httpRequest, response)
                } else {
                    callback.onRequestError(httpRequest, response)
                }
                callback.onRequestFinish(httpRequest, response)
            }

        }
    }

    /**
     * Executes all given requests in parallel, notifying the pool callback.
     *
     * @param poolCallback
     * @param httpRequestArray
     */
    fun executeRequestPool(
        poolCallback: HttpPoolRequestCallback,
        vararg httpRequestArray: HttpRequest
    ) {

        // Pool size equals the request count. With no requests this is 0, and newFixedThreadPool
        // throws IllegalArgumentException.
        executeRequestPool(
            poolCallback,
            httpRequestArray.size,
            *httpRequestArray
        )
    }

    /**
     * Executes the given requests on a fixed thread pool, notifying the pool callback.
     *
     * @param poolCallback
     * @param concurrentRequestNum number of requests to work in parallel
     * @param httpRequestArray
     */
    fun executeRequestPool(
        poolCallback: HttpPoolRequestCallback,
        concurrentRequestNum: Int,
        vararg httpRequestArray: HttpRequest
    ) {
        val poolSize = httpRequestArray.size
        val executor = Executors.newFixedThreadPool(concurrentRequestNum)
        // The same callback instance is shared by every request in this pool.
        val requestCallback = RequestPoolCallback(poolCallback, poolSize)
        // Called on the caller's thread before any request is submitted.
        poolCallback.onRequestPoolStart()
        for (httpRequest in httpRequestArray) {
            executeRequestOnExecutor(httpRequest, executor, requestCallback)
        }
        // The queued requests still run; the pool's threads end once they are done.
        executor.shutdown()
    }
}
