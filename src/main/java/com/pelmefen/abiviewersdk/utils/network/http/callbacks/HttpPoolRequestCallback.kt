package com.pelmefen.abiviewersdk.utils.network.http.callbacks

import com.pelmefen.abiviewersdk.utils.network.http.models.HttpRequest
import com.pelmefen.abiviewersdk.utils.network.http.models.HttpResponse

/**
 * Events of a request pool (HttpRequestExecutor.executeRequestPool). onRequestPoolStart runs on the
 * caller's thread, the others on the main thread.
 */
interface HttpPoolRequestCallback {
    fun onRequestPoolStart()
    fun onRequestFinish(httpRequest: HttpRequest?, httpResponse: HttpResponse?)
    fun onRequestPoolFinish()
}
