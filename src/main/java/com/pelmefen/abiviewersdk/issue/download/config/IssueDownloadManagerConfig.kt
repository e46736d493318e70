package com.pelmefen.abiviewersdk.issue.download.config

/**
 * baseUrl: root of the viewer web services the issue files are downloaded from.
 * demoIssuePublic: demo issues are downloaded without access values.
 */
class IssueDownloadManagerConfig(
    var baseUrl: String,
    var demoIssuePublic: Boolean,
    var targetFlavor: String
)
