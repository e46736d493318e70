/*
 * Sends a device push token to a server endpoint built from FCMConfigManager settings, retrying
 * the same GET up to MAX_ATTEMPTS times. getToken waits on each attempt, since HttpRequestExecutor
 * returns the response directly, and reports only whether any attempt got an HTTP success code.
 */
package com.pelmefen.abiviewersdk.sdk.fcm

import com.pelmefen.abiviewersdk.sdk.fcm.config.FCMConfigManager
import com.pelmefen.abiviewersdk.utils.network.http.callbacks.HttpRequestCallback
import com.pelmefen.abiviewersdk.utils.network.http.executor.HttpRequestExecutor
import com.pelmefen.abiviewersdk.utils.network.http.models.HttpRequest
import com.pelmefen.abiviewersdk.utils.network.http.models.HttpRequestType
import java.util.Random
import timber.log.Timber

object VPFCMClient {

    private val random = Random()
    private const val MAX_ATTEMPTS = 5
    private const val BACKOFF_MILLI_SECONDS = 2000

    fun getToken(regId: String, appId: String?): Boolean {
        Timber.v("getToken device (regId = %s, appId = %s)", regId, appId)

        random.nextInt(1000)

        val url =
            FCMConfigManager.INSTANCE.baseUrl + FCMConfigManager.INSTANCE.appId + "/token?platform=" + FCMConfigManager.INSTANCE.platform + "&token=" + regId

        // Runs i = 1 to 5, and the first success returns true at once, so a server that answers on
        // attempt 2 sees exactly two requests.
        for (i in 1 until MAX_ATTEMPTS + 1) {
            val builder = HttpRequest.Builder(url, HttpRequestType.GET)
            builder.setOutputMode(HttpRequest.OUTPUT_MODE_STRING)
            val httpRequest = builder.build()
            Timber.v("Request #%d attempt: %s", i, httpRequest)
            val response =
                HttpRequestExecutor.executeRequest(httpRequest, HttpRequestCallback())
            var responseBody = ""
            if (response.body != null) {
                // trimIndent drops the blank first and last lines, so this becomes "response body:
                // <body>", which the log line appends straight after the response text.
                responseBody = "\n                    response body: ${response.body}\n                    ".trimIndent()
            }
            Timber.v("Register response : $response$responseBody")
            if (response.isHttpSuccessCode) return true
        }

        return false
    }
}
