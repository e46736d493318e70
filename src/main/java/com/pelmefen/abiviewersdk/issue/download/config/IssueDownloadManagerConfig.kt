package com.pelmefen.abiviewersdk.issue.download.config

/**
 * baseUrl: root of the viewer web services the issue files are downloaded from.
 */
class IssueDownloadManagerConfig(
    var baseUrl: String,
    var demoIssuePublic: Boolean,
    var targetFlavor: String
)
