/*
 * Holds one process-wide login configuration in companion state. getInstance returns a lazily
 * created singleton, and calling init again replaces the configuration that source reads.
 */
package com.pelmefen.abiviewersdk.login.config

class LoginManagerConfigManager private constructor() {

    companion object {
        private val sInstance: LoginManagerConfigManager by lazy { LoginManagerConfigManager() }
        private var config: LoginManagerConfig? = null

        fun getInstance(): LoginManagerConfigManager = sInstance

        fun init(configuration: LoginManagerConfig) {
            config = configuration
        }
    }

    /**
     * Reading it before init throws IllegalStateException.
     */
    val source: String
        get() = config?.source ?: throw IllegalStateException("LoginManagerConfigManager not initialised")
}
