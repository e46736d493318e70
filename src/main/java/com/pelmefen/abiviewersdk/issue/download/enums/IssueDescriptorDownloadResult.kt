package com.pelmefen.abiviewersdk.issue.download.enums

/**
 * Outcome of an issue descriptor download. Sent over IIdmServiceCallback by name.
 */
enum class IssueDescriptorDownloadResult {
    SUCCESS,
    ALREADY_DOWNLOADED,
    FAILED
}
