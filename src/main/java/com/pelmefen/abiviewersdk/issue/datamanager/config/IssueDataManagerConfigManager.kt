/*
 * Keeps one IssueDataManagerConfig for the whole process. init stores it in the companion, and the
 * singleton's getters read it back, so init must run before any getter; calling init again
 * replaces the config for every caller.
 */
package com.pelmefen.abiviewersdk.issue.datamanager.config

internal class IssueDataManagerConfigManager private constructor() {

    companion object {
        val INSTANCE: IssueDataManagerConfigManager by lazy { IssueDataManagerConfigManager() }
        private var config: IssueDataManagerConfig? = null

        fun init(configuration: IssueDataManagerConfig) {
            config = configuration
        }
    }

    /**
     * Throws instead of falling back to a default, so a missing init shows up at the first read.
     */
    private fun requireConfig(): IssueDataManagerConfig = config ?: throw IllegalStateException("IssueDataManagerConfigManager.init was not called")

    fun isCipherEnabled(): Boolean = requireConfig().cipherEnabled
}
