/*
 * Tracks one issue's download state and percentage in memory. It is built either fresh
 * (NOT_DOWNLOADED, 0) or from one row of issue_local_state. The readable and downloading flags are
 * derived from the state alone on each read. So changing the state through setState updates both
 * flags at once.
 */
package com.pelmefen.abiviewersdk.issue.datamanager.data

import android.database.Cursor
import com.pelmefen.abiviewersdk.issue.datamanager.interfaces.IIssueLocalState
import com.pelmefen.abiviewersdk.issue.datamanager.sqlite.local.table.TableIssueLocalState

/**
 * The setters return this, so a change can be chained into a notify/persist call.
 */
class IssueLocalState(override val issueId: String) : IIssueLocalState {

    private var mState: IIssueLocalState.State? = IIssueLocalState.State.NOT_DOWNLOADED
    private var mDownloadProgress = 0

    /**
     * Reads one row of issue_local_state.
     */
    constructor(cursor: Cursor) : this(cursor.getString(cursor.getColumnIndexOrThrow(TableIssueLocalState.Column.ID.columnName))) {
        val stateIndex = cursor.getColumnIndexOrThrow(TableIssueLocalState.Column.STATE.columnName)
        // The column holds the State ordinal. A NULL cell gives a null state, and so does an
        // ordinal outside the enum, such as 9, through getOrNull, instead of throwing.
        mState = if (cursor.isNull(stateIndex)) null else IIssueLocalState.State.values().getOrNull(cursor.getInt(stateIndex))
        mDownloadProgress = cursor.getInt(cursor.getColumnIndexOrThrow(TableIssueLocalState.Column.DOWNLOAD_PROGRESS.columnName))
    }

    override val state: IIssueLocalState.State?
        get() = mState

    override val downloadProgress: Int
        get() = mDownloadProgress

    /**
     * DOWNLOADING_READABLE counts as both readable and downloading, so an issue can be opened
     * while it still downloads. A null, NOT_DOWNLOADED or DELETING state is neither readable nor
     * downloading.
     */
    override val isReadable: Boolean
        get() = mState == IIssueLocalState.State.DOWNLOADING_READABLE || mState == IIssueLocalState.State.READABLE ||
                mState == IIssueLocalState.State.DOWNLOADED

    override val isDownloading: Boolean
        get() = mState == IIssueLocalState.State.DOWNLOADING || mState == IIssueLocalState.State.DOWNLOADING_READABLE

    fun setState(state: IIssueLocalState.State?): IssueLocalState {
        mState = state
        return this
    }

    /**
     * Stores the value as given; nothing here limits it to 0..100.
     */
    fun setDownloadProgress(downloadProgress: Int): IssueLocalState {
        mDownloadProgress = downloadProgress
        return this
    }

    override fun toString(): String = "IssueLocalState($issueId, $mState, $mDownloadProgress%)"
}
