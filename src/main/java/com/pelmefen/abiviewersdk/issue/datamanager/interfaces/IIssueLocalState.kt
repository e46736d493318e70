package com.pelmefen.abiviewersdk.issue.datamanager.interfaces

/**
 * What this device holds of an issue: its download state and progress.
 */
interface IIssueLocalState {
    val issueId: String?
    val state: State?

    /**
     * Percentage 0..100 of the running or last download.
     */
    val downloadProgress: Int

    /**
     * True once the first stage is down, so the issue can be opened.
     */
    val isReadable: Boolean
    val isDownloading: Boolean

    /**
     * Stored by ordinal in issue_local_state: append new states at the end only.
     */
    enum class State {
        NOT_DOWNLOADED,
        DOWNLOADING,
        DOWNLOADING_READABLE,
        READABLE,
        DOWNLOADED,
        DELETING
    }
}
