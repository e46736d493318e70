package com.pelmefen.abiviewersdk.issue.download.enums

/**
 * Outcome of a download stage. Sent over IIdmServiceCallback by ordinal: append new values only.
 */
enum class DownloadStageResult {
    PENDING,
    COMPLETE,
    COMPLETE_WITH_ERRORS,
    FAILED,
    INTERRUPTED
}
