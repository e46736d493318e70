/*
 * Lazily built singleton that sends the item access request. init must store the application
 * context first, because the constructor builds the routes object from it. itemAccess then turns
 * the token, item and user ids into a JSON POST that HttpRequestExecutor runs. The application id
 * is read from the shared config manager on each request. The route URI is rebuilt from the routes
 * object on each call.
 */
package com.pelmefen.abiviewersdk.entitlements.ws

import android.content.Context

import com.pelmefen.abiviewersdk.entitlements.config.EntitlementsManagerConfigManager
import com.pelmefen.abiviewersdk.utils.network.http.callbacks.HttpRequestCallback
import com.pelmefen.abiviewersdk.utils.network.http.executor.HttpRequestExecutor
import com.pelmefen.abiviewersdk.utils.network.http.models.HttpRequest
import com.pelmefen.abiviewersdk.utils.network.http.models.HttpRequestType
import com.pelmefen.abiviewersdk.utils.network.http.models.HttpResponse
import com.fasterxml.jackson.databind.ObjectMapper

import timber.log.Timber

internal class EntitlementsWSClientManager private constructor() {
    private val mEntitlementsManagerConfigManager: EntitlementsManagerConfigManager =
        EntitlementsManagerConfigManager.INSTANCE
    private val mEntitlementsWsClientRoutes: EntitlementsWSClientRoutes

    /**
     * Serialized as the POST body, with Jackson deriving JSON field names from these property
     * names.
     */
    data class ItemAccessRequest(
        val accessToken: String,
        val auth0: String,
        val issue: String,
        val vpApplication: String
    )

    private fun onCreateWSClientRoutes(): EntitlementsWSClientRoutes {
        /**
         * Reached only from init, after the null check there.
         */
        val context = mAppContext ?: throw IllegalStateException()
        return EntitlementsWSClientRoutes(context)
    }

    /**
     * If INSTANCE is read before init, construction throws here. Kotlin's lazy does not cache a
     * failed initializer, so a later read after init still succeeds.
     */
    init {
        if (mAppContext == null) {
            val domainClassName = EntitlementsWSClientManager::class.java.name
            throw NullPointerException(
                "$domainClassName require the application context. Did you forget to call \"WSClientManager.init(Context context)\" " +
                        " method in your Application.onCreate()?"
            )
        } else {
            mEntitlementsWsClientRoutes = onCreateWSClientRoutes()
        }
    }

    fun itemAccess(
        accessToken: String,
        itemId: String,
        userId: String,
        callback: HttpRequestCallback?
    ): HttpResponse {
        val requestData: HttpRequest = buildRequestItemAccess(accessToken, itemId, userId)
        Timber.d("itemAccess | REQUEST: %s", requestData)
        // Returns whatever executeRequest returns and passes the callback straight through.
        return HttpRequestExecutor.executeRequest(requestData, callback)
    }

    private fun buildRequestItemAccess(
        accessToken: String,
        itemId: String,
        userId: String
    ): HttpRequest {
        val uri = mEntitlementsWsClientRoutes.itemAccessRoute.uri
        val objectMapper = ObjectMapper()
        // Arguments fill ItemAccessRequest by position, so their order decides which JSON field
        // holds each value.
        val body = objectMapper.writeValueAsString(ItemAccessRequest(accessToken, userId, itemId, mEntitlementsManagerConfigManager.applicationId))
        val data = HttpRequest.Builder(uri, HttpRequestType.POST)
            .setOutputMode(256)
            .setPostBody(body)
            .setHeaderContentType("application/json")
            .build()
        return data
    }

    companion object {
        private const val QS_PASSWORD = "password"
        private const val QS_FORMAT = "format"
        private const val QS_TOKENS = "tokens"
        private const val QS_TICKET_TYPE = "ticketType"

        private var mAppContext: Context? = null

        fun init(context: Context) {
            // Storing the application context rather than the one passed in means a passed
            // Activity is not retained.
            mAppContext = context.applicationContext
        }

        /**
         * Kotlin's lazy is synchronized by default, so concurrent first reads build only one
         * instance.
         */
        private val instance: Lazy<EntitlementsWSClientManager> = lazy { EntitlementsWSClientManager() }

        val INSTANCE: EntitlementsWSClientManager
            get() = instance.value
    }
}
