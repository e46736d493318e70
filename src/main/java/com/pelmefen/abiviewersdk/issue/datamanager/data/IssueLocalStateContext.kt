package com.pelmefen.abiviewersdk.issue.datamanager.data

import com.pelmefen.abiviewersdk.issue.datamanager.interfaces.IIssueLocalState

/**
 * In-memory copy of the issue_local_state table, keyed by issue id.
 */
class IssueLocalStateContext {
    var issueLocalStateMap: MutableMap<String, IIssueLocalState>? = null
}
