package com.pelmefen.abiviewersdk.issue.download.config

internal class IssueDownloadManagerConfigManager private constructor() {

    companion object {
        val INSTANCE: IssueDownloadManagerConfigManager by lazy { IssueDownloadManagerConfigManager() }
        private var config: IssueDownloadManagerConfig? = null

        fun init(configuration: IssueDownloadManagerConfig) {
            config = configuration
        }
    }

    private fun requireConfig(): IssueDownloadManagerConfig = config ?: throw IllegalStateException("IssueDownloadManagerConfigManager.init was not called")

    val baseUrl: String
        get() = requireConfig().baseUrl

    /**
     * Where the viewer server keeps a file of the issue: path as in the issue's directory (see
     * IssueFileSystemDescriptor), e.g. pages/<pageId>.pdf.
     */
    fun issueFileUrl(issueId: String, path: String): String = "$baseUrl/content/$issueId/$path"
}
