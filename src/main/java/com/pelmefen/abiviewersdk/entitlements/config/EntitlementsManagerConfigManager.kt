/*
 * Exposes the stored EntitlementsManagerConfig through getters on a lazy INSTANCE, while the
 * config itself lives in the companion so init() can set it before any instance exists. Each
 * getter first throws IllegalStateException if init() never ran, then logs an error and returns ""
 * when the field is null, else returns the field.
 */
package com.pelmefen.abiviewersdk.entitlements.config

import timber.log.Timber

internal class EntitlementsManagerConfigManager private constructor() {

    companion object {
        val INSTANCE: EntitlementsManagerConfigManager by lazy { EntitlementsManagerConfigManager() }
        /**
         * Shared by every access and replaced by each init() call; getters read it anew each time,
         * so a later init() or a change to a var field of the held config shows in later reads.
         */
        private var config: EntitlementsManagerConfig? = null

        fun init(configuration: EntitlementsManagerConfig) {
            config = configuration
        }
    }

    private fun checkConfig() {
        if (config == null) throw IllegalStateException()
    }

    //Config field accessors
    val crmServiceBaseURL: String
        get() {
            // Before init(), reading any getter throws here; after init() with a default config,
            // apiVersion returns "v3".
            checkConfig()
            if (config?.crmServiceBaseUrl == null) Timber.e("Entitlements Manager config: crmServiceBaseURL is NULL")
            return if (config?.crmServiceBaseUrl != null) config?.crmServiceBaseUrl!! else ""
        }
    val apiVersion: String
        get() {
            checkConfig()
            if (config?.apiVersion == null) Timber.e("Entitlements Manager config: apiVersion is NULL")
            return if (config?.apiVersion != null) config?.apiVersion!! else ""
        }
    val platform: String
        get() {
            checkConfig()
            if (config?.platform == null) Timber.e("Entitlements Manager config: platform is NULL")
            return if (config?.platform != null) config?.platform!! else ""
        }
    val applicationId: String
        get() {
            checkConfig()
            if (config?.applicationId == null) Timber.e("Entitlements Manager config: applicationId is NULL")
            return if (config?.applicationId != null) config?.applicationId!! else ""
        }
    val domain: String
        get() {
            checkConfig()
            if (config?.domain == null) Timber.e("Entitlements Manager config: applicationId is NULL")
            return if (config?.domain != null) config?.domain!! else ""
        }
    val format: String
        get() {
            checkConfig()
            if (config?.format == null) Timber.e("Entitlements Manager config: format is NULL")
            return if (config?.format != null) config?.format!! else ""
        }

    val ticketType: String
        get() {
            checkConfig()
            if (config?.ticketType == null) Timber.e("Entitlements Manager config: ticketType is NULL")
            return if (config?.ticketType != null) config?.ticketType!! else ""
        }
}
