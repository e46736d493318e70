/*
 * Fetches item access tokens from the entitlements web service and parses them with Jackson.
 * init() must run first: it stores the application context and hands the configuration to
 * EntitlementsManagerConfigManager, because the singleton's constructor throws when no context is
 * stored. getItemAccess sends the request through EntitlementsWSClientManager with a callback that
 * only logs, then reads the returned HttpResponse into ItemAccessTokens, or gives null.
 */
package com.pelmefen.abiviewersdk.entitlements

import android.content.Context
import com.pelmefen.abiviewersdk.entitlements.config.EntitlementsManagerConfig
import com.pelmefen.abiviewersdk.entitlements.config.EntitlementsManagerConfigManager
import com.pelmefen.abiviewersdk.entitlements.models.ItemAccessTokens
import com.pelmefen.abiviewersdk.entitlements.ws.EntitlementsWSClientManager
import com.pelmefen.abiviewersdk.utils.network.http.callbacks.HttpRequestCallback
import com.pelmefen.abiviewersdk.utils.network.http.models.HttpRequest
import com.pelmefen.abiviewersdk.utils.network.http.models.HttpResponse
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.ObjectMapper
import java.io.IOException
import timber.log.Timber

internal class EntitlementsManager private constructor() {

    companion object {

        /**
         * Built on the first getInstance(); if init() has not run by then, the constructor throws,
         * and because lazy caches no failed result, the next getInstance() tries again.
         */
        private val sInstance: EntitlementsManager by lazy { synchronized(this) { EntitlementsManager() } }

        fun getInstance(): EntitlementsManager = sInstance
        private var mAppContext: Context? = null
        private lateinit var mEntitlementsWsClient: EntitlementsWSClientManager

        fun init(context: Context, configuration: EntitlementsManagerConfig) {
            mAppContext = context.applicationContext
            EntitlementsManagerConfigManager.init(configuration)
        }

        private val EM_CALLBACK = object : HttpRequestCallback() {
            override fun onRequestSuccess(request: HttpRequest?, response: HttpResponse?) {
                super.onRequestSuccess(request, response)
                Timber.d("response %s", response?.body)
            }

            override fun onRequestFail(request: HttpRequest?, response: HttpResponse?) {
                super.onRequestFail(request, response)
                Timber.d("response fail %s", response?.responseCode)
            }

            override fun onRequestError(request: HttpRequest?, response: HttpResponse?) {
                super.onRequestError(request, response)
                Timber.d("response finish %s", response?.responseCode)
            }
        }
    }

    /**
     * This check is why init() must come before getInstance().
     */
    init {
        if (mAppContext != null) {
            mEntitlementsWsClient = EntitlementsWSClientManager.INSTANCE
        } else {
            throw IllegalStateException("EntitlementsManager require the application context. Did you forget to call \"EntitlementsManager.init(Context context)\"  method in your Application.onCreate()?")
        }
    }


    /**
     * The result comes from itemAccess's return value, not from EM_CALLBACK, whose overrides only
     * log.
     */
    fun getItemAccess(accessToken: String, itemId: String, userId: String): ItemAccessTokens? {

        var itemAccessTokens: ItemAccessTokens? = null
        val response = mEntitlementsWsClient.itemAccess(accessToken, itemId, userId, EM_CALLBACK)

        logResponse("itemAccess", response, true)

        // A 200 response with body "" has length 0, so parsing is skipped and null is returned; an
        // IOException from Jackson also yields null after its stack trace is printed.
        if (response.isHttpSuccessCode && response.wasSuccessful() && response.body != null && (response.body?.length ?: 0) > 0) {
            try {
                itemAccessTokens = ObjectMapper().readValue(response.body, object : TypeReference<ItemAccessTokens>() {})
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        return itemAccessTokens
    }

    /**
     * trimIndent turns the body block into a line break followed by "BODY: …", and that text fills
     * the first placeholder, so it prints before " | REQUEST:itemAccess", with the response's
     * toString() appended directly.
     */
    private fun logResponse(requestName: String, response: HttpResponse?, printBody: Boolean) {
        Timber.d("%s | REQUEST:%s%s", if (printBody) """
     
     BODY: ${response?.body}
     """.trimIndent() else "", requestName, response)
    }
}
