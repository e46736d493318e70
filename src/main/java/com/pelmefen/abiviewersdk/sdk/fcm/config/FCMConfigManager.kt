/*
 * Keeps the push service settings passed to init in one companion field that every caller shares,
 * and reads them through INSTANCE's properties. init must therefore run before any property is
 * read, and a second init replaces the settings for every later read.
 */
package com.pelmefen.abiviewersdk.sdk.fcm.config

class FCMConfigManager private constructor() {

    companion object {
        val INSTANCE: FCMConfigManager by lazy { FCMConfigManager() }
        private var config: FCMConfig? = null

        fun init(configuration: FCMConfig) {
            config = configuration
        }
    }

    /**
     * Reading a field before init throws IllegalStateException.
     */
    private val checkedConfig: FCMConfig
        get() = config ?: throw IllegalStateException("FCMConfigManager not initialised")

    val baseUrl: String get() = checkedConfig.baseUrl
    val appId: String get() = checkedConfig.targetFlavor
    val platform: String get() = checkedConfig.platform
}
